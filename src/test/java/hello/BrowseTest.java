package hello;

import static hello.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import javax.microedition.lcdui.Canvas;

import unnamed.ScriptPage;
import unnamed.ScrollBar;

/** Jobs 3 to 8: browsing, further pages, requests, input, the text view and segments. */
public class BrowseTest {

    /**
     * Only meaningful when currentPage is 0 or more. Negative values are the text, quiz, answer
     * and segment views.
     */
    int pageId() {
        return canvas.pageIds[canvas.currentPage];
    }

    @Test
    public void job3Browse() throws Exception {
        start();
        assertEquals(5, focus()); // the first button, past the title, the text row and the shapes
        pressGame(DOWN);
        assertEquals(6, focus());
        select(5);
        assertEquals(2, pageId());
        assertEquals(1, focus()); // Home, under the title
        // Four steps down scroll the page by 40 pixels.
        for (int i = 0; i < 4; i++) {
            pressGame(DOWN);
        }
        assertEquals(40, field(ScriptPage.class, "scrollY"));
        pressGame(FIRE); // Home has gone above the view: the focus moved on to Services, at the end
        assertEquals(5, pageId());
        pressGame(LEFT);
        assertEquals(2, pageId());
        press(-7); // right soft key
        assertEquals(0, canvas.currentPage);
        select(12); // Exit
        // Exit ends the MIDlet, after which the bridge reports another MIDlet or none.
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
    }

    @Test
    public void job4FurtherPages() throws Exception {
        start();
        select(10); // Further page: id 20 is not held
        assertTrue(lastRequest().contains("/st.php?V=1&f=1&usid="));
        assertEquals(20, pageId());
        // The f=1 answer brings seven pages at once.
        assertEquals(7, canvas.pageCount);
        select(2); // to page 21, held since the same answer
        assertEquals(21, pageId());
        pressGame(LEFT);
        pressGame(LEFT);
        assertEquals(0, canvas.currentPage);
        assertEquals(7, canvas.pageCount); // the pages of the f=1 answer stay held
        // The request count taken before proves the revisit is served from the held pages.
        int asked = requests.size();
        select(10);
        assertEquals(20, pageId());
        assertEquals(asked, requests.size()); // found without a second request
        pressGame(LEFT);
        select(9); // Services
        select(1); // News: page 30, loaded by a request
        assertEquals(30, pageId());
        assertEquals(8, canvas.pageCount);
        pressGame(LEFT);
        assertEquals(7, canvas.pageCount); // dropped on leaving it
    }

    @Test
    public void job5Request() throws Exception {
        start();
        select(6); // Form
        select(5); // Send: 1 . f orm.php
        // -4 is the view of a sent request's answer. Its text ends at responseEnd.
        assertEquals(-4, canvas.currentPage);
        assertTrue(lastRequest().contains("GET http://portal.example/form.php?n=&a=&h=form1&usid="));
        assertTrue(shows("Hidden: form1") && shows("Server: portal.example"));
        pressGame(LEFT);
        select(6); // Send to mirror 1
        assertTrue(shows("Server: portal-m1.example"));
        pressGame(LEFT);
        select(7); // Send by block: the page's 0xF0 block, the rest, then the fields
        assertTrue(lastRequest().contains("/form.php?via=block&s=1&n=&a=&h=form1&usid="));
    }

    @Test
    public void job6Input() throws Exception {
        start();
        select(7); // Form sample: 0 [3] ? n=Ann&a=42
        assertEquals(3, pageId());
        // Field values appear in the page as runs: a byte counting the glyphs, then the glyphs.
        assertTrue(shows("\3Ann") && shows("\00242"));
        select(2);
        assertTrue(waitFor(() -> current() == canvas.inputForm));
        assertSame(canvas.wordField, canvas.inputForm.get(0));
        assertEquals("Ann", canvas.wordField.getString());
        // The form's field takes its value and limit from the item focused.
        assertEquals(12, canvas.wordField.getMaxSize());
        canvas.wordField.setString("Bob");
        canvas.commandAction(canvas.okCommand, canvas.inputForm);
        assertTrue(waitFor(() -> current() == canvas));
        assertTrue(shows("\3Bob"));
        focusOn(3);
        press(Canvas.KEY_NUM1);
        assertSame(canvas.numberField, canvas.inputForm.get(0));
        assertEquals("42", canvas.numberField.getString());
        assertEquals(3, canvas.numberField.getMaxSize());
        canvas.numberField.setString("7");
        // Cancel leaves the item as it was, so the typed 7 is lost.
        canvas.commandAction(canvas.cancelCommand, canvas.inputForm);
        assertTrue(shows("\00242"));
    }

    @Test
    public void job7TextView() throws Exception {
        start();
        select(9); // Services
        select(2); // Read text: a text record
        // -2 is the text view; its bytes are read from menuData.
        assertEquals(-2, canvas.currentPage);
        assertTrue(shows("Text from the portal"));
        pressGame(DOWN);
        // One step down scrolls the text by 20.
        assertEquals(20, field(ScrollBar.class, "scrollPosition"));
        pressGame(FIRE);
        assertEquals(5, pageId());
        select(3); // Show text: a kind-2 action
        assertEquals(-2, canvas.currentPage);
        assertTrue(shows("Shown text"));
        pressGame(LEFT);
        assertEquals(5, pageId());
    }

    @Test
    public void job8Segments() throws Exception {
        start();
        select(9); // Services
        select(4); // Segments: ...seg.php?d=14
        // -5 is the segment list, read as 4 bytes plus 20 for each item.
        assertEquals(-5, canvas.currentPage);
        assertEquals(14, canvas.itemCount);
        assertTrue(shows("Segment 01") && shows("Segment 14") && !shows("Segment 15"));
        select(1);
        assertTrue(lastRequest().contains("GET http://portal-m2.example/seg.php?d=2&usid=")); // 14 gives way to 2
        assertTrue(shows("Segment 2 from"));
        pressGame(LEFT);
        select(5); // Segments (n=): d=n&n=12
        assertEquals(12, canvas.itemCount);
    }
}
