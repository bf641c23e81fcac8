/*
 * Wraps a string into lines that fit a box. When the lines are taller than the box, cycle scrolls
 * them upward in a wrapping loop and draw renders them inside a clip.
 */
package com.fenroto.common;

public class ScrollText {
	int width;
	int height;
	int lineHeight;
	int scrollStep;
	String[] text;
	Font font;
	int drawDy;
	int lineWidth;
	public boolean bScroll;

	public ScrollText(String source, int w, int h, int fontHeight,
			int scrollStep, int VirtualY, Font fnt) {
		if (source == null)
			return;
		this.width = w;
		this.lineHeight = fontHeight;
		this.scrollStep = scrollStep;
		this.font = fnt;
		text = Tool.getStringArray(source, width - 5, font);
		drawDy = 0;
		// lineWidth is the widest wrapped line; draw centres every line by it, so the block keeps
		// a common left edge.
		for (int i = 0; i < text.length; i++) {
			if (font.stringWidth(text[i]) > lineWidth) {
				lineWidth = font.stringWidth(text[i]);
			}
		}
		height = text.length * lineHeight;
		if (height > h) { // 判断是否需要滚动
			height = h;
			bScroll = true;
			drawDy = VirtualY;
		}
	}

	public void cycle() {
		if (bScroll) {
			drawDy -= scrollStep;
			// Once the last line has passed the top, e.g. 5 lines of 20 pixels at drawDy -100, the
			// text re-enters from the bottom edge.
			if (drawDy <= (-lineHeight * text.length)) {
				drawDy = height;
			}
		}
	}

	public void start() {
		bScroll = true;
	}

	public void stop() {
		drawDy = 0;
		bScroll = false;

	}

	public void pause() {
		bScroll = false;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void draw(Graphics g, int startX, int startY, int fontColor,
			int borderColor, byte borderType) {
		g.setClip(startX, startY, width, height);
		g.setFont(font);
		// Only the lines overlapping the box are drawn.
		int st = -drawDy / lineHeight;
		if (st < 0) {
			st = 0;
		}
		int ed = (height - drawDy) / lineHeight + 1;
		if (ed > text.length - 1) {
			ed = text.length - 1;
		}
		for (int i = st; i <= ed; i++) {
			String line = text[i];
			int itemX = startX + ((width - lineWidth) >> 1);
			int itemY = lineHeight * i + startY;
			Tool.drawString(g, line, itemX, drawDy + itemY, fontColor,
					borderColor, borderType);
		}
		g.restore();
	}

}
