package com.fenroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A new game on the first stage: walk, talk, fight, menu, save, game over, driven by taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-mdpi", shadows = ShadowGameSurfaceView.class)
public class StageTest {
	private Host host;
	private GameCanvas game;

	static void clearSaves() {
		File[] files = Host.DATA_DIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	@Before
	public void start() {
		clearSaves();
		host = new Host();
		game = host.canvas;
		host.newGame();
	}

	@After
	public void stop() {
		host.finish();
		clearSaves();
	}

	private <T> T field(String name) {
		return ReflectionHelpers.getField(game, name);
	}

	@Test
	public void newGameOpensTheFirstStageWithItsNameAndMission() {
		assertEquals(12, game.getGameState());
		assertEquals(1, game.iCurrentStageID);
		assertEquals("青石村外", field("stageName"));
		assertEquals("驱逐山贼", field("mainMissionTitle"));
		assertNotNull(game.role);
	}

	@Test
	public void thePadWalksTheRoleBlockedCellsStopItAndTheCameraFollows() {
		int x = game.role.iMapX;
		host.hold(96, 259, 3000);
		assertTrue(game.role.iMapX > x + 100);
		assertTrue(game.iViewMapX > 0);
		// Rows 0 and 1 of the map are blocked trees: walking up stops below them.
		host.hold(61, 219, 3000);
		int y = game.role.iMapY;
		assertTrue(y >= 64);
		host.hold(61, 219, 600);
		assertEquals(y, game.role.iMapY);
	}

	/**
	 * Holds the pad towards (x, y) until the role is within 10 px of it, in shorter holds when
	 * near, since how far a hold goes depends on the frame rate; at most 40 s.
	 */
	static void walkTo(Host host, int x, int y) {
		GameCanvas game = host.canvas;
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end;) {
			int dx = x - game.role.iMapX, dy = y - game.role.iMapY;
			if (Math.abs(dx) > 10) {
				host.hold(dx > 0 ? 96 : 26, 259, Math.abs(dx) > 60 ? 250 : 80);
			} else if (Math.abs(dy) > 10) {
				host.hold(61, dy > 0 ? 299 : 219, Math.abs(dy) > 60 ? 250 : 80);
			} else {
				return;
			}
		}
	}

	/** A tap held long enough to span a slow frame while a menu is drawn. */
	private void press(int x, int y) {
		host.hold(x, y, 400);
	}

	/** Presses (x, y) until the condition holds, at most four times; a lost touch is retried. */
	private boolean pressUntil(java.util.function.BooleanSupplier done, int x, int y) {
		for (int i = 0; i < 4 && !done.getAsBoolean(); i++) {
			press(x, y);
		}
		return done.getAsBoolean();
	}

	private Enemy firstEnemy() {
		Vector sprites = field("spriteInStage");
		for (int i = 0; i < sprites.size(); i++) {
			if (sprites.elementAt(i) instanceof Enemy) {
				return (Enemy) sprites.elementAt(i);
			}
		}
		return null;
	}

	@Test
	public void talkingToTheElderRunsHisScriptThroughAChoice() {
		// Beside the elder (200, 150), in his talk range.
		walkTo(host, 170, 160);
		host.tap(497, 284);
		host.waitMs(300);
		// The elder's words show over the stage while his script waits.
		assertTrue((boolean) field("isTalking"));
		host.tap(497, 284);
		assertTrue(host.waitState(11, 2000));
		// The first entry: the elder teaches and fills the kill gauge.
		host.tap(497, 284);
		for (int i = 0; i < 8 && (game.getScriptState() != 0 || (boolean) field("isTalking")); i++) {
			host.tap(497, 284);
			host.waitMs(300);
		}
		assertEquals(12, game.getGameState());
		assertEquals(0, game.getLastChoice());
		assertEquals(2000, game.role.sEP);
	}

	@Test
	public void fightingHitsEnemiesThatHitBackAndAKillGivesExp() {
		walkTo(host, 470, 176);
		int roleHP = game.role.iHP;
		boolean enemyHurt = false, roleHurt = false;
		long end = System.currentTimeMillis() + 40000;
		while (game.role.iCurrentExp == 0 && game.role.sLevel == 1
				&& System.currentTimeMillis() < end) {
			host.tap(497, 284);
			Enemy e = firstEnemy();
			enemyHurt |= e != null && e.iHP < e.iMaxHP;
			roleHurt |= game.role.iHP < roleHP;
			roleHP = game.role.iHP;
		}
		assertTrue(enemyHurt);
		assertTrue(game.role.iCurrentExp > 0 || game.role.sLevel > 1);
		assertTrue(roleHurt);
	}

	@Test
	public void dropsFlyToTheRoleAndAWeaponIsPickedUpByWalkingOverIt() {
		Enemy e = firstEnemy();
		e.sLevel = game.role.sLevel;
		java.util.Arrays.fill(e.enemyData.bDropedEquipOdds, (byte) 100);
		java.util.Arrays.fill(e.enemyData.bDropedItemOdds, (byte) 100);
		e.iMapX = game.role.iMapX + 40;
		e.iMapY = game.role.iMapY;
		int money = game.bag.iMoney;
		int props = game.bag.propV.size();
		int equips = game.bag.equipV.size();
		game.dropItem(e);
		long end = System.currentTimeMillis() + 15000;
		while (game.bag.propV.size() == props && System.currentTimeMillis() < end) {
			host.waitMs(200);
		}
		assertTrue(game.bag.propV.size() > props);
		host.hold(96, 259, 600);
		host.hold(26, 259, 600);
		assertEquals(equips + 1, game.bag.equipV.size());
		assertTrue(game.bag.iMoney >= money);
	}

	@Test
	public void theGameMenuShowsItsTabsEquipsAWeaponAndUsesAndDiscardsItems() {
		game.script_addEquip(1, 0, false);
		game.script_addProp(0, 2, false);
		game.script_addProp(4, 1, false);
		host.waitMs(1000);
		press(456, 26);
		assertEquals(18, game.getGameState());
		// The menu slides in before it takes keys.
		host.waitMs(800);
		assertEquals(0, (byte) field("bMenuIndex"));
		assertTrue(pressUntil(() -> (byte) field("bMenuIndex") == 1, 96, 259));
		assertTrue(pressUntil(() -> (short) field("sEquipIndex") == 1, 61, 299));
		assertTrue(pressUntil(() -> game.role.equip == game.bag.equipV.elementAt(1), 497, 284));
		assertTrue(pressUntil(() -> (byte) field("bMenuIndex") == 2, 96, 259));
		int props = game.getPropNum(0);
		// A potion is used only when it heals.
		game.role.iHP /= 2;
		assertTrue(pressUntil(() -> (boolean) field("isPopUpOption"), 497, 284));
		assertTrue(pressUntil(() -> game.getPropNum(0) == props - 1, 497, 284));
		// The durability potion: down to it, then discard, the pop-up's second option.
		assertTrue(pressUntil(() -> (short) field("sItemIndex") == 1, 61, 299));
		assertTrue(pressUntil(() -> (boolean) field("isPopUpOption"), 497, 284));
		assertTrue(pressUntil(() -> (byte) field("bPopUpOptionIndex") == 1, 96, 259));
		assertTrue(pressUntil(() -> game.getPropNum(4) == 0, 497, 284));
		// No sword spirit yet: its tab is passed over.
		assertTrue(pressUntil(() -> (byte) field("bMenuIndex") == 4, 96, 259));
		assertTrue(pressUntil(() -> (byte) field("bMenuIndex") == 5, 96, 259));
		press(507, 26);
		host.waitMs(300);
		assertEquals(12, game.getGameState());
	}

	@Test
	public void theSaveStoneSavesTheSlotAndTheRecordScreenLoadsItBack() {
		walkTo(host, 150, 300);
		host.hold(96, 259, 400);
		host.tap(497, 284);
		assertTrue(host.waitState(11, 2000));
		host.tap(497, 284);
		host.waitMs(1000);
		assertTrue(new File(Host.DATA_DIR, "TheSoulOfTheSword0").exists());
		int x = game.role.iMapX, money = game.bag.iMoney;
		host.hold(96, 259, 1000);
		assertTrue(game.role.iMapX != x);
		// Back to the main menu by the system tab, then load slot 0.
		host.hold(456, 26, 400);
		host.waitMs(800);
		host.hold(26, 259, 400);
		assertEquals(5, (byte) field("bMenuIndex"));
		for (int i = 0; i < 5; i++) {
			host.hold(61, 299, 400);
		}
		host.hold(497, 284, 400);
		host.waitMs(300);
		host.hold(497, 284, 400);
		assertTrue(host.waitState(5, 3000));
		// A touch may fall between the frames of a sliding menu: each is pressed until it took.
		assertTrue(pressUntil(() -> game.getGameState() == 7, 266, 217));
		assertTrue(pressUntil(() -> (boolean) field("isPopUpOption"), 266, 120));
		assertTrue(pressUntil(() -> game.getGameState() != 7, 136, 265));
		assertTrue(host.waitState(12, 20000));
		host.waitMs(1000);
		assertEquals(x, game.role.iMapX);
		assertEquals(money, game.bag.iMoney);
		assertEquals("驱逐山贼", field("mainMissionTitle"));
	}

	@Test
	public void theRoleDyingEndsTheGameAndAKeyReturnsToTheMainMenu() {
		game.role.iHP = 0;
		game.role.act((byte) 3);
		assertTrue(host.waitState(22, 10000));
		host.waitMs(1500);
		host.tap(497, 284);
		assertTrue(host.waitState(5, 3000));
	}
}
