package com.fenroto.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Shared helpers: resources, images, tick counters, random numbers, strings, rectangles and
 * drawing through Graphics.
 */
public class Tool {
	private static final Random random = new Random();

	/** Tick counter, advanced by cycle() once per game tick; never negative. */
	public static int countTimes;
	/** Slower tick counter: advanced on every second tick; never negative. */
	public static int countTimes2;
	private static boolean isCountTimes2Added;

	/**
	 * Advances the tick counters; both wrap to 0 instead of turning negative.
	 */
	public static void cycle() {
		countTimes = (countTimes == Integer.MAX_VALUE) ? 0 : countTimes + 1;
		isCountTimes2Added = (countTimes & 1) == 0;
		if (isCountTimes2Added) {
			countTimes2 = (countTimes2 == Integer.MAX_VALUE) ? 0 : countTimes2 + 1;
		}
	}

	/**
	 * True when the last cycle() advanced countTimes2.
	 */
	public static boolean isCountTimes2Add() {
		return isCountTimes2Added;
	}

	/**
	 * Opens a game data file on the class path. Paths are taken from its root, with or without
	 * a leading "/"; returns null when the file is absent.
	 */
	public static InputStream getResourceAsStream(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return Tool.class.getResourceAsStream(path);
	}

	/**
	 * Reads a stream to its end and closes it; null for a null stream.
	 */
	public static byte[] getBytesFromInput(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * A random number from min (inclusive) to max (exclusive); min when max <= min.
	 */
	public static int getNextRnd(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + random.nextInt(max - min);
	}

	public static void reportException(Exception e) {
		e.printStackTrace();
	}

	/**
	 * Loads a .p image: a PNG decoded to an ARGB_8888 Bitmap. Returns null, and prints the path,
	 * when the file is absent or can't be decoded.
	 */
	public static Bitmap loadPImage(String path) {
		return loadImage(path, false);
	}

	/**
	 * Loads a .p image and recolours it with a .pt palette: short n, then n pairs of int ARGB
	 * {from, to}. Every pixel equal to a 'from' colour takes its 'to' colour. Without the .pt
	 * file the plain image is returned.
	 */
	public static Bitmap loadPPImage(String pPath, String ptPath) {
		Bitmap img = loadImage(pPath, true);
		if (img == null) {
			return null;
		}
		InputStream in = getResourceAsStream(ptPath);
		if (in == null) {
			System.out.println("Missing palette " + ptPath);
			return img;
		}
		int[] from, to;
		try {
			DataInputStream din = new DataInputStream(in);
			int n = din.readShort();
			from = new int[n];
			to = new int[n];
			for (int i = 0; i < n; i++) {
				from[i] = din.readInt();
				to[i] = din.readInt();
			}
			din.close();
		} catch (IOException e) {
			reportException(e);
			return img;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		int[] pixels = new int[w * h];
		img.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int p = 0; p < pixels.length; p++) {
			for (int i = 0; i < from.length; i++) {
				if (pixels[p] == from[i]) {
					pixels[p] = to[i];
					break;
				}
			}
		}
		img.setPixels(pixels, 0, w, 0, 0, w, h);
		return img;
	}

	private static Bitmap loadImage(String path, boolean mutable) {
		InputStream in = getResourceAsStream(path);
		if (in == null) {
			System.out.println("Missing image " + path);
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inScaled = false;
		opts.inMutable = mutable;
		Bitmap img = BitmapFactory.decodeStream(in, null, opts);
		try {
			in.close();
		} catch (IOException e) {
		}
		if (img == null) {
			System.out.println("Can't decode image " + path);
		}
		return img;
	}

	/**
	 * Splits at '\n', keeping empty lines.
	 */
	public static String[] getStringArray(String s) {
		return getStringArray(s, '\n');
	}

	/**
	 * Splits at sep, keeping empty tokens: "a;;b" gives 3 tokens, "" gives one empty token, null
	 * gives null.
	 */
	public static String[] getStringArray(String s, char sep) {
		if (s == null) {
			return null;
		}
		Vector v = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(sep, start)) >= 0) {
			v.addElement(s.substring(start, end));
			start = end + 1;
		}
		v.addElement(s.substring(start));
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Breaks text into lines no wider than width pixels: at each '\n', and before any character
	 * that would overflow the line (characters are measured one by one, so words are not kept
	 * whole). A character wider than width gets a line of its own.
	 */
	public static String[] getStringArray(String s, int width, Font font) {
		if (s == null) {
			return null;
		}
		String[] paragraphs = getStringArray(s, '\n');
		Vector v = new Vector();
		for (int i = 0; i < paragraphs.length; i++) {
			String p = paragraphs[i];
			StringBuffer line = new StringBuffer();
			int lineW = 0;
			for (int j = 0; j < p.length(); j++) {
				char ch = p.charAt(j);
				int chW = font.stringWidth(String.valueOf(ch));
				if (lineW + chW > width && line.length() > 0) {
					v.addElement(line.toString());
					line = new StringBuffer();
					lineW = 0;
				}
				line.append(ch);
				lineW += chW;
			}
			v.addElement(line.toString());
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	public static boolean isPointInsideRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/**
	 * Strict overlap: rectangles that only touch at an edge don't intersect.
	 */
	public static boolean isRectIntersected(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * The whole image with its top-left at (x, y), turned by transform (codes of
	 * Graphics.drawRegion). A null image draws nothing, as in every drawing helper here.
	 */
	public static void drawImage(Graphics g, Bitmap img, int x, int y, int transform) {
		if (img == null) {
			return;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.LT);
	}

	/**
	 * The w by h region at (sx, sy) of img, untransformed, with its top-left at (dx, dy).
	 */
	public static void drawClipImage(Graphics g, Bitmap img, int dx, int dy, int sx, int sy,
			int w, int h) {
		if (img == null) {
			return;
		}
		g.drawImgRegion(img, dx, dy, sx, sy, w, h);
	}

	public static void drawRegion(Graphics g, Bitmap img, int sx, int sy, int w, int h,
			int transform, int dx, int dy) {
		if (img == null) {
			return;
		}
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.LT);
	}

	/**
	 * Tile number tile of a sheet cut row by row into tileW by tileH cells. A tile outside the
	 * sheet draws nothing.
	 */
	public static void drawTile(Graphics g, Bitmap img, int tile, int tileW, int tileH,
			int transform, int x, int y) {
		if (img == null || tileW <= 0 || tileH <= 0 || tile < 0) {
			return;
		}
		int cols = img.getWidth() / tileW;
		if (cols <= 0 || tile >= cols * (img.getHeight() / tileH)) {
			return;
		}
		drawRegion(g, img, (tile % cols) * tileW, (tile / cols) * tileH, tileW, tileH,
				transform, x, y);
	}

	/**
	 * A rectangle filled with color (isFill) or outlined in it (!isFill), with a border in
	 * borderColor unless that is -1. Colours are 0xRRGGBB.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color,
			int borderColor, boolean isFill) {
		g.setColor(color & 0xffffff);
		if (isFill) {
			g.fillRect(x, y, w, h);
		} else {
			g.drawRect(x, y, w, h);
		}
		if (borderColor != -1) {
			g.setColor(borderColor & 0xffffff);
			g.drawRect(x, y, w, h);
		}
	}

	/**
	 * Text with its top-left at (x, y) and edge type 1 (shadow).
	 */
	public static void drawString(Graphics g, String s, int x, int y, int color, int edgeColor) {
		drawString(g, s, x, y, color, edgeColor, 1);
	}

	/**
	 * Text with its top-left at (x, y). Colours are 0xRRGGBB; color -1 is white. edgeColor -1
	 * means no edge; otherwise edgeType 1 draws a shadow one pixel right and down, 2 an outline
	 * one pixel around, and any other type (0, -1) no edge.
	 */
	public static void drawString(Graphics g, String s, int x, int y, int color, int edgeColor,
			int edgeType) {
		if (s == null) {
			return;
		}
		if (edgeColor != -1) {
			if (edgeType == 1) {
				g.setColor(edgeColor & 0xffffff);
				g.drawString(s, x + 1, y + 1, Graphics.LT);
			} else if (edgeType == 2) {
				g.setColor(edgeColor & 0xffffff);
				g.drawString(s, x - 1, y, Graphics.LT);
				g.drawString(s, x + 1, y, Graphics.LT);
				g.drawString(s, x, y - 1, Graphics.LT);
				g.drawString(s, x, y + 1, Graphics.LT);
			}
		}
		g.setColor(color == -1 ? 0xffffff : color & 0xffffff);
		g.drawString(s, x, y, Graphics.LT);
	}

	/**
	 * Draws value with a digit strip: 10 cells of width digits.getWidth()/10 and the strip's
	 * height, '0' to '9' from the left, gap pixels between digits (negative overlaps). align 0
	 * puts the left edge at x, 1 the right edge, 2 the centre; y is the top. Negative values draw
	 * as 0. maxDigits is the field size the caller planned for: numbers are neither cut nor
	 * padded to it. Returns the drawn width.
	 */
	public static int drawNumReturnWidth(Graphics g, Bitmap digits, long value, int x, int y,
			int maxDigits, int align, int gap) {
		if (digits == null) {
			return 0;
		}
		String s = Long.toString(value < 0 ? 0 : value);
		int cellW = digits.getWidth() / 10;
		int n = s.length();
		int width = n * cellW + (n - 1) * gap;
		int dx = alignX(x, width, align);
		for (int i = 0; i < n; i++) {
			drawClipImage(g, digits, dx + i * (cellW + gap), y, (s.charAt(i) - '0') * cellW, 0,
					cellW, digits.getHeight());
		}
		return width;
	}

	/**
	 * Draws cell index of a strip of cellCount equal cells (the "/" sign is a strip of one),
	 * aligned at x as in drawNumReturnWidth, y the top. Returns the cell width.
	 */
	public static int drawSignReturnWidth(Graphics g, Bitmap sign, int x, int y, int align,
			int index, int cellCount) {
		if (sign == null || cellCount <= 0) {
			return 0;
		}
		int cellW = sign.getWidth() / cellCount;
		drawClipImage(g, sign, alignX(x, cellW, align), y, index * cellW, 0, cellW,
				sign.getHeight());
		return cellW;
	}

	private static int alignX(int x, int width, int align) {
		if (align == 1) {
			return x - width;
		} else if (align == 2) {
			return x - (width >> 1);
		}
		return x;
	}
}
