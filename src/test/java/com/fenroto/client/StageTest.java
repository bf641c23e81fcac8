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

	/** Holds the pad towards (x, y) in short steps until the role is within 12 px of it. */
	private void walkTo(int x, int y) {
		for (int i = 0; i < 40; i++) {
			int dx = x - game.role.iMapX, dy = y - game.role.iMapY;
			if (Math.abs(dx) <= 12 && Math.abs(dy) <= 12) {
				return;
			}
			if (Math.abs(dx) > 12) {
				host.hold(dx > 0 ? 96 : 26, 259, 250);
			} else {
				host.hold(61, dy > 0 ? 299 : 219, 250);
			}
		}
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
		host.hold(96, 259, 900);
		host.hold(61, 219, 300);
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
		walkTo(470, 176);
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
		host.waitMs(5000);
		assertTrue(game.bag.propV.size() > props);
		host.hold(96, 259, 600);
		host.hold(26, 259, 600);
		assertEquals(equips + 1, game.bag.equipV.size());
		assertTrue(game.bag.iMoney >= money);
	}
}
