package hello;

import static hello.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.RecordStorage;
import unnamed.UiTheme;

/** Job 10: themes, and the palette rules they rest on. */
public class ThemeTest {

    /**
     * 0x281478 is the portal's first theme colour: red 40, green 20, blue 120.
     */
    static final int PORTAL_TOP = 0x281478; // the first colour of the stand-in's theme record, slot 5

    @Test
    public void job10ThemeActionIsKeptAndThePortalsThemeLoads() throws Exception {
        start();
        // Each palette slot takes 25 ints, so slot 5 starts at 125.
        assertEquals(PORTAL_TOP, ((int[]) field(UiTheme.class, "palette"))[125]);
        select(8); // Themes
        select(4); // Theme 3
        assertEquals(14518340, UiTheme.getColorTop());
        assertTrue(count(canvas.headerImage, 14518340) > 1000); // the header repainted
        // Record 1 keeps the chosen theme as text, so a restart restores it.
        assertEquals("3", RecordStorage.loadRecord(1));
        start(port, false);
        assertEquals(14518340, UiTheme.getColorTop());
        select(8);
        select(6); // Theme 5, from the portal
        assertEquals(PORTAL_TOP, UiTheme.getColorTop());
    }

    @Test
    public void paletteSlotsStayApartAndWrapAtTen() throws Exception {
        start();
        int[] palette = (int[]) field(UiTheme.class, "palette");
        int next = palette[25 * 5];
        // 58 bytes hold the slot byte and 19 colours of 3 bytes each.
        byte[] answer = new byte[3 + 58 + 3 + 5];
        answer[0] = 2;
        answer[2] = 58;
        answer[3] = 9; // slot 9, the last
        for (int i = 4; i < 61; i++) {
            answer[i] = (byte) i;
        }
        answer[61] = 1; // a page record after it: id 200, an empty script
        answer[63] = 5;
        answer[64] = (byte) 200;
        canvas.onDataReceived(1, answer, answer.length);
        assertEquals(-4, canvas.currentPage);
        // Slot 9 starts at 225, and its first colour comes from bytes 4, 5 and 6.
        assertEquals(0x040506, palette[225]);
        answer[3] = 4;
        canvas.onDataReceived(1, answer, answer.length);
        // Writing all 19 colours of slot 4 must not reach slot 5 at 125.
        assertEquals(next, palette[25 * 5]);
        // Slot 4 now holds the same colours, so wrapping 14 to 4 yields 0x040506.
        UiTheme.selectPalette(14);
        assertEquals(0x040506, UiTheme.getColorTop());
    }
}
