/*
 * Runs one map enemy (plain, elite or boss) frame by frame against the player's Role. cycle calls
 * the parent cycle, then refresh for the respawn countdown, then processAI to pick attacks, boss
 * skills or movement, then cycleAction to advance the animation and chain the next action on its
 * last frame, then processBoss and the attack cooldowns. act sets the action and its state class,
 * and getCurActionData loads the frame and fires frame-keyed events such as bullets, teleports and
 * background flashes. processAttack applies damage, hold-point loss and hit reactions to the
 * target, using stats that initData derives from GameCanvas.enemyAttributes.
 */
package com.fenroto.client;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.EnemyData;
import com.fenroto.common.Common;
import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;

public class Enemy extends FightSprite {

	/**
	 * Index of the current attack slot into enemyData's per-attack tables (sDestroyedHoldPoint,
	 * sDamageCoefficient). -1 means none: getDamagePoint then skips the slot coefficient and
	 * processAttack drains a flat 100 hold points. processAI resets it to -1 before each decision.
	 */
	int iAttackModeID = -1;
	/**
	 * Action IDs 0 to 3 are the inherited ACT_STAND, ACT_RUN, ACT_HURTED and ACT_DIE: 0 idle, 1
	 * walk, 2 plain hurt, and 3 the death sequence that ends in die().
	 */
	public static final byte ACT_FLYING_AFTER_HURTED = 4;
	public static final byte ACT_FLYING_HURTED_AGAIN = 5;
	public static final byte ACT_FLYING_AFTER_BLOW = 6;
	public static final byte ACT_HURTED_BY_BREAK = 7;
	public static final byte ACT_FLYING_HURTED_BY_BREAK = 8;
	public static final byte ACT_FLYING_AFTER_BREAK = 9;
	public static final byte ACT_REBOUND = 10;
	public static final byte ACT_CRITICAL_HURTED0 = 11;
	public static final byte ACT_CRITICAL_HURTED1 = 12;
	public static final byte ACT_CRITICAL_HURTED2 = 13;
	public static final byte ACT_DEFENSE = 14;
	public static final byte ACT_DEFENSING_HURTED = 15;
	public static final byte ACT_DEFENSE_BREAKED = 16;
	/**
	 * The three attack actions are consecutive, so processAI maps attack slot i to action i +
	 * ACT_ATTACK1. For example, slot 2 becomes 19.
	 */
	public static final byte ACT_ATTACK1 = 17;
	public static final byte ACT_ATTACK2 = 18;
	public static final byte ACT_ATTACK3 = 19;
	public static final byte ACT_SELF_PROTECTION = 20;
	public static final byte BOSS_ACT_CRITICAL_KILL_CHECK = 21;
	public static final byte BOSS_ACT_CRITICAL_KILL_START = 22;
	public static final byte BOSS_ACT_CRITICAL_KILL_NAME = 23;
	public static final byte BOSS_ACT_CRITICAL_KILL_END = 24;
	public static final byte BOSS2_ACT_SPECIAL_SKILL_START = 25;
	public static final byte BOSS2_ACT_SPECIAL_SKILL_END = 26;
	/**
	 * Pixel size of the overhead health bar that draw shows for plain enemies and elites while
	 * they are in STATE_HURTED.
	 */
	public static final int hpBarW = 20;
	public static final int hpBarH = 4;
	public EnemyData enemyData;
	/**
	 * One entry per attack slot, sized from sAttackInterval. processAI clears isCanAttack[i] when
	 * slot i fires, and cycle counts iAttackIntervalCounter[i] back up to re-arm it.
	 */
	public int[] iAttackIntervalCounter;
	public boolean[] isCanAttack;
	/**
	 * Foot-point destination computed by processMove each decision frame.
	 */
	int iDesPosX;
	int iDesPosY;
	/**
	 * Set when BOSS_ACT_CRITICAL_KILL_CHECK grabs the target. While it is set, processAI makes no
	 * new decisions, until BOSS_ACT_CRITICAL_KILL_END clears it.
	 */
	boolean isBossCriticalKill;
	/**
	 * Records whether the 235/236 critical kill landed, so processAI can pick the face sprite
	 * shown at frame 33 of the end action.
	 */
	boolean isBoss2CriticalKillHit;
	/**
	 * Number of extra cycles the last ACT_DEFENSE frame is held before ACT_SELF_PROTECTION,
	 * because cycleAction decrements it without resetting the frame index.
	 */
	public byte bDefenseCounter;
	/**
	 * One-shot latch for processBoss's random defense roll. The hurt-recovery paths re-arm it
	 * together with sHoldPoint.
	 */
	public boolean isCanDefecse;
	public byte bPursueCounter;
	/**
	 * Cleared when a boss critical kill ends. processBoss then counts iBossCriticalSkillCounter up
	 * to the per-sort resetInterval before setting it again.
	 */
	boolean isBossCanUSeCriticalSkill = true;
	/**
	 * Respawns left. refresh and die also allow respawning in the exp room when this is zero.
	 */
	byte bRefreshNum = 1;
	short sRefreshCounter;
	/**
	 * Frames an enemy stays invisible before it respawns. The exp room uses 6 instead.
	 */
	final short REFRESH_DURATION = 60;
	int iBossCriticalSkillCounter;
	/**
	 * Elite-only aura animation. loadSkillRes loads it, drawSpecialEffectBack draws it and
	 * freeSprite releases it.
	 */
	ActionSet specialAS;
	/**
	 * Captured once in the constructor, so GameCanvas.instance.role must already exist when
	 * enemies are created. All AI, bullets and damage aim at it.
	 */
	Role target;

	/**
	 * Bare instance with no enemyData or attack slots; only map-block and collision checks are
	 * switched off.
	 */
	public Enemy() {
		super();
		isCheckMapBlock = false;
		isCheckCollision = false;
	}

	/**
	 * Builds a spawned enemy: it copies type and sort from the data, places the spawn point and
	 * current position together, and marks every attack slot ready so the first decision may
	 * attack at once.
	 */
	public Enemy(int ID, EnemyData ai, int mapX, int mapY) {
		super();
		iMoveSpeed = 2;
		this.ID = ID;
		bType = ai.bType;
		enemyData = ai;
		iSortID = ai.sortID;
		loadRes(ai);

		isCheckCollision = false;
		iBornMapX = iMapX = mapX;
		iBornMapY = iMapY = mapY;
		isCheckMapBlock = true;
		// processAI indexes isCanAttack by sAttackRange's index, so the two enemyData tables line
		// up slot for slot.
		iAttackIntervalCounter = new int[enemyData.sAttackInterval.length];
		isCanAttack = new boolean[enemyData.sAttackInterval.length];
		for (int i = 0; i < isCanAttack.length; i++) {
			isCanAttack[i] = true;
		}
		initAct();
		loadSkillRes();
		target = GameCanvas.instance.role;
	}

	/**
	 * Only elites get specialAS. drawSpecialEffectBack reads it only for elites too.
	 */
	void loadSkillRes() {
		if (bType == TYPE_ELITE) {
			String[] imgNames = { "s_36" };
			specialAS = Common.getActionSet("s_36", imgNames, false, true);
		}
	}

	/**
	 * Chooses a row of enemyAttributes with nine rows per type: enemies use 0–8, elites 9–17,
	 * bosses 18–26. Below level 100 the row is sLevel/10 - 1 plus the type offset and the
	 * per-level step count is sLevel%10; for an elite at level 37 that is row 11 with 7 steps.
	 * From level 100 up, the type's last row is used with sLevel - 90 steps, so level 105 gives
	 * 15.
	 */
	public void initData() {
		sHoldPoint = enemyData.sHoldPoint;
		isCanDefecse = true;
		int iLevelDiff = 0;
		if (sLevel < 100) {
			iLevelDiff = sLevel % 10;
			if (bType == TYPE_ENEMY) {
				attributeData = GameCanvas.enemyAttributes[sLevel / 10 - 1];
			} else if (bType == TYPE_ELITE) {
				attributeData = GameCanvas.enemyAttributes[sLevel / 10 + 9 - 1];
			} else if (bType == TYPE_BOSS) {
				attributeData = GameCanvas.enemyAttributes[sLevel / 10 + 18 - 1];
			}
		} else {
			iLevelDiff = sLevel - 90;
			if (bType == TYPE_ENEMY) {
				attributeData = GameCanvas.enemyAttributes[8];
			} else if (bType == TYPE_ELITE) {
				attributeData = GameCanvas.enemyAttributes[17];
			} else if (bType == TYPE_BOSS) {
				attributeData = GameCanvas.enemyAttributes[26];
			}
		}
		// The 100L makes the product long before dividing, so large HP values don't overflow int.
		// For example, base 500, step 40, 7 steps and coefficient 150 give (500+280)*150/100 =
		// 1170.
		iHP = iMaxHP = (int) ((attributeData.iHP + attributeData.iUpgradeHP * iLevelDiff) * enemyData.sHPCoefficient / 100L);
		// AP is scaled by sAPCoefficient in int arithmetic, and DP has no coefficient. Hit and
		// dodge add flat per-enemy bonuses from enemyData.
		iAP = (attributeData.sAP + attributeData.sUpgradeAP * iLevelDiff) * enemyData.sAPCoefficient / 100;
		iDP = attributeData.sDP + attributeData.sUpgradeDP * iLevelDiff;
		iHitPoint = attributeData.sHitPoint + attributeData.sUpgradeHit * iLevelDiff + enemyData.sHitPoint;
		iDodgePoint = attributeData.sDodgePoint + attributeData.sUpgradeDodge * iLevelDiff + enemyData.sDodgePoint;
	}

	public void setAttackPoint(int point) {
		iAttackModeID = point;
	}

	@Override
	public void act(byte ActID) {
		if (bActID == ActID && bActState == STATE_NORMAL) {
			getCurVxVy();
			return;
		}
		bActID = ActID;
		iCurFrameIndex = 0;
		switch (bActID) {
		case ACT_STAND:
		case ACT_RUN:
			bActState = STATE_NORMAL;
			break;
		case ACT_HURTED:
		case ACT_FLYING_AFTER_HURTED:
		case ACT_FLYING_HURTED_AGAIN:
		case ACT_FLYING_AFTER_BLOW:
		case ACT_HURTED_BY_BREAK:
		case ACT_FLYING_HURTED_BY_BREAK:
		case ACT_FLYING_AFTER_BREAK:
		case ACT_REBOUND:
		case ACT_CRITICAL_HURTED0:
		case ACT_CRITICAL_HURTED1:
		case ACT_CRITICAL_HURTED2:
			bActState = STATE_HURTED;
			showHurt();
			break;
		// A dying boss registers itself as role.enemy and tints the background. getCurActionData's
		// ACT_DIE frames then step the colours and release role.enemy after frame 3.
		case ACT_DIE:
			if (bType == TYPE_BOSS) {
				GameCanvas.instance.role.enemy = this;
				GameCanvas.instance.setBGColor(0xE6E6E6);
			}
			bActState = STATE_OTHER;
			break;
		case ACT_ATTACK1:
		case ACT_ATTACK2:
		case ACT_ATTACK3:
		case ACT_SELF_PROTECTION:
		case BOSS_ACT_CRITICAL_KILL_END:
			bActState = STATE_ATTACK;
			break;
		default:
			bActState = STATE_OTHER;
			break;
		}

		// Loads frame 0 of the new action and runs its frame-0 events.
		getCurActionData();
	}

	public boolean isCanUseSkill(byte skillID) {
		return true;
	}

	@Override
	public void getCurActionData() {
		iCurActionID = bActID;
		getCurData();
		// ACT_FLYING_AFTER_BREAK takes its velocity from cycleAction (±30, then accelerating), so
		// the action data must not overwrite it.
		if (bActID != ACT_FLYING_AFTER_BREAK) {
			getCurVxVy();
		}

		// The second hit effect at frame 5 matches showHurt, which switches to the dir+10 effect
		// from frame 5 on.
		if (bActID == ACT_FLYING_HURTED_BY_BREAK) {
			if (iCurFrameIndex == 5) {
				showHurt();
			}
		} else if (bActID == ACT_CRITICAL_HURTED0) {
			if (iCurFrameIndex == 9) {
				showHurt();
			}
		} else if (bActID == ACT_ATTACK2) {
			// For the ranged sorts, frame 9 drops bullet action 27 at the target's position, using
			// the hold-point drain of the slot processAI just selected.
			if ((iSortID == 241) || (iSortID == 242) || (iSortID == 240)) {
				if (iCurFrameIndex == 9) {
					addBullet(this, actionSet, 27, target.iMapX, target.iMapY, (byte) 0, (byte) 0,
							getDamagePoint(target), enemyData.sDestroyedHoldPoint[iAttackModeID], true, true, true);
				}
			}
		} else if (bActID == ACT_ATTACK3) {
			// 短剑怪
			if ((iSortID == 210) || (iSortID == 211) || (iSortID == 212) || (iSortID == 219) || (iSortID == 221)) {
				// For the short-sword sorts, frames 4 and 10 each launch bullet 21 from the
				// enemy's own position in its facing direction with speed argument 30.
				if ((iCurFrameIndex == 4) || (iCurFrameIndex == 10)) {
					addBullet(this, actionSet, 21, iMapX, iMapY,
							isFaceToTheRight ? DIR_RIGHT : DIR_LEFT, (byte) 30, getDamagePoint(target),
							enemyData.sDestroyedHoldPoint[iAttackModeID], false, false, true);
				}
			} else if ((iSortID == 241) || (iSortID == 242) || (iSortID == 240)) {
				if (iCurFrameIndex == 9) {
					addBullet(this, actionSet, 28, target.iMapX, target.iMapY, (byte) 0,
							(byte) 0, getDamagePoint(target), enemyData.sDestroyedHoldPoint[iAttackModeID], true,
							true, true);
				}
			} else if ((iSortID == 238) || (iSortID == 239)) {
				if (iCurFrameIndex == 9) {
					// Teleports the enemy so its footprint is centred on the target's. For
					// example, a target foot width of 40 and an own width of 24 shift x by 8.
					iMapX = target.iMapX + ((target.iFootWidth - iFootWidth) >> 1);
					iMapY = target.iMapY + ((target.iFootHeight - iFootHeight) >> 1);
				}
			}
		} else if (bActID == ACT_DIE) {
			// Background flash sequence during death: frames 1, 2 and 3 set successive colours,
			// and later frames drop the role's enemy link.
			if (iCurFrameIndex == 1) {
				GameCanvas.instance.setBGColor(-1);
			} else if (iCurFrameIndex == 2) {
				GameCanvas.instance.setBGColor(0xE6E6E6);
			} else if (iCurFrameIndex == 3) {
				GameCanvas.instance.setBGColor(0x999999);
			} else if (iCurFrameIndex > 3) {
				GameCanvas.instance.role.enemy = null;
			}
		}
	}


	/**
	 * Does nothing while isSpriteAnimate is set, and re-reads the current frame without advancing
	 * while isKeepFrame is set. Otherwise it steps one frame; only on the last frame does a switch
	 * choose what follows. The dead branch funnels hurt animations into ACT_DIE and die(); the
	 * alive branch returns to AI control.
	 */
	public void cycleAction() {
		if (isSpriteAnimate) {
			return;
		}
		if (isKeepFrame) {
			getCurData();
			return;
		}

		if (this.isDead()) {
			if (iCurFrameIndex < curAction.frameNum - 1) {
				iCurFrameIndex++;
				getCurActionData();
				return;
			}

			switch (bActID) {
			// A killing plain hit continues as a blow-away before death.
			case ACT_HURTED:
				act(ACT_FLYING_AFTER_BLOW);
				break;
			case ACT_FLYING_AFTER_HURTED:
			case ACT_FLYING_HURTED_AGAIN:
			case ACT_FLYING_AFTER_BLOW:
			case ACT_FLYING_HURTED_BY_BREAK:
			case ACT_REBOUND:
				// For bosses these cases do not chain into ACT_DIE here.
				if (bType != TYPE_BOSS) {
					act(ACT_DIE);
				}
				break;
			case ACT_HURTED_BY_BREAK:
				if (bType != TYPE_BOSS) {
					act(ACT_FLYING_AFTER_BREAK);
					// Pushes the enemy away from the way it faces: facing left gives vx +30.
					if (!isFaceToTheRight) {
						iCurVx = 30;
						iCurVy = 0;
					} else {
						iCurVx = -30;
						iCurVy = 0;
					}
				}
				break;
			case ACT_FLYING_AFTER_BREAK:
				if (bType != TYPE_BOSS) {
					getCurActionData();
					int Ax = 10;
					// Keeps sliding while moveSpriteByStep(this, 11, 5) returns true. On screen
					// the speed grows by 10 each frame, so 30, 40, 50 for a left-facing enemy.
					// Once it returns false the enemy switches to ACT_REBOUND with a hit effect.
					if (GameCanvas.instance.moveSpriteByStep(this, 11, 5)) {
						if (isInScreen(GameCanvas.instance.iViewMapX, GameCanvas.instance.iViewMapY,
								GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT)) {
							if (!isFaceToTheRight) {
								iCurVx += Ax;
							} else {
								iCurVx -= Ax;
							}
						}
						return;
					}
					act(ACT_REBOUND);
					showHurt();
				}
				break;
			case ACT_CRITICAL_HURTED0:
				act(ACT_CRITICAL_HURTED1);
				break;
			case ACT_CRITICAL_HURTED1:
				// Places the enemy for the last critical-hurt stage. With the role facing right it
				// lands at role x + 176 (for example, 100 becomes 276); otherwise it lands at role
				// x + 64 minus its own foot width. It is then clamped one pixel inside the right
				// edge of the view.
				iMapX = GameCanvas.instance.role.isFaceToTheRight ? GameCanvas.instance.role.iMapX
						- 64
						+ 240 : GameCanvas.instance.role.iMapX
						+ 64 - iFootWidth;
				if (iMapX >= GameCanvas.instance.iViewMapX + GameCanvas.SCREEN_WIDTH - iFootWidth) {
					iMapX = GameCanvas.instance.iViewMapX + GameCanvas.SCREEN_WIDTH - iFootWidth - 1;
				}
				act(ACT_CRITICAL_HURTED2);
				break;
			case ACT_CRITICAL_HURTED2:
				act(ACT_DIE);
				break;
			case ACT_DIE:
				// 死亡完毕，开始复活倒计时
				die();
				break;
			}
		} else {
			// Alive branch: the same chains as the dead branch, except that recovery ends in idle,
			// defense or a counterattack instead of death.
			if (iCurFrameIndex < curAction.frameNum - 1) {
				iCurFrameIndex++;
				getCurActionData();
				return;
			}

			switch (bActID) {
			case ACT_STAND:
			case ACT_RUN:
				iCurFrameIndex = 0;
				getCurActionData();
				break;
			// Plain hurt over: bosses enter a held defense and others reset, in processHurtedOver.
			case ACT_HURTED:
				processHurtedOver();
				break;
			case ACT_FLYING_AFTER_HURTED:
			case ACT_FLYING_HURTED_AGAIN:
			case ACT_FLYING_AFTER_BLOW:
			case ACT_FLYING_HURTED_BY_BREAK:
			// Knockback over: processEnemyStand decides between a boss critical kill,
			// self-protection or a sword counterattack.
			case ACT_REBOUND:
				processEnemyStand();
				break;
			case ACT_HURTED_BY_BREAK:
				act(ACT_FLYING_AFTER_BREAK);
				if (!isFaceToTheRight) {
					iCurVx = 30;
					iCurVy = 0;
				} else {
					iCurVx = -30;
					iCurVy = 0;
				}
				break;
			case ACT_FLYING_AFTER_BREAK: {
				getCurActionData();
				int Ax = 10;
				if (GameCanvas.instance.moveSpriteByStep(this, 11, 5)) {
					if (isInScreen(GameCanvas.instance.iViewMapX, GameCanvas.instance.iViewMapY,
							GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT)) {

						if (!isFaceToTheRight) {
							iCurVx += Ax;
						} else {
							iCurVx -= Ax;
						}
					}
					return;
				}
				act(ACT_REBOUND);
				showHurt();
				break;
			}
			case ACT_CRITICAL_HURTED0:
				act(ACT_CRITICAL_HURTED1);
				break;
			case ACT_CRITICAL_HURTED1:
				iMapX = GameCanvas.instance.role.isFaceToTheRight ? GameCanvas.instance.role.iMapX
						- 64
						+ 240 : GameCanvas.instance.role.iMapX
						+ 64 - iFootWidth;
				if (iMapX >= GameCanvas.instance.iViewMapX + GameCanvas.SCREEN_WIDTH - iFootWidth) {
					iMapX = GameCanvas.instance.iViewMapX + GameCanvas.SCREEN_WIDTH - iFootWidth - 1;
				}
				act(ACT_CRITICAL_HURTED2);
				break;
			// Recovered from a critical hit: the hold point and the defense latch are restored
			// before resetting.
			case ACT_CRITICAL_HURTED2:
				sHoldPoint = enemyData.sHoldPoint;
				isCanDefecse = true;
				initAct();
				break;
			// act(ACT_DEFENSE) here is a repeat, so the frame index stays on the last frame. Each
			// cycle holds that frame and uses up one count; a counter of 12 holds 12 cycles before
			// self-protection.
			case ACT_DEFENSE:
				getCurActionData();
				if (bDefenseCounter > 0) {
					bDefenseCounter--;
				} else {
					act(ACT_SELF_PROTECTION);
				}
				break;
			case ACT_DEFENSING_HURTED:
				processBossDefenseHurtedOver();
				break;
			// The grab succeeds only if the check animation's last frame overlaps the target while
			// it is being attacked. The target is then locked and linked to this enemy; otherwise
			// the boss resets.
			case BOSS_ACT_CRITICAL_KILL_CHECK:
				if (isHit(target) && target.isCurBeAttack) {
					target.isLocked = true;
					target.enemy = this;
					act(BOSS_ACT_CRITICAL_KILL_START);
					isBossCriticalKill = true;
				} else {
					initAct();
				}
				break;
			case BOSS_ACT_CRITICAL_KILL_START:
				// Unlocks the target and branches by sort: 232/233 play a screen effect, 235/236
				// teleport beside the target, and 241/242 drop bullet 24 at its feet and reset
				// instead of playing the end action.
				target.isLocked = false;
				if (iSortID == 232 || iSortID == 233) {
					GameCanvas.instance.setCriticalEffect(5);
					act(BOSS_ACT_CRITICAL_KILL_END);
				} else if (iSortID == 235 || iSortID == 236) {
					int targetX = 0;
					int nextX = 0;
					if (target.isFaceToTheRight) {
						// Prefers the side behind the target, 64 px from its centre. For example,
						// target x 100, foot 40, facing right, own foot 30 give targetX 41 and
						// fallback nextX 169. If both are blocked or off-map, the enemy snaps to
						// the target's x.
						targetX = target.iMapX + (target.iFootWidth >> 1) - 64 - (iFootWidth >> 1);
						nextX = target.iMapX + (target.iFootWidth >> 1) + 64 - (iFootWidth >> 1);
					} else {
						targetX = target.iMapX + (target.iFootWidth >> 1) + 64 - (iFootWidth >> 1);
						nextX = target.iMapX + (target.iFootWidth >> 1) - 64 - (iFootWidth >> 1);
					}
					if (!GameCanvas.instance.isOutOfMap(this, targetX)
							&& GameCanvas.instance.isUnBlocked(this, targetX)) {
						iMapX = targetX;
					} else if (GameCanvas.instance.isUnBlocked(this, nextX)
							&& !GameCanvas.instance.isOutOfMap(this, nextX)) {
						iMapX = nextX;
					} else {
						iMapX = target.iMapX;
					}
					faceTo(target);
					act(BOSS_ACT_CRITICAL_KILL_END);
				} else if (iSortID == 241 || iSortID == 242) {
					initAct();
					addBullet(this, actionSet, 24, target.iMapX + ((target.iFootWidth - iFootWidth) >> 1), target.iMapY + target.iFootHeight - iFootHeight, (byte) 0, (byte) 0, getDamagePoint(target), iAttackModeID > -1 ? enemyData.sDestroyedHoldPoint[iAttackModeID] : 0, true, true, false);
				} else {
					act(BOSS_ACT_CRITICAL_KILL_END);
				}
				break;
			// Ends the critical kill. Clearing isBossCanUSeCriticalSkill starts processBoss's
			// cooldown count.
			case BOSS_ACT_CRITICAL_KILL_END:
				isBossCanUSeCriticalSkill = false;
				isBoss2CriticalKillHit = false;
				isBossCriticalKill = false;
				GameCanvas.instance.role.enemy = null;
				initAct();
				break;
			// Uses the same behind-then-front placement as the 235/236 critical kill, then plays
			// the special skill's end action.
			case BOSS2_ACT_SPECIAL_SKILL_START:
				int targetX = 0;
				int nextX = 0;
				if (target.isFaceToTheRight) {
					targetX = target.iMapX + (target.iFootWidth >> 1) - 64 - (iFootWidth >> 1);
					nextX = target.iMapX + (target.iFootWidth >> 1) + 64 - (iFootWidth >> 1);
				} else {
					targetX = target.iMapX + (target.iFootWidth >> 1) + 64 - (iFootWidth >> 1);
					nextX = target.iMapX + (target.iFootWidth >> 1) - 64 - (iFootWidth >> 1);
				}
				if (!GameCanvas.instance.isOutOfMap(this, targetX) && GameCanvas.instance.isUnBlocked(this, targetX)) {
					iMapX = targetX;
				} else if (!GameCanvas.instance.isOutOfMap(this, nextX)
						&& GameCanvas.instance.isUnBlocked(this, nextX)) {
					iMapX = nextX;
				} else {
					iMapX = target.iMapX;
				}
				faceTo(target);
				act(BOSS2_ACT_SPECIAL_SKILL_END);
				break;
			// Attacks, self-protection and the special skill's end action all return to the
			// initial action.
			default:
				initAct();
				break;
			}
		}
	}

	/**
	 * Boss defense hold length depends on the sort group: 231/234/237/240/243 hold 60,
	 * 232/235/238/241/244 hold 24, and 233/236/239/242/245 hold 12. Other boss sorts keep the
	 * previous counter. In every case the hold point and defense latch are restored afterwards.
	 */
	public void processHurtedOver() {
		if (bType == TYPE_BOSS) {
			switch (iSortID) {
			case 231:
			case 234:
			case 237:
			case 240:
			case 243:
				bDefenseCounter = 60;
				break;
			case 232:
			case 235:
			case 238:
			case 241:
			case 244:
				bDefenseCounter = 24;
				break;
			case 233:
			case 236:
			case 239:
			case 242:
			case 245:
				bDefenseCounter = 12;
				break;
			}
			act(ACT_DEFENSE);
		} else {
			initAct();
		}
		sHoldPoint = enemyData.sHoldPoint;
		isCanDefecse = true;
	}

	/**
	 * Runs after a knockback ends. Boss 232 uses its critical kill below 30% HP and 233 below 50%,
	 * while the skill is off cooldown; for example, max 1000 HP and 299 left triggers 232. Other
	 * bosses self-protect, and sorts 210/211/212/219 counterattack with slot 2.
	 */
	public void processEnemyStand() {
		sHoldPoint = enemyData.sHoldPoint;
		isCanDefecse = true;
		if (bType == TYPE_BOSS) {
			// 第二类怪物，会自我保护
			boolean isCriticalSkill = false;
			if (iSortID == 232) {
				if (iHP < iMaxHP * 30 / 100 && isBossCanUSeCriticalSkill) {
					isCriticalSkill = true;
				}
			} else if (iSortID == 233) {
				if (iHP < iMaxHP * 50 / 100 && isBossCanUSeCriticalSkill) {
					isCriticalSkill = true;
				}
			}
			if (isCriticalSkill) {
				faceTo(target);
				act(BOSS_ACT_CRITICAL_KILL_CHECK);
			} else {
				act(ACT_SELF_PROTECTION);
			}
		} else {
			switch (iSortID) {
			case 210:
			case 211:
			case 212:
			case 219:
				setAttackPoint(2);
				act(ACT_ATTACK3);
				break;
			default:
				initAct();
				break;
			}
		}
	}

	/**
	 * Sorts ending in 2, 5, 6, 9 or 3 (233, 236, 239, 242, 245) hold defense for 12 cycles, and
	 * the others in 231–245 hold for 36. Only the hold point is restored here, not isCanDefecse.
	 */
	private void processBossDefenseHurtedOver() {
		sHoldPoint = enemyData.sHoldPoint;
		if (iSortID == 231) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 232) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 233) {
			bDefenseCounter = 12;
			act(ACT_DEFENSE);
		} else if (iSortID == 234) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 235) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 236) {
			bDefenseCounter = 12;
			act(ACT_DEFENSE);
		} else if (iSortID == 237) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 238) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 239) {
			bDefenseCounter = 12;
			act(ACT_DEFENSE);
		} else if (iSortID == 240) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 241) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 242) {
			bDefenseCounter = 12;
			act(ACT_DEFENSE);
		} else if (iSortID == 243) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 244) {
			bDefenseCounter = 36;
			act(ACT_DEFENSE);
		} else if (iSortID == 245) {
			bDefenseCounter = 12;
			act(ACT_DEFENSE);
		}
	}

	/**
	 * Runs each cycle before cycleAction. During the role's critical kill the enemy only moves
	 * while in ACT_CRITICAL_HURTED2. Beyond sKen horizontal distance it stands still. A new
	 * decision is made only when no script runs, the enemy is unlocked and normal, and no critical
	 * kill is in progress. The order is: Boss2 special, then boss critical kills, then attack
	 * slots, then movement.
	 */
	void processAI() {
		if (isInvisible || target.isDead() || target.isInvisible) {
			return;
		}
		if (target.isCriticalKill) {
			if (bActID == ACT_CRITICAL_HURTED2) {
				// 带拉人的功能
				GameCanvas.instance.moveSpriteByStep(this, 10, 5);
			}
			return;
		}
		if (!this.isDead()) {
			// Horizontal distance is measured between foot centres, and vertical distance between
			// foot bottoms.
			int targetX = target.iMapX + (target.iFootWidth >> 1);
			int selfX = iMapX + (iFootWidth >> 1);
			int deltaX = Math.abs(selfX - targetX);
			if (deltaX > enemyData.sKen) {
				act(ACT_STAND);
				return;
			}
			// 追击模式
			if (iSortID == 235 || iSortID == 236) {
				// Counts consecutive frames at 80 px or more; any closer frame resets it. Six such
				// frames trigger the special skill in the decision below.
				if (deltaX >= 80) {
					iBoss2SpecialSkillCounter++;
				} else {
					iBoss2SpecialSkillCounter = 0;
				}
			}
			if (GameCanvas.instance.getScriptState() == 0 && !this.isLocked
					&& bActState == STATE_NORMAL && !isBossCriticalKill) {
				if (iSortID == 235 || iSortID == 236) {
					if (iBoss2SpecialSkillCounter >= 6) {
						iBoss2SpecialSkillCounter = 0;
						act(BOSS2_ACT_SPECIAL_SKILL_START);
						return;
					}
				}
				int targetY = target.iMapY + target.iFootHeight;
				int selfY = iMapY + iFootHeight;
				int deltaY = Math.abs(selfY - targetY);
				iAttackModeID = -1;
				// The trigger box is within 64 px horizontally and 5 px vertically. HP thresholds
				// vary by sort, and 244/245 need none.
				if (isBossCanUSeCriticalSkill && deltaX <= 64 && deltaY <= 5) {
					if (iSortID == 238 || iSortID == 239) {
						if (iHP < iMaxHP * 50 / 100) {
							faceTo(target);
							act(BOSS_ACT_CRITICAL_KILL_CHECK);
							return;
						}
					} else if (iSortID == 235) {
						if (iHP < iMaxHP * 50 / 100) {
							faceTo(target);
							act(BOSS_ACT_CRITICAL_KILL_CHECK);
							return;
						}
					} else if (iSortID == 236) {
						if (iHP < iMaxHP * 70 / 100) {
							faceTo(target);
							act(BOSS_ACT_CRITICAL_KILL_CHECK);
							return;
						}
					} else if (iSortID == 241) {
						if (iHP < iMaxHP * 20 / 100) {
							faceTo(target);
							act(BOSS_ACT_CRITICAL_KILL_CHECK);
							return;
						}
					} else if (iSortID == 242) {
						if (iHP < iMaxHP * 50 / 100) {
							faceTo(target);
							act(BOSS_ACT_CRITICAL_KILL_CHECK);
							return;
						}
					} else if (iSortID == 244) {
						faceTo(target);
						act(BOSS_ACT_CRITICAL_KILL_CHECK);
						return;
					} else if (iSortID == 245) {
						faceTo(target);
						act(BOSS_ACT_CRITICAL_KILL_CHECK);
						return;
					}
				}

				// sAttackRange[i] holds horizontal reach, reach toward a target above and reach
				// toward a target below. For example, with {60,10,20} a target 15 px lower
				// qualifies but one 15 px higher does not. A roll from Tool.getNextRnd(0, 100)
				// under bAttackOdds[i] fires the slot, starts its cooldown and faces the target.
				for (int i = 0; i < enemyData.sAttackRange.length; i++) {
					if (isCanAttack[i] && deltaX <= enemyData.sAttackRange[i][0]
							&& (targetY == selfY || targetY < selfY && deltaY <= enemyData.sAttackRange[i][1]
									|| targetY > selfY && deltaY <= enemyData.sAttackRange[i][2])) {
						int rnd = Tool.getNextRnd(0, 100);
						if (rnd < enemyData.bAttackOdds[i] && isCanUseSkill((byte) (i + ACT_ATTACK1))) {
							isCanAttack[i] = false;
							iAttackIntervalCounter[i] = 0;
							setAttackPoint(i);
							if (selfX < targetX) {
								setDir(DIR_RIGHT);
							} else {
								setDir(DIR_LEFT);
							}
							act((byte) (i + ACT_ATTACK1));
							return;
						}
					}
				}
				// No slot fired, so the enemy walks toward an attack position.
				processMove(targetX, targetY);
			}
			// Runs even when no decision was made, so frames of an attack already playing still
			// deal damage.
			processAttack();
		}

		// Physical movement applies while no script runs, or at any time during non-normal actions
		// such as knockbacks.
		if (GameCanvas.instance.getScriptState() == 0
				|| bActState != STATE_NORMAL) {
			GameCanvas.instance.moveSpriteByStep(this, 10, 5);
		}

	}

	/**
	 * The x goal is the nearest point within slot 0's horizontal reach of the target, and the y
	 * goal is the target's foot line. For example, reach 60, target 200 and self 300 give 260; 40
	 * px is more than Vx, so the enemy runs left. Vx is the run action's first-frame speed and Vy
	 * is two thirds of it. The axis tried first is random, but bosses always close y first.
	 */
	public void processMove(int targetX, int targetY) {
		int selfX = iMapX + (iFootWidth >> 1);
		int selfY = iMapY + iFootHeight;

		if (selfX > enemyData.sAttackRange[0][0] + targetX) {
			iDesPosX = enemyData.sAttackRange[0][0] + targetX;
		} else if (selfX < targetX - enemyData.sAttackRange[0][0]) {
			iDesPosX = targetX - enemyData.sAttackRange[0][0];
		} else {
			iDesPosX = selfX;
		}
		iDesPosY = targetY;
		int Vx = Math.abs(actionSet.actionDatas[ACT_RUN].iVx[0]);
		int Vy = (Vx << 1) / 3;
		int temp = Tool.getNextRnd(0, 2);
		if (bType == TYPE_BOSS) {
			temp = 1;
		}
		if (temp == 0) {
			if (Math.abs(selfX - iDesPosX) > Vx) {
				if (selfX > iDesPosX) {
					setDir(DIR_LEFT);
				} else {
					setDir(DIR_RIGHT);
				}
				act(ACT_RUN);
			} else if (Math.abs(selfY - iDesPosY) > Vy) {
				if (selfY > iDesPosY) {
					setDir(DIR_UP);
				} else {
					setDir(DIR_DOWN);
				}
				act(ACT_RUN);
			} else {
				// Within tolerance on both axes: the enemy faces the target and idles until an
				// attack slot fires.
				if (selfX > targetX) {
					setDir(DIR_LEFT);
				} else {
					setDir(DIR_RIGHT);
				}
				act(ACT_STAND);
			}
		} else {
			if (Math.abs(selfY - iDesPosY) > Vy) {
				if (selfY > iDesPosY) {
					setDir(DIR_UP);
				} else {
					setDir(DIR_DOWN);
				}
				act(ACT_RUN);
			} else if (Math.abs(selfX - iDesPosX) > Vx) {
				if (selfX > iDesPosX) {
					setDir(DIR_LEFT);
				} else {
					setDir(DIR_RIGHT);
				}
				act(ACT_RUN);
			} else {
				if (selfX > targetX) {
					setDir(DIR_LEFT);
				} else {
					setDir(DIR_RIGHT);
				}
				act(ACT_STAND);
			}
		}
	}

	int iBoss2SpecialSkillCounter;

	/**
	 * Skipped during the critical-kill check, which tests the hit itself in cycleAction. For
	 * 235/236 the end action's frame 33 sets a face sprite through the script system according to
	 * whether the kill landed.
	 */
	void processAttack() {
		if (bActID == BOSS_ACT_CRITICAL_KILL_CHECK) {
			return;
		}
		if ((iSortID == 235 || iSortID == 236)
				&& bActID == BOSS_ACT_CRITICAL_KILL_END && iCurFrameIndex == 33) {
			if (!isBoss2CriticalKillHit) {
				GameCanvas.instance.script_setSpriteFace(ID, isFaceToTheRight ? 9 : 8, 1);
			} else {
				GameCanvas.instance.script_setSpriteFace(ID, isFaceToTheRight ? 10 : 11, 1);
			}
		}
		if (isCanAttack(target) && isHit(target)) {
			boolean isCanDodge = true;

			// Critical-kill hits cannot be dodged.
			if (bActID == BOSS_ACT_CRITICAL_KILL_END) {
				isCanDodge = false;
				if (iSortID == 232 || iSortID == 233) {
					// 232/233 remove half of the target's final HP; for example, 400 removes 200.
					// When GameCanvas.turnOn is set, HP is floored at a tenth (40), and the
					// regular damage path is skipped.
					int reduceHP = target.iFinalHP >> 1;
					target.loseHP(reduceHP, true);
					GameCanvas.instance.setReducedHP(reduceHP);
					if (GameCanvas.turnOn && target.iHP < target.iFinalHP / 10) {
						target.iHP = target.iFinalHP / 10;
					}
					if (!target.isDead()) {
						target.act(Role.ACT_FLYING_AFTER_BLOW);
					}
					return;
				} else if (iSortID == 235 || iSortID == 236) {
					isBoss2CriticalKillHit = true;
					if (iCurFrameIndex == 26) {
						GameCanvas.instance.setCriticalEffect(5);
					}
				}
				// 238/239 either end the target's integrate state by zeroing famulus durability or
				// destroy its sword.
				if (iSortID == 238 || iSortID == 239) {
					if (target.isIntegrate) {
						target.isIntegrate = false;
						target.famulus.iCurDurability = 0;
					} else {
						GameCanvas.instance.destroySword();
					}
				}
			}

			// A successful dodge clears the target's special state and skips all damage.
			if (target.isDodge(this) && isCanDodge) {
				target.setSpecialStateDuration(0);
			} else {
				int damagePoint = getDamagePoint(target);
				// 绝技命中时按伤害比例回复自身HP
				if (bActID == BOSS_ACT_CRITICAL_KILL_END
						&& (iSortID == 235 || iSortID == 236)) {
					// The 235/236 drain deals 20% of normal damage (minimum 1) and heals in
					// proportion to the target's share. For example, 50 damage becomes 10; with
					// boss max 5000 and target final HP 400 the boss heals 125.
					damagePoint = damagePoint * 20 / 100;
					if (damagePoint < 1) {
						damagePoint = 1;
					}
					GameCanvas.instance.setReducedHP(damagePoint);
					int iRecoverPoint = iMaxHP * damagePoint / target.iFinalHP;
					if (iRecoverPoint < 1) {
						iRecoverPoint = 1;
					}
					this.addHP(iRecoverPoint);
					setRaisingNumber(iRecoverPoint, 2);
				}
				// Hold-point drain comes from the current slot, or is 100 without one; the
				// target's hold point floors at 0.
				int destroyedHoldPoint = 100;
				if (iAttackModeID > -1) {
					destroyedHoldPoint = enemyData.sDestroyedHoldPoint[iAttackModeID];
				}
				if (target.sHoldPoint > destroyedHoldPoint) {
					target.sHoldPoint -= destroyedHoldPoint;
				} else {
					target.sHoldPoint = 0;
				}
				// 怪物对Boss3进行攻击，舞剑不断损耗其武器的耐久度
				if ((iSortID == 243 || iSortID == 244 || iSortID == 245) && bActID == ACT_ATTACK1) {
					// Each ACT_ATTACK1 hit from 243/244/245 removes 30% of max durability; with
					// max 200 that is 60 per hit. The famulus floors at 0, while an equip at or
					// below 30% has its sword destroyed.
					if (target.isIntegrate) {
						if (target.famulus.iCurDurability > target.famulus.iMaxDurability * 30 / 100) {
							target.famulus.iCurDurability -= target.famulus.iMaxDurability * 30 / 100;
						} else {
							target.famulus.iCurDurability = 0;
						}
					} else {
						if (target.equip.iCurDurability > target.equip.iFinalDurability * 30 / 100) {
							target.equip.iCurDurability -= target.equip.iFinalDurability * 30 / 100;
						} else {
							GameCanvas.instance.destroySword();
						}
					}
				}
				// A critical doubles damage and passes true to loseHP.
				if (isCritical()) {
					damagePoint <<= 1;
					target.loseHP(damagePoint, true);
				} else {
					target.loseHP(damagePoint, false);
				}
				target.faceTo(this);

				if (!target.isDead()) {
					// 免疫伤害不处理
					if (!isCanDodge || target.isCanStopAct()
							&& target.iImmuneInjuryDuration == 0) {
						// The reaction comes from bAttackType (0 hurt, 1 blow away, 2 break), and
						// it ends the target's combo. Other values cause no reaction.
						switch (bAttackType) {
						case 0:
							target.act(Role.ACT_HURTED);
							target.comboOver();
							break;
						case 1:
							target.act(Role.ACT_FLYING_AFTER_BLOW);
							target.comboOver();
							break;
						case 2:
							target.act(Role.ACT_HURTED_BY_BREAK);
							target.comboOver();
							break;
						}
					}
				}
				target.showHurt();
			}
		}
	}

	/**
	 * The level factor moves 5% per level of difference, clamped to 50–150. For example, enemy 25
	 * vs role 20 gives 125; AP 80 and DP 30 give 50*125/100 = 62, and slot coefficient 120 makes
	 * 74. A roll of about ±10% is then added, and the result is floored at 1.
	 */
	public int getDamagePoint(Role target) {
		int levelCoffecient = (sLevel - target.sLevel) * 5 + 100;
		if (levelCoffecient < 50) {
			levelCoffecient = 50;
		} else if (levelCoffecient > 150) {
			levelCoffecient = 150;
		}
		int damagePoint = (iAP - target.iFinalDP) * levelCoffecient / 100;
		if (iAttackModeID > -1) {
			damagePoint = enemyData.sDamageCoefficient[iAttackModeID] * damagePoint / 100;
		} else if (bActID == BOSS_ACT_CRITICAL_KILL_END
				&& (iSortID == 244 || iSortID == 245)) {
			damagePoint = damagePoint * 60 / 100;
		}
		damagePoint += Tool.getNextRnd(-damagePoint * 10 / 100, damagePoint * 10 / 100);
		if (damagePoint < 1) {
			damagePoint = 1;
		}
		return damagePoint;
	}

	/**
	 * Keeps HP within 0..iMaxHP.
	 */
	public void addHP(int value) {
		iHP += value;
		if (iHP > iMaxHP) {
			iHP = iMaxHP;
		} else if (iHP < 0) {
			iHP = 0;
		}
	}

	/**
	 * Bosses are marked dead and run their overScript. Enemies with respawns left, or in the exp
	 * room, go back invisible to their spawn point with every attack slot cooling down; the rest
	 * are marked dead.
	 */
	public void die() {
		if (bType == TYPE_BOSS) {
			isDead = true;
			if (overScript != null) {
				GameCanvas.instance.script_call(overScript, false);
			}
		} else if (bRefreshNum > 0 || GameCanvas.instance.isExpRoom) {
			iHP = 0;
			isInvisible = true;
			isLocked = false;
			iMapX = iBornMapX;
			iMapY = iBornMapY;
			for (int i = 0; i < enemyData.sAttackInterval.length; i++) {
				iAttackIntervalCounter[i] = 0;
				isCanAttack[i] = false;
			}
			clear();
			initAct();
		} else {
			isDead = true;
		}
	}

	/**
	 * Counts invisible frames up to 60, or 6 in the exp room, then restores full HP and
	 * visibility, using up one respawn when any remain.
	 */
	public void refresh() {
		// 怪物死亡可刷新，但尸体不会挂在地图上
		if (this.isDead() && isInvisible && (bRefreshNum > 0 || GameCanvas.instance.isExpRoom)) {
			if (sRefreshCounter < (GameCanvas.instance.isExpRoom ? 6
					: REFRESH_DURATION)) {
				sRefreshCounter++;
			} else {
				sRefreshCounter = 0;
				if (bRefreshNum > 0) {
					bRefreshNum--;
				}
				iHP = iMaxHP;
				isInvisible = false;
			}
		}
	}

	@Override
	public void cycle() {
		super.cycle();
		refresh();
		processAI();
		cycleAction();
		if (this.isDead()) {
			return;
		}
		processBoss();
		if (bActState == STATE_NORMAL) {
			// 计算攻击间隔
			for (int i = 0; i < enemyData.sAttackInterval.length; i++) {
				if (!isCanAttack[i]) {
					if (iAttackIntervalCounter[i] < enemyData.sAttackInterval[i]) {
						iAttackIntervalCounter[i]++;
					} else {
						isCanAttack[i] = true;
					}
				}
			}
		}
	}

	/**
	 * Per-sort table for the random defense chance, defense hold and critical-skill cooldown in
	 * frames. Other boss sorts return early and get neither. The defense roll happens once when
	 * the hold point first drops below 100, then waits until a recovery path re-arms the latch.
	 */
	private void processBoss() {
		if (bType == TYPE_BOSS && !target.isCriticalKill) {
			int bossBeHitRate = 0;
			byte defenseDuration = 1;
			int resetInterval = 0;
			switch (iSortID) {
			case 232:
				bossBeHitRate = 20;
				defenseDuration = 10;
				resetInterval = 3600;
				break;
			case 233:
				bossBeHitRate = 40;
				defenseDuration = 5;
				resetInterval = 1800;
				break;
			case 235:
				bossBeHitRate = 20;
				defenseDuration = 10;
				resetInterval = 1800;
				break;
			case 236:
				bossBeHitRate = 40;
				defenseDuration = 5;
				resetInterval = 1080;
				break;
			case 238:
				bossBeHitRate = 20;
				defenseDuration = 10;
				resetInterval = 1440;
				break;
			case 239:
				bossBeHitRate = 40;
				defenseDuration = 5;
				resetInterval = 720;
				break;
			case 241:
				bossBeHitRate = 20;
				defenseDuration = 10;
				resetInterval = 3600;
				break;
			case 242:
				bossBeHitRate = 40;
				defenseDuration = 5;
				resetInterval = 1800;
				break;
			case 244:
				bossBeHitRate = 20;
				defenseDuration = 10;
				resetInterval = 1080;
				break;
			case 245:
				bossBeHitRate = 40;
				defenseDuration = 5;
				resetInterval = 720;
				break;
			default:
				return;
			}

			if (isCanDefecse && sHoldPoint < 100) {
				// 如果受到玩家的钳制，则执行防御行为
				isCanDefecse = false;
				if (Tool.getNextRnd(0, 100) < bossBeHitRate) {
					act(ACT_DEFENSE);
					bDefenseCounter = defenseDuration;
				}
			}

			if (!isBossCanUSeCriticalSkill) {
				iBossCriticalSkillCounter++;
				// The cooldown ends when the counter equals resetInterval; for example, 3600
				// frames for 232.
				if (iBossCriticalSkillCounter == resetInterval) {
					isBossCanUSeCriticalSkill = true;
					iBossCriticalSkillCounter = 0;
				}
			}
		}
	}

	@Override
	public void draw(Graphics g, int viewMapX, int viewMapY, int deltaX, int deltaY) {
		// Converts map to screen coordinates. The two late critical-hurt stages are always drawn
		// unflipped, whatever the facing.
		int drawX = iMapX - viewMapX + deltaX;
		int drawY = iMapY - viewMapY + deltaY;
		if (actionSet != null) {
			try {
				actionSet.drawFrame(g, curFrame, drawX, drawY, isFaceToTheRight && bActID != ACT_CRITICAL_HURTED1
						&& bActID != ACT_CRITICAL_HURTED2);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("ID=" + iSortID);
			}
			drawFace(g, drawX, drawY);
			if (bType == TYPE_ENEMY || bType == TYPE_ELITE) {
				if (bActState == STATE_HURTED) {
					// The bar is centred over the feet, 8 px above the frame's edge rectangle. The
					// fill is iHP*19/iMaxHP px, so half HP gives 9.
					int hpBarX = drawX + (iFootWidth - hpBarW) / 2;
					int hpBarY = curFrame.edgeRect.y + drawY - 8;
					g.setClip(hpBarX, hpBarY, hpBarW + 1, hpBarH + 1);
					// hpbar背景
					g.setColor(0x3d3d38);
					g.fillRect(hpBarX + 1, hpBarY + 1, hpBarW - 1, hpBarH - 1);
					// hpbar血条
					g.setColor(0xffff00);
					g.fillRect(hpBarX + 1, hpBarY + 1, (iHP * (hpBarW - 1) / iMaxHP), hpBarH - 1);
					g.setColor(0xf3c86c);
					g.drawLine(hpBarX + 1, hpBarY + 1, iHP * (hpBarW - 1) / iMaxHP + hpBarX, hpBarY + 1);
					g.drawLine(hpBarX + 1, hpBarY + hpBarH - 1, iHP * (hpBarW - 1) / iMaxHP + hpBarX, hpBarY + hpBarH - 1);
					// hpbar边框
					g.setColor(0xf3886c);
					g.drawLine(hpBarX + 1, hpBarY, hpBarX + hpBarW - 1, hpBarY);
					g.drawLine(hpBarX + 1, hpBarY + hpBarH, hpBarX + hpBarW - 1, hpBarY + hpBarH);
					g.drawLine(hpBarX, hpBarY + 1, hpBarX, hpBarY + hpBarH - 1);
					g.drawLine(hpBarX + hpBarW, hpBarY + 1, hpBarX + hpBarW, hpBarY + hpBarH - 1);
					g.restore();
				}
			}
			// Two indicator tiles (frames 0 and 1 of missImg) sit above the head, offset downward
			// by their remaining showTimes count.
			for (int i = 0; i < 2; i++) {
				if (showTimes[i] > 0) {
					int bx = drawX + (iFootWidth >> 1) - (GameCanvas.missImg.getWidth() >> 1);
					int by = drawY
							- curFrame.edgeRect.height
							- GameCanvas.missImg.getHeight()
							- 10
							+ showTimes[i];
					Tool.drawTile(g, GameCanvas.missImg, i, GameCanvas.missImg.getWidth(), GameCanvas.missImg.getHeight(), 0, bx, by);
				}
			}
			drawRaisingNumber(g, drawX, drawY);
			drawLogicRect(g, drawX, drawY);
		}
	}

	/**
	 * Elite aura centred on the feet, cycling with the global frame counter Tool.countTimes. It is
	 * hidden during the role's critical kill.
	 */
	public void drawSpecialEffectBack(Graphics g, int viewX, int viewY, int dX, int dY) {
		if (bType == TYPE_ELITE) {
			if (!GameCanvas.instance.role.isCriticalKill) {
				int drawX = iMapX - viewX + dX + ((iFootWidth - specialAS.footWidth) >> 1);
				int drawY = iMapY - viewY + dY + ((iFootHeight - specialAS.footHeight) >> 1);
				specialAS.drawFrameCycle(g, 0, Tool.countTimes, drawX, drawY);
			}
		}
	}

	public boolean isBoss() {
		return bType == TYPE_BOSS;
	}

	@Override
	public void showHurt() {
		int bActionID = 0;
		int dir = 0;
		if (bCurDir < 2) {
			dir = bCurDir;
		} else {
			dir = bPreDir;
		}
		switch (bActID) {
		case ACT_FLYING_HURTED_AGAIN:
		case ACT_FLYING_AFTER_BLOW:
			bActionID = (dir + 2);
			break;
		case ACT_HURTED_BY_BREAK:
			bActionID = (dir + 4);
			break;
		case ACT_FLYING_HURTED_BY_BREAK: // 破防时的被打特效
			if (iCurFrameIndex < 5) {
				bActionID = (dir + 8);
			} else {
				bActionID = (dir + 10);
			}
			break;
		case ACT_REBOUND:
			bActionID = (dir + 6);
			break;
		case ACT_CRITICAL_HURTED0:
			bActionID = (dir + 12);
			break;
		default:
			bActionID = dir;
		}
		EffectSprite be = new EffectSprite(GameCanvas.beatedEffectAS, bActionID);
		be.iMapX = iMapX + ((iFootWidth - be.iFootWidth) >> 1) + Tool.getNextRnd(-4, 5);
		be.iMapY = iMapY + ((iFootHeight - be.iFootHeight) >> 1) + Tool.getNextRnd(-4, 5);
		if (GameCanvas.instance.role.isCriticalKill) {
			GameCanvas.instance.addFightElement(be);
		} else {
			GameCanvas.instance.addMapElement(be);
		}
	}

	@Override
	public void freeSprite() {
		super.freeSprite();
		if (specialAS != null) {
			specialAS.releasImg();
			specialAS = null;
		}
	}

}
