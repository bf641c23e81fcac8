package com.fenroto.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Draws a whole bitmap through a matrix; Graphics implements it.
 */
public interface Transfer {
	public void drawImage(Bitmap bitmap, Matrix matrix);
}
