package com.fenroto.common;

import android.graphics.Bitmap;

import com.fenroto.action.ActionSet;

import java.util.Hashtable;

/**
 * Resource caches, key latches and whole-screen UI helpers.
 */
public class Common {
	/**
	 * Map-scoped cache of sprite action sets, key "/action/"+file+".n"+ptNames. The game clears
	 * it when it changes map.
	 */
	public static Hashtable clearResCache = new Hashtable();

	/** Images by path (+ "|" + palette path); a recycled entry is loaded again. */
	private static final Hashtable imageCache = new Hashtable();

	/** Virtual key ids 0 up, 1 down, 2 left, 3 right, 4 OK; the screen keys use ids up to 22. */
	private static final int KEY_NUM = 32;
	/**
	 * Pressed latches: set by the UI thread, read and cleared by the game thread, so every access
	 * holds the Common class lock.
	 */
	private static final boolean[] keyPressedStates = new boolean[KEY_NUM];

	/**
	 * A .p image recoloured by a .pt palette, shared between callers. The flag is not used.
	 */
	public static Bitmap getImageFromCache(String pPath, String ptPath, boolean b) {
		String key = pPath + "|" + ptPath;
		Bitmap img = (Bitmap) imageCache.get(key);
		if (img == null || img.isRecycled()) {
			img = Tool.loadPPImage(pPath, ptPath);
			putImage(key, img);
		}
		return img;
	}

	/**
	 * A .p image, shared between callers. The flags are not used.
	 */
	public static Bitmap getImageFromCache(String pPath, boolean a, boolean b) {
		Bitmap img = (Bitmap) imageCache.get(pPath);
		if (img == null || img.isRecycled()) {
			img = Tool.loadPImage(pPath);
			putImage(pPath, img);
		}
		return img;
	}

	private static void putImage(String key, Bitmap img) {
		if (img == null) {
			imageCache.remove(key);
		} else {
			imageCache.put(key, img);
		}
	}

	/**
	 * The action set "/action/"+name+".n" over fresh images "/action/"+img+".p" (a missing image
	 * leaves its slot null). Not cached; the flags are not used.
	 */
	public static ActionSet getActionSet(String name, String[] imgNames, boolean a, boolean b) {
		Bitmap[] images = new Bitmap[imgNames.length];
		for (int i = 0; i < imgNames.length; i++) {
			images[i] = Tool.loadPImage("/action/" + imgNames[i] + ".p");
		}
		return ActionSet.createActionSet("/action/" + name + ".n", images);
	}

	/**
	 * Latches a press of virtual key id; ids out of range (-1 for no key) are ignored.
	 */
	public static synchronized void keyPressed(int id) {
		if (id >= 0 && id < KEY_NUM) {
			keyPressedStates[id] = true;
		}
	}

	/**
	 * Clears the latch of key id.
	 */
	public static synchronized void keyReleased(int id) {
		if (id >= 0 && id < KEY_NUM) {
			keyPressedStates[id] = false;
		}
	}

	/**
	 * Injects a press, whether or not the game has locked the keys.
	 */
	public static void setKeyPressed(int id) {
		keyPressed(id);
	}

	/**
	 * Whether key id has been pressed; consume clears the latch, false only peeks.
	 */
	public static synchronized boolean isKeyPressed(int id, boolean consume) {
		if (id < 0 || id >= KEY_NUM) {
			return false;
		}
		boolean pressed = keyPressedStates[id];
		if (consume) {
			keyPressedStates[id] = false;
		}
		return pressed;
	}

	public static boolean isUpPressed(boolean consume) {
		return isKeyPressed(0, consume);
	}

	public static boolean isDownPressed(boolean consume) {
		return isKeyPressed(1, consume);
	}

	public static boolean isLeftPressed(boolean consume) {
		return isKeyPressed(2, consume);
	}

	public static boolean isRightPressed(boolean consume) {
		return isKeyPressed(3, consume);
	}

	public static boolean isOKPressed(boolean consume) {
		return isKeyPressed(4, consume);
	}

	public static synchronized boolean isAnyKeyPressed() {
		for (int i = 0; i < KEY_NUM; i++) {
			if (keyPressedStates[i]) {
				return true;
			}
		}
		return false;
	}

	public static synchronized void clearKeyPressedStates() {
		for (int i = 0; i < KEY_NUM; i++) {
			keyPressedStates[i] = false;
		}
	}

	/**
	 * Clears all key state. The latches are the only key state kept here (held keys are the
	 * game's own), so this equals clearKeyPressedStates.
	 */
	public static void clearKeyStates() {
		clearKeyPressedStates();
	}

	/**
	 * Fills the whole canvas with 0xRRGGBB color (within any clip set).
	 */
	public static void fillUIRect(Graphics g, int color) {
		g.setColor(color & 0xffffff);
		g.fillRect(0, 0, g.canvas.getWidth(), g.canvas.getHeight());
	}

	/**
	 * Called after an icon is drawn inside a clipped text box. ActionSet drawing leaves the
	 * canvas state as it found it, so there is nothing to reset, and a save() here would never
	 * be restored.
	 */
	public static void setUIClip(Graphics g) {
	}
}
