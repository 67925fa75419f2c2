/*
 * Holds the active colour theme and screen size as static state, and paints themed pieces: a
 * background with rounded corners, rows, boxes and a scrollbar thumb. Ten themes of 19 colours
 * live in one palette array. setPaletteEntry or loadPalette fills a slot, and selectPalette copies
 * it into the colour fields the painters read. The focused flag picks between focus and plain
 * colours.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UiTheme {

	/**
	 * Read as (x, y) pairs. paintCorners draws pairs 0 to 7 as the top-left corner and mirrors
	 * them to the other three corners.
	 */
	private final static int cornerOffsets[] = { 0, 5, 1, 4, 1, 3, 2, 2, 3, 1, 4,
			0, 5, 0, 6, 0, 7, 0 }; // viemas rindas datu deltas
	private static int width = 176;
	private static int height = 200;
	/**
	 * Used for text and percentage sizing; it keeps this default until setFocused copies width
	 * into it.
	 */
	private static int fullWidth = 152;
	private static boolean focused = true;
	private static int selectedIndex = 0; // izveleta temas majieba
	/**
	 * Ten slots of 25 ints, of which the first 19 are used; a slot never filled stays 0.
	 */
	private static int palette[] = new int[250]; // temas palete
	/**
	 * These defaults apply until selectPalette overwrites all 19 colours.
	 */
	private static int colorTop = 1024192;
	private static int colorBorder = 16777215;
	private static int colorAccent = 9453568;
	private static int colorHighlight = 16777215;
	private static int colorPanel = 12632256;
	private static int colorBackground = 13680832;
	private static int colorSlotBackground = 1024192;
	private static int colorSlotFocus = 14712896;
	private static int colorText = 6316176;
	private static int colorTextFocus = 16777215;
	private static int colorTextDim = 6316176;
	private static int colorTabDim = 14712896;
	private static int colorAccentFocus = 16777215;
	private static int colorHintDim = 208;
	private static int colorBackgroundFocus = 14737648;
	private static int colorTabFocus = 12628144;
	private static int colorIconFocus = 6316176;
	private static int colorIconAccent = 14712896;
	private static int colorKnob = 240;

	public static void setSize(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
		selectedIndex = 0;
	}

	public static void setFocused(boolean newFocused) {
		focused = newFocused;
		fullWidth = width;
	}

	public static int getFullWidth() {
		return fullWidth;
	}

	public static int getOriginY() {
		return 0;
	}

	/**
	 * pct is a size code: 255 means the full width, values below 100 a percentage of it, and
	 * anything else pct - 100 pixels. With fullWidth 176, 50 gives 88 and 130 gives 30.
	 */
	public static int percentWidth(int pct) {
		if (pct == 255)
			return fullWidth;
		if (pct < 100)
			return fullWidth * pct / 100;
		return pct - 100;
	}

	/**
	 * Uses the same codes as percentWidth, except that 255 gives half of fullWidth.
	 */
	public static int percentOfHalfWidth(int pct) {
		if (pct == 255)
			return fullWidth / 2;
		if (pct < 100)
			return fullWidth * pct / 100;
		return pct - 100;
	}

	/**
	 * Slot is index modulo 10 at base 25 * slot, so index 13 fills palette[75..93]. hintDim comes
	 * before tabDim, the same order selectPalette reads them in. The index must not be negative.
	 */
	public static void setPaletteEntry(int index, int top, int border,
			int accent, int highlight, int panel, int background, int slot,
			int slotFocus, int text, int textFocus, int textDim, int hintDim,
			int tabDim, int accentFocus, int bgFocus, int tabFocus,
			int iconFocus, int iconAccent, int knob) {
		int base;

		base = 25 * (index % 10);

		palette[base++] = top;
		palette[base++] = border;
		palette[base++] = accent;
		palette[base++] = highlight;
		palette[base++] = panel;
		palette[base++] = background;
		palette[base++] = slot;
		palette[base++] = slotFocus;
		palette[base++] = text;
		palette[base++] = textFocus;
		palette[base++] = textDim;
		palette[base++] = hintDim;
		palette[base++] = tabDim;
		palette[base++] = accentFocus;
		palette[base++] = bgFocus;
		palette[base++] = tabFocus;
		palette[base++] = iconFocus;
		palette[base++] = iconAccent;
		palette[base] = knob;
	}

	/**
	 * The slot is taken modulo 10, as in setPaletteEntry and loadPalette.
	 */
	public static void selectPalette(int index) {
		int base;

		// A slot never written sets every colour to 0.
		selectedIndex = index % 10;
		base = 25 * selectedIndex;

		colorTop = palette[base++];
		colorBorder = palette[base++];
		colorAccent = palette[base++];
		colorHighlight = palette[base++];
		colorPanel = palette[base++];
		colorBackground = palette[base++];
		colorSlotBackground = palette[base++];
		colorSlotFocus = palette[base++];
		colorText = palette[base++];
		colorTextFocus = palette[base++];
		colorTextDim = palette[base++];
		colorHintDim = palette[base++];
		colorTabDim = palette[base++];
		colorAccentFocus = palette[base++];
		colorBackgroundFocus = palette[base++];
		colorTabFocus = palette[base++];
		colorIconFocus = palette[base++];
		colorIconAccent = palette[base++];
		colorKnob = palette[base];
	}

	/**
	 * Reads the 19 RGB triples of a slot, 57 bytes from offset, in setPaletteEntry's order.
	 */
	public static void loadPalette(int index, byte bytes[], int offset) {
		int base;
		int pos;
		int n;

		n = index % 10;
		base = 25 * n;

		// Triple pos becomes entry pos of the slot; for example, bytes offset+6..8 become the
		// accent. The caller must supply 57 bytes from offset.
		for (pos = 0; pos < 19; pos++)
			palette[base++] = ColorConverter.colorFromRgb(
					bytes[offset + (pos * 3)], bytes[offset + 1 + (pos * 3)],
					bytes[offset + 2 + (pos * 3)]);
	}

	public static int getColorTop() {
		return colorTop;
	}

	public static int getColorBorder() {
		return colorBorder;
	}

	public static int getColorAccent() {
		return colorAccent;
	}

	public static int getColorHighlight() {
		return colorHighlight;
	}

	public static int getColorPanel() {
		return colorPanel;
	}

	/**
	 * The fill covers width by height, then the rounded corners are redrawn over it.
	 */
	public static void paintBackground(Graphics g) {
		if (focused)
			g.setColor(colorBackgroundFocus);
		else
			g.setColor(colorBackground);
		g.fillRect(0, 0, width, height);
		paintCorners(g);
	}

	/**
	 * The first pass draws pairs 0 to 7 as single border pixels, mirroring x as width - x - 1 and
	 * y as height - y - 1. The second pass, over pairs 1 to 5, draws top-colour lines from the
	 * screen edge up to the border pixel. Pair (1, 4) gives a border pixel at x 1 and top colour
	 * at x 0 on row 4.
	 */
	public static void paintCorners(Graphics g) {
		int i;

		g.setColor(colorBorder);
		for (i = 0; i < 8; i++) {
			// top-left
			g.drawLine(cornerOffsets[2 * i], cornerOffsets[2 * i + 1],
					cornerOffsets[2 * i], cornerOffsets[2 * i + 1]);
			// top-right
			g.drawLine(width - cornerOffsets[2 * i] - 1, cornerOffsets[2 * i
					+ 1], width - cornerOffsets[2 * i] - 1,
					cornerOffsets[2 * i + 1]);
			// bottom-left
			g.drawLine(cornerOffsets[2 * i], height - cornerOffsets[2 * i + 1]
					- 1, cornerOffsets[2 * i], height - cornerOffsets[2 * i + 1]
					- 1);
			// bottom-right
			g.drawLine(width - cornerOffsets[2 * i] - 1, height
					- cornerOffsets[2 * i + 1] - 1, width - cornerOffsets[2 * i]
					- 1, height - cornerOffsets[2 * i + 1] - 1);
		}

		g.setColor(getColorTop());
		for (i = 1; i < 6; i++) {
			// top-left
			g.drawLine(0, cornerOffsets[2 * i + 1], cornerOffsets[2 * i] - 1,
					cornerOffsets[2 * i + 1]);
			// top-right
			g.drawLine(width, cornerOffsets[2 * i + 1], width
					- cornerOffsets[2 * i], cornerOffsets[2 * i + 1]);
			// bottom-left
			g.drawLine(0, height - cornerOffsets[2 * i + 1] - 1,
					cornerOffsets[2 * i] - 1, height - cornerOffsets[2 * i + 1]
							- 1);
			// bottom-right
			g.drawLine(width, height - cornerOffsets[2 * i + 1] - 1, width
					- cornerOffsets[2 * i], height - cornerOffsets[2 * i + 1]
					- 1);
		}
	}

	public static void paintItem(Graphics g, byte text[], int start, int end,
			int y, int rowHeight, int textOffsetY) {

		paintRow(g, 3, text, start, end, y, rowHeight, true,
				textOffsetY);
	}

	/**
	 * Style 3 draws an inset panel in the top colour with a border. Style 1 draws a rounded tab,
	 * and any other style a rounded row in the background colour, each with a shadow line at y +
	 * rowHeight. Text starts 2 px in and is clipped at the screen height.
	 */
	public static void paintRow(Graphics g, int rowStyle, byte text[],
			int start, int end, int y, int rowHeight, boolean centre,
			int textOffsetY) {

		int rowX0, rowX1;
		int drawOriginY;

		rowX0 = 4;
		rowX1 = width - 5;
		if (rowStyle == 3) {
			rowX0 = 10;
			rowX1 = width - 11;
		}

		drawOriginY = y;

		if (rowStyle == 3) {
			g.setColor(colorTop);
			g.fillRect(rowX0, drawOriginY, rowX1 - rowX0, rowHeight - 3);
			g.drawLine(rowX0 + 1, drawOriginY + rowHeight - 3, rowX1 - 2,
					drawOriginY + rowHeight - 3);
			g.drawLine(rowX0 + 2, drawOriginY + rowHeight - 2, rowX1 - 3,
					drawOriginY + rowHeight - 2);
			g.setColor(colorBorder);
			g.drawLine(rowX0 + 4, drawOriginY + rowHeight - 1, rowX1 - 5,
					drawOriginY + rowHeight - 1);
			g.drawLine(rowX0, drawOriginY, rowX0, drawOriginY + rowHeight - 4);
			g.drawLine(rowX1 - 1, drawOriginY, rowX1 - 1, drawOriginY
					+ rowHeight - 4);
			g.drawLine(rowX0 + 1, drawOriginY + rowHeight - 3, rowX0 + 1,
					drawOriginY + rowHeight - 3);
			g.drawLine(rowX1 - 2, drawOriginY + rowHeight - 3, rowX1 - 2,
					drawOriginY + rowHeight - 3);
			g.drawLine(rowX0 + 2, drawOriginY + rowHeight - 2, rowX0 + 3,
					drawOriginY + rowHeight - 2);
			g.drawLine(rowX1 - 3, drawOriginY + rowHeight - 2, rowX1 - 4,
					drawOriginY + rowHeight - 2);
		} else {
			if (rowStyle == 1) {
				if (focused)
					g.setColor(colorTabFocus);
				else
					g.setColor(colorTabDim);
			} else {
				if (focused)
					g.setColor(colorBackgroundFocus);
				else
					g.setColor(colorBackground);
			}
			g.fillRect(rowX0 + 1, drawOriginY + 4, rowX1 - rowX0 - 2,
					rowHeight - 7);
			g.drawLine(rowX0 + 1, drawOriginY + 3, rowX1 - 2, drawOriginY + 3);
			g.drawLine(rowX0 + 2, drawOriginY + 2, rowX1 - 3, drawOriginY + 2);
			g.drawLine(rowX0 + 1, drawOriginY + rowHeight - 3, rowX1 - 2,
					drawOriginY + rowHeight - 3);
			g.drawLine(rowX0 + 2, drawOriginY + rowHeight - 2, rowX1 - 3,
					drawOriginY + rowHeight - 2);
			if (focused)
				g.setColor(colorKnob);
			else
				g.setColor(colorHintDim);
			g.drawLine(rowX0 + 3, drawOriginY + rowHeight, rowX1 - 4,
					drawOriginY + rowHeight);
		}

		if (rowStyle == 3) {
			g.setColor(colorAccent);
		} else if (rowStyle == 1) {
			if (focused)
				g.setColor(colorIconAccent);
			else
				g.setColor(colorAccentFocus);
		} else {
			if (focused)
				g.setColor(colorIconFocus);
			else
				g.setColor(colorTextDim);
		}

		FontRenderer.drawTextBounded(g, text, start, end, rowX0 + 2,
				textOffsetY + drawOriginY, rowX1 - rowX0 - 4, centre,
				height);

		// rows touching the rounded screen corners repaint them
		if (((drawOriginY <= 5) && (drawOriginY + rowHeight >= 0))
				|| ((drawOriginY <= height) && (drawOriginY + rowHeight >= height - 5))) {
			// A row at y 3 passes the test. Style 3 is skipped because its panel starts at x 10,
			// beyond the corner pattern, which reaches x 7.
			if (rowStyle != 3)
				paintCorners(g);
		}
	}

	/**
	 * Centres the box on width / 2, not fullWidth. With widthHint 50 and both widths 176, the box
	 * spans x 44 to 132.
	 */
	public static void paintIconBox(Graphics g, int boxOriginY,
			int widthHint, int boxHeight, int insetX, int insetY,
			byte text[], int start, int end, boolean focusedItem) {

		int boxLeft, boxRight;
		int boxWidth, halfWidth, centerX;

		boxWidth = percentWidth(widthHint);
		halfWidth = boxWidth / 2;

		// offsets are stored as signed bytes
		// Values 128..255 are turned back into signed offsets, e.g. 250 becomes -6.
		if (insetX >= 128)
			insetX -= 256;
		if (insetY >= 128)
			insetY -= 256;

		centerX = width / 2;
		boxLeft = centerX - halfWidth;
		boxRight = centerX + halfWidth;

		if (focusedItem)
			g.setColor(colorSlotFocus);
		else
			g.setColor(colorSlotBackground);

		g.fillRect(boxLeft, boxOriginY + 2, boxWidth, boxHeight - 4);
		g.drawLine(boxLeft + 1, boxOriginY + 1, boxRight - 2, boxOriginY + 1);
		g.drawLine(boxLeft + 2, boxOriginY, boxRight - 3, boxOriginY);
		g.drawLine(boxLeft + 1, boxOriginY + boxHeight - 2, boxRight - 2,
				boxOriginY + boxHeight - 2);
		g.drawLine(boxLeft + 2, boxOriginY + boxHeight - 1, boxRight - 3,
				boxOriginY + boxHeight - 1);

		if (focusedItem)
			g.setColor(colorTextFocus);
		else
			g.setColor(colorText);

		// Text width shrinks by the inset on both sides, so a negative inset widens it.
		FontRenderer.drawText(g, text, start, end, boxLeft + insetX, boxOriginY
				+ insetY, boxWidth - 2 * insetX, true);
	}

	public static void paintTextBox(Graphics g, int y,
			int widthHint, int boxHeight, byte text[], int start,
			int end, boolean focusedItem) {

		int boxLeft, boxTop, boxRight, boxBottom;
		int textWidth;

		// nosaka kastes iespejamo platumu vertibu
		textWidth = percentWidth(widthHint) / 2;

		// Centred on fullWidth / 2. widthHint 130 gives a box 15 px each side of centre, and an
		// odd percentWidth loses one pixel to the halving.
		boxLeft = fullWidth / 2 - textWidth;
		boxTop = y;
		boxRight = fullWidth / 2 + textWidth;
		boxBottom = y + boxHeight;

		// The unfocused fill and the border use fixed colours, not theme colours.
		if (focusedItem)
			g.setColor(colorSlotFocus);
		else
			g.setColor(16777215);

		g.fillRect(boxLeft + 2, boxTop + 2, boxRight - boxLeft - 4, boxBottom
				- boxTop - 4);
		g.setColor(8421504);
		// uzvelk malas autrumos
		g.drawLine(boxLeft + 1, boxTop + 1, boxRight - 2, boxTop + 1);
		g.drawLine(boxLeft + 1, boxTop + 1, boxLeft + 1, boxBottom - 1);
		g.drawLine(boxLeft + 1, boxBottom - 1, boxRight - 2, boxBottom - 1);
		g.drawLine(boxRight - 1, boxTop + 1, boxRight - 1, boxBottom - 1);

		if (focusedItem)
			g.setColor(colorTextFocus);
		else
			g.setColor(colorText);

		// izej cauri tekstam un uzliec to kope uz ekrana
		FontRenderer.drawTextBounded(g, text, start, end, boxLeft + 3, boxTop,
				boxRight - boxLeft - 6, false, boxBottom);
	}

	/**
	 * Draws a 4 px wide thumb at the right edge, 5 px below the top plus scrollPos.
	 */
	public static void paintScrollbar(Graphics g, int scrollPos, int barHeight) {

		g.setColor(128, 128, 128);
		g.fillRect(width - 4, 5 + scrollPos, 4, barHeight);
	}
}
