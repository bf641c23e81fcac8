package com.fenroto.common;

import android.graphics.Paint;

/**
 * Wraps the Paint that Graphics draws text with, so text can be measured the J2ME way.
 */
public class Font {
	/** Width of one CJK character; set by getFont, non-zero before that. */
	public static int fontChinaW = 18;
	/** Line height; set by getFont, non-zero before that. */
	public static int fontChinaH = 21;

	private Paint paint;

	public Font(Paint paint) {
		this.paint = paint;
	}

	/**
	 * Wraps paint and takes fontChinaW and fontChinaH from it: the width of one CJK character
	 * and descent minus ascent. A measure that comes out 0 keeps the previous value.
	 */
	public static Font getFont(Paint paint) {
		Font font = new Font(paint);
		int w = font.stringWidth("\u4e2d");
		if (w > 0) {
			fontChinaW = w;
		}
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int h = fm.descent - fm.ascent;
		if (h > 0) {
			fontChinaH = h;
		}
		return font;
	}

	/**
	 * Width in pixels, rounded up; 0 for null.
	 */
	public int stringWidth(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		return (int) Math.ceil(paint.measureText(s));
	}
}
