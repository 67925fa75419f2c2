package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap text. A text is a row of runs: a header byte whose low five bits count the glyph bytes
 * after it and whose bit 32 picks the second glyph set. Glyphs are drawn in the current colour with
 * (x, y) the top left of the first glyph cell; the second set has no art yet and draws empty boxes.
 */
public final class FontRenderer {

    /**
     * Only drawChar paints through this; the other draw methods take their Graphics as an
     * argument.
     */
    public static Graphics graphics = null;
    private static int firstCode = 32;
    private static int glyphCount = 0;
    private static int glyphHeight = 16;
    private static int boxWidth = 7;
    private static byte[] glyphs = new byte[0];
    // glyphs of the text at hand, one an entry: the byte, plus 256 for the second set
    private static int[] codes = new int[256];
    private static int codeCount = 0;

    /**
     * Font file: [first code][glyph count][glyph height][second set width], then per glyph its
     * advance and one byte a row, bit 7 the left column. A copy is kept: data is reused after.
     */
    public static void loadFont(byte[] data, int length) {
        // Length counts the four header bytes too. A length below 4 makes the glyph array size
        // negative, so Java throws.
        firstCode = ColorConverter.toUnsigned(data[0]);
        glyphCount = ColorConverter.toUnsigned(data[1]);
        glyphHeight = ColorConverter.toUnsigned(data[2]);
        boxWidth = ColorConverter.toUnsigned(data[3]);
        glyphs = new byte[length - 4];
        System.arraycopy(data, 4, glyphs, 0, length - 4);
    }

    /**
     * The width a code takes. Set-one codes below firstCode take none. Second-set codes, and codes
     * past the glyph count, take the box width.
     */
    private static int advance(int code) {
        int n = code - firstCode;
        if (code < 256 && n < 0) {
            return 0;
        }
        if (code >= 256 || n >= glyphCount) {
            return boxWidth;
        }
        // Each glyph record is glyphHeight + 1 bytes, its advance first. With height 16, glyph 2
        // starts at byte 34.
        return glyphs[n * (glyphHeight + 1)];
    }

    private static void paintGlyph(Graphics g, int code, int x, int y) {
        int n = code - firstCode;
        if (code < 256 && n < 0) {
            return;
        }
        if (code >= 256 || n >= glyphCount) {
            // MIDP's drawRect covers width + 1 by height + 1 pixels. The box is therefore boxWidth
            // - 1 wide and leaves one column clear, inset three rows top and bottom.
            g.drawRect(x, y + 3, boxWidth - 2, glyphHeight - 6);
            return;
        }
        int p = n * (glyphHeight + 1) + 1;
        for (int row = 0; row < glyphHeight; row++) {
            int bits = glyphs[p + row];
            int col = 0;
            // Each unbroken run of set bits in a row becomes one fillRect. Bits 11100110 give a
            // rect at column 0, width 3, and one at column 5, width 2.
            while (col < 8) {
                int from = col;
                while (col < 8 && (bits & (128 >> col)) != 0) {
                    col++;
                }
                if (col > from) {
                    g.fillRect(x + from, y + row, col - from, 1);
                }
                // Steps over the clear bit that ended the run, or past the last column.
                col++;
            }
        }
    }

    public static void drawChar(int code, int x, int y) {
        paintGlyph(graphics, code, x, y);
    }

    /**
     * Turns runs into codes, shared by all the methods below until the next call. A header counts
     * at most 31 glyphs, and a run cut short by end keeps the glyphs it has.
     */
    private static void unpack(byte[] text, int start, int end) {
        codeCount = 0;
        int pos = start;
        while (pos < end) {
            int header = ColorConverter.toUnsigned(text[pos++]);
            int set = (header & 32) != 0 ? 256 : 0;
            for (int i = header & 31; i > 0 && pos < end; i--) {
                // Doubles the code array when full, so a text has no glyph limit.
                if (codeCount == codes.length) {
                    int[] more = new int[codes.length * 2];
                    System.arraycopy(codes, 0, more, 0, codeCount);
                    codes = more;
                }
                codes[codeCount++] = set + ColorConverter.toUnsigned(text[pos++]);
            }
        }
    }

    /**
     * The first glyph of the line after the one that starts at from: the line breaks after its
     * last space that keeps it within width, inside a word too long for a line, or at a newline.
     */
    private static int lineEnd(int from, int width) {
        int w = 0;
        int lastSpace = -1;
        // A newline is kept as the last glyph of its line.
        for (int i = from; i < codeCount; i++) {
            if (codes[i] == 10) {
                return i + 1;
            }
            w += advance(codes[i]);
            // With i > from, every line takes at least one glyph, so a glyph wider than width
            // still moves the line on.
            if (w > width && i > from) {
                // After the last space, which stays on this line. With no space since from, the
                // line breaks before the glyph that overflowed.
                return lastSpace >= from ? lastSpace + 1 : i;
            }
            if (codes[i] == 32) {
                lastSpace = i;
            }
        }
        return codeCount;
    }

    private static void paintLine(Graphics g, int from, int to, int x, int y, int width, boolean centre) {
        if (centre) {
            int last = to;
            // Trailing spaces and newlines are not measured for centring, but they are still
            // drawn.
            while (last > from && (codes[last - 1] == 32 || codes[last - 1] == 10)) {
                last--;
            }
            int w = 0;
            for (int i = from; i < last; i++) {
                w += advance(codes[i]);
            }
            // Odd slack rounds toward zero. Text wider than width starts left of x.
            x += (width - w) / 2;
        }
        for (int i = from; i < to; i++) {
            paintGlyph(g, codes[i], x, y);
            x += advance(codes[i]);
        }
    }

    /**
     * One line of text from x, or centred in width.
     */
    public static void drawText(Graphics g, byte[] text, int start, int end, int x, int y, int width, boolean centre) {
        unpack(text, start, end);
        paintLine(g, 0, codeCount, x, y, width, centre);
    }

    /**
     * Text wrapped within width, line under line; no line that would reach below bottom is drawn.
     */
    public static void drawTextBounded(Graphics g, byte[] text, int start, int end, int x, int y, int width, boolean centre, int bottom) {
        unpack(text, start, end);
        int from = 0;
        // Stops before a line whose bottom would pass bottom. With height 16 and bottom 40, lines
        // at y 0 and 16 are drawn, but not the one at 32.
        while (from < codeCount && y + glyphHeight <= bottom) {
            int to = lineEnd(from, width);
            paintLine(g, from, to, x, y, width, centre);
            from = to;
            y += glyphHeight;
        }
    }

    public static int wrapHeight(byte[] text, int start, int end, int width) {
        unpack(text, start, end);
        int lines = 0;
        // Text with no glyphs counts no lines, so its height is 0.
        for (int from = 0; from < codeCount; lines++) {
            from = lineEnd(from, width);
        }
        return lines * glyphHeight;
    }

    public static int getTextHeight(byte[] text, int start, int end, int width) {
        return wrapHeight(text, start, end, width);
    }
}
