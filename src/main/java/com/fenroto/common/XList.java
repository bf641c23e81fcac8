package com.fenroto.common;

/**
 * A one-column list of strings with a focus row, showing visibleLines rows at a time.
 */
public class XList {
	private String[] items;
	private int width;
	private int itemHeight;
	private int visibleLines;
	private Font font;
	private boolean isLoop;
	private int focusIndex;
	private int topIndex;

	/**
	 * isLoop: up on the first item goes to the last, down on the last to the first.
	 */
	public XList(String[] items, int width, int itemHeight, int visibleLines, Font font,
			boolean isLoop) {
		this.items = (items == null) ? new String[0] : items;
		this.width = width;
		this.itemHeight = itemHeight;
		this.visibleLines = visibleLines;
		this.font = font;
		this.isLoop = isLoop;
	}

	/**
	 * Moves the focus with the up and down keys (consuming them) and scrolls to keep it visible.
	 */
	public void handleKey() {
		int n = items.length;
		if (n == 0) {
			return;
		}
		if (Common.isUpPressed(true)) {
			if (focusIndex > 0) {
				focusIndex--;
			} else if (isLoop) {
				focusIndex = n - 1;
			}
		}
		if (Common.isDownPressed(true)) {
			if (focusIndex < n - 1) {
				focusIndex++;
			} else if (isLoop) {
				focusIndex = 0;
			}
		}
		if (focusIndex < topIndex) {
			topIndex = focusIndex;
		} else if (focusIndex >= topIndex + visibleLines) {
			topIndex = focusIndex - visibleLines + 1;
		}
	}

	/**
	 * Per-tick update; the list has nothing that moves on its own.
	 */
	public void cycle() {
	}

	/**
	 * Draws the visible rows from (x, y), each centred in the list width and in its row. fmt and
	 * focusFmt are {color, edgeColor, edgeType} as in Tool.drawString, focusFmt for the focus
	 * row. type is not used.
	 */
	public void draw(Graphics g, int x, int y, int[] fmt, int[] focusFmt, byte type) {
		for (int i = topIndex; i < items.length && i < topIndex + visibleLines; i++) {
			int[] f = (i == focusIndex) ? focusFmt : fmt;
			int tx = x + ((width - font.stringWidth(items[i])) >> 1);
			int ty = y + (i - topIndex) * itemHeight + ((itemHeight - Font.fontChinaH) >> 1);
			Tool.drawString(g, items[i], tx, ty, f[0], f[1], f[2]);
		}
	}

	public int getFocusIndex() {
		return focusIndex;
	}

	/** The focus row counted from the first visible row. */
	public int getFocusIndexInPage() {
		return focusIndex - topIndex;
	}

	public int getItemNum() {
		return items.length;
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public int getWidth() {
		return width;
	}

	/** Height of the rows shown: at most visibleLines rows. */
	public int getHeight() {
		return Math.min(visibleLines, items.length) * itemHeight;
	}
}
