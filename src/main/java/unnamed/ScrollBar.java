/*
 * Shows byte text in a window contentHeight pixels tall and scrolls it 20 px per key press.
 * setContent stores the text, measures its scroll range and draws through the Graphics given to
 * setTarget, so setTarget must come first; onKey then moves the text and redraws it. All state is
 * static, so only one view exists at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar {

    private static Graphics g = null;
    private static int contentHeight = 128;
    private static byte stringData[] = null;
    private static int stringOffset = 0;
    private static int stringLength = 0;
    private static int scrollPosition = 0;
    private static int maxScroll = 0;
    private static int scrollPalette = 0;

    public static void setTarget(Graphics gc, int windowHeight) {
        g = gc;
        contentHeight = windowHeight;
    }

    private static void redraw() {
        UiTheme.paintBackground(g);
        int width;
        width = UiTheme.getFullWidth();
        int originY = UiTheme.getOriginY();

        g.setColor(scrollPalette);
        // The text starts 2 px down and moves up as scrollPosition grows.
        FontRenderer.drawTextBounded(g, stringData, stringOffset, stringLength, originY, 2 - scrollPosition, width, false, contentHeight);
        if (maxScroll > 0) {
            // The 12 px thumb travels from 0 to contentHeight - 12. With a 128 px window, position
            // 41 of 82 puts it at 58. The maxScroll check avoids a divide by zero.
            UiTheme.paintScrollbar(g, (contentHeight - 12) * scrollPosition / maxScroll, 12);
        }
    }

    public static void setContent(byte bytes[], int offset, int length) {
        UiTheme.setFocused(true);

        int width = UiTheme.getFullWidth();

        scrollPosition = 0;
        maxScroll = 0;

        stringData = bytes;
        stringOffset = offset;
        stringLength = length;

        // The maximum scroll is the text height minus the window, with a 10 px
        // margin added when the text overflows, otherwise 0.
        maxScroll = FontRenderer.getTextHeight(bytes, offset, length, width);
        // Text 200 px tall in a 128 px window gives 72, then 82 with the margin.
        maxScroll = maxScroll - contentHeight;
        if (maxScroll > 0)
            maxScroll = maxScroll + 10;
        if (maxScroll < 0)
            maxScroll = 0;

        redraw();
    }

    /**
     * Returns -1 when the key is not handled or the text is already at that end, 0 after
     * scrolling, and 5 for key code 0. Key -2 moves toward the top and key 2 toward the end.
     */
    public static int onKey(int keyCode) {
        if (keyCode == -2 && scrollPosition <= 0)
            return -1;
        if (keyCode == 2 && scrollPosition >= maxScroll)
            return -1;

        if ((keyCode == -2) || (keyCode == 2)) {
            if (keyCode == -2)
                scrollPosition = scrollPosition - 20;
            else {
                scrollPosition = scrollPosition + 20;
            }
            if (scrollPosition > maxScroll)
                scrollPosition = maxScroll;
            else if (scrollPosition < 0) {
                scrollPosition = 0;
            }
            redraw();
            return 0;
        }
        if (keyCode == 0)
            return 5;
        return -1;
    }
}
