package com.fenroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenroto.script.Interpreter;
import com.tencent.webnet.WebNetEvent;
import com.tencent.webnet.WebNetInterface;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The story gate x78(3): the purchase screens, the SDK stand-in's answer, the x79() branch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-mdpi", shadows = ShadowGameSurfaceView.class)
public class PurchaseTest {
	private Host host;
	private GameCanvas game;

	@Before
	public void start() throws Exception {
		StageTest.clearSaves();
		host = new Host();
		game = host.canvas;
		host.newGame();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes));
		for (String line : new String[] { "x78(3)", "if x79()", "x9(\"gate\",2)", "else",
				"x9(\"gate\",1)", "endif" }) {
			out.writeUTF(line);
		}
		out.close();
		File dir = new File(getClass().getResource("/").toURI().getPath(), "script");
		dir.mkdirs();
		FileOutputStream f = new FileOutputStream(new File(dir, "gate.s"));
		f.write(bytes.toByteArray());
		f.close();
	}

	@After
	public void stop() {
		host.finish();
		StageTest.clearSaves();
	}

	/** Runs the gate script and confirms the purchase until its answer shows. */
	private void buyAtTheGate() {
		game.script_call("gate.s", false);
		assertTrue(host.waitState(32, 5000));
		// Key 9 pages on and, on the last page, sends the charge.
		for (int i = 0; i < 8 && game.getGameState() == 32; i++) {
			host.hold(136, 265, 400);
		}
		assertTrue(host.waitState(35, 5000));
	}

	@Test
	public void anUnpaidChargeShowsTheFailureAndTheScriptTakesItsLockedBranch() {
		buyAtTheGate();
		for (int i = 0; i < 4 && Interpreter.getValue("gate").getVal() == 0; i++) {
			host.hold(136, 265, 400);
			host.waitMs(300);
		}
		assertEquals(1, Interpreter.getValue("gate").getVal());
		assertFalse((boolean) ReflectionHelpers.getField(game, "isOpenAllStage"));
		// The mall stays closed: the back key on the stage does not open it.
		pressBackOnStage();
		assertTrue(game.getGameState() != 31);
	}

	@Test
	public void aPaidChargeUnlocksTheRestOfTheGame() {
		// Test code alone turns the stand-in's answer into a paid one.
		WebNetInterface.Init(host.activity, new WebNetEvent() {
			public boolean SendSMSCB(int result, String text) {
				return new GameCenterEvent().SendSMSCB(1040, text);
			}

			public boolean SyncMicBlogCB(int result, String text) {
				return false;
			}
		});
		buyAtTheGate();
		for (int i = 0; i < 4 && Interpreter.getValue("gate").getVal() == 0; i++) {
			host.hold(136, 265, 400);
			host.waitMs(300);
		}
		assertTrue((boolean) ReflectionHelpers.getField(game, "isOpenAllStage"));
		assertEquals(2, Interpreter.getValue("gate").getVal());
	}

	private void pressBackOnStage() {
		host.waitState(12, 3000);
		com.fenroto.common.Common.setKeyPressed(10);
		host.waitMs(500);
	}
}
