package com.fenroto.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.concurrent.Semaphore;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's screen: a SurfaceView whose holder locks one Canvas over a Bitmap of the display,
 * as a device's surface would, and keeps a copy of the last posted frame.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurfaceView extends ShadowSurfaceView {
	static int width = 533, height = 320;
	private final Screen holder = new Screen();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	public static class Screen extends FakeSurfaceHolder {
		private final Semaphore lock = new Semaphore(1);
		private Bitmap bitmap;
		private Canvas canvas;
		private Bitmap posted;

		@Override
		public Canvas lockCanvas() {
			lock.acquireUninterruptibly();
			if (canvas == null) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			}
			return canvas;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas c) {
			posted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			lock.release();
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, width, height);
		}

		/** The last frame the game posted, or null before the first. */
		public Bitmap getPosted() {
			return posted;
		}
	}
}
