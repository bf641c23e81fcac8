package com.fenroto.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import com.fenroto.common.Common;
import com.fenroto.script.Interpreter;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the game, as a device would: builds JL01Activity through its
 * lifecycle, gives GameCanvas its surface, taps the screen, presses keys and answers dialogs,
 * pumping the main looper all the while. Play and the tests drive the game through it.
 */
public class Host {
	/** Set when the app asks the process to end (System.exit), which the host then does. */
	static volatile boolean exited;
	static final File DATA_DIR = new File("/data/data/com.ty.jl/");
	private final ActivityController<JL01Activity> controller;
	final JL01Activity activity;
	final GameCanvas canvas;
	private final ShadowGameSurfaceView.Screen screen;

	public Host() {
		exited = false;
		if (!(System.getSecurityManager() instanceof ExitGuard)) {
			System.setSecurityManager(new ExitGuard());
		}
		freshProcess();
		DATA_DIR.mkdirs();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		controller = Robolectric.buildActivity(JL01Activity.class).setup();
		activity = controller.get();
		canvas = activity.gameCanvas;
		ShadowGameSurfaceView shadow = Shadow.extract(canvas);
		screen = (ShadowGameSurfaceView.Screen) shadow.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : screen.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			cb.surfaceCreated(screen);
			cb.surfaceChanged(screen, 0, ShadowGameSurfaceView.width, ShadowGameSurfaceView.height);
		}
	}

	/**
	 * A device starts the app in a new process; the tests share one JVM, so the static state an
	 * earlier run left behind is set back to its start values.
	 */
	private static void freshProcess() {
		ReflectionHelpers.setStaticField(GameCanvas.class, "optionData", (byte) 0);
		GameCanvas.cdTime = false;
		GameCanvas.turnOn = false;
		GameCanvas.isHited = false;
		JL01Activity.isBack = false;
		GameCenterEvent.isSucceed = 0;
		Interpreter.globalValueHT.clear();
		Common.clearResCache.clear();
		Common.clearKeyStates();
	}

	/** Lets the game run for ms milliseconds. */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			} catch (SecurityException e) {
				if (!exited) {
					throw e;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the game run until it is in state, for at most ms milliseconds; true if it got there. */
	public boolean waitState(int state, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (canvas.getGameState() != state && System.currentTimeMillis() < end) {
			waitMs(50);
		}
		return canvas.getGameState() == state;
	}

	/** From the start: answers the sound prompt, skips the intro and waits for the main menu. */
	public void toMainMenu(boolean sound) {
		waitState(4, 8000);
		tap(sound ? 196 : 336, 275);
		waitState(-1, 3000);
		tap(497, 284);
		waitState(5, 3000);
	}

	/** From the start: a new game in the empty record slot 0, until the stage is playable. */
	public void newGame() {
		toMainMenu(false);
		tap(266, 217);
		tap(266, 120);
		waitState(12, 20000);
		waitMs(1500);
	}

	/** Touches down at screen pixel (x, y), holds ms milliseconds and lifts. */
	public void hold(int x, int y, long ms) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(ms);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(100);
	}

	public void tap(int x, int y) {
		hold(x, y, 200);
	}

	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		canvas.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A hardware key: BACK, VOLUME_UP or VOLUME_DOWN. */
	public void key(String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitMs(100);
	}

	/** Presses the yes or no button of the dialog on screen. */
	public void dialog(boolean yes) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		waitMs(100);
	}

	boolean screenPosted() {
		return screen.getPosted() != null;
	}

	/** Writes the last posted frame to target/play/NAME.png. */
	public File shot(String name) throws Exception {
		File f = new File("target/play", name + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		screen.getPosted().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** Ends the game's surface and the activity. */
	public void finish() {
		for (SurfaceHolder.Callback cb : screen.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			cb.surfaceDestroyed(screen);
		}
		if (exited) {
			// The process is gone on a device: no lifecycle calls follow.
			return;
		}
		activity.finish();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the app's System.exit into the end of the run instead of the end of the JVM. */
	static class ExitGuard extends SecurityManager {
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkPermission(java.security.Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			if (StackWalker.getInstance().walk(s -> s.anyMatch(
					f -> f.getClassName().equals(JL01Activity.class.getName())))) {
				exited = true;
				throw new SecurityException("the game exited");
			}
		}
	}

	/** Performs steps separated by ';': wait MS, tap X Y, hold X Y MS, key K, dialog yes|no, shot NAME. */
	public void play(String steps) throws Exception {
		for (String step : steps.split(";")) {
			if (exited) {
				System.out.println("the game exited");
				return;
			}
			String[] w = step.trim().split("\\s+");
			switch (w[0]) {
			case "":
				break;
			case "wait":
				waitMs(Long.parseLong(w[1]));
				break;
			case "tap":
				tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				break;
			case "hold":
				hold(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Long.parseLong(w[3]));
				break;
			case "key":
				key(w[1]);
				break;
			case "dialog":
				dialog(w[1].equals("yes"));
				break;
			case "shot":
				System.out.println("shot: " + shot(w[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
		}
	}
}
