package com.fenroto.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Regions drawn with the mirror-and-rotate transform codes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	/** Draws the row red, blue with the transform and reads the 1x2 column it becomes. */
	private int[] column(int transform) {
		Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		src.setPixel(0, 0, Color.RED);
		src.setPixel(1, 0, Color.BLUE);
		Bitmap dst = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
		new Graphics(new Canvas(dst), new Paint(), null).drawRegion(src, 0, 0, 2, 1, transform, 0, 0, 0);
		return new int[] { dst.getPixel(0, 0), dst.getPixel(0, 1) };
	}

	@Test
	public void mirroredRotationsMirrorFirst() {
		// Mirrored to blue, red; then a quarter turn clockwise puts blue on top.
		assertEquals(Color.BLUE, column(7)[0]);
		assertEquals(Color.RED, column(7)[1]);
		// Mirrored, then three quarter turns: red on top.
		assertEquals(Color.RED, column(4)[0]);
		assertEquals(Color.BLUE, column(4)[1]);
	}
}
