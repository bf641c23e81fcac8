package com.fenroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The world around the first stage: the village's shop, smith and sword spirit, the maps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-mdpi", shadows = ShadowGameSurfaceView.class)
public class WorldTest {
	private Host host;
	private GameCanvas game;

	@Before
	public void start() {
		StageTest.clearSaves();
		host = new Host();
		game = host.canvas;
		host.newGame();
		// West out of the first stage into the village square; no further, once it has loaded.
		for (long end = System.currentTimeMillis() + 30000; game.iCurrentStageID != 101
				&& System.currentTimeMillis() < end;) {
			host.hold(26, 259, 800);
		}
		host.waitState(12, 20000);
		host.waitMs(1500);
		assertEquals(101, game.iCurrentStageID);
	}

	@After
	public void stop() {
		host.finish();
		StageTest.clearSaves();
	}

	private <T> T field(String name) {
		return ReflectionHelpers.getField(game, name);
	}

	/**
	 * Presses (x, y), held long enough for a slow frame, until done holds; at most 15 s, since
	 * how many presses a typed-out text takes depends on the frame rate.
	 */
	private boolean pressUntil(BooleanSupplier done, int x, int y) {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean()
				&& System.currentTimeMillis() < end;) {
			host.hold(x, y, 400);
		}
		return done.getAsBoolean();
	}

	/** OK beside an NPC, then OK through the talk until the state is reached. */
	private boolean talkUntil(int state) {
		return pressUntil(() -> game.getGameState() == state, 497, 284);
	}

	@Test
	public void theGrocerSellsForMoneyAndRefusesWithoutIt() {
		// The road below the keepers: in talk range, not in their way.
		StageTest.walkTo(host, 420, 176);
		assertTrue(talkUntil(15));
		int props = game.bag.propV.size();
		game.bag.iMoney = 0;
		assertTrue(pressUntil(() -> (boolean) field("isPopUpOption"), 497, 284));
		host.hold(497, 284, 400);
		assertEquals(props, game.bag.propV.size());
		assertEquals(0, game.bag.iMoney);
		// With money the same purchase goes through and costs its price.
		pressUntil(() -> game.getGameState() == 15 && !(boolean) field("isPopUpOption"), 396, 265);
		game.bag.iMoney = 100000;
		assertTrue(pressUntil(() -> (boolean) field("isPopUpOption"), 497, 284));
		assertTrue(pressUntil(() -> game.bag.iMoney < 100000, 497, 284));
		assertTrue(game.bag.propV.size() > props);
	}

	@Test
	public void theSmithOpensTheReinforceScreen() {
		StageTest.walkTo(host, 164, 176);
		assertTrue(talkUntil(11));
		host.hold(497, 284, 400);
		assertTrue(host.waitState(27, 3000));
		assertTrue(pressUntil(() -> game.getGameState() == 12, 396, 265));
	}

	@Test
	public void theSwordSpiritJoinsAndFollowsTheRole() {
		StageTest.walkTo(host, 480, 176);
		assertTrue(pressUntil(() -> game.role.famulus != null, 497, 284));
		for (long end = System.currentTimeMillis() + 20000; (game.getScriptState() != 0
				|| (boolean) field("isTalking") || game.getGameState() != 12)
				&& System.currentTimeMillis() < end;) {
			host.hold(497, 284, 400);
			host.waitMs(300);
		}
		assertEquals(1, com.fenroto.script.Interpreter.getValue("spirit").getVal());
		int x = game.role.famulus.iMapX;
		host.hold(26, 259, 2000);
		host.waitMs(1500);
		assertTrue(game.role.famulus.iMapX < x);
	}

	@Test
	public void theWorldMapMovesAlongItsGraphAndEntersOnlyOpenAreas() {
		game.script_call("out.s", false);
		assertTrue(host.waitState(28, 5000));
		assertEquals(0, (byte) field("bAreaIndex"));
		assertTrue(pressUntil(() -> (byte) field("bAreaIndex") == 2, 96, 259));
		assertTrue(pressUntil(() -> (byte) field("bAreaIndex") == 1, 61, 219));
		// Area 1 is still closed: it says so and stays on the map.
		host.hold(497, 284, 400);
		host.waitMs(500);
		assertTrue(game.getGameState() != 9);
		pressUntil(() -> game.getGameState() == 28, 497, 284);
		assertTrue(pressUntil(() -> (byte) field("bAreaIndex") == 3, 61, 219));
		host.hold(497, 284, 400);
		assertTrue(host.waitState(12, 20000));
		host.waitMs(1000);
		assertEquals(500, game.iCurrentStageID);
		// The mini map of the area, and back.
		host.hold(507, 26, 400);
		assertTrue(host.waitState(36, 2000));
		assertTrue(pressUntil(() -> game.getGameState() == 12, 507, 26));
	}

	@Test
	public void theOldTownSceneRunsItsCameraWalksTutorialAndCountdown() {
		game.script_call("out.s", false);
		assertTrue(host.waitState(28, 5000));
		assertTrue(pressUntil(() -> (byte) field("bAreaIndex") == 2, 96, 259));
		host.hold(497, 284, 400);
		assertTrue(host.waitState(12, 20000));
		host.waitMs(1000);
		assertEquals(400, game.iCurrentStageID);
		// Column 5 of the street starts the scene.
		long end = System.currentTimeMillis() + 30000;
		while (com.fenroto.script.Interpreter.getValue("town").getVal() == 0
				&& System.currentTimeMillis() < end) {
			host.hold(96, 259, 300);
		}
		java.util.Set<Integer> states = new java.util.HashSet<Integer>();
		// The scene's timed parts count frames, so its length on the clock varies: at most 150 s.
		for (end = System.currentTimeMillis() + 150000; !(boolean) field("isTimeIn")
				&& System.currentTimeMillis() < end;) {
			states.add((int) game.getGameState());
			if ((byte) field("bTurtorialState") != 0) {
				host.hold(61, 219, 300);
				host.hold(61, 299, 300);
				host.hold(26, 259, 300);
				host.hold(96, 259, 300);
			}
			if ((boolean) field("isTalking") || game.getGameState() == 24
					|| (byte) field("bTurtorialState") != 0) {
				host.hold(497, 284, 300);
			} else {
				host.waitMs(300);
			}
		}
		assertTrue((boolean) field("isTimeIn"));
		assertTrue((int) field("iRemainingTime") > 0);
		// Story text on black, a camera pan and a scripted walk were on screen.
		assertTrue(states.contains(24));
		assertTrue(states.contains(13));
		assertTrue(states.contains(20));
	}
}
