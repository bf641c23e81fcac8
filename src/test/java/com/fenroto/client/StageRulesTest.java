package com.fenroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The rules a fight rests on, on the first stage of a new game: damage, exp, drops, saves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-mdpi", shadows = ShadowGameSurfaceView.class)
public class StageRulesTest {
	private Host host;
	private GameCanvas game;
	private Role role;
	private Enemy enemy;

	@Before
	public void start() {
		StageTest.clearSaves();
		host = new Host();
		game = host.canvas;
		host.newGame();
		role = game.role;
		Vector sprites = ReflectionHelpers.getField(game, "spriteInStage");
		for (int i = 0; enemy == null && i < sprites.size(); i++) {
			if (sprites.elementAt(i) instanceof Enemy) {
				enemy = (Enemy) sprites.elementAt(i);
			}
		}
		// The stage stands still while the rules are checked.
		game.setScriptState((byte) 2);
	}

	@After
	public void stop() {
		host.finish();
		StageTest.clearSaves();
	}

	@Test
	public void enemyDamageScalesWithLevelsSpreadsTenPercentAndIsAtLeastOne() {
		enemy.iAttackModeID = -1;
		enemy.iAP = 140;
		role.iFinalDP = 40;
		enemy.sLevel = role.sLevel;
		for (int i = 0; i < 20; i++) {
			int d = enemy.getDamagePoint(role);
			assertTrue(d >= 90 && d <= 110);
		}
		// Twenty levels above the role: capped at 150%.
		enemy.sLevel = (short) (role.sLevel + 20);
		int d = enemy.getDamagePoint(role);
		assertTrue(d >= 135 && d <= 165);
		role.iFinalDP = 500;
		assertEquals(1, enemy.getDamagePoint(role));
	}

	@Test
	public void expRaisesLevelsAndKeepsTheRest() {
		short level = role.sLevel;
		int first = role.iLevelUpExp;
		role.addExp(first + 1);
		assertEquals(level + 1, role.sLevel);
		assertEquals(1, role.iCurrentExp);
		assertTrue(role.iLevelUpExp >= first);
		role.addExp(role.iLevelUpExp - 2);
		assertEquals(level + 1, role.sLevel);
	}

	@Test
	public void dropsFollowTheLevelGapAndTheOdds() {
		Arrays.fill(enemy.enemyData.bDropedEquipOdds, (byte) 100);
		Arrays.fill(enemy.enemyData.bDropedItemOdds, (byte) 0);
		enemy.sLevel = role.sLevel;
		int money = game.dropMoney(enemy);
		assertTrue(money > 0 && money <= 100);
		Vector layer = ReflectionHelpers.getField(game, "spriteInStage");
		int before = layer.size();
		game.dropItem(enemy);
		assertTrue(layer.size() > before);
		// Ten levels below the role: no gear, and a fixed sum of money.
		role.sLevel = (short) (enemy.sLevel + 10);
		assertEquals(10, game.dropMoney(enemy));
		Arrays.fill(enemy.enemyData.bDropedEquipOdds, (byte) 0);
		ReflectionHelpers.setField(game, "isDropItem", false);
		before = layer.size();
		game.dropItem(enemy);
		assertEquals(before, layer.size());
	}

	@Test
	public void aSavedSlotReadsBackFieldForField() {
		role.sLevel = 7;
		role.iCurrentExp = 33;
		role.iMapX = 300;
		role.iHP = 55;
		game.bag.iMoney = 1234;
		game.script_addProp(0, 3, false);
		com.fenroto.script.Interpreter.setValue("event", new com.fenroto.script.Int(42));
		ReflectionHelpers.callInstanceMethod(game, "saveRecord",
				ReflectionHelpers.ClassParameter.from(int.class, 0));
		role.sLevel = 1;
		game.bag.iMoney = 0;
		com.fenroto.script.Interpreter.setValue("event", new com.fenroto.script.Int(0));
		ReflectionHelpers.callInstanceMethod(game, "readRecord",
				ReflectionHelpers.ClassParameter.from(int.class, 0));
		Role read = game.role;
		assertEquals(7, read.sLevel);
		assertEquals(33, read.iCurrentExp);
		assertEquals(300, read.iMapX);
		assertEquals(55, read.iHP);
		assertEquals(1234, game.bag.iMoney);
		assertEquals(3, game.getPropNum(0));
		assertEquals(42, com.fenroto.script.Interpreter.getValue("event").getVal());
		assertEquals("驱逐山贼", ReflectionHelpers.getField(game, "mainMissionTitle"));
	}
}
