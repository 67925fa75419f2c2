/*
 * Lays out, draws and drives one scrollable page described by a compact byte script. parsePage
 * walks the item records from a given offset, records each item's type, data offset and vertical
 * extent, appends a closing command item, computes the scroll range and paints. paint and
 * paintWrapped redraw visible items from those tables through UiTheme. handleKey moves focus and
 * scrolls, asks for text input, or turns the focused item's action bytes into a request in
 * GameConfig.buffer via buildItemText, while fillItemText stores entered text back into the
 * script. All state is static and shared, so setViewport must run before parsePage, and parsePage
 * before the other calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScriptPage {
    /**
     * Drawing target set by setViewport; every paint call draws through it.
     */
    private static Graphics graphics = null;
    /**
     * Visible height in pixels; parsePage subtracts it from the content height to get maxScroll,
     * so it must be set before parsing.
     */
    private static int viewHeight = 128;
    /**
     * Script bytes of the current page, held by reference; fillItemText, handleKey and the bold
     * branch of paintWrapped write into this array.
     */
    private static byte[] scriptData = null;
    /**
     * Offset of the four-byte page header: flags, focus index, scroll high byte, scroll low byte.
     * handleKey writes the last three back before an action so a later parsePage with keepState
     * restores the view.
     */
    private static int dataStart = 0;
    /**
     * Byte range of the latest type-240 record, copied as a prefix by buildItemText; both stay 0
     * when the page has none, which makes the prefix empty.
     */
    private static int blockStart = 0;
    private static int blockEnd = 0;
    /**
     * True when the header flags byte is nonzero; passed to UiTheme.setFocused.
     */
    private static boolean themeFocused = true;
    /**
     * Number of laid-out items, counting the trailing command item, which is always the last.
     */
    private static int itemCount = 0;
    /**
     * Offset of the byte just after each item's type byte. Parsing stops at 99 items so the
     * command item still fits in the 100 slots.
     */
    private static int[] itemDataOffset = new int[100];
    /**
     * Top of each item in page coordinates; subtracting scrollY gives the screen position.
     */
    private static int[] itemStartY = new int[100];
    private static int[] itemEndY = new int[100];
    /**
     * Type byte per item; any type from 224 to 239 is stored as 224, and the original byte remains
     * readable at itemDataOffset minus one.
     */
    private static int[] itemType = new int[100];
    private static int focusIndex;
    /**
     * Scroll offset in pixels; key handling keeps it within 0..maxScroll.
     */
    private static int scrollY;
    /**
     * Content height minus viewHeight, never below 0.
     */
    private static int maxScroll;
    // Length-prefixed label of the closing command, either "Back" or "Exit"
    private static byte[] labelBytes = {4, 66, 97, 99, 107};
    /**
     * Value passed for the command item in the argument slot where type-242 items pass their first
     * data byte; parsePage resets it to 150, then copies it from the last focusable control.
     */
    private static int commandY = 150;

    public static void setViewport(Graphics gfx, int height) {
        graphics = gfx;
        viewHeight = height;
    }

    public static void paint() {
        UiTheme.paintBackground(graphics);
        int top = scrollY;
        int bottom = scrollY + viewHeight;
        for (int i = 0; i < itemCount; i++) {
            // An item is drawn when it overlaps the view. Because an item's end is never above its
            // start, this amounts to end >= top and start <= bottom; an item spanning 120..140 in
            // a view of 100..228 is drawn.
            if ((itemStartY[i] >= top || itemEndY[i] >= top) && (itemStartY[i] <= bottom || itemEndY[i] <= bottom)) {
                paintWrapped(i);
            }
        }
        if (maxScroll > 0) {
            // Thumb offset scales scrollY over a track of viewHeight minus 23 pixels, and the
            // guard avoids dividing by zero. With viewHeight 128, maxScroll 200 and scrollY 100 it
            // is 100*105/200 = 52.
            UiTheme.paintScrollbar(graphics, scrollY * (viewHeight - 15 - 8) / maxScroll, 15);
        }
    }

    /**
     * Builds the request bytes for an item's action into GameConfig.buffer and returns a code for
     * the caller. The action record is a length byte, then a kind byte, then data. Kinds 2, 3 and
     * 4 return early with codes 4, 6 and 7, and kind 42 prefixes the type-240 block. Type-246
     * items return 1 with the action text alone. Every other item, and a negative index (which
     * uses only the block), gets each input field appended and also returns 1.
     */
    private static int buildItemText(int index) {
        int count = 0;
        if (index >= 0) {
            int pos;
            int len;
            int kind;
            // Type-224 items pack both lengths into one byte: the high nibble is the text length
            // to skip, the low nibble the action length. For example, 0x32 skips 3 text bytes and
            // reads 2 action bytes.
            if (itemType[index] == 224) {
                int p = itemDataOffset[index];
                int lenByte = ColorConverter.toUnsigned(scriptData[p++]);
                pos = p + lenByte / 16;
                len = lenByte % 16;
                kind = ColorConverter.toUnsigned(scriptData[pos]);
            } else {
                // Type 242 has four bytes (x, height, two icons) before its text length and type
                // 246 has five, matching where parsePage and paintWrapped read it.
                int p = itemDataOffset[index] + 4;
                if (itemType[index] == 246) {
                    p = itemDataOffset[index] + 5;
                }
                int lenByte = ColorConverter.toUnsigned(scriptData[p++]);
                // Skipping the text reaches the action length byte; the first action byte after it
                // is the kind.
                pos = p + lenByte;
                len = ColorConverter.toUnsigned(scriptData[pos++]);
                kind = ColorConverter.toUnsigned(scriptData[pos]);
            }
            if (kind == 2) {
                // len counts the kind byte, hence len - 1 data bytes after it.
                System.arraycopy(scriptData, pos + 1, GameConfig.buffer, 0, len - 1);
                GameConfig.bufferLength = len - 1;
                return 4;
            }
            if (kind == 3) {
                // Kind 3 carries one byte and leaves bufferLength at whatever handleKey set before
                // the call.
                GameConfig.buffer[0] = scriptData[pos + 1];
                return 6;
            }
            if (kind == 4) {
                System.arraycopy(scriptData, pos + 1, GameConfig.buffer, 0, len - 1);
                GameConfig.bufferLength = len - 1;
                return 7;
            }
            // The type-240 block bytes come first, followed by the action bytes after the kind
            // byte.
            if (kind == 42) {
                pos++;
                for (int k = blockStart; k < blockEnd; k++) {
                    GameConfig.buffer[count++] = scriptData[k];
                }
                for (int p = 1; p < len; p++) {
                    GameConfig.buffer[count++] = scriptData[pos++];
                }
            } else {
                // Any other kind is copied whole, kind byte included.
                for (int p = 0; p < len; p++) {
                    GameConfig.buffer[count++] = scriptData[pos++];
                }
            }
            if (itemType[index] == 246) {
                GameConfig.bufferLength = count;
                return 1;
            }
        } else {
            // Without an item, the request is the block bytes alone, followed by the parameters
            // below.
            for (int k = blockStart; k < blockEnd; k++) {
                GameConfig.buffer[count++] = scriptData[k];
            }
        }
        // Checks for an existing '?' (63) so that later parameters start with '&' instead.
        int hasQuestion = 0;
        for (int j = 0; j < count; j++) {
            if (GameConfig.buffer[j] == 63) {
                hasQuestion = 1;
            }
        }
        // Append input fields as query parameters: '?' or '&', key, '=', value
        for (int j = 0; j < itemCount; j++) {
            if (itemType[j] == 243 || itemType[j] == 245) {
                if (hasQuestion == 0) {
                    GameConfig.buffer[count++] = 63;
                }
                hasQuestion = 1;
                // Adds '&' (38) unless the buffer already ends in '?' or '&'. "a?" plus field
                // n="Bo" gives "a?n=Bo", and a second field x="1" then adds "&x=1".
                if (GameConfig.buffer[count - 1] != 63 && GameConfig.buffer[count - 1] != 38) {
                    GameConfig.buffer[count++] = 38;
                }
                // The one-byte key sits at offset 2 for type 243 and offset 0 for type 245; the
                // current length byte sits at offset 5 and 2 respectively, followed by the value
                // bytes.
                int q = itemDataOffset[j];
                byte first = scriptData[q];
                if (itemType[j] == 243) {
                    first = scriptData[q + 2];
                }
                GameConfig.buffer[count++] = first;
                GameConfig.buffer[count++] = 61;
                if (itemType[j] == 243) {
                    q += 5;
                } else {
                    q += 2;
                }
                int n = ColorConverter.toUnsigned(scriptData[q++]);
                for (int k = 0; k < n; k++) {
                    GameConfig.buffer[count++] = scriptData[q++];
                }
            }
        }
        GameConfig.bufferLength = count;
        return 1;
    }

    /**
     * Stores bs[from..to) as the value of every input field (types 243 and 245) whose key byte
     * equals key, writing straight into scriptData so later requests and paints see it. The value
     * is cut to the field's maximum length byte. Because to is narrowed in place, a cut made for
     * one field also applies to later matches. A maximum of 8 and a 12-byte value store 8 bytes
     * and a length byte of 8.
     */
    public static void fillItemText(byte key, byte[] bs, int from, int to) {
        for (int j = 0; j < itemCount; j++) {
            if ((itemType[j] == 243 || itemType[j] == 245) && (itemType[j] != 243 || scriptData[itemDataOffset[j] + 2] == key)
                    && (itemType[j] != 245 || scriptData[itemDataOffset[j]] == key)) {
                // The maximum length sits at offset 4 for type 243 and offset 1 for type 245, with
                // the current length right after it and the reserved value bytes after that.
                int p = itemDataOffset[j] + 4;
                if (itemType[j] == 245) {
                    p = itemDataOffset[j] + 1;
                }
                int maxLen = ColorConverter.toUnsigned(scriptData[p++]);
                if (to - from > maxLen) {
                    to = from + maxLen;
                }
                scriptData[p++] = (byte) (to - from);
                for (int k = from; k < to; k++) {
                    scriptData[p++] = bs[k];
                }
            }
        }
    }

    /**
     * Draws one item at its screen position (start minus scrollY) by dispatching on its type;
     * types with no case here, such as 245, draw nothing. handleKey also calls it directly to
     * redraw only the old and new focus.
     */
    private static void paintWrapped(int itemIndex) {
        // The last item is always the command item and has no script data, so it is drawn from
        // labelBytes.
        if (itemIndex == itemCount - 1) {
            UiTheme.paintIconBox(graphics, itemStartY[itemIndex] - scrollY, commandY, itemEndY[itemIndex] - itemStartY[itemIndex], 1, 1, labelBytes, 0, 5, itemIndex == focusIndex);
            return;
        }
        int pos = itemDataOffset[itemIndex];
        int type;
        if ((type = itemType[itemIndex]) == 241) {
            // Header item: a length byte and the text; the byte right after the text is passed as
            // the background colour.
            byte len = scriptData[pos++];
            int bgColor = ColorConverter.toUnsigned(scriptData[pos + len]);
            UiTheme.paintItem(graphics, scriptData, pos, pos + len, itemStartY[itemIndex] - scrollY, itemEndY[itemIndex] - itemStartY[itemIndex], bgColor);
            return;
        }
        if (type != 244 && type != 246) {
            if (type == 242) {
                // Type 242 layout is x, height (skipped, since the tables already hold it), two
                // icon bytes, text length, text.
                int x = ColorConverter.toUnsigned(scriptData[pos++]);
                pos++;
                int iconA = ColorConverter.toUnsigned(scriptData[pos++]);
                int iconB = ColorConverter.toUnsigned(scriptData[pos++]);
                int textLen = ColorConverter.toUnsigned(scriptData[pos++]);
                UiTheme.paintIconBox(graphics, itemStartY[itemIndex] - scrollY, x, itemEndY[itemIndex] - itemStartY[itemIndex], iconA, iconB, scriptData, pos, pos + textLen, itemIndex == focusIndex);
                return;
            }
            if (type == 224) {
                // code is the byte after the type byte, and the type byte at pos - 1 holds the
                // flags. Bits 2-3 select 170, 180, 186 or 190, and bit 0 marks bold.
                int code = ColorConverter.toUnsigned(scriptData[pos]);
                int flags = ColorConverter.toUnsigned(scriptData[pos - 1]);
                int baseY = 170;
                if ((flags & 0xc) != 0) {
                    if ((flags & 0xc) == 4) {
                        baseY = 180;
                    } else if ((flags & 0xc) == 8) {
                        baseY = 186;
                    } else {
                        baseY = 190;
                    }
                }
                int fontStyle = 0;
                int fontSize = 0;
                int isBold = 0;
                if ((flags & 1) == 1) {
                    isBold = 1;
                }
                if (isBold != 0) {
                    fontStyle = 1;
                    fontSize = 2;
                }
                // The high nibble of code is the length of the text that follows it.
                int count = code / 16;
                // Temporarily overwrite the length byte for drawing, restored below
                if (isBold != 0) {
                    // In bold, 32 is added to the count, so code 0x52 is drawn with the byte set
                    // to 37, and with 5 otherwise.
                    scriptData[pos] = (byte) (32 + count);
                } else {
                    scriptData[pos] = (byte) count;
                }
                UiTheme.paintIconBox(graphics, itemStartY[itemIndex] - scrollY, baseY, itemEndY[itemIndex] - itemStartY[itemIndex], fontStyle, fontSize, scriptData, pos, pos + count + 1, itemIndex == focusIndex);
                // Restoring code keeps both nibbles intact for handleKey and buildItemText.
                scriptData[pos] = (byte) code;
                return;
            }
            if (type == 243) {
                // Type 243 layout is x, height, key, numeric flag, maximum length, current length,
                // value; the text box is given the current length byte as its start.
                int x = ColorConverter.toUnsigned(scriptData[pos++]);
                pos += 4;
                int textLen = ColorConverter.toUnsigned(scriptData[pos++]);
                UiTheme.paintTextBox(graphics, itemStartY[itemIndex] - scrollY, x, itemEndY[itemIndex] - itemStartY[itemIndex], scriptData, pos - 1, pos + textLen, itemIndex == focusIndex);
                return;
            }
            if (type == 249 || type == 248 || type == 254) {
                // Shape items: the x and width bytes go through UiTheme scaling; the vertical
                // offset and height bytes are skipped, since the tables hold them; then come the
                // red, green and blue bytes.
                int x = UiTheme.percentOfHalfWidth(ColorConverter.toUnsigned(scriptData[pos++]));
                pos++;
                int w = UiTheme.percentWidth(ColorConverter.toUnsigned(scriptData[pos++]));
                pos++;
                graphics.setColor(ColorConverter.colorFromRgb(scriptData[pos], scriptData[pos + 1], scriptData[pos + 2]));
                if (type == 249) {
                    graphics.drawLine(x, itemStartY[itemIndex] - scrollY, x + w, itemEndY[itemIndex] - scrollY);
                    return;
                }
                if (type == 248) {
                    graphics.fillRect(x, itemStartY[itemIndex] - scrollY, w, itemEndY[itemIndex] - itemStartY[itemIndex]);
                    return;
                }
                // Type 254 outlines an ellipse filling the item's box.
                graphics.drawArc(x, itemStartY[itemIndex] - scrollY, w, itemEndY[itemIndex] - itemStartY[itemIndex], 0, 360);
            }
            return;
        }
        // Types 244 and 246 skip the first byte and the height, then read the flag byte. Type 244
        // carries its focus state in the next byte, while type 246 shows focus from focusIndex.
        pos++;
        pos++;
        int flagValue = ColorConverter.toUnsigned(scriptData[pos++]);
        int focusFlag = 0;
        if (type == 244) {
            focusFlag = ColorConverter.toUnsigned(scriptData[pos++]);
        } else if (focusIndex == itemIndex) {
            focusFlag = 1;
        }
        int style = ColorConverter.toUnsigned(scriptData[pos++]);
        pos++;
        int textLen = ColorConverter.toUnsigned(scriptData[pos++]);
        UiTheme.paintRow(graphics, focusFlag, scriptData, pos, pos + textLen, itemStartY[itemIndex] - scrollY, itemEndY[itemIndex] - itemStartY[itemIndex], flagValue != 0, style);
    }

    /**
     * Handles one key and returns a code. -1 means nothing was done; 0 means focus or scroll
     * changed and was repainted; 2 asks for text input on a focused type-243 field; 5 means the
     * command item was chosen; anything else is buildItemText's code for an action. Key 0 selects,
     * -5 only opens a focused text field, and -2 and 2 move up and down.
     */
    public static int handleKey(int key) {
        // The range check on focusIndex runs before itemType is indexed, so an out-of-range focus
        // never reaches the array.
        if (key != 0 && key != -5 || focusIndex < 0 || focusIndex >= itemCount || itemType[focusIndex] != 243) {
            if (key == 0) {
                if (focusIndex == itemCount - 1) {
                    return 5;
                }
                if (focusIndex >= 0 && focusIndex < itemCount - 1) {
                    int pos = itemDataOffset[focusIndex];
                    // Only types 242, 224 and 246 carry an action.
                    if (itemType[focusIndex] != 242 && itemType[focusIndex] != 224 && itemType[focusIndex] != 246) {
                        return -1;
                    }
                    // For 242 and 224, the action bytes are copied here first. buildItemText then
                    // overwrites the buffer from the start, except for kind 3, where this length
                    // remains.
                    GameConfig.bufferLength = 0;
                    if (itemType[focusIndex] == 242) {
                        pos += 4;
                        int len = ColorConverter.toUnsigned(scriptData[pos++]);
                        int p = pos + len;
                        int n;
                        // An action length of 0 means the item has no action.
                        if ((n = ColorConverter.toUnsigned(scriptData[p++])) == 0) {
                            return -1;
                        }
                        for (int k = 0; k < n; k++) {
                            GameConfig.buffer[GameConfig.bufferLength++] = scriptData[p + k];
                        }
                        // Saves focus and scroll into the page header before acting, splitting
                        // scroll into high and low bytes. scrollY 300 stores 1 and 44, and
                        // parsePage with keepState reads it back as 1*256+44. Type 246 goes
                        // straight to buildItemText without this save.
                        scriptData[dataStart + 1] = (byte) focusIndex;
                        scriptData[dataStart + 2] = (byte) (scrollY / 256);
                        scriptData[dataStart + 3] = (byte) (scrollY % 256);
                        return buildItemText(focusIndex);
                    }
                    if (itemType[focusIndex] == 224) {
                        int len = ColorConverter.toUnsigned(scriptData[pos++]);
                        // The high nibble skips the text and the low nibble is the action length.
                        int p = pos + len / 16;
                        int n;
                        if ((n = len % 16) == 0) {
                            return -1;
                        }
                        for (int k = 0; k < n; k++) {
                            GameConfig.buffer[GameConfig.bufferLength++] = scriptData[p + k];
                        }
                        scriptData[dataStart + 1] = (byte) focusIndex;
                        scriptData[dataStart + 2] = (byte) (scrollY / 256);
                        scriptData[dataStart + 3] = (byte) (scrollY % 256);
                        return buildItemText(focusIndex);
                    }
                    return buildItemText(focusIndex);
                }
                return -1;
            }
            if (key != -2 && key != 2) {
                return -1;
            }
            // Looks for the nearest focusable item (242, 224, 243 or 246) in the key's direction;
            // if none is found, newFocus stays equal to focusIndex.
            int newFocus = focusIndex;
            int step;
            if (key == -2) {
                for (int m = focusIndex - 1; m >= 0; m--) {
                    if (itemType[m] == 242 || itemType[m] == 224 || itemType[m] == 243 || itemType[m] == 246) {
                        newFocus = m;
                        break;
                    }
                }
                step = -10;
            } else {
                for (int m = focusIndex + 1; m < itemCount; m++) {
                    if (itemType[m] == 242 || itemType[m] == 224 || itemType[m] == 243 || itemType[m] == 246) {
                        newFocus = m;
                        break;
                    }
                }
                step = 10;
            }
            int top = scrollY;
            int bottom = scrollY + viewHeight;
            // If the target is fully visible, only the two affected items are redrawn and the view
            // does not scroll.
            if (newFocus != focusIndex && itemStartY[newFocus] >= top && itemEndY[newFocus] <= bottom) {
                int oldFocus = focusIndex;
                focusIndex = newFocus;
                paintWrapped(focusIndex);
                paintWrapped(oldFocus);
                return 0;
            }
            int prevScroll = scrollY;
            // Otherwise scroll 10 pixels, clamped to 0..maxScroll. If clamping leaves the offset
            // unchanged, the key is ignored.
            scrollY += step;
            if (scrollY < 0) {
                scrollY = 0;
            }
            if (scrollY > maxScroll) {
                scrollY = maxScroll;
            }
            if (scrollY == prevScroll) {
                return -1;
            }
            int newTop = scrollY;
            int newBottom = scrollY + viewHeight;
            // After scrolling, focus moves if the target now fits, with 5 pixels of slack at the
            // bottom, or if the old focus is within 10 pixels of leaving the view. Otherwise only
            // the view moves.
            if (itemStartY[newFocus] >= newTop && itemEndY[newFocus] <= newBottom + 5) {
                focusIndex = newFocus;
            } else if (itemStartY[focusIndex] > newBottom - 10 || itemEndY[focusIndex] < newTop + 10) {
                focusIndex = newFocus;
            }
            paint();
            return 0;
        }
        // Text field: key byte at offset 2, numeric flag at 3 (1 means numeric), maximum size at
        // 4, current length at 5 followed by the text.
        GameConfig.inputKey = scriptData[itemDataOffset[focusIndex] + 2];
        GameConfig.numericInput = false;
        int pos = itemDataOffset[focusIndex];
        pos += 3;
        if (ColorConverter.toUnsigned(scriptData[pos++]) == 1) {
            GameConfig.numericInput = true;
        }
        GameConfig.inputMaxSize = ColorConverter.toUnsigned(scriptData[pos++]);
        int len = ColorConverter.toUnsigned(scriptData[pos++]);
        GameConfig.inputText = "";
        for (int m = 0; m < len; m++) {
            // Each byte becomes one char directly, with no charset decoding.
            GameConfig.inputText = new StringBuffer().append(GameConfig.inputText).append((char) scriptData[pos + m]).toString();
        }
        return 2;
    }

    /**
     * Lays out a page from data at start, reading until end or a type-255 record, and returns the
     * offset just past the last record read. exit selects the closing label. keepState restores
     * focus and scroll from the header instead of resetting them to 0. Each record is a type byte
     * followed by type-specific fields, and y accumulates the page height.
     */
    public static int parsePage(byte[] data, int start, int end, boolean exit, boolean keepState) {
        if (exit) {
            // Both labels have four letters, so the length byte 4 stays valid while the letters
            // are overwritten in place.
            labelBytes[1] = 69;
            labelBytes[2] = 120;
            labelBytes[3] = 105;
            labelBytes[4] = 116;
        } else {
            labelBytes[1] = 66;
            labelBytes[2] = 97;
            labelBytes[3] = 99;
            labelBytes[4] = 107;
        }
        itemCount = 0;
        themeFocused = false;
        scriptData = data;
        dataStart = start;
        blockEnd = 0;
        blockStart = 0;
        int pos = start;
        // Header: flags, focus index, then scroll as two bytes, high byte first.
        int flags = ColorConverter.toUnsigned(data[pos++]);
        focusIndex = ColorConverter.toUnsigned(data[pos++]);
        scrollY = ColorConverter.toUnsigned(data[pos++]);
        scrollY = scrollY * 256 + ColorConverter.toUnsigned(data[pos++]);
        if (!keepState) {
            scrollY = 0;
            focusIndex = 0;
        }
        if (flags != 0) {
            themeFocused = true;
        }
        UiTheme.setFocused(themeFocused);
        int fullWidth = UiTheme.getFullWidth();
        int y = 2;
        // The loop stops one slot short of the table size so the trailing command item always
        // fits.
        while (pos < end && itemCount < itemType.length - 1) {
            int type = ColorConverter.toUnsigned(data[pos++]);
            itemType[itemCount] = type;
            itemDataOffset[itemCount] = pos;
            // Type 255 ends the page; it is written into the tables but not counted.
            if (type == 255) {
                break;
            }
            // Type 240 sets the request prefix block and takes no item slot; a later 240 replaces
            // the earlier range.
            if (type == 240) {
                int len = ColorConverter.toUnsigned(data[pos++]);
                blockStart = pos;
                blockEnd = pos + len;
                pos += len;
                continue;
            }
            if (type != 244 && type != 246) {
                if (type == 241) {
                    // Header item: inserted at the front, shifting all earlier items down
                    int itemStart = pos;
                    int len = ColorConverter.toUnsigned(data[pos++]);
                    int wrapH = FontRenderer.wrapHeight(data, pos, pos + len, fullWidth - 25);
                    pos += len;
                    int itemH = wrapH + (ColorConverter.toUnsigned(data[pos++]) + ColorConverter.toUnsigned(data[pos++]));
                    for (int shift = itemCount; shift > 0; shift--) {
                        itemDataOffset[shift] = itemDataOffset[shift - 1];
                        itemType[shift] = itemType[shift - 1];
                        itemStartY[shift] = itemStartY[shift - 1] + itemH;
                        itemEndY[shift] = itemEndY[shift - 1] + itemH;
                    }
                    itemCount++;
                    itemDataOffset[0] = itemStart;
                    itemType[0] = 241;
                    itemStartY[0] = 0;
                    itemEndY[0] = itemH;
                    y += itemH;
                    continue;
                }
                if (type == 242) {
                    // Type 242: x, height, two icon bytes, text, then a length-prefixed action. At
                    // y 10 with height 18 it spans 12..30, and y moves on to 32.
                    pos++;
                    int len = ColorConverter.toUnsigned(data[pos++]);
                    pos++;
                    pos++;
                    int textLen = ColorConverter.toUnsigned(data[pos++]);
                    int actionPos = pos + textLen;
                    int actionLen = ColorConverter.toUnsigned(data[actionPos++]);
                    pos = actionPos + actionLen;
                    y += 2;
                    itemStartY[itemCount] = y;
                    y += len;
                    itemEndY[itemCount] = y;
                    y += 2;
                    itemCount++;
                    continue;
                }
                // For types 224-239, the type's low nibble and the next byte form code. Bit 0x100
                // (type bit 0) makes the item 20 pixels tall instead of 18, and the nibbles of the
                // next byte give the text and action lengths to skip. Type 0xE1 followed by 0x32
                // gives height 20 and skips 5 bytes.
                if ((type & 0xf0) == 224) {
                    itemType[itemCount] = 224;
                    int code = (type & 0xf) * 256 + ColorConverter.toUnsigned(data[pos++]);
                    int textLen = 18;
                    if ((code & 0x100) == 256) {
                        textLen = 20;
                    }
                    int low = code % 256;
                    int hiNib = low / 16;
                    int loNib = low % 16;
                    pos = pos + hiNib + loNib;
                    y += 2;
                    itemStartY[itemCount] = y;
                    y += textLen;
                    itemEndY[itemCount] = y;
                    y += 2;
                    itemCount++;
                    continue;
                }
                if (type == 243) {
                    // Type 243 reserves its full maximum length for the value, whatever the
                    // current length, so fillItemText can write in place.
                    pos++;
                    int len = ColorConverter.toUnsigned(data[pos++]);
                    pos += 2;
                    int maxLen = ColorConverter.toUnsigned(data[pos++]);
                    pos++;
                    pos += maxLen;
                    y += 2;
                    itemStartY[itemCount] = y;
                    y += len;
                    itemEndY[itemCount] = y;
                    y += 2;
                    itemCount++;
                    continue;
                }
                if (type != 248 && type != 249 && type != 254) {
                    if (type == 245) {
                        // Type 245: key, maximum length, current length, reserved value bytes. It
                        // takes an item slot, but no position is written for it.
                        pos++;
                        int len = ColorConverter.toUnsigned(data[pos++]);
                        pos++;
                        pos += len;
                        itemCount++;
                        continue;
                    }
                    if (type == 247) {
                        // Signed vertical spacing
                        int len;
                        // A byte of 250 moves y up by 6; a byte of 10 moves it down by 10.
                        if ((len = ColorConverter.toUnsigned(data[pos++])) < 128) {
                            y += len;
                            continue;
                        }
                        y += len - 256;
                        continue;
                    }
                    // Any other type is skipped as a length-prefixed record.
                    int len = ColorConverter.toUnsigned(data[pos++]);
                    pos += len;
                    continue;
                }
                // Shapes (248, 249, 254): x, vertical offset from y, width, height, then three
                // colour bytes. They do not advance y, so following items can overlap them.
                pos++;
                int len = ColorConverter.toUnsigned(data[pos++]);
                pos++;
                int boxHeight = ColorConverter.toUnsigned(data[pos++]);
                itemStartY[itemCount] = y + len;
                itemEndY[itemCount] = y + len + boxHeight;
                itemCount++;
                pos += 3;
                continue;
            }
            // Types 244 and 246: one byte, then the height (0 means measure the wrapped text at
            // fullWidth - 13), then one more byte for 246 or two for 244, top and bottom padding,
            // the text, and for 246 a length-prefixed action. Height 0 with text measuring 30,
            // padding 2 and 3 gives 35.
            pos++;
            int len = ColorConverter.toUnsigned(data[pos++]);
            if (type == 244) {
                pos += 2;
            } else {
                pos++;
            }
            int padTop = ColorConverter.toUnsigned(data[pos++]);
            int padBottom = ColorConverter.toUnsigned(data[pos++]);
            int textLen = ColorConverter.toUnsigned(data[pos++]);
            if (len == 0) {
                len = FontRenderer.wrapHeight(data, pos, pos + textLen, fullWidth - 13);
            }
            pos += textLen;
            itemStartY[itemCount] = y;
            y += len + padTop + padBottom;
            itemEndY[itemCount] = y;
            itemCount++;
            if (type == 246) {
                int actionLen = ColorConverter.toUnsigned(data[pos++]);
                pos += actionLen;
            }
        }
        // Trailing command item ("Back" / "Exit")
        y += 4;
        // The command item is 18 pixels tall with 4 pixels above and below it, and is typed 242 so
        // focus movement can reach it.
        itemStartY[itemCount] = y;
        y += 18;
        itemEndY[itemCount] = y;
        itemType[itemCount] = 242;
        itemCount++;
        y += 4;
        // The command copies its slot value from the last 242, 224 or 243 item before it. That is
        // the flag-derived 170..190 for a 224 item and the first data byte otherwise, or 150 if
        // there is none.
        commandY = 150;
        int k = itemCount - 2;
        while (k >= 0) {
            if (itemType[k] != 242 && itemType[k] != 224 && itemType[k] != 243) {
                k--;
                continue;
            }
            if (itemType[k] == 224) {
                int itemFlags = ColorConverter.toUnsigned(scriptData[itemDataOffset[k] - 1]);
                if ((itemFlags & 0xc) == 0) {
                    commandY = 170;
                } else if ((itemFlags & 0xc) == 4) {
                    commandY = 180;
                } else if ((itemFlags & 0xc) == 8) {
                    commandY = 186;
                } else {
                    commandY = 190;
                }
            } else {
                commandY = ColorConverter.toUnsigned(scriptData[itemDataOffset[k]]);
            }
            break;
        }
        // On a fresh page whose first item cannot take focus, focus moves to the first focusable
        // item. The command item is type 242, so one is always found.
        if (!keepState && focusIndex == 0 && itemType[focusIndex] != 242 && itemType[focusIndex] != 224 && itemType[focusIndex] != 243 && itemType[focusIndex] != 246) {
            for (int m = 1; m < itemCount; m++) {
                if (itemType[m] == 242 || itemType[m] == 224 || itemType[m] == 243 || itemType[m] == 246) {
                    focusIndex = m;
                    break;
                }
            }
        }
        // Content height 200 in a 128-pixel view gives maxScroll 72.
        maxScroll = y - viewHeight;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (!keepState) {
            scrollY = 0;
        }
        paint();
        // pos is just past the type-255 byte, or at or beyond end.
        return pos;
    }
}
