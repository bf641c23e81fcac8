/*
 * Combat sprite that maps its action id and facing to an entry in its action set, reads that
 * frame's velocity, attack and vulnerability flags and hit rectangles, and tests its attack
 * rectangles against another sprite's body rectangles. Damage goes through loseHP, which queues a
 * floating number, lowers HP and, at thresholds, runs a script on the shared GameCanvas instance
 * or has it process an enemy death. cycle is meant to run once per tick to count down
 * invincibility, the face animation and display timers. getCurActionData must run after the
 * action, direction or frame index changes so curAction and curFrame match them.
 */
package com.fenroto.client;

import android.graphics.Bitmap;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.AttributeData;
import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;

public class FightSprite extends Sprite {
	/**
	 * loseHP keeps iHP at zero or above, and isDead treats zero as dead.
	 */
	int iMaxHP, iHP, iAP, iDP;
	int iCurrentExp, iLevelUpExp;

	public static final byte ACT_HURTED = 2;
	public static final byte ACT_DIE = 3;

	/**
	 * Ticks a special-state slot in showTimes stays set; cycle counts it down.
	 */
	public static final int SHOW_SPECIAL_STATE_TIMES = 10;
	public static final int TALK_DX = 20;
	public static final int TALK_DY = 10;
	public static final int SCREEN_CHECK_X = -5;
	public static final int SCREEN_CHECK_Y = -30;

	// 无敌时间
	public int invincibleTimes;

	/**
	 * While invincibleTimes is above zero, isCanAttack refuses this sprite as a target; cycle
	 * lowers it by one per call.
	 */
	public void setInvincible(int invincibleTime) {
		invincibleTimes = invincibleTime;
	}

	/**
	 * Returns to the first frame of the standing action in normal state and refreshes the cached
	 * frame data; clear relies on this.
	 */
	public void initAct() {
		iCurFrameIndex = 0;
		bActID = ACT_STAND;
		bActState = STATE_NORMAL;
		getCurActionData();// 获得精灵数据(包括帧和动作)
	}

	public void act(byte nextActID) {
	}

	/**
	 * Each action id owns two consecutive entries, one per horizontal facing, so the index is
	 * actID*2 plus 0 or 1: action 2 with direction 1 gives entry 5. For up or down (2 and above)
	 * the remembered horizontal direction in bPreDir picks the entry.
	 */
	public void getCurActionData() {
		// 朝左右时按当前方向，否则按之前的左右方向
		if (bCurDir < 2)
			iCurActionID = (bActID << 1) + bCurDir;
		else
			iCurActionID = (bActID << 1) + bPreDir;

		getCurData();

		// 朝上下方向且动作为1时，横向（x轴）速度为0
		if (!((bCurDir > 1) && (bActID == ACT_RUN))) {
			iCurVx = curAction.iVx[iCurFrameIndex];
			iCurVy = curAction.iVy[iCurFrameIndex];
		} else {
			iCurVx = 0;
		}
	}

	/**
	 * 给出当前动作帧序
	 */
	public void getCurData() {
		// A bad index or missing table throws; the exception is printed and the fields keep their
		// earlier values, possibly only partly updated.
		try {
			curAction = actionSet.actionDatas[iCurActionID];
			curFrame = actionSet.frameDatas[curAction.frameID[iCurFrameIndex]];
			isCurAttack = curAction.isAttack[iCurFrameIndex];
			isCurBeAttack = curAction.isBeAttack[iCurFrameIndex];
			bAttackType = curAction.bAttackType[iCurFrameIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Frame velocities are negated when facing right; for sprites other than roles and familiars
	 * the two critical-hurt actions keep their stored sign even then. Running up or down turns two
	 * thirds of the horizontal speed into vertical speed: vx -6 gives vy -(12)/3 = -4 and vx 0.
	 */
	public void getCurVxVy() {
		int temp = 1;
		if (bType != TYPE_ROLE && bType != TYPE_FAMULUS) {
			if (isFaceToTheRight && bActID != Enemy.ACT_CRITICAL_HURTED1 && bActID != Enemy.ACT_CRITICAL_HURTED2) {
				temp = -1;
			}
		} else {
			if (isFaceToTheRight) {
				temp = -1;
			}
		}
		iCurVx = curAction.iVx[iCurFrameIndex] * temp;
		iCurVy = curAction.iVy[iCurFrameIndex];

		// 朝上下方向时，横向速度的2/3转为纵向速度
		if (bActID == ACT_RUN) {
			if (bCurDir == DIR_UP) {
				iCurVy = -(Math.abs(iCurVx) << 1) / 3;
				iCurVx = 0;
			} else {
				if (bCurDir == DIR_DOWN) {
					iCurVy = (Math.abs(iCurVx) << 1) / 3;
					iCurVx = 0;
				}

			}

		}

	}

	/**
	 * Uses the cached velocity, so getCurActionData or getCurVxVy must have set it first.
	 */
	public void move() {
		iMapX += iCurVx;
		iMapY += iCurVy;

	}

	public void move(int nvx, int nvy) {

		iMapX += nvx;
		iMapY += nvy;

	}

	/**
	 * This method copies only a horizontal outgoing direction into bPreDir, so isFaceToTheRight
	 * for up or down follows the last left or right facing.
	 */
	public void setDir(byte dir) {
		// 只记录左右方向作为之前的朝向
		if (bCurDir < 2) {
			bPreDir = bCurDir;
		}
		bCurDir = dir;

		if (bCurDir < 2)
			isFaceToTheRight = (bCurDir == DIR_RIGHT);
		else
			isFaceToTheRight = (bPreDir == DIR_RIGHT);
	}

	/**
	 * Needs an attacking frame here and a vulnerable frame on the target; loseHP clears the
	 * target's isCurBeAttack so a frame cannot take repeated hits until frame data is reloaded.
	 */
	boolean isCanAttack(FightSprite target) {
		if (target.invincibleTimes <= 0)
			return (isCurAttack && target.isCurBeAttack);

		return false;
	}

	/**
	 * Rectangles are stored for a left-facing pose and mirrored within the foot width when facing
	 * right: x 4, width 10 on a 30-wide sprite becomes x 16. Every attack rectangle is tried
	 * against every body rectangle; the first overlap sets the canvas-wide isHited flag.
	 */
	public boolean isHit(FightSprite target) {
		if (curFrame.atkRect == null || target.curFrame.bodyRect == null) {
			return false;
		}
		for (int i = 0; i < curFrame.atkRect.length; i++) {

			int rect1x;
			if (!isFaceToTheRight)
				rect1x = curFrame.atkRect[i].x;
			else
				rect1x = -curFrame.atkRect[i].x - curFrame.atkRect[i].width
						+ iFootWidth;

			for (int j = 0; j < target.curFrame.bodyRect.length; j++) {

				int rect2x;
				if (!target.isFaceToTheRight)
					rect2x = target.curFrame.bodyRect[j].x;
				else
					rect2x = -target.curFrame.bodyRect[j].x
							- target.curFrame.bodyRect[j].width + target.iFootWidth;

				if (Tool.isRectIntersected(iMapX + rect1x, iMapY
						+ curFrame.atkRect[i].y, curFrame.atkRect[i].width,
						curFrame.atkRect[i].height, target.iMapX + rect2x,
						target.iMapY + target.curFrame.bodyRect[j].y,
						target.curFrame.bodyRect[j].width,
						target.curFrame.bodyRect[j].height)) {
					GameCanvas.isHited = true;
					return true;
				}

			}

		}
		return false;
	}

	// 闪避
	public boolean isDodge(FightSprite attacker) {
		// Dodge chance in percent is 100 minus the attacker's hit advantage and three points per
		// level of difference; roles use their final values. Hit 80, dodge 20, equal levels gives
		// 100-60 = 40.
		int dodgePoint = iDodgePoint;
		int hitPoint = attacker.iHitPoint;
		if (attacker.bType == TYPE_ROLE)
			hitPoint = ((Role) attacker).iFinalHitPoint;
		if (bType == TYPE_ROLE)
			dodgePoint = ((Role) this).iFinalDodgePoint;
		int successProbability = 100 - (hitPoint - dodgePoint + (attacker.sLevel - sLevel)
				* 3);

		// 闪避几率限制在范围内
		if (successProbability < 10 && bType == TYPE_ROLE) {// role 不会小于10
			successProbability = 10;
		} else if (successProbability > 90) {
			successProbability = 90;
		}
		return Tool.getNextRnd(0, 100) < successProbability;
	}

	public boolean isCritical() {
		int cp = iCriticalPoint;
		if (this.bType == TYPE_ROLE)
			cp = ((Role) this).iFinalCriticalPoint;
		// The point value is compared with a draw from 0 to 1000, so it acts as a chance out of a
		// thousand: 50 gives about 5 percent.
		return Tool.getNextRnd(0, 1000) < cp;
	}

	// isCritical 是否暴击
	public void loseHP(int value, boolean isCritical) {
		// The floating number is queued even when the sprite is already dead; hurtMode 1 picks the
		// critical image.
		isCurBeAttack = false;

		setRaisingNumber(value, isCritical ? 1 : 0);

		if (!isDead()) {
			// Damage above the remaining HP clamps to zero rather than going negative.
			if (iHP > value)
				iHP -= value;
			else
				iHP = 0;

			if (bType == TYPE_ROLE) {
				// At a third of final HP a role runs its special script, at once if standing or
				// attacking, otherwise deferred on the canvas until the skill ends. Without a
				// script and with GameCanvas.turnOn, HP is raised back to a tenth: final HP 300
				// and HP 10 become 30. Only with neither does zero HP start the death action.
				if (iHP <= ((Role) this).iFinalHP / 3) {
					if (specialScript != null) {
						if (GameCanvas.instance.role.bActState == STATE_NORMAL
								|| GameCanvas.instance.role.bActState == STATE_ATTACK) {
							GameCanvas.instance.script_call(specialScript,
									false);
						} else {
							GameCanvas.instance.isWaitforSkillOver = true;
							GameCanvas.instance.taskOverScript = specialScript;
							GameCanvas.instance.isToLoading = false;
						}
					} // 血量不低于1/10
					else if (GameCanvas.turnOn) {
						if (iHP < ((Role) this).iFinalHP / 10) {
							iHP = ((Role) this).iFinalHP / 10;
						}
					} else {
						if (iHP == 0) {
							act(ACT_DIE); // 英雄进死亡动作
						}
					}
				}
			} else {
				if (bType == TYPE_BOSS) {
					// A boss with a special script runs it and is not processed as dead here even
					// at zero HP.
					if (iHP <= iMaxHP / 3) {
						if (specialScript != null) {
							if (GameCanvas.instance.role.bActState == STATE_NORMAL
									|| GameCanvas.instance.role.bActState == STATE_ATTACK) {
								GameCanvas.instance.script_call(specialScript,
										false);
							} else {
								GameCanvas.instance.isWaitforSkillOver = true;
								GameCanvas.instance.taskOverScript = specialScript;
								GameCanvas.instance.isToLoading = false;
							}
						} else {
							if (iHP == 0) {
								GameCanvas.instance.processEnemyDie(this);
							}
						}
					}
				} else {
					// Other enemies go straight to death processing at zero HP.
					if (iHP == 0) {
						GameCanvas.instance.processEnemyDie(this);
					}
				}
			}
		}
	}

	boolean isDead() {
		return iHP <= 0;
	}

	// 作附加属状态标志
	public void setSpecialStateDuration(int state) {
		// showTimes has two slots, so state must be 0 or 1.
		showTimes[state] = SHOW_SPECIAL_STATE_TIMES;
	}

	// 设置打击飘出的数字
	protected void setRaisingNumber(int value, int hurtMode) {

		// Shifts entries one slot right, from the next-to-last down to slot 0, so the newest
		// number lands at 0 and the last slot is overwritten. Types 0 and 1 pick the two lose-HP
		// images, 2 and 3 the add-HP and add-MP images.
		for (int i = iNumberShowedCounter.length - 2; i >= 0; i--) {
			if (iNumberShowedCounter[i] > 0) { // 已有数字后移，空出第0项存储本次的数值等信息
				iNumberShowedCounter[i + 1] = iNumberShowedCounter[i];
				iNumericalValue[i + 1] = iNumericalValue[i];
				bNumberType[i + 1] = bNumberType[i];
			}
		}
		iNumberShowedCounter[0] = SHOW_NUMBER_DURATION;
		iNumericalValue[0] = value;
		bNumberType[0] = (byte) hurtMode;
	}

	void showHurt() {
	}

	public void cycle() {
		// 脸谱显示
		if (iFaceDuration > 0) {
			if (iFaceFrameIndex < iFaceDuration)
				iFaceFrameIndex++;
			else {
				iFaceFrameIndex = 0;
				iFaceDuration = 0;
			}
		}

		// 无敌时间
		if (invincibleTimes > 0) {
			invincibleTimes--;
			System.out.println("无敌时间：" + invincibleTimes);
		}

		// loseHP, addHP, addMP
		for (int i = 0; i < iNumberShowedCounter.length; i++) {
			if (iNumberShowedCounter[i] > 0)
				iNumberShowedCounter[i]--;
		}

		for (int i = 0; i < showTimes.length; i++) {
			if (showTimes[i] > 0)
				showTimes[i]--;
		}

	}

	public void draw(Graphics g, int mapX, int mapY, int screenWidth,
			int screenHeight) {
	}

	public void drawFace(Graphics g, int xDrawed, int yDrawed) {
		if (iFaceDuration > 0) {
			// Centres the face over the foot width and lifts it above the edge rectangle's top by
			// twice the face height plus 16; ID -1 and -2 are drawn 24 and 16 pixels lower.
			int bx = xDrawed + (iFootWidth - GameCanvas.faceAS.footWidth >> 1);
			int by = curFrame.edgeRect.y + yDrawed
					- (GameCanvas.faceAS.footHeight << 1) - 16;
			if (ID == -1) {
				by += 24;
			} else if (ID == -2) {
				by += 16;
			}
			GameCanvas.faceAS.drawFrameCycle(g, iFaceIndex, iFaceFrameIndex,
					bx, by);
		}
	}

	/**
	 * Ticks a floating number stays visible; half of it, 5, is also the slot count.
	 */
	public static final int SHOW_NUMBER_DURATION = 10;

	public void drawRaisingNumber(Graphics g, int xDrawed, int yDrawed) {
		// Draws from the oldest slot to the newest so newer numbers paint on top; each rises 6
		// pixels per elapsed tick, so counter 7 of 10 sits 18 pixels above the edge top. Zero
		// values are skipped.
		for (int i = iNumberShowedCounter.length - 1; i >= 0; i--) {
			if (iNumberShowedCounter[i] > 0 && iNumericalValue[i] > 0) {
				// 根据数字类型选择图片
				Bitmap img = GameCanvas.loseHPImg0;
				if (bNumberType[i] == 1)
					img = GameCanvas.loseHPImg1;
				else if (bNumberType[i] == 2)
					img = GameCanvas.addHPImg;
				else if (bNumberType[i] == 3)
					img = GameCanvas.addMPImg;

				int hx = xDrawed + (iFootWidth >> 1);
				int hy = curFrame.edgeRect.y + yDrawed
						- (SHOW_NUMBER_DURATION - iNumberShowedCounter[i]) * 6;

				Tool.drawNumReturnWidth(g, img, iNumericalValue[i], hx, hy, 8,
						2, -1);
			}
		}
	}

	public void drawLogicRect(Graphics g, int xDrawed, int yDrawed) {
	}

	/**
	 * 如果在屏幕内返回true
	 */
	public boolean isInScreen(int mapX, int mapY, int screenWidth,
			int screenHeight) {
		// Without an action set there is no frame, so the sprite counts as off-screen; otherwise
		// the edge rectangle, mirrored as in isHit, is tested against the view rectangle in map
		// coordinates.
		if (actionSet == null) {
			return false;
		}
		int x = curFrame.edgeRect.x;
		if (isFaceToTheRight)
			x = -curFrame.edgeRect.x - curFrame.edgeRect.width + iFootWidth;
		return Tool.isRectIntersected(iMapX + x, iMapY + curFrame.edgeRect.y,
				curFrame.edgeRect.width, curFrame.edgeRect.height, mapX, mapY,
				screenWidth, screenHeight);
	}

	/**
	 * 如果在对话范围内返回true
	 */
	public boolean isInTalkRangeOf(Sprite spr) {
		int cx1 = iMapX + (iFootWidth >> 1);
		int cy1 = iMapY + (iFootHeight >> 1);
		int cx2 = spr.iMapX + (spr.iFootWidth >> 1);
		int cy2 = spr.iMapY + (spr.iFootHeight >> 1);
		int dx = Math.abs(cx2 - cx1);
		int dy = Math.abs(cy2 - cy1);
		// Two 30-wide sprites are in range horizontally while their centres are under 15+20+15 =
		// 50 apart.
		return dx < (iFootWidth >> 1) + TALK_DX + (spr.iFootWidth >> 1)
				&& dy < (iFootHeight >> 1) + TALK_DY + (spr.iFootHeight >> 1);
	}

	/**
	 * 朝向某精灵
	 */
	public void faceTo(Sprite spr) {
		int cx1 = iMapX + (iFootWidth >> 1);
		int cy1 = iMapY + (iFootHeight >> 1);
		int cx2 = spr.iMapX + (spr.iFootWidth >> 1);
		int cy2 = spr.iMapY + (spr.iFootHeight >> 1);
		// Both branches pick the same horizontal direction, so only x matters; equal centres give
		// DIR_LEFT.
		if (cy2 > cy1) {
			if (cx2 > cx1) {
				setDir(DIR_RIGHT);
			} else {
				setDir(DIR_LEFT);
			}
		} else {
			if (cx2 > cx1) {
				setDir(DIR_RIGHT);
			} else {
				setDir(DIR_LEFT);
			}
		}
	}

	/**
	 * 朝向某精灵
	 */
	public void faceTo(FightSprite spr) {
		if (spr.iMapX + (spr.iFootWidth >> 1) > iMapX + (iFootWidth >> 1)) {
			setDir(DIR_RIGHT);
		} else if (spr.iMapX + (spr.iFootWidth >> 1) == iMapX
				+ (iFootWidth >> 1)) {
			// With equal centres it turns opposite to the other sprite's facing, so the two face
			// each other.
			if (spr.isFaceToTheRight) {
				setDir(DIR_LEFT);
			} else {
				setDir(DIR_RIGHT);
			}
		} else {
			setDir(DIR_LEFT);
		}

	}

	public boolean isCanStopAct() {
		return sHoldPoint <= 0;
	}

	// 清除显示状态并重置动作
	public void clear() {
		// Hides all floating numbers and special-state marks, drops the lock and returns to the
		// first standing frame.
		for (int i = 0; i < iNumberShowedCounter.length; i++) {
			iNumberShowedCounter[i] = 0;
		}

		for (int i = 0; i < showTimes.length; i++) {
			showTimes[i] = 0;
		}

		isLockTarget = false;

		initAct();
	}

	// 释放自己的actionSet
	public void freeSprite() {
		// After this isInScreen returns false until a new action set is assigned; the null check
		// lets the call repeat.
		if (actionSet != null) {
			actionSet.releasImg();
			actionSet = null;
		}
	}

	boolean isLockTarget;

	short sLevel;
	int iHitPoint;// 命中率
	int iDodgePoint;// 闪避率
	int iCriticalPoint;// 暴击率

	public byte bAttackType;
	public boolean isCurAttack, isCurBeAttack;
	int sHoldPoint;
	int sDamageCoefficient;

	void getLevelUpExp() {
		// 25 times level cubed: level 4 needs 25*64 = 1600.
		iLevelUpExp = sLevel * sLevel * sLevel * 25;
	}

	/**
	 * Five parallel slots for floating numbers; index 0 is newest and a counter of zero marks a
	 * free slot.
	 */
	public int[] iNumberShowedCounter = new int[SHOW_NUMBER_DURATION >> 1];
	public int[] iNumericalValue = new int[SHOW_NUMBER_DURATION >> 1];
	public byte[] bNumberType = new byte[SHOW_NUMBER_DURATION >> 1];
	public int[] showTimes = new int[2];
	public AttributeData attributeData;
	boolean isCheckCollision;

	/**
	 * Fight sprites start with map-block and collision checks off.
	 */
	public FightSprite() {
		isCheckMapBlock = false;
		isCheckCollision = false;
	}

	/**
	 * @param owner
	 *            此子弹的持有者
	 * @param startX
	 *            子弹启始X坐标
	 * @param startY
	 *            子弹启始Y坐标
	 * @param hurtDir
	 *            子弹飞行方向
	 * @param vx
	 *            子弹飞行速度
	 * @param actionSet
	 *            子弹动作集合
	 * @param actionID
	 *            子弹动作ID
	 */
	public void addBullet(FightSprite owner, ActionSet actionSet,
			int actionID, int startX, int startY, byte hurtDir, byte vx, int damagePoint,
			int destroyedHoldPoint, boolean unDisapperAfterHit, boolean unDisapperActionOver,
			boolean canBeDodged) {
		// Only the arguments are used, not this sprite's fields, so owner decides whose bullet it
		// is; the canvas then holds it as a map element.
		Bullet bt = new Bullet(owner, startX, startY, hurtDir, vx, actionSet,
				actionID);
		bt.setDamagePoint(damagePoint, destroyedHoldPoint);
		bt.setAttribute(unDisapperAfterHit, unDisapperActionOver, canBeDodged);
		GameCanvas.instance.addMapElement(bt);
	}
}
