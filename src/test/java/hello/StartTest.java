/*
 * Tests start-up against the portal by driving the app through Phone's static helpers: start,
 * select and the request log, then reading the canvas's fields and its rendered header, footer and
 * body images. They check the first request's query, the home page and the stored user id. They
 * also check what the app shows when the portal cannot be reached or its answer has no marker.
 */
package hello;

import static hello.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.RecordStorage;
import unnamed.UiTheme;

/** Jobs 1, 2, 11 and 13: start, home page, user id, failure. */
public class StartTest {

    @Test
    public void job1StartDrawsHeaderAndFooterAndSendsTheFirstRequest() throws Exception {
        start();
        int w = canvas.getWidth();
        // p1 packs the screen size as height * 1000 + width, so a 240 by 320 screen sends 320240.
        assertTrue(requests.toString().contains("GET http://portal.example/st.php?V=1&p1="
                + (canvas.getHeight() * 1000 + w) + "&p2=MicroEmulator-2.0&p3="));
        assertTrue(requests.toString().contains("&usid=0&usst=0&tm="));
        int[] title = columns(canvas.headerImage, UiTheme.getColorAccent(), 30, w - 30);
        // columns is read as giving the first and last column in the range that hold the colour.
        // The title counts as centred when its margin after x = 30 and its margin before w - 30
        // differ by 3 pixels or less.
        assertTrue(title[0] > 30 && Math.abs((title[0] - 30) - (w - 30 - title[1])) <= 3); // centred
        assertTrue(columns(canvas.headerImage, UiTheme.getColorAccent(), 0, 30)[0] >= 0); // clock
        // The size text in the right 30-pixel strip must begin exactly one pixel in.
        assertEquals(w - 30 + 1, columns(canvas.headerImage, UiTheme.getColorAccent(), w - 30, w)[0]); // "01KB"
        int[] select = columns(canvas.footerImage, UiTheme.getColorHighlight(), 0, w);
        assertTrue(select[0] >= 5 && select[1] <= 50); // "Select"
        assertTrue(columns(canvas.footerImage, UiTheme.getColorPanel(), w - 40, w)[0] >= w - 40); // Exit, dimmed
    }

    @Test
    public void job2HomePageAndJob11UserId() throws Exception {
        start();
        assertEquals(5, canvas.pageCount);
        assertEquals(0, canvas.currentPage);
        assertEquals(1, canvas.pageIds[0]);
        assertTrue(shows("Portal home") && shows("Welcome"));
        assertTrue(count(canvas.bodyImage, UiTheme.getColorAccent()) > 100); // the title card's text
        String id = canvas.userId;
        assertTrue(id.length() > 4);
        // The user id must match record 2 of the record store.
        assertEquals(id, RecordStorage.loadRecord(2));
        assertEquals("1", canvas.userStatus);
        // A restart on the same port must send the saved id instead of 0.
        start(port, false);
        assertTrue(lastRequest().contains("/st.php?V=1&p1=") && lastRequest().contains("&usid=" + id + "&usst=0&"));
        assertEquals(id, canvas.userId);
        select(10); // Further page
        // usst now carries the status 1 from the first answer.
        assertTrue(lastRequest().contains("&f=1&usid=" + id + "&usst=1&"));
    }

    @Test
    public void job13FailureShowsInstructionsAndOkQuits() throws Exception {
        // With no saved id, the failure text is the subscription hint, and OK ends the MIDlet.
        start(freePort(), true); // nothing listens there
        assertTrue(waitFor(() -> current() == canvas.instructionForm));
        assertTrue(((StringItem) canvas.instructionForm.get(0)).getText().startsWith("If you have not subscribed"));
        canvas.commandAction(canvas.okCommand, canvas.instructionForm);
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
        start(); // a user id is saved now
        // Once an id is saved, the same failure gives the internet-error text instead.
        start(freePort(), false);
        assertTrue(waitFor(() -> current() == canvas.instructionForm));
        assertTrue(((StringItem) canvas.instructionForm.get(0)).getText().startsWith("Error accessing internet"));
    }

    @Test
    public void job13LaterFailureKeepsThePage() throws Exception {
        start();
        select(9); // Services
        // A bad answer keeps page id 5 showing on the canvas.
        select(9); // Broken answer: no marker
        assertEquals(5, canvas.pageIds[canvas.currentPage]);
        assertSame(canvas, current());
    }
}
