/*
 * Builds a small action-set file byte by byte in setUp, writes it under the test class path and
 * loads it with ActionSet.createActionSet. The tests then check the parsed fields, and the regions
 * drawn through a recording Graphics. JUnit makes a new instance for each test, so each test gets
 * a freshly loaded set and an empty list of drawn regions. The file layout is the write order in
 * setUp: foot box, clip rects, frames with their pieces and boxes, then actions with an entry per
 * frame.
 */
package com.fenroto.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.fenroto.common.Common;
import com.fenroto.common.Graphics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A .n file written as the format says, read from action/ on the class path: foot box 40x20,
 * clip rects at x 0/10/20 of a 30x10 image, frame i drawing rect i at (5, 3), one action of
 * frames 0, 1, 2.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionSetTest {
	/** Graphics that records each region as "srcX,destX,destY,transform". */
	private final List<String> drawn = new ArrayList<String>();
	/**
	 * Only drawRegion is overridden, so every region the set draws lands in drawn as one string,
	 * in call order, and the tests compare the list whole.
	 */
	private final Graphics g = new Graphics(null, null, null) {
		@Override
		public void drawRegion(Bitmap img, int sx, int sy, int w, int h, int transform, int dx,
				int dy, int anchor) {
			drawn.add(sx + "," + dx + "," + dy + "," + transform);
		}
	};
	private ActionSet as;

	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(40);
		out.writeShort(20);
		out.writeShort(3);
		for (int i = 0; i < 3; i++) {
			// Clip rect i starts at x = i * 10, so the srcX recorded for a piece tells which clip,
			// and thus which frame, was drawn.
			rect(out, i * 10, 0, 10, 10);
		}
		out.writeShort(3);
		for (int i = 0; i < 3; i++) {
			// frame 1 has a second piece in image slot 1, which stays null
			out.writeShort(i == 1 ? 2 : 1);
			// Repeats the piece count written just above, so frame 1 writes pieces for image slots
			// 0 and 1.
			for (int p = 0; p < (i == 1 ? 2 : 1); p++) {
				out.writeByte(p);
				// Frame i uses clip i; the transform is 5 only for frame 2, which the mirroring
				// test expects to become 7.
				out.writeShort(i);
				out.writeByte(i == 2 ? 5 : 0);
				out.writeInt(0);
				// Offset (5, 3) and size 10x10 put every piece at (x + 5, y + 3), e.g. (105, 53)
				// for a draw at (100, 50).
				out.writeShort(5);
				out.writeShort(3);
				out.writeShort(10);
				out.writeShort(10);
			}
			// Every frame gets the same edge rect; frame 0 then lists one attack rect, and no
			// frame lists a body rect, hence the null checks.
			rect(out, 0, -30, 40, 30);
			out.writeByte(i == 0 ? 1 : 0);
			if (i == 0) {
				rect(out, -20, -10, 20, 10);
			}
			out.writeByte(0);
		}
		// One action whose three entries name frames 0, 1, 2; the second short of each entry
		// becomes iVx (1, 2, 3), and only entry 1 is an attack.
		out.writeShort(1);
		out.writeShort(3);
		for (int i = 0; i < 3; i++) {
			out.writeShort(i);
			out.writeShort(i + 1);
			out.writeShort(0);
			out.writeBoolean(i == 1);
			out.writeBoolean(true);
			out.writeByte(0);
		}
		out.close();
		// The file goes under action/ at the root of the test class path, where the resource path
		// /action/unit_as.n and Common.getActionSet find it.
		File dir = new File(getClass().getResource("/").toURI().getPath(), "action");
		dir.mkdirs();
		FileOutputStream f = new FileOutputStream(new File(dir, "unit_as.n"));
		f.write(bytes.toByteArray());
		f.close();
		as = ActionSet.createActionSet("/action/unit_as.n",
				new Bitmap[] { Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888), null });
	}

	private static void rect(DataOutputStream out, int x, int y, int w, int h) throws Exception {
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
	}

	@Test
	public void readsFootBoxActionsAndHitBoxes() {
		assertEquals(40, as.footWidth);
		assertEquals(20, as.footHeight);
		assertEquals(1, as.actionNum);
		assertEquals(3, as.actionDatas[0].frameNum);
		assertEquals(2, as.actionDatas[0].iVx[1]);
		assertEquals(true, as.actionDatas[0].isAttack[1]);
		assertEquals(-30, as.frameDatas[0].edgeRect.y);
		assertEquals(-20, as.frameDatas[0].atkRect[0].x);
		assertNull(as.frameDatas[0].bodyRect);
		assertNull(as.frameDatas[1].atkRect);
	}

	@Test
	public void drawFrameCycleTakesCounterModFrameNum() {
		// Counters 0, 4, -1 and Integer.MAX_VALUE pick frames 0, 1, 2, 1: 4 mod 3 = 1, a negative
		// counter wraps to the last frame, and 2147483647 mod 3 = 1.
		as.drawFrameCycle(g, 0, 0, 100, 50);
		as.drawFrameCycle(g, 0, 4, 100, 50);
		as.drawFrameCycle(g, 0, -1, 100, 50);
		as.drawFrameCycle(g, 0, Integer.MAX_VALUE, 100, 50);
		// frame 1's piece in the null image slot is skipped
		assertEquals(List.of("0,105,53,0", "10,105,53,0", "20,105,53,5", "10,105,53,0"), drawn);
	}

	@Test
	public void faceRightMirrorsInsideFootBox() {
		as.drawFrame(g, as.frameDatas[0], 100, 50, true);
		as.drawFrameCycle(g, 0, 2, 100, 50, true);
		// x + footWidth - dx - w = 100 + 40 - 5 - 10; transforms 0 and 5 flip to 2 and 7
		assertEquals(List.of("0,125,53,2", "20,125,53,7"), drawn);
	}

	@Test
	public void getActionSetReadsFromActionFolderAndMissingFileGivesNull() {
		// Only the base name is given, and the set is found under action/; its image slot stays
		// null while all three frames still load.
		ActionSet set = Common.getActionSet("unit_as", new String[] { "unit_none" }, false, false);
		assertEquals(3, set.frameDatas.length);
		assertNull(set.images[0]);
		// A missing file gives null instead of an exception, even with an empty image array.
		assertNull(ActionSet.createActionSet("/action/unit_absent.n", new Bitmap[0]));
	}
}
