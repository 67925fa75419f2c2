/*
 * Tests the quiz, first as a full run through the portal's quiz pages with scoring, skip, submit
 * and reset. Then QuizEngine's parsing, shuffling, scoring and submit rules are checked with
 * records built here. quiz writes the style byte and an optional 0xF4 submit block. question
 * appends 0xF3 records, and load wraps the whole quiz in a type-14 record for onDataReceived.
 * answer reads the private choiceOrder to choose a right or wrong option.
 */
package hello;

import static hello.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameConfig;
import unnamed.QuizEngine;

/** Job 9: the quiz, and the rules of QuizEngine it rests on. */
public class QuizTest {

    @Before
    public void startApp() throws Exception {
        // Each test starts from an empty record store.
        start();
    }

    /** Moves to the option that holds the original first answer, or another, and selects it. */
    static void answer(boolean right) throws Exception {
        // choiceOrder gives, for each shown position, the index of the answer first written in the
        // record; index 0 is taken as the right one.
        int[] order = (int[]) field(QuizEngine.class, "choiceOrder");
        int first = focus(); // the mode byte puts the focus on the first option
        int n = 0;
        // For a right answer n stops at the first position holding 0; for a wrong one, at the
        // first that doesn't. With order {2,0,3,1}, right gives 1 and wrong gives 0.
        while ((order[n] == 0) != right) {
            n++;
        }
        // The options are consecutive items starting at the focused first option.
        select(first + n);
    }

    @Test
    public void job9Quiz() throws Exception {
        select(9); // Services
        select(6); // Quiz, style 0
        assertEquals(-3, canvas.currentPage);
        assertTrue(shows("SCORE 0.0/0 [0/0]"));
        answer(true);
        assertTrue(shows("Correct"));
        // FIRE leaves the feedback for the next question.
        pressGame(FIRE);
        answer(false);
        assertTrue(shows("Wrong"));
        pressGame(FIRE);
        select(6); // Skip
        assertFalse(shows("Wrong") || shows("Correct"));
        pressGame(FIRE);
        // One right, one wrong and one skip: 1 - 0.25 = 0.75 over 3 fetched, with the right and
        // wrong counts in brackets.
        assertTrue(shows("Fetched : 3") && shows("SCORE 0.75/3 [1/1]"));
        select(5); // Submit
        // The counts go out as three-digit zero-padded values.
        assertTrue(lastRequest().contains("GET http://portal-m2.example/quiz.php?s=0&c=001&w=001&f=003&usid="));
        assertTrue(shows("Correct: 1") && shows("Wrong: 1") && shows("Fetched: 3"));
        pressGame(LEFT);
        assertEquals(5, canvas.pageIds[canvas.currentPage]);
        select(7); // Quiz (totals): style 1 has the answer list
        select(1);
        assertTrue(shows("ANSWER LIST"));
        pressGame(FIRE);
        // Style 1 shows the score as plain right over total.
        assertTrue(shows("SCORE 0/0"));
        answer(true);
        pressGame(FIRE);
        assertTrue(shows("SCORE 1/1"));
        select(8); // Reset
        assertTrue(shows("SCORE 0/0"));
    }

    /** A question record: 0xF3, size, the 8 segment lengths, the segments. */
    static void question(ByteArrayOutputStream out, String reason, int extra, String... segments) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Without a reason, zero is written as its length and no bytes follow.
        byte[] r = reason == null ? new byte[0] : run(reason);
        for (String s : segments) {
            // One length byte per segment, a zero byte, then the reason's length in two bytes.
            body.write(run(s).length);
        }
        body.write(0);
        body.write(r.length >> 8);
        body.write(r.length & 255);
        for (String s : segments) {
            body.write(run(s), 0, run(s).length);
        }
        body.write(r, 0, r.length);
        // extra cuts that many bytes off both the declared size and the bytes written. With "long
        // reason text" (a 17-byte run) and extra 3, the header still declares 17 reason bytes but
        // only 14 are there.
        int size = body.size() - extra;
        out.write(0xF3);
        out.write(size >> 8);
        out.write(size & 255);
        out.write(body.toByteArray(), 0, size);
    }

    /** Hands a quiz record to the app as the portal's answer would. */
    static void load(byte[] quiz) throws Exception {
        byte[] rec = new byte[quiz.length + 3];
        // Record type 14, then the quiz length with the high byte first.
        rec[0] = 14;
        rec[1] = (byte) (quiz.length >> 8);
        rec[2] = (byte) quiz.length;
        System.arraycopy(quiz, 0, rec, 3, quiz.length);
        canvas.onDataReceived(1, rec, rec.length);
    }

    static ByteArrayOutputStream quiz(int style, String submit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(style);
        // With no submit address, the style byte is all that comes before the questions.
        if (submit != null) {
            out.write(0xF4);
            out.write(submit.length());
            out.write(submit.getBytes(), 0, submit.length());
        }
        return out;
    }

    @Test
    public void parsingStopsAtATruncatedRecordAndSkipsOverrunsAndExtras() throws Exception {
        ByteArrayOutputStream out = quiz(0, null);
        question(out, null, 0, "Q1", "a", "b", "c", "d");
        question(out, "long reason text", 3, "Q2", "a", "b", "c", "d"); // reason past its size
        question(out, null, 0, "Q3", "a", "b", "c", "d");
        byte[] data = out.toByteArray();
        // With the last byte dropped, Q3's record is cut short; only one question is expected to
        // be kept.
        load(java.util.Arrays.copyOf(data, data.length - 1)); // the last record cut short
        assertEquals(1, field(QuizEngine.class, "pageCount"));
        out = quiz(0, null);
        for (int i = 0; i < 32; i++) {
            question(out, null, 0, "Q" + i, "a", "b", "c", "d");
        }
        load(out.toByteArray());
        // 32 questions are written but 30 are kept.
        assertEquals(30, field(QuizEngine.class, "pageCount"));
    }

    @Test
    public void eachPassAsksEveryQuestionOnce() throws Exception {
        ByteArrayOutputStream out = quiz(0, null);
        for (int i = 0; i < 3; i++) {
            question(out, null, 0, "Q" + i, "a", "b", "c", "d");
        }
        for (int n = 0; n < 20; n++) {
            load(out.toByteArray()); // shuffles, seeded by the clock
            int[] order = (int[]) field(QuizEngine.class, "pageOrder");
            // Each index sets its own bit, so 7 (binary 111) means 0, 1 and 2 each appeared once.
            assertEquals(7, 1 << order[0] | 1 << order[1] | 1 << order[2]); // 0, 1 and 2, each once
            // The pause lets the clock seed change between loads.
            Thread.sleep(3);
        }
    }

    @Test
    public void scoreCountsQuarterPointsAndFeedbackShowsALongReason() throws Exception {
        ByteArrayOutputStream out = quiz(0, null);
        question(out, "Because of this.", 0, "Q1", "a", "b", "c", "d");
        question(out, "abc", 0, "Q2", "a", "b", "c", "d");
        load(out.toByteArray());
        // The question order is random, so the test expects the Reason label only when Q1, with
        // the longer reason, comes first.
        boolean first = shows("Q1");
        answer(false);
        assertTrue(shows("Wrong") && shows("Reason") == first);
        pressGame(FIRE);
        // A wrong answer takes off a quarter point: -0.25 after one, -0.50 after two, always
        // printed with two decimals.
        assertTrue(shows("SCORE -0.25/1 [0/1]"));
        answer(false);
        pressGame(FIRE);
        assertTrue(shows("SCORE -0.50/2 [0/2]"));
    }

    @Test
    public void submitAppendsTheCountsToTheBlock() throws Exception {
        ByteArrayOutputStream out = quiz(2, "\1.1q.php");
        question(out, null, 0, "Q1", "a", "b", "c", "d");
        load(out.toByteArray());
        answer(true);
        pressGame(FIRE);
        assertFalse(shows("Reset")); // style 2: no reset
        focusOn(5);
        // Submit returns 1, and the buffer holds the block's bytes followed by the counts.
        assertEquals(1, QuizEngine.handleKey(0));
        assertEquals("\1.1q.php?c=001&w=000&f=001", new String(GameConfig.buffer, 0, GameConfig.bufferLength));
    }
}
