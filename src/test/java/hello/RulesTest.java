/*
 * Checks the rules under the jobs by calling the app's static classes directly after a single
 * start. FontRenderer is checked by the ink box it leaves on a 200 by 64 image. ScriptPage parses
 * a hand-built page, and its key results and requests are read back from GameConfig.buffer.
 * ScrollBar is stepped to both ends, and RecordStorage saves and loads two records. clear() must
 * come before each drawing so that ink() sees only what the last call drew.
 */
package hello;

import static hello.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FontRenderer;
import unnamed.GameConfig;
import unnamed.RecordStorage;
import unnamed.ScriptPage;
import unnamed.ScrollBar;

/** The rules under the jobs: FontRenderer's text, ScriptPage's items and actions, ScrollBar, RecordStorage. */
public class RulesTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // One start serves all the tests here, since they only call static methods.
        start();
        image = Image.createImage(200, 64);
    }

    static Image image;

    static Graphics clear() {
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 200, 64);
        // A white ground with black ink: ink() looks only for pure black pixels.
        g.setColor(0);
        return g;
    }

    /** Ink columns (first, last) and rows (first, last) of the image. */
    static int[] ink() {
        int[] px = new int[200 * 64];
        image.getRGB(px, 0, 200, 0, 0, 200, 64);
        // Starting at 999 and -1 lets the first black pixel set all four values; with no ink the
        // box stays at {999, -1, 999, -1}.
        int[] box = {999, -1, 999, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == 0) {
                box[0] = Math.min(box[0], i % 200);
                box[1] = Math.max(box[1], i % 200);
                box[2] = Math.min(box[2], i / 200);
                box[3] = Math.max(box[3], i / 200);
            }
        }
        return box;
    }

    @Test
    public void fontDrawsRunsCentresAndBoxesTheSecondSet() throws Exception {
        Graphics g = clear();
        // Header 2 is followed by H and I. Header 33 is bit 32 plus a count of 1, a glyph from the
        // second set. Header 3 has only 'A' before end.
        byte[] runs = {2, 'H', 'I', 32 + 1, 'x', 3, 'A'}; // the last run is cut short by end
        FontRenderer.drawText(g, runs, 0, runs.length, 0, 0, 200, false);
        int[] all = ink();
        Graphics h = clear();
        // drawChar paints through the static graphics field, not a parameter.
        FontRenderer.graphics = h;
        FontRenderer.drawChar('H', 0, 0);
        int[] one = ink();
        // The text starts at the same column as H drawn alone.
        assertEquals(0, one[0] - all[0]);
        assertTrue(all[1] > one[1] + 20); // I, a box and A follow
        clear();
        byte[] box = {32 + 1, 'x'};
        FontRenderer.drawText(g, box, 0, 2, 10, 0, 200, false);
        int[] b = ink();
        int[] px = new int[1];
        image.getRGB(px, 0, 1, (b[0] + b[1]) / 2, (b[2] + b[3]) / 2, 1, 1);
        // A second-set glyph is drawn with drawRect, so the centre of its box stays white.
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF); // an empty box
        assertTrue(b[1] > b[0] && b[3] > b[2]);
        clear();
        byte[] word = run("Mid");
        FontRenderer.drawText(g, word, 0, word.length, 20, 0, 100, true);
        int[] c = ink();
        // The left margin from 20 and the right margin to column 119 differ by at most 2 pixels,
        // allowing for the integer halving and blank glyph columns.
        assertTrue(Math.abs((c[0] - 20) - (120 - 1 - c[1])) <= 2);
    }

    @Test
    public void fontWrapsWordsBreaksLongOnesAndStopsAtBottom() throws Exception {
        byte[] two = run("aaa bbb");
        // At width 200 the text fits on one line of 16 pixels.
        assertEquals(16, FontRenderer.wrapHeight(two, 0, two.length, 200));
        // At width 30 the line breaks after the space, giving two lines.
        assertEquals(32, FontRenderer.getTextHeight(two, 0, two.length, 30));
        byte[] lines = run("a\nb");
        // A newline forces a break even when the width would allow more.
        assertEquals(32, FontRenderer.wrapHeight(lines, 0, lines.length, 200));
        byte[] lng = run("mmmmmmmmmm");
        // A word wider than the line is broken inside, over at least three lines.
        assertTrue(FontRenderer.wrapHeight(lng, 0, lng.length, 30) >= 48);
        // An empty range gives no lines and a height of 0.
        assertEquals(0, FontRenderer.wrapHeight(lng, 0, 0, 30));
        Graphics g = clear();
        byte[] three = run("aaa bbb ccc");
        FontRenderer.drawTextBounded(g, three, 0, three.length, 0, 0, 30, false, 40);
        int[] b = ink();
        // Lines start at y = 0 and 16, and 16 + 16 = 32 still fits above 40. A third line at 32
        // would reach 48, so the lowest ink stays above row 32.
        assertTrue(b[3] >= 16 && b[3] < 32); // two lines fit above 40, the third does not
    }

    static byte[] page(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return b;
    }

    @Test
    public void scriptPageAppendsFieldsAndFillsThemWithinTheirLength() throws Exception {
        byte[] p = page(0, 0, 0, 0,
                0xF4, 0, 0, 0, 0, 0, 0, 2, 1, 'r', // a text row, then the title card goes first
                0xF1, 2, 1, 'T', 0, 0,
                0xF3, 80, 20, 'n', 0, 3, 1, 'x', 0, 0, // input n = "x", max 3
                0xF7, 0xF6, // space of -10
                0xF5, 'h', 2, 2, 'y', 'z', // hidden h = "yz"
                0xF2, 80, 18, 0, 0, 2, 1, 'B', 9, 1, '.', '1', 'a', '.', 'p', '?', 'q', '1',
                0xF6, 0, 0, 0, 0, 0, 2, 1, 'C', 3, 1, 'u', 'v',
                0xE0, 0x12, 'K', 3, 7);
        ScriptPage.parsePage(p, 0, p.length, false, false);
        int[] types = (int[]) field(ScriptPage.class, "itemType");
        // The title card, 241 (0xF1), comes first even though the text row, 244 (0xF4), comes
        // before it in the bytes.
        assertEquals(241, types[0]);
        assertEquals(244, types[1]);
        assertEquals(8, field(ScriptPage.class, "itemCount"));
        assertEquals(2, focus()); // the input field, first selectable
        int[] start = (int[]) field(ScriptPage.class, "itemStartY");
        int[] end = (int[]) field(ScriptPage.class, "itemEndY");
        assertEquals(end[2] + 2 - 10, start[4] - 2); // the signed space moved the button up
        // Key 2 moves the focus down and returns 0.
        assertEquals(0, ScriptPage.handleKey(2));
        assertEquals(4, focus()); // past the hidden field
        // Firing the button returns 1 and appends each field as &name=value to the button's bytes.
        assertEquals(1, ScriptPage.handleKey(0));
        assertEquals("\1.1a.p?q1&n=x&h=yz", new String(GameConfig.buffer, 0, GameConfig.bufferLength));
        ScriptPage.handleKey(2);
        assertEquals(1, ScriptPage.handleKey(0)); // a choice row: no fields
        assertEquals("\1uv", new String(GameConfig.buffer, 0, GameConfig.bufferLength));
        ScriptPage.handleKey(2);
        assertEquals(6, ScriptPage.handleKey(0)); // compact button, kind 3
        assertEquals(7, GameConfig.buffer[0]);
        // "long" is cut to the field's maximum of 3, giving "lon".
        ScriptPage.fillItemText((byte) 'n', "long".getBytes(), 0, 4);
        ScriptPage.fillItemText((byte) 'h', "w".getBytes(), 0, 1);
        // Two moves up skip the hidden field and come back to the button.
        ScriptPage.handleKey(-2);
        ScriptPage.handleKey(-2);
        assertEquals(4, focus());
        ScriptPage.handleKey(0);
        assertEquals("\1.1a.p?q1&n=lon&h=w", new String(GameConfig.buffer, 0, GameConfig.bufferLength));
    }

    @Test
    public void scrollBarStopsAtBothEnds() throws Exception {
        byte[] shortText = run("short");
        ScrollBar.setContent(shortText, 0, shortText.length);
        // Text too short to scroll returns -1 for a move down.
        assertEquals(-1, ScrollBar.onKey(2));
        byte[] longText = new byte[32 * 40];
        for (int i = 0; i < longText.length; i += 32) {
            System.arraycopy(run("line of text that wraps on..... "), 0, longText, i, 32);
        }
        ScrollBar.setContent(longText, 0, longText.length);
        // At the top, a move up returns -1.
        assertEquals(-1, ScrollBar.onKey(-2));
        int max = (Integer) field(ScrollBar.class, "maxScroll");
        assertTrue(max > 0);
        // Steps down until onKey stops returning 0, which it does at maxScroll.
        while (ScrollBar.onKey(2) == 0) {
        }
        assertEquals(max, field(ScrollBar.class, "scrollPosition"));
        // From the bottom a move up scrolls again and returns 0.
        assertEquals(0, ScrollBar.onKey(-2));
        assertEquals(5, ScrollBar.onKey(0));
    }

    @Test
    public void recordStorageKeepsTwoRecordsAndReadsEmptyAsZero() throws Exception {
        RecordStorage.saveRecord(1, "4");
        assertEquals("4", RecordStorage.loadRecord(1));
        RecordStorage.saveRecord(2, "");
        // A record saved as empty loads as "0", and saving record 2 leaves record 1 unchanged.
        assertEquals("0", RecordStorage.loadRecord(2));
        assertEquals("4", RecordStorage.loadRecord(1));
    }
}
