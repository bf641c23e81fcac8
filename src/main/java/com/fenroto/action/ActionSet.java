package com.fenroto.action;

import android.graphics.Bitmap;

import com.fenroto.common.Graphics;
import com.fenroto.common.Rectangle;
import com.fenroto.common.Tool;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The frames and actions of one sprite or UI piece, read from a .n file, drawn from its images.
 * Sprites are drawn facing left; faceRight mirrors them inside the foot box.
 */
public class ActionSet {
	/** Foot box size: collision box and mirror width. */
	public int footWidth;
	public int footHeight;
	/** Clip rectangles {x, y, w, h} inside the images; FrameData.rectID indexes this table. */
	public short[][] clipRects;
	public FrameData[] frameDatas;
	public ActionData[] actionDatas;
	public int actionNum;
	/** Images by FrameData.imgID; slots may be replaced or null (a null slot is not drawn). */
	public Bitmap[] images;

	/**
	 * Reads a .n file (big-endian): short footWidth, footHeight; short rectCount, rectCount x
	 * {short x, y, w, h}; short frameCount, frameCount x frame; short actionCount, actionCount x
	 * action. Frame: short rectNum, rectNum x {byte imgID; short rectID; byte drawType; int
	 * color; short dx, dy, w, h}, then edgeRect {short x, y, w, h}, byte atkCount + rects, byte
	 * bodyCount + rects (a count of 0 leaves the array null). Action: short frameNum, frameNum x
	 * {short frameID, vx, vy; bool isAttack, isBeAttack; byte attackType}.
	 * Returns null, and prints the path, when the file is absent or cut short.
	 */
	public static ActionSet createActionSet(String nPath, Bitmap[] images) {
		InputStream in = Tool.getResourceAsStream(nPath);
		if (in == null) {
			System.out.println("Missing action set " + nPath);
			return null;
		}
		ActionSet as = new ActionSet();
		as.images = images;
		DataInputStream din = new DataInputStream(in);
		try {
			as.footWidth = din.readShort();
			as.footHeight = din.readShort();
			int n = din.readShort();
			as.clipRects = new short[n][4];
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < 4; j++) {
					as.clipRects[i][j] = din.readShort();
				}
			}
			n = din.readShort();
			as.frameDatas = new FrameData[n];
			for (int i = 0; i < n; i++) {
				as.frameDatas[i] = readFrame(din);
			}
			n = din.readShort();
			as.actionDatas = new ActionData[n];
			for (int i = 0; i < n; i++) {
				ActionData ad = new ActionData(din.readShort());
				for (int j = 0; j < ad.frameNum; j++) {
					ad.frameID[j] = din.readShort();
					ad.iVx[j] = din.readShort();
					ad.iVy[j] = din.readShort();
					ad.isAttack[j] = din.readBoolean();
					ad.isBeAttack[j] = din.readBoolean();
					ad.bAttackType[j] = din.readByte();
				}
				as.actionDatas[i] = ad;
			}
			as.actionNum = n;
			din.close();
		} catch (IOException e) {
			System.out.println("Bad action set " + nPath);
			Tool.reportException(e);
			return null;
		}
		return as;
	}

	private static FrameData readFrame(DataInputStream din) throws IOException {
		FrameData f = new FrameData(din.readShort());
		for (int i = 0; i < f.rectNum; i++) {
			f.imgID[i] = din.readByte();
			f.rectID[i] = din.readShort();
			f.drawType[i] = din.readByte();
			f.color[i] = din.readInt();
			f.rectDX[i] = din.readShort();
			f.rectDY[i] = din.readShort();
			f.rectWidth[i] = din.readShort();
			f.rectHeight[i] = din.readShort();
		}
		readRect(din, f.edgeRect);
		f.atkRect = readRects(din);
		f.bodyRect = readRects(din);
		return f;
	}

	private static Rectangle[] readRects(DataInputStream din) throws IOException {
		int n = din.readByte();
		if (n <= 0) {
			return null;
		}
		Rectangle[] rects = new Rectangle[n];
		for (int i = 0; i < n; i++) {
			rects[i] = readRect(din, new Rectangle());
		}
		return rects;
	}

	private static Rectangle readRect(DataInputStream din, Rectangle r) throws IOException {
		r.x = din.readShort();
		r.y = din.readShort();
		r.width = din.readShort();
		r.height = din.readShort();
		return r;
	}

	/**
	 * Draws frameDatas[frameIdx] unmirrored at origin (x, y).
	 */
	public void drawFrame(Graphics g, int frameIdx, int x, int y) {
		drawFrame(g, frameDatas[frameIdx], x, y, false);
	}

	public void drawFrame(Graphics g, FrameData f, int x, int y) {
		drawFrame(g, f, x, y, false);
	}

	/**
	 * Draws each piece of f: its clip rectangle of images[imgID], turned by drawType, at
	 * (x+dx, y+dy). With faceRight the piece is flipped horizontally and placed at
	 * x+footWidth-dx-w instead. Pieces whose image slot is null or recycled are skipped.
	 */
	public void drawFrame(Graphics g, FrameData f, int x, int y, boolean faceRight) {
		for (int i = 0; i < f.rectNum; i++) {
			int imgID = f.imgID[i];
			if (images == null || imgID < 0 || imgID >= images.length) {
				continue;
			}
			Bitmap img = images[imgID];
			if (img == null || img.isRecycled()) {
				continue;
			}
			short[] r = clipRects[f.rectID[i]];
			int transform = f.drawType[i];
			int dx = x + f.rectDX[i];
			if (faceRight) {
				// A horizontal flip of the result of transform t is transform t ^ 2 in the codes
				// of Graphics.drawRegion (0<->2, 1<->3, 4<->6, 5<->7).
				transform ^= 2;
				dx = x + footWidth - f.rectDX[i] - f.rectWidth[i];
			}
			g.drawRegion(img, r[0], r[1], r[2], r[3], transform, dx, y + f.rectDY[i],
					Graphics.LT);
		}
	}

	public void drawFrameCycle(Graphics g, int action, int counter, int x, int y) {
		drawFrameCycle(g, action, counter, x, y, false);
	}

	/**
	 * Draws position counter mod frameNum of the action (never negative, so -1 is the last
	 * position). An action without frames draws nothing.
	 */
	public void drawFrameCycle(Graphics g, int action, int counter, int x, int y,
			boolean faceRight) {
		ActionData ad = actionDatas[action];
		if (ad.frameNum <= 0) {
			return;
		}
		int pos = Math.floorMod(counter, ad.frameNum);
		drawFrame(g, frameDatas[ad.frameID[pos]], x, y, faceRight);
	}

	/**
	 * Recycles the images and empties their slots.
	 */
	public void releasImg() {
		if (images == null) {
			return;
		}
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null) {
				images[i].recycle();
				images[i] = null;
			}
		}
	}
}
