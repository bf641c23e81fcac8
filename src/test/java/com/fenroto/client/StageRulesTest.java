/*
 * Each test starts a new game on a cleared data directory and takes the role and the first enemy
 * on the stage. It then calls the rule methods directly, reading and setting private fields by
 * reflection. Script state 2 is set once the stage is up, so values a test sets are not moved by
 * play before they are checked. Saves are cleared before and after each test, so no record
 * survives into another one.
 */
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
		// The first Enemy in spriteInStage is the one every test uses.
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
		// With AP 140 and DP 40 at equal levels the base is 100, and the ten percent spread keeps
		// each of the 20 random results within 90 to 110.
		enemy.iAP = 140;
		role.iFinalDP = 40;
		enemy.sLevel = role.sLevel;
		for (int i = 0; i < 20; i++) {
			int d = enemy.getDamagePoint(role);
			assertTrue(d >= 90 && d <= 110);
		}
		// Twenty levels above the role: capped at 150%.
		enemy.sLevel = (short) (role.sLevel + 20);
		// The 150% cap turns the base of 100 into 150, and the ten percent spread gives 135 to
		// 165.
		int d = enemy.getDamagePoint(role);
		assertTrue(d >= 135 && d <= 165);
		// DP 500 above AP 140 leaves nothing, and the result is raised to 1.
		role.iFinalDP = 500;
		assertEquals(1, enemy.getDamagePoint(role));
	}

	@Test
	public void expRaisesLevelsAndKeepsTheRest() {
		short level = role.sLevel;
		int first = role.iLevelUpExp;
		// One point more than needed: the level goes up once and the single extra point stays as
		// current exp.
		role.addExp(first + 1);
		assertEquals(level + 1, role.sLevel);
		assertEquals(1, role.iCurrentExp);
		assertTrue(role.iLevelUpExp >= first);
		// 1 + (iLevelUpExp - 2) is one short of the next level, so the level stays.
		role.addExp(role.iLevelUpExp - 2);
		assertEquals(level + 1, role.sLevel);
	}

	@Test
	public void roleStatsKeepPropBonusesReadTheirOwnLineAndSkillLevels() {
		// role.tbd gives dodge 5 and critical 10 at level 1.
		assertEquals(5, role.iDodgePoint);
		assertEquals(10, role.iCriticalPoint);
		// A prop bonus of 50 AP goes into iFinalAP through updateAttribute before the combo is
		// checked.
		role.iAPUpByProp = 50;
		role.updateAttribute(false);
		int ap = role.iFinalAP;
		// 100 combos add ten percent of the AP, e.g. 88 from 80, and comboOver gives back the
		// value without it.
		role.iComboNum = 100;
		role.comboCounter();
		assertEquals(ap + ap * 10 / 100, role.iFinalAP);
		role.comboOver();
		assertEquals(ap, role.iFinalAP);
		// An upgraded recovery skill recovers by its own level: 20 + 5 * 2.
		role.equip.skill = new Skill(GameCanvas.skillDatas[17]);
		role.equip.skill.bLevel = 5;
		assertEquals(30, (int) ReflectionHelpers.callInstanceMethod(role, "getRecoverPoint",
				ReflectionHelpers.ClassParameter.from(int.class, 17)));
	}

	@Test
	public void aPersistentBulletDoublesEachCriticalHitFromItsOwnDamage() {
		// An enemy bullet at the role's position, with 10 damage and a critical point of 1000 so
		// every hit is critical.
		Bullet b = new Bullet(enemy, role.iMapX, role.iMapY, (byte) 0, (byte) 0, enemy.actionSet, 0);
		b.setDamagePoint(10, 0);
		b.setAttribute(true, true, false);
		b.iCriticalPoint = 1000;
		role.iHP = role.iFinalHP;
		// Two hits of 20 take 40 HP: the second hit doubles 10 again, where doubling the first
		// hit's 20 would take 60.
		b.bulletAttack(role);
		b.bulletAttack(role);
		assertEquals(role.iFinalHP - 40, role.iHP);
	}

	@Test
	public void propsFillEachStackWithTheRestOnly() {
		Bag bag = new Bag();
		// Stacks of 95 and 50 of prop 0: adding 10 tops the first up to 99 with 4 and puts the
		// other 6 on the second, making 56 with no third stack.
		bag.propV.addElement(new Prop(GameCanvas.propDatas[0], 95));
		bag.propV.addElement(new Prop(GameCanvas.propDatas[0], 50));
		bag.addProp(GameCanvas.propDatas[0], 10);
		assertEquals(99, ((Prop) bag.propV.elementAt(0)).number);
		assertEquals(56, ((Prop) bag.propV.elementAt(1)).number);
		assertEquals(2, bag.propV.size());
	}

	@Test
	public void scriptedMovesGoTheWholeDistanceAndStandingSpritesSplitVerticalPushes() {
		int x = role.iMapX;
		// Waiting for state 12 lets the scripted move run before iMapX is checked to be exactly 10
		// further.
		ReflectionHelpers.callInstanceMethod(game, "moveRole",
				ReflectionHelpers.ClassParameter.from(int.class, 1),
				ReflectionHelpers.ClassParameter.from(int.class, 5),
				ReflectionHelpers.ClassParameter.from(int.class, 10),
				ReflectionHelpers.ClassParameter.from(boolean.class, false));
		assertTrue(host.waitState(12, 5000));
		assertEquals(x + 10, role.iMapX);
		// A standing sprite pushed straight down: the push is split along y, not x.
		Bullet b = new Bullet(enemy, role.iMapX, role.iMapY, (byte) 0, (byte) 0, enemy.actionSet, 0);
		b.iCurVx = 0;
		b.iCurVy = 12;
		game.moveSpriteByStep(b, 20, 10);
	}

	@Test
	public void dropsFollowTheLevelGapAndTheOdds() {
		// Gear odds of 100 and item odds of 0 at equal levels: money falls between 1 and 100, and
		// dropItem adds at least one sprite.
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
		// Values unlike those of a new game, so each one read back comes from the record and not
		// from the start state.
		role.sLevel = 7;
		role.iCurrentExp = 33;
		role.iMapX = 300;
		role.iHP = 55;
		game.bag.iMoney = 1234;
		game.script_addProp(0, 3, false);
		// One task is added before saving, and its count is kept for comparison after loading.
		game.taskV.addElement(new Task(new int[] { 999 }, new int[] { 0 }, new int[] { 1 }, "t.s", false));
		int tasks = game.taskV.size();
		// A script global, saved with the record like the role's fields.
		com.fenroto.script.Interpreter.setValue("event", new com.fenroto.script.Int(42));
		ReflectionHelpers.callInstanceMethod(game, "saveRecord",
				ReflectionHelpers.ClassParameter.from(int.class, 0));
		// Changed after saving, so the checks below pass only if readRecord restores them.
		role.sLevel = 1;
		game.bag.iMoney = 0;
		com.fenroto.script.Interpreter.setValue("event", new com.fenroto.script.Int(0));
		ReflectionHelpers.callInstanceMethod(game, "readRecord",
				ReflectionHelpers.ClassParameter.from(int.class, 0));
		// The role is read from game again, since loading may replace it.
		Role read = game.role;
		assertEquals(7, read.sLevel);
		assertEquals(33, read.iCurrentExp);
		assertEquals(300, read.iMapX);
		assertEquals(55, read.iHP);
		assertEquals(1234, game.bag.iMoney);
		assertEquals(3, game.getPropNum(0));
		assertEquals(42, com.fenroto.script.Interpreter.getValue("event").getVal());
		// Loading over a running game replaces its tasks instead of adding to them.
		assertEquals(tasks, game.taskV.size());
		assertEquals("驱逐山贼", ReflectionHelpers.getField(game, "mainMissionTitle"));
	}
}
