/*
 * Runs the player's fighting character: its level-based stats, bonuses from the equipped weapon or
 * the famulus, the combo attack bonus, skill and integrate cooldowns, the action state machine,
 * damage against enemies, drawing, and save/load. The flag isIntegrate picks the stat and skill
 * source: equip when false, famulus when true, and most stat, skill and durability code branches
 * on it. Each frame, cycle updates timers and cooldowns and then calls cycleAction, which advances
 * the animation and chains actions when one ends; fire and useSkill start actions through act.
 * Base stats come from initData, and final stats from updateAttribute or integrate, which must run
 * after it. saveRoleData and readRole must write and read fields in the same order.
 */
package com.fenroto.client;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.AttributeData;
import com.fenroto.common.Common;
import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Role extends FightSprite {
  /**
   * Action IDs used as indexes into this role's action set. The order matters: fire adds
   * iAttackIndex to ACT_ATTACK1, useSkill maps skill IDs 5–13 onto ACT_SKILL1 onward,
   * processAttack subtracts ACT_ATTACK1 to get a skill data index, and getCurActionData adds 27 to
   * all of them while integrated.
   */
  public static final byte ACT_STAND = 0;
  public static final byte ACT_RUN = 1;
  public static final byte ACT_HURTED = 2;
  public static final byte ACT_DIE = 3;
  public static final byte ACT_DODGE = 4;
  public static final byte ACT_FLYING_AFTER_BLOW = 5;
  public static final byte ACT_HURTED_BY_BREAK = 6;
  public static final byte ACT_ATTACK1 = 7;
  public static final byte ACT_ATTACK2 = 8;
  public static final byte ACT_ATTACK3 = 9;
  public static final byte ACT_ATTACK4 = 10;
  public static final byte ACT_BREAK = 11;
  public static final byte ACT_SKILL1 = 12;
  public static final byte ACT_SKILL2 = 13;
  public static final byte ACT_SKILL3 = 14;
  public static final byte ACT_SKILL4 = 15;
  public static final byte ACT_SKILL5 = 16;
  public static final byte ACT_SKILL6 = 17;
  public static final byte ACT_SKILL7 = 18;
  public static final byte ACT_SKILL8 = 19;
  public static final byte ACT_SKILL9 = 20;
  public static final byte ACT_SKILL10 = 21;
  public static final byte ACT_CRITICAL_KILL_CHECK = 22;
  public static final byte ACT_CRITICAL_KILL_MISS = 23;
  public static final byte ACT_CRITICAL_KILL_HIT = 24;
  public static final byte ACT_CRITICAL_KILL = 25;
  public static final byte ACT_INTEGRATE = 26;

  /**
   * Effect animation for the current skill, replaced by loadSkillRes. Its action 1 is drawn behind
   * the role and action 0 in front.
   */
  ActionSet skillAS;
  ActionSet levelUpAS;
  ActionSet criticalKillAS;
  ActionSet integrateAS;
  ActionSet miscellaneousAS;
  ActionSet guideAS;
  Enemy enemy;
  
  /**
   * Point the guide arrow aims at. cycle and draw use it only while iTargetStageID equals the
   * current stage ID.
   */
  public Sprite target;
  public int iGuideArrowIndex;
  int iTargetStageID;
  
  Famulus famulus;
  
  private boolean isBreakHit;
  
  /**
   * Offset from ACT_ATTACK1 for the next normal attack, kept in 0..3 by fire.
   */
  int iAttackIndex = 0;

  /**
   * Energy that grows by 5 for each normal hit that lands and is capped at MAX_EP. The first time
   * it reaches the cap, isFillEP starts the full-energy effect.
   */
  short sEP = 0;
  final short MAX_EP = 2000;
  
  public Equip equip;
  
  byte bWeaponIndex;
  
  /**
   * Combo and break counts. comboCounter turns them into sComboUpgradeAPPercent, and comboOver
   * resets them.
   */
  public int iBreakNum;
  public int iComboNum;
  public int iComboCoffecient;
  
  /**
   * Bonuses from props, added on top of base and equipment or famulus values in updateAttribute
   * and integrate. They are saved and restored.
   */
  int iHPUpByProp;
  int iAPUpByProp;
  int iDPUpByProp;
  int iHitPointUpByProp;
  int iDodgePointUpByProp;
  int iCriticalPointUpByProp;
  
  /**
   * Amount of healing, durability or immunity frames, worked out when ACT_SKILL10 starts and
   * applied by miscellaneousEffect when that action ends.
   */
  int iRecoverPoint;
  /**
   * Immunity timer. cycle counts iImmuneInjuryCount up to iImmuneInjuryDuration and then clears
   * both, and draw shows the overlay while the duration is above 0.
   */
  int iImmuneInjuryCount;
  int iImmuneInjuryDuration;
  
  /**
   * Level-up effect timer. Its duration is the frame count of levelUpAS minus one, so levelUpAS
   * must be loaded before any level gain.
   */
  int iLevelUpCounter;
  int iLevelUpDuration;
  
  public boolean isUseSkillByScript;
  boolean isFillEP;
  public boolean isUseMiscellaneous;
  boolean isUseCriticalKillByScript;
  boolean isContinueAttack;
  public boolean isIntegrate;
  boolean isCriticalKill;
  boolean isCriticalKillEnd;
  boolean isComboNumChange;
  
  public byte bSkillIndex;
  public byte bMiscellaneousIndex;
  public byte bSkillLevelByScript;
  /**
   * Frame counters for the full-energy effect and for the combo-change effect, which lasts 3
   * frames (0..2).
   */
  byte bEPCounter;
  byte bComboChangeEffectCounter;
  
  // [0] skill cooldown, [1] integrate cooldown
  public short[] sCycleTime = new short[2];
  /**
   * Per-slot cooldown counters. cycle raises each one by 1 per frame until it reaches the matching
   * sCycleTime, and setting one back to 0 restarts its cooldown. A slot is ready once its count is
   * at least its cycle time.
   */
  public short[] sCDCount = new short[2];
  
  /**
   * Tangents of 22.5° and 67.5° scaled by 100000. They are compared with the scaled slope
   * 100000*absy/absx to pick the guide arrow direction.
   */
  final int tan225 = 41421;
  final int tan675 = 241421;
  
  /**
   * Final stats used in combat: base value plus weapon or famulus value plus prop bonus. iHP, iAP
   * and the others hold base values from initData, and iHP also serves as current HP.
   */
  int iFinalHitPoint;
  int iFinalDodgePoint;
  int iFinalCriticalPoint;
  int iFinalHP;
  int iFinalAP;
  int iFinalDP;
  
  /**
   * Percent of attack power added by the combo, set in comboCounter and cleared in comboOver.
   */
  short sComboUpgradeAPPercent;
  
  static final int ATTACK_TYPE_NUM = 4;
  static final int ATTRIBUTE_NUM = 6;
  /**
   * Attribute slots are indexed by the HP..CRITICAL constants below.
   */
  int[] attributeUpByProp = new int[ATTRIBUTE_NUM];
  
  static final int HP = 0;
  static final int AP = 1;
  static final int DP = 2;
  static final int HIT = 3;
  static final int DODGE = 4;
  static final int CRITICAL = 5;
  
  short sRoleID;
  String[] weaponStr = null;
  String[] swordSoulStr = null;
  
  /**
   * Level cap checked in addExp and levelUp.
   */
  final short sMaxLevel = 999;
  public AttributeData data;
  /**
   * Sets sprite type, layer and speed, then calls init. Graphics are not loaded here; loadRes
   * loads them separately.
   */
  public Role(AttributeData roleData, short level) {
	    this.isCheckMapBlock = true;
	    this.ID = -1;
	    this.iSortID = -1;  
	    this.bType = TYPE_ROLE;
	    this.sLevel = level;
	    this.iLayerIndex = 2;
	    this.iMoveSpeed = 6;
	    this.data = roleData; 
	    this.init();
  }

  /**
   * Loads the base action set, resets the action, loads effect sets and the level-up animation,
   * then puts the stored weapon and sword-soul images back into image slots 4 and 1 of the new
   * action set. reload does nothing while either name list is null.
   */
  public void loadRes() {
	  loadRes(GameCanvas.instance.roleBaseData);
	  initAct();
    loadSpecialEffectRes();
	  String[] imgStr;
	  String actionFile;
    imgStr = new String[]{
      "levelup"};
    actionFile = "z_levelup";
    levelUpAS = Common.getActionSet(actionFile, imgStr, false, false);
    reload(weaponStr, 4);
    reload(swordSoulStr, 1);
  }
  
  /**
   * Loads the shared effect sets for the critical kill, integrate, the skill side effects and the
   * guide arrow. These are drawn through fixed action indexes in draw and the draw helpers.
   */
  public void loadSpecialEffectRes() { 
    String[] imgStr = new String[]{
      "s_17",
      "s_18",
      "s_19",
      "s_20",
      "s_23",
      "s_24",
      "s_26",
      "o_00",
      "s_25",
      "s_27",
      "s_28",
      "s_242"};
    String actionFile = "z_finalslash";
    criticalKillAS = Common.getActionSet(actionFile, imgStr, false, true);
    imgStr = new String[]{
      "h_04"};
    integrateAS = Common.getActionSet("skill_24", imgStr, false, true);
    imgStr = new String[]{
      "s_41",
      "h_04"};
    miscellaneousAS = Common.getActionSet("s_41", imgStr, false, true);
    imgStr = new String[]{
      "s_35"};
    guideAS = Common.getActionSet("z_arrow", imgStr, false, false);
  }
  
  /**
   * Loads the effect animation for a skill ID. IDs 14 to 21 share one file. ID 13, and any ID
   * outside 5..21, leaves skillAS unchanged.
   */
  public void loadSkillRes(int skillIndex) {
    String[] imgStr;
    String actionFile;

    switch (skillIndex) {
      case 5:
        imgStr = new String[]{
          "s_20"};
        actionFile = "skill_05";
        skillAS = Common.getActionSet(actionFile, imgStr, false, false);
        break;
      case 6:
        imgStr = new String[]{
          "s_19"};
        actionFile = "skill_06";
        skillAS = Common.getActionSet(actionFile, imgStr, false, false);
        break;
      case 7:
        imgStr = new String[]{
          "s_21"};
        actionFile = "skill_07";
        skillAS = Common.getActionSet(actionFile, imgStr, false, false);
        break;
      case 8:
        imgStr = new String[]{
          "s_22"};
        actionFile = "skill_08";
        skillAS = Common.getActionSet(actionFile, imgStr, false, false);
        break;
      case 9:
      	imgStr = new String[]{
	        "s_20"};
	      actionFile = "skill_09";
	      skillAS = Common.getActionSet(actionFile, imgStr, false, false);
      	break;
      case 10:
        imgStr = new String[]{
          "s_11",
          "s_19",
          "s_08"};
        actionFile = "skill_10";
        skillAS = Common.getActionSet(actionFile, imgStr, false, false);
        break;
      case 11:
        imgStr = new String[]{
          "s_21"};
        actionFile = "skill_11";
        skillAS = Common.getActionSet(actionFile, imgStr, false, false);
        break;
      case 12:
        imgStr = new String[]{
          "s_22"};
        actionFile = "skill_12";
        skillAS = Common.getActionSet(actionFile, imgStr, false, false);
        break;
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      	imgStr = new String[]{
	        "s_24"        	
        };
      	actionFile = "skill_14";
	      skillAS = Common.getActionSet(actionFile, imgStr, false, false);
	      break;
      default:
      	break;
    }
  }
  
  /**
   * Sets the integrate cooldown count equal to its 3-frame cycle time, so integrate is ready right
   * away.
   */
  public void init() {

    isCheckMapBlock = true;
    getLevelUpExp();
    
    iComboNum = 0;
    
    sCycleTime[1] = 3;
    sCDCount[1] = 3;
  }

  /**
   * Example: with 80 of a 100 threshold, adding 50 gives 130; one level is gained and 30 is kept,
   * and the loop repeats if the new threshold is still met. At the level cap, experience is pinned
   * to the threshold. Stats are rebuilt only when the level rose: initData resets base values,
   * then the isLevelUp=true path of integrate or updateAttribute refills HP.
   */
  void addExp(int exp) {
    if (sLevel < sMaxLevel) {
      GameCanvas.instance.addDropInfo("\u7ecf\u9a8c+<c=ff0000,-1,0>" + exp + "</c>");
      iCurrentExp += exp;
      int temp = sLevel;
      while (iCurrentExp >= iLevelUpExp) {
        iCurrentExp -= iLevelUpExp;
        sLevel++;
        iLevelUpCounter = 0;
        iLevelUpDuration = (levelUpAS.actionDatas[0].frameNum - 1);
        getLevelUpExp();
        if (sLevel == sMaxLevel) {
          iCurrentExp = iLevelUpExp;
          break;
        }
      }
      // show the level-up effect right away
      if (sLevel > temp) {
        initData();
        if (isIntegrate) {
          integrate(true);
        } else {
          updateAttribute(true);
        }
        StringBuffer tempSB = new StringBuffer("\u7b49\u7ea7\u63d0\u5347\u4e3a");
        tempSB.append(sLevel);
        GameCanvas.instance.addScrollInfo(tempSB.toString());
      }
    }
  }
  
  /**
   * Raises the level by iNum without touching experience. The guard blocks any step past the cap:
   * at level 998, iNum 2 fails the check because 998 > 997, so nothing changes.
   */
  void levelUp(int iNum) {
    if (sLevel <= sMaxLevel - iNum) {
      iLevelUpCounter = 0;
      iLevelUpDuration = (levelUpAS.actionDatas[0].frameNum - 1);
      sLevel += iNum;
      getLevelUpExp();
      initData();
      if (isIntegrate) {
        integrate(true);
      } else {
        updateAttribute(true);
      }
      StringBuffer tempSB = new StringBuffer("\u7b49\u7ea7\u63d0\u5347\u4e3a");
      tempSB.append(sLevel);
      GameCanvas.instance.addScrollInfo(tempSB.toString());
    }
  }
  
  /**
   * Linear growth: base + (level-1) * increment. For example, base HP 100 with +10 per level gives
   * 140 at level 5. This refills current HP and drops all weapon, famulus and prop bonuses from
   * the final values until updateAttribute or integrate runs again.
   */
  void initData() {
    iHP =
        iMaxHP = iFinalHP = data.iHP + (sLevel - 1) * data.iUpgradeHP;
    iAP =
        iFinalAP = data.sAP + (sLevel - 1) * data.sUpgradeAP;
    iDP =
        iFinalDP = data.sDP + (sLevel - 1) * data.sUpgradeDP;
    iHitPoint =
        iFinalHitPoint = data.sHitPoint + (sLevel - 1) * data.sUpgradeHit;
    iDodgePoint =
        iFinalDodgePoint = data.sDodgePoint + (sLevel - 1) * data.sUpgradeDodge;
    iCriticalPoint =
        iFinalCriticalPoint = data.sCriticalPoint + (sLevel - 1) * data.sUpgradeCritical;
  }
  
  /**
   * Rebuilds final stats from base, weapon and prop values. Weapon HP, DP, dodge, critical and hit
   * count only while durability is above 0.
   */
  void updateAttribute(boolean isLevelUp) {
    // Current HP keeps its ratio to max HP. At 50 of 100 with a new max of 120, it becomes 60. On
    // level-up both values are 1, so HP becomes full.
    int tempHP =
        isLevelUp ?
          1 :
          iHP;
    int tempMaxHP =
        isLevelUp ?
          1 :
          iFinalHP;
    iFinalHP = iMaxHP + (equip.iCurDurability == 0 ? 0 : equip.iFinalHP) +
        iHPUpByProp;
    iFinalDP = iDP + (equip.iCurDurability == 0 ? 0 : equip.iFinalDP) +
        iDPUpByProp;
    iFinalDodgePoint = iDodgePoint + (equip.iCurDurability == 0 ? 0 : equip. iDodgePoint) +
        iDodgePointUpByProp;
    iFinalCriticalPoint = iCriticalPoint + (equip.iCurDurability == 0 ? 0 : equip.iCriticalPoint) +
        iCriticalPointUpByProp;
  
    // Critical points are capped at 1000.
    if (iFinalCriticalPoint > 1000) {
      iFinalCriticalPoint = 1000;
    }
    
    iFinalHitPoint = iHitPoint + (equip.iCurDurability == 0 ? 0 : equip.iHitPoint) +
        iHitPointUpByProp;
    iHP = (int) ((long) iFinalHP * tempHP / tempMaxHP);
    // Combo attack bonus computed with long math. With AP 150 and a 3% bonus, (150*3)/100 = 4.
    // Once the combo passes 9 the bonus is at least 1.
    int temp = (int) ((long) (iAP + equip.iFinalAP + iAPUpByProp) * sComboUpgradeAPPercent / 100);
    if (iComboNum > 9 && temp < 1) {
      temp = 1;
    }
    iFinalAP = iAP + equip.iFinalAP +
        temp + iAPUpByProp;
  }
  
  /**
   * Same as updateAttribute but uses the famulus values, with no durability check. It also sets
   * the hold point to 99, which matches the value hurt recovery uses while integrated.
   */
  void integrate(boolean isLevelUp) {
    int tempHP =
        isLevelUp ?
          1 :
          iHP;
    int tempMaxHP =
        isLevelUp ?
          1 :
          iFinalHP;
    iFinalHP = iMaxHP + famulus.iFinalHP +
            iHPUpByProp;
    iFinalDP = iDP + famulus.iFinalDP +
            iDPUpByProp;
    iFinalDodgePoint = iDodgePoint + famulus.iFinalDodgePoint +
        iDodgePointUpByProp;
    iFinalCriticalPoint = iCriticalPoint + famulus.iFinalCriticalPoint +
        iCriticalPointUpByProp;
    if (iFinalCriticalPoint > 1000) {
      iFinalCriticalPoint = 1000;
    }
    iFinalHitPoint = iHitPoint + famulus.iFinalHitPoint +
        iHitPointUpByProp;
        iHP = (int) ((long) iFinalHP * tempHP / tempMaxHP);
    int temp = (int) ((long) (iAP + famulus.iFinalAP + iAPUpByProp) * sComboUpgradeAPPercent / 100);
    if (iComboNum > 9 && temp < 1) {
      temp = 1;
    }
    iFinalAP = iAP + famulus.iFinalAP +
            temp + iAPUpByProp;
    
    sHoldPoint = 99;
  }
  
  /**
   * Resets the action and refills HP to the current final maximum.
   */
  void reLive() {
    initAct();

    iHP = iFinalHP;
    
  }
  
  /**
   * From the normal state, the attack index moves forward while GameCanvas.iFireCounter is below 3
   * and the index is below 3; otherwise it wraps to 0, so ACT_ATTACK4 is followed by ACT_ATTACK1.
   */
  public void fire() {
    if (bActState == STATE_NORMAL) {
      if ((GameCanvas.instance.iFireCounter < 3) && (iAttackIndex < 3)) {
        iAttackIndex++;
      } else {
        iAttackIndex = 0;
      }
      act((byte) (ACT_ATTACK1 + iAttackIndex));
    } else if (bActID < ACT_BREAK && iCurFrameIndex >= curAction.frameNum - 3) {
      // queue the next combo hit near the end of the current attack
      isContinueAttack = true;
    }
  }
  
  /**
   * Bonus percent = combo/10 + breaks*5. For example, 25 hits and 1 break give 2 + 5 = 7%. It also
   * restarts the combo-change effect that cycle times.
   */
  void comboCounter() {
    isComboNumChange = true;
    bComboChangeEffectCounter = 0;

    sComboUpgradeAPPercent = (short) (iComboNum / 10 + iBreakNum * 5);
    int temp = ((iAP + (isIntegrate ? 
    		famulus.iFinalAP : 
    		equip.iFinalAP) + iAPUpByProp) * sComboUpgradeAPPercent / 100);
    if (iComboNum > 9 && temp < 1) {
      temp = 1;
    }
    if (isIntegrate) {
      iFinalAP = iAP + famulus.iFinalAP + temp + iAPUpByProp;
    } else {
      iFinalAP = iAP + equip.iFinalAP + temp + iAPUpByProp;
    }
  }
  
  /**
   * Resets both counters and removes the combo bonus from final attack power.
   */
  void comboOver() {
    iComboNum = 0;
    iBreakNum = 0;
    sComboUpgradeAPPercent = 0;
    if (isIntegrate) {
      iFinalAP = iAP + famulus.iFinalAP + iAPUpByProp;
    } else {
      iFinalAP = iAP + equip.iFinalAP + iAPUpByProp;
    }
  }
  
  /**
   * Has two paths. During a critical kill, every call with isCurAttack set counts a hit, with no
   * hit or dodge checks. Otherwise the hit must pass the range, accuracy and dodge checks before
   * combo, energy, damage and the enemy's reaction are applied.
   */
  public void processAttack(Enemy enemy) {
    if (isInvisible || (enemy.isInvisible) || bActID == ACT_CRITICAL_KILL_CHECK) {
      return;
    }
    boolean isHited = false;
    
    if (isCriticalKill) {
      if (isCurAttack) {
        iComboNum++;
        comboCounter();

        int damagePoint = 0;
        if (bActID == ACT_CRITICAL_KILL_HIT) {
          damagePoint = getDamagePoint(enemy, ACT_CRITICAL_KILL);
          // Only frame 34 of the critical kill hit turns the enemy and starts its critical-hurt
          // action.
          if (iCurFrameIndex == 34) {
            enemy.faceTo(this);
            enemy.act(Enemy.ACT_CRITICAL_HURTED0);
          }
        } else if (bActID == ACT_CRITICAL_KILL) {
          if (isIntegrate) {
            damagePoint = getDamagePoint(enemy, ACT_CRITICAL_KILL_MISS);
          } else {
            damagePoint = getDamagePoint(enemy, ACT_CRITICAL_KILL_CHECK);
          }
        }

        // A critical hit doubles the damage with a shift. The hit sound plays only for
        // non-critical hits, because only that branch sets isHited.
        if (isCritical()) {
          damagePoint = damagePoint << 1;
          enemy.loseHP(damagePoint, true);
          GameCanvas.instance.setCriticalEffect(5);
        } else {
          enemy.loseHP(damagePoint, false);
          isHited = true;
        }
      }
    } else {
      if (!isCanAttack(enemy)) {
        return;
      }
      if (!isHit(enemy)) {
        return;
      }
      // A dodged attack clears the enemy's special state and adds nothing to the combo.
      if (enemy.isDodge(this)) {
        enemy.setSpecialStateDuration(0);
        return;
      } 
      iComboNum++;
      comboCounter();
        
      // Example: at 1996 energy, 1996 is not below 1995, so energy is set to 2000. The fill effect
      // starts only if it was not already 2000.
      if (sEP < MAX_EP - 5) {
        sEP += 5;
      } else {
        if (sEP != MAX_EP) {
          isFillEP = true;
        }
        sEP = MAX_EP;
        bEPCounter = 0;
      }
        
      enemy.faceTo(this);
        
      int damagePoint = 0;
      // Attack actions map to skill data indexes: ATTACK1..4 give 0..3, BREAK gives 4, SKILL1..9
      // give 5..13. Integrating into the famulus uses index 24. Other actions, including
      // ACT_SKILL10, leave damage at 0.
      if (bActID < ACT_SKILL10) {
        if (bActID == ACT_BREAK) {
          GameCanvas.instance.isPause = true;
        }
        damagePoint = getDamagePoint(enemy, (byte) (bActID - ACT_ATTACK1));
      } else if (bActID == ACT_INTEGRATE) {
      	if (!isIntegrate) {
      		damagePoint = getDamagePoint(enemy, ACT_CRITICAL_KILL_HIT);
      	}
      }
      if (isCritical()) {
        damagePoint = damagePoint << 1;
        enemy.loseHP(damagePoint, true);
        GameCanvas.instance.setCriticalEffect(5);
      } else {
        enemy.loseHP(damagePoint, false);
        isHited = true;
      }
      // A dead boss gets no reaction from this hit.
      if (enemy.isDead()) {
        if (enemy.bType == TYPE_BOSS) {
          return;
        }
      }

      isBreakHit = false;

      // Picks the enemy reaction by bAttackType: 0 is a plain hurt, 1 knocks into the air with a
      // vibrate, 2 is a break, and 3 launches. Enemies already airborne get the airborne versions.
      // A break sets isBreakHit, which getCurActionData reads to charge the weapon durability.
      if (enemy.isCanStopAct()) {
        switch (bAttackType) {
          case 0:
            if (enemy.bActID == Enemy.ACT_FLYING_AFTER_HURTED ||
                enemy.bActID == Enemy.ACT_FLYING_HURTED_AGAIN) {
              enemy.act(Enemy.ACT_FLYING_HURTED_AGAIN);
            } else {
              enemy.act(Enemy.ACT_HURTED);
            }
            break;
          case 1:
            if (enemy.bActID == Enemy.ACT_FLYING_AFTER_HURTED ||
                enemy.bActID == Enemy.ACT_FLYING_HURTED_AGAIN) {
              enemy.act(Enemy.ACT_FLYING_HURTED_BY_BREAK);
            } else {
              enemy.act(Enemy.ACT_FLYING_AFTER_BLOW);
            }
            GameCanvas.instance.setVibrate(4,
                                           1);
            break;
          case 2:
            if (enemy.bActID == Enemy.ACT_FLYING_AFTER_HURTED ||
                enemy.bActID == Enemy.ACT_FLYING_HURTED_AGAIN) {
              enemy.act(Enemy.ACT_FLYING_HURTED_BY_BREAK);
            } else if (enemy.bActID == Enemy.ACT_DEFENSE) {
              enemy.act(Enemy.ACT_DEFENSE_BREAKED);
            } else {
              enemy.act(Enemy.ACT_HURTED_BY_BREAK);
            }
            isBreakHit = true;
            GameCanvas.instance.setVibrate(4,
                                           0);
            break;
          case 3:
            if (enemy.bActID == Enemy.ACT_FLYING_AFTER_HURTED ||
                enemy.bActID == Enemy.ACT_FLYING_HURTED_AGAIN) {
              enemy.act(Enemy.ACT_FLYING_HURTED_AGAIN);
            } else {
              enemy.act(Enemy.ACT_FLYING_AFTER_HURTED);
            }
            break;
        }
      } else if (enemy.isDead()) {
        enemy.act(Enemy.ACT_FLYING_AFTER_BLOW);
      } else {
        // An enemy that cannot be interrupted but is defending has its guard broken by a break
        // attack, which also clears its hold point; any other attack only plays the defending
        // hurt.
        if (enemy.bActID == Enemy.ACT_DEFENSE) {
          if (bAttackType == 2) {
            enemy.act(Enemy.ACT_DEFENSE_BREAKED);
            enemy.sHoldPoint = 0;
            isBreakHit = true;
          } else {
            enemy.act(Enemy.ACT_DEFENSING_HURTED);
          }
          enemy.showHurt();
        }
      }
    }
    if (isHited) {
      GameCanvas.instance.playSound(JL01Activity.SOUND_HIT);
    }
  }
  
  /**
   * Chooses a frame of the shared hit effect. The direction is 0 or 1, taken from the current
   * direction or, when that is 2 or more, from the previous one. A blow adds 2 and a break hurt
   * adds 4. The effect is centered on the foot rectangle with a random offset from
   * Tool.getNextRnd(-4, 5).
   */
  void shorHurt() {
    int temp = 0;
    if (bCurDir < 2) {
      temp = bCurDir;
    } else {
      temp = bPreDir;
    }
    int index = 0;
    switch (bActID) {
      case ACT_FLYING_AFTER_BLOW:
        index = temp + 2;
        break;
      case ACT_HURTED_BY_BREAK:
        index = temp + 4;
        break;
      default:
        index = temp;
    }
    EffectSprite be = new EffectSprite(GameCanvas.beatedEffectAS,
												                               index);
    
    be.iMapX = iMapX +
                                      ((iFootWidth - be.iFootWidth) >> 1) +
                                      (Tool.getNextRnd(-4,
                                                       5));
    be.iMapY = iMapY +
                                      ((iFootHeight - be.iFootHeight) >> 1) +
                                      (Tool.getNextRnd(-4,
                                                       5));
    GameCanvas.instance.addMapElement(be);
  }
    
  /**
   * isCanUseSkill consumes durability and restarts the cooldown, so it is called only after a
   * skill is known to exist. IDs below 14 map to ACT_SKILL1 + (ID - 5), so ID 7 gives ACT_SKILL3.
   * IDs 14 to 21 use ACT_SKILL10, and bSkillIndex + 5 gives back the skill ID for getRecoverPoint.
   */
  void useSkill() {
		if ((isIntegrate && famulus.skill != null)||
  		(!isIntegrate && equip.skill != null)){
  	if (isCanUseSkill()) {
  		int skillID;
  		if (isIntegrate) {
  			skillID = famulus.skill.data.bID;
  		} else {
  			skillID = equip.skill.data.bID;
  		}
  		if (skillID < 14) {
  			act((byte)(ACT_SKILL1 + skillID - 5));
  		} else if (skillID < 22) {
  			act(ACT_SKILL10);
  			iRecoverPoint = getRecoverPoint(bSkillIndex + 5);
  		}
  	}
		} else {
  		GameCanvas.instance.addDropInfo("\u65e0\u53ef\u7528\u6280\u80fd\uff01");
  	}
  }
  
  	/**
  	 * skillIndex indexes GameCanvas.skillDatas. For indexes 5 to 21, outside scripts, the equipped
  	 * or famulus skill is used with its own level. Otherwise a new Skill is built from the table,
  	 * and scripts set its level.
  	 */
  	int getDamagePoint(FightSprite enemy, byte skillIndex) {
		Skill curSkill;
		if (skillIndex >= 5 && skillIndex <= 21 && !isUseSkillByScript) {
			if (isIntegrate) {
				curSkill = famulus.skill;
			} else {
				curSkill = equip.skill;
			}
		} else {
			curSkill =
					new Skill(GameCanvas.skillDatas[skillIndex]);
			if (isUseSkillByScript) {
				curSkill.bLevel = bSkillLevelByScript;
			}
		}
		int skillData;
		// A list of damage values reads as base, per-level step, and at index 3 a bonus from level
		// 9 up. For example, 120,10,..,50 at level 3 gives 150.
		if (curSkill.data.damageStr.length > 1) {
			short[] temp = new short[curSkill.data.damageStr.length];
			for (int i = 0; i < temp.length; i++) {
				temp[i] = Short.parseShort(curSkill.data.damageStr[i]);
			}
			if (curSkill.bLevel < 9) {
				skillData = temp[0] + curSkill.bLevel * temp[1];
			} else {
				skillData = temp[0] + curSkill.bLevel * temp[1] + temp[3];
			}
		} else {
			skillData = Short.parseShort(curSkill.data.damageStr[0]);
		}
		int skillAmend;
		if (curSkill.data.amendStr.length > 1) {
			short[] temp = new short[curSkill.data.amendStr.length];
			for (int i = 0; i < temp.length; i++) {
				temp[i] = Short.parseShort(curSkill.data.amendStr[i]);
			}
			// Amend = base + level*step + (level/interval)*bonus. For example, 20,2,5,10 at level
			// 7 gives 20 + 14 + 1*10 = 44.
			skillAmend =
				(temp[0] + curSkill.bLevel * temp[1] + (curSkill.bLevel / temp[2])
				* temp[3]);
		} else {
			skillAmend = Short.parseShort(curSkill.data.amendStr[0]);
		}
		// Example: AP 200 with skill data 150 and amend 44 against DP 100 gives 300 + 44 - 100 =
		// 244.
		int damagePoint = (int) ((long) iFinalAP * skillData / 100 + skillAmend -
			enemy.iDP);
		// level difference scales damage between 50% and 150%
		int levelCorrect = (sLevel - enemy.sLevel) * 5;
		// Each level above the enemy adds 5 percent, so 3 levels above gives 115.
		levelCorrect += 100;
		if (levelCorrect < 50) {
			levelCorrect = 50;
		} else if (levelCorrect > 150) {
			levelCorrect = 150;
		}
		// The product is divided by 10000, as both factors are percentages. 244 * 115 * 100 /
		// 10000 = 280. Against a defending enemy, unless this is a break, the enemy coefficient
		// becomes 1, so 244 * 115 / 10000 = 2, which the floor below raises to 10.
		damagePoint = (int) ((long) damagePoint * levelCorrect * ((enemy.bActID ==
			Enemy.ACT_DEFENSE && skillIndex != 4) ? 1 :enemy.attributeData.bBeinjuredCoefficient) / 10000);
		// A break adds 30% of the weapon's maximum durability, for example +30 at 100. Other
		// attacks get a random ±10% change.
		if (skillIndex == 4) {
			damagePoint += equip.iFinalDurability * 30 * 10 / 100;
		} else {
			damagePoint += Tool.getNextRnd(-damagePoint * 10 / 100,
				damagePoint * 10 / 100);
		}
		if (damagePoint < 10) {
			damagePoint = 10;
		}
		// The enemy's hold point is reduced by the skill's destroy value on every call, down to 0.
		if (enemy.sHoldPoint > curSkill.data.sDestroyPointForHold) {
			enemy.sHoldPoint -= curSkill.data.sDestroyPointForHold;
		} else {
			enemy.sHoldPoint = 0;
		}
		return damagePoint;
	}
  
  /**
   * Skill IDs 14 to 16 give a percent of final HP plus an amend: at 1000 HP with data 20 and an
   * amend of 50, the result is 250. IDs of 17 and up give only the flat amend. Lower IDs give 0.
   */
  private int getRecoverPoint(int skillID) {
    int recoverPoint = 0;
    Skill curSkill = isIntegrate ? famulus.skill : equip.skill;
    int skillData;
    if (curSkill.data.damageStr.length > 1) {
      short[] temp = new short[curSkill.data.damageStr.length];
      for (int i = 0; i < temp.length; i++) {
        temp[i] = Short.parseShort(curSkill.data.damageStr[i]);
      }
      if (temp.length == 1) {
        skillData = temp[0];
      } else {
        skillData = (temp[0] +
                           curSkill.bLevel *
                           temp[1]);
      }
    } else {
      skillData = Short.parseShort(curSkill.data.damageStr[0]);
    }
    int recoverPointAmend;
    if (skillID < 17) {
      if (skillID > 13) {
        recoverPointAmend = Short.parseShort(curSkill.data.amendStr[0]) +
            curSkill.bLevel * Short.parseShort(curSkill.data.amendStr[1]) +
            (curSkill.bLevel /
             (Short.parseShort(curSkill.data.amendStr[2]))) *
                Short.parseShort(curSkill.data.amendStr[3]);
        recoverPoint = iFinalHP * skillData / 100 + recoverPointAmend;
      }
    } else {
      recoverPointAmend = Short.parseShort(curSkill.data.amendStr[0]) +
          curSkill.bLevel * Short.parseShort(curSkill.data.amendStr[1]);
      recoverPoint = recoverPointAmend;
    }
    return recoverPoint;
  }
    
  /**
   * Asking for the current action while in the normal state only refreshes velocity, so holding a
   * move does not restart its animation. Any other change resets to frame 0 and sets the state
   * group that fire, cycleAction and other code check.
   */
  @Override
  public void act(byte id) {
    if (bActID == id && bActState == STATE_NORMAL) {
      getCurVxVy();
      return;
    } else {
      bActID = id;
      iCurFrameIndex = 0;
      switch (bActID) {
        case ACT_RUN:
        case ACT_STAND:
          bActState = STATE_NORMAL;
          break;
        case ACT_HURTED:
        case ACT_FLYING_AFTER_BLOW:
        case ACT_HURTED_BY_BREAK:
          bActState = STATE_HURTED;
          break;
        case ACT_ATTACK1:
        case ACT_ATTACK2:
        case ACT_ATTACK3:
        case ACT_ATTACK4:
          bActState = STATE_ATTACK;
          break;
        case ACT_SKILL1:
        case ACT_SKILL2:
        case ACT_SKILL3:
        case ACT_SKILL4:
        case ACT_SKILL5:
        case ACT_SKILL6:
        case ACT_SKILL7:
        case ACT_SKILL8:
        case ACT_SKILL9:
        case ACT_SKILL10:
          bActState = STATE_SKILL;
          break;
        default:
          bActState = STATE_OTHER;
          break;
      }
      GameCanvas.instance.playSound();
      getCurActionData();
    }
  }
  
  /**
   * Advances one frame per call unless the frame is held. When the last frame ends, the branch for
   * the current action decides what follows: looping, recovering, game over, chaining, or moving
   * to the next critical-kill stage.
   */
  public void cycleAction() {
    if (isSpriteAnimate) {
      return;
    }
    if (actionSet == null) {
      return;
    } else {
      if (isKeepFrame) {
        getCurData();
      } else {
        if (iCurFrameIndex < curAction.frameNum - 1) {
          iCurFrameIndex++;
          getCurActionData();
        } else {
          switch (bActID) {
            case ACT_RUN:
            case ACT_STAND:
              iCurFrameIndex = 0;
              getCurActionData();
              break;
            case ACT_HURTED:
            case ACT_FLYING_AFTER_BLOW:
            case ACT_HURTED_BY_BREAK:
              // Recovery from a hurt sets the hold point to 99 when integrated and 49 otherwise.
              if (isIntegrate) {
                sHoldPoint = 99;
              } else {
                sHoldPoint = 49;
              }
              initAct();
              break;
            case ACT_DIE:
              GameCanvas.instance.gameOver();
              break;
            case ACT_ATTACK1:
            case ACT_ATTACK2:
            case ACT_ATTACK3:
              // Attacks 1 to 3 chain to the next ID when a press was queued. Without one, the fire
              // counter resets and the role returns to its default action.
              if (isContinueAttack) {
                isContinueAttack = false;
                act((byte) (bActID + 1));
                break;
              }
              GameCanvas.instance.iFireCounter = 0;
              initAct();
              break;
            case ACT_ATTACK4:
              if (isContinueAttack) {
                isContinueAttack = false;
                act(ACT_ATTACK1);
                break;
              }
              GameCanvas.instance.iFireCounter = 0;
              initAct();
              break;
            case ACT_SKILL10:
              // Skill indexes 15 and 16 only grant immunity, so they show no overlay. The recover
              // amount is applied at the end of the action through miscellaneousEffect.
              if (bSkillIndex != 15 &&
                  bSkillIndex != 16) {
                isUseMiscellaneous = true;
                bMiscellaneousIndex = 0;
              }
              initAct();
              miscellaneousEffect();
              break;
            case ACT_CRITICAL_KILL_CHECK:
              // The range check also fills fightElement, which the later critical-kill stages use.
              if (enemyNumInCheckRange() > 0) {
                act(ACT_CRITICAL_KILL_HIT);
                isCriticalKill = true;
              } else {
                act(ACT_CRITICAL_KILL_MISS);
              }
              break;
            case ACT_CRITICAL_KILL_HIT:
              act(ACT_CRITICAL_KILL);
              for (int i = 0; i < GameCanvas.instance.fightElement.size(); i++) {
            	  Sprite enemy =
			                (Sprite) GameCanvas.instance.fightElement.
			                elementAt(i);
            	  // Each collected enemy is placed 56 pixels ahead of the role (-64+120, mirrored
            	  // when facing left), centered by half its foot width. It is then kept at least
            	  // at x 1 and inside the right edge of the current view.
            	  enemy.iMapX =
			                ((isFaceToTheRight) ?
			                 (iMapX - 64 + 120) :
			                 (iMapX + 64 - 120)) -
			                (enemy.iFootWidth >> 1);
                if (enemy.iMapX <= 0) {
                  enemy.iMapX = 1;
                }
                if (enemy.iMapX >= GameCanvas.instance.iViewMapX +
                    GameCanvas.SCREEN_WIDTH - enemy.iFootWidth) {
                  enemy.iMapX =
                      GameCanvas.instance.iViewMapX +
                      GameCanvas.SCREEN_WIDTH -
                      enemy.iFootWidth - 1;
                }
              }
              break;
            case ACT_CRITICAL_KILL:
              // Ends the kill and clears the collected enemies. A scripted kill then moves the
              // script to state 3.
              isCriticalKill = false;
              GameCanvas.instance.fightElement.removeAllElements();
              initAct();
              if (isUseCriticalKillByScript) {
                GameCanvas.instance.setScriptState((byte) 3);
                isUseCriticalKillByScript = false;
              }
              break;
            case ACT_INTEGRATE:
              // Stats for the new mode are computed before the flag flips. updateSkill then reads
              // the flipped flag, and the integrate cooldown restarts.
              if (!isIntegrate) {
                integrate(false);
              } else {
                updateAttribute(false);
              }
              isIntegrate = !isIntegrate;
              updateSkill();
              sCDCount[1] = 0;
              
              initAct();
              break;
            default:
              initAct();
          }
          // Called at the end of every action that finishes a pass.
          GameCanvas.instance.basicTurtorialKeyResponse();
        }
      }
    }
  }
  
  @Override
  public void initAct() {
    super.initAct();
    if (GameCanvas.instance.isWaitforSkillOver) {
      GameCanvas.instance.isWaitforSkillOver = false;
      GameCanvas.instance.script_call(GameCanvas.instance.taskOverScript,
                                      GameCanvas.instance.isToLoading);
      GameCanvas.instance.taskOverScript = null;
    }
  }

  @Override
  public void getCurActionData() {
    // integrated actions follow the 27 normal ones
    iCurActionID =
        (isIntegrate ? 27 : 0) + bActID;
    this.getCurData();
    this.getCurVxVy();
    if (bActID == ACT_CRITICAL_KILL) {
      // Frame 98 of the critical kill uses up the weapon unless durability loss is switched off.
      // Integrated, the famulus durability is cleared; otherwise the sword is destroyed and both
      // cooldowns restart.
      if (iCurFrameIndex == 98) {
      	if (!GameCanvas.instance.isDurabilityNonLossForever && !GameCanvas.instance.isDurabilityNonLoss) {
	        if (isIntegrate) {
	          sCDCount[1] = 0;
	          famulus.iCurDurability = 0;
	        } else {
	          sCDCount[0] = 0;
	          sCDCount[1] = 0;
	          GameCanvas.instance.destroySword();
	        }
      	}
      }
    } else if (bActID == ACT_BREAK) {
      // isBreakHit comes from processAttack. A break counts only after at least 2 combo hits.
      if (isBreakHit) {
        sCDCount[1] = 0;
        isBreakHit = false;
        if (iComboNum > 1) {
          iBreakNum++;
        }
        comboCounter();
        
      	if (!GameCanvas.instance.isDurabilityNonLossForever && !GameCanvas.instance.isDurabilityNonLoss) {
	        // a break hit costs a third of the weapon's durability
	        if (isIntegrate) {
	          if (famulus.iCurDurability > famulus.iFinalDurability / 3) {
	            famulus.iCurDurability -= famulus.iFinalDurability / 3;
	          } else {
	            famulus.iCurDurability = 0;
	          }
	        } else {
	          if (equip.iCurDurability > equip.iFinalDurability / 3) {
	            equip.iCurDurability -= equip.iFinalDurability / 3;
	          } else {
	            sCDCount[0] = 0;
	            GameCanvas.instance.destroySword();
	          } 
	        }
      	}
      }
    } else if (bActID == ACT_CRITICAL_KILL_HIT) {
      if (isUseCriticalKillByScript) {
        // A scripted critical kill holds on frame 33 and clears the collected enemies.
        if (!isCriticalKillEnd && iCurFrameIndex == 33) {
          isCriticalKill = false;
          isKeepFrame = true;
          GameCanvas.instance.fightElement.removeAllElements();
          isUseCriticalKillByScript = false;
        }
      }
    }
  }
  
  /**
   * Clears fightElement and refills it with visible enemies that are in hit range and can
   * currently be hit. Returns how many were found.
   */
  public int enemyNumInCheckRange() {
    GameCanvas.instance.fightElement.removeAllElements();
    for (int i = 0; i < GameCanvas.instance.enemyInScreen.size(); i++) {
      Enemy enemy =
          (Enemy) GameCanvas.instance.enemyInScreen.elementAt(i);
      if (!enemy.isInvisible && isHit(enemy) && enemy.isCurBeAttack) {
        GameCanvas.instance.fightElement.addElement(enemy);
      }
    }
    return GameCanvas.instance.fightElement.size();
  }
  
  /**
   * Per-frame update in this order: base update, level-up timer, cooldowns, effect timers,
   * animation, famulus follow, then the guide arrow.
   */
  @Override
  public void cycle() {
    super.cycle();
    
    if (iLevelUpDuration > 0) {
      if (iLevelUpCounter < iLevelUpDuration) {
        iLevelUpCounter++;
      } else {
        iLevelUpCounter = 0;
        iLevelUpDuration = 0;
      }
    }
    // The loop condition stops every cooldown while not integrated and the weapon has 0
    // durability. A cycle time of 0 never counts.
    for (int i = 0;
         i < sCycleTime.length && (isIntegrate || (equip.iCurDurability != 0));
         i++) {
      if (sCycleTime[i] > 0 && sCDCount[i] < sCycleTime[i]) {
        sCDCount[i]++;
      }
    }
    if (isFillEP) {
      if (bEPCounter < GameCanvas.instance.sceneUIAS.actionDatas[
          7].frameNum) {
        bEPCounter++;
      } else {
        bEPCounter = 0;
        isFillEP = false;
      }
    }
    if (isComboNumChange) {
      if (bComboChangeEffectCounter < 2) {
        bComboChangeEffectCounter++;
      } else {
        bComboChangeEffectCounter = 0;
        isComboNumChange = false;
      }
    }
    if (iImmuneInjuryDuration > 0) {
      if (iImmuneInjuryCount < iImmuneInjuryDuration) {
        iImmuneInjuryCount++;
      } else {
        iImmuneInjuryCount = 0;
        iImmuneInjuryDuration = 0;
      }
    }
    if (isUseMiscellaneous) {
      // The overlay lasts as many frames as miscellaneousAS action 1 has for skill indexes 9 to
      // 11, or action 2 otherwise.
      int miscellaneousDuration = 0;
      if (bSkillIndex >= 9 &&
          bSkillIndex < 12) {
        miscellaneousDuration = miscellaneousAS.actionDatas[1].frameNum;
      } else if ((bSkillIndex >= 12) ||
          (bSkillIndex < 15)) {
        miscellaneousDuration = miscellaneousAS.actionDatas[2].frameNum;
      }
      if (bMiscellaneousIndex < miscellaneousDuration) {
        bMiscellaneousIndex++;
      } else {
        bMiscellaneousIndex = 0;
        isUseMiscellaneous = false;
      }
    }
    cycleAction();
    // The famulus updates after the role and follows the role's foot center.
    if (famulus != null) {
    	famulus.cycle();
    	famulus.processMove(iMapX + (iFootWidth >> 1),
    		iMapY + (iFootHeight >> 1),
    		42,
    		20,
    		20);
    }
    // pick one of eight guide arrow directions towards a distant target
    if (target != null && iTargetStageID == GameCanvas.instance.iCurrentStageID) {
    	int tx =target.iMapX + (target.iFootWidth >> 1);
    	int ty =target.iMapY + (target.iFootHeight >> 1);
    	int mx = iMapX + (iFootWidth >> 1);
    	int my = iMapY + (iFootHeight >> 1);
    	int absx = Math.abs(tx - mx);
    	int absy = Math.abs(ty - my);
    	iGuideArrowIndex = -1;
    	// The arrow shows only when the target is more than 80 pixels away on x or more than 60 on
    	// y; otherwise -1 hides it. Index 0 means the target's y is smaller, 4 larger y, 2 smaller
    	// x, 6 larger x, with 1, 3, 5 and 7 as the diagonals.
    	if (absx > 80 ||
    		absy > 60) {
    		if (absx == 0) {
    			if (my > ty) {
    				iGuideArrowIndex = 0;
    			} else {
    				iGuideArrowIndex = 4;
    			}
    		} else if (absy == 0) {
    			if (mx > tx) {
    				iGuideArrowIndex = 2;
    			} else {
    				iGuideArrowIndex = 6;
    			}
    		} else {
    			// Example: dx 100 and dy 50 give 50000, which lies between the two scaled
    			// tangents, so a diagonal index is chosen.
    			int temp = 100000 * absy / absx;
    			if (temp > tan675) {
    				if (my > ty) {
    					iGuideArrowIndex = 0;
    				} else {
    					iGuideArrowIndex = 4;
    				}
    			} else if (temp < tan225) {
    				if (mx > tx) {
    					iGuideArrowIndex = 2;
    				} else {
    					iGuideArrowIndex = 6;
    				}
    			} else if (mx > tx) {
    				if (my > ty) {
    					iGuideArrowIndex = 1;
    				} else {
    					iGuideArrowIndex = 3;
    				}
    			} else {
    				if (my > ty) {
    					iGuideArrowIndex = 7;
    				} else {
    					iGuideArrowIndex = 5;
    				}
    			}
    		}
    	}
    }
  }
  
  /**
   * Applies iRecoverPoint by skill index. 9 to 11 heal, 12 to 14 restore durability of the active
   * weapon or famulus up to its maximum, and 15 to 16 set the immunity length in frames.
   */
  private void miscellaneousEffect() {
    if (bSkillIndex >= 9 &&
        bSkillIndex < 12) {
      addHP(iRecoverPoint);
      setRaisingNumber(iRecoverPoint, 2);
    } else if (bSkillIndex >= 12 &&
               bSkillIndex < 15){
    	if (isIntegrate) {
    		famulus.iCurDurability += iRecoverPoint;
    		if (famulus.iCurDurability > famulus.iFinalDurability) {
    			famulus.iCurDurability = famulus.iFinalDurability;
    		}
    	} else {
    		equip.iCurDurability += iRecoverPoint;
    		if (equip.iCurDurability > equip.iFinalDurability) {
    			equip.iCurDurability = equip.iFinalDurability;
    		}
    	}
      setRaisingNumber(iRecoverPoint, 3);
    } else if (bSkillIndex == 15 ||
               bSkillIndex == 16
      ) {
      iImmuneInjuryDuration = iRecoverPoint;
    }
  }
  
  /**
   * Negative values damage. The result is kept between 0 and final HP.
   */
  public void addHP(int number) {
	 iHP += number;
	    if(iHP > iFinalHP) {
	    	iHP = iFinalHP;
	    } else if(iHP < 0) {
	    	iHP = 0;
	    }
  }
  
  /**
   * Draws in layers: back skill effect, guide arrow, body, front effects, face, miss markers,
   * rising numbers, logic rectangle, and the level-up effect on top.
   */
  @Override
  public void draw(Graphics g, int iViewMapX, int iViewMapY, int iScrx, int iScry) {
    if (actionSet == null) {
      return;
    }

    int tempX = iMapX - iViewMapX + iScrx;
    int tempY = iMapY - iViewMapY + iScry;
    int tempXRaisingNumber = tempX + 15;
    int tempYRaisingNumber = tempY - 30;

    drawSkillEffectBackOfRole(g, tempX, tempY);
    
    if (target != null && iTargetStageID == GameCanvas.instance.iCurrentStageID) {
    	if (iGuideArrowIndex >= 0) {
    		guideAS.drawFrameCycle(g, iGuideArrowIndex, Tool.countTimes, tempX, tempY);
    	}
    }
    
    // the critical kill is always drawn unflipped
    actionSet.drawFrame(g, curFrame, tempX, tempY, isFaceToTheRight && bActID != ACT_CRITICAL_KILL);

    drawSkillEffectInFrontOfRole(g, tempX, tempY);
    drawFace(g, tempX, tempY);
    // Each miss slot j with a positive showTimes value draws tile j above the sprite, pushed down
    // by that value.
    for (int j = 0; j < showTimes.length; j++) {
      if (showTimes[j] > 0) {
        int x = tempX + ((iFootWidth - GameCanvas.missImg.getWidth()) >> 1);
        int y = tempY -
            curFrame.edgeRect.height - GameCanvas.missImg.getHeight() -
            10 + showTimes[j];
        Tool.drawTile(g, GameCanvas.missImg,
                      j,
                      GameCanvas.missImg.getWidth(),
                      GameCanvas.missImg.getHeight(),
                      0,
                      x,
                      y);
      }
    }
    drawRaisingNumber(g, tempX, tempY);
    drawLogicRect(g, tempX, tempY);
    if (iLevelUpDuration > 0) {
      levelUpAS.drawFrameCycle(g, 0, iLevelUpCounter, tempX, tempY);
    }
  }
  
  /**
   * Integrate uses action 1 behind and 0 in front when entering, and 3 behind and 2 in front when
   * leaving.
   */
  protected void drawSkillEffectBackOfRole(Graphics g, int x, int y) {
    switch (bActID) {
      case ACT_SKILL1:
      case ACT_SKILL3:
      case ACT_SKILL5:
      case ACT_SKILL10:
        if (skillAS != null && !isCriticalKill) {
          skillAS.drawFrameCycle(g, 1, iCurFrameIndex, x, y, isFaceToTheRight);
        }
        break;
      case ACT_INTEGRATE:
        if (!isIntegrate) {
          integrateAS.drawFrameCycle(g, 1, iCurFrameIndex, x, y, isFaceToTheRight);
        } else {
          integrateAS.drawFrameCycle(g, 3, iCurFrameIndex, x, y, isFaceToTheRight);
        }
        break;
    }
  }
  
  protected void drawSkillEffectInFrontOfRole(Graphics g, int x, int y) {
    switch (bActID) {
      case ACT_SKILL1:
      case ACT_SKILL2:
      case ACT_SKILL3:
      case ACT_SKILL4:
      case ACT_SKILL5:
      case ACT_SKILL6:
      case ACT_SKILL7:
      case ACT_SKILL8:
      case ACT_SKILL10:
        if (skillAS != null && !isCriticalKill) {
          skillAS.drawFrameCycle(g, 0, iCurFrameIndex, x, y, isFaceToTheRight);
        }
        break;
      case ACT_INTEGRATE:
        if (!isIntegrate) {
          integrateAS.drawFrameCycle(g, 0, iCurFrameIndex, x, y, isFaceToTheRight);
        } else {
          integrateAS.drawFrameCycle(g, 2, iCurFrameIndex, x, y, isFaceToTheRight);
        }
        break;
    }
    // The overlay uses action 1 for skill indexes 9 to 11 and action 2 otherwise, drawing frame
    // bMiscellaneousIndex - 1.
    if (isUseMiscellaneous) {
      int actID = 0;
      if (bSkillIndex >= 9 &&
          bSkillIndex < 12) {
        actID = 1;
      } else if ((bSkillIndex >= 12) ||
          (bSkillIndex < 15)) {
        actID = 2;
      }
      miscellaneousAS.drawFrameCycle(g, actID,
                                     bMiscellaneousIndex - 1, x, y);
    }
    if (iImmuneInjuryDuration > 0) {
      miscellaneousAS.drawFrameCycle(g, 0, iImmuneInjuryCount, x, y);
    }
  }
  
  /**
   * A null argument is ignored. The weapon images always change. While integrated, stats and skill
   * still come from the famulus, so they are not touched here.
   */
  public void updateEquipment(Equip equipment) {
  	if (equipment != null) {
  		equip = equipment;
  		switchWeapon(equipment.data.resStr, 4);
  		if (!isIntegrate) {
  			sCDCount[1] = 0;
  			updateSkill();
  			updateAttribute(false);
  		}
  	}
  }
  
  /**
   * Changing the skill restarts its cooldown. GameCanvas.cdTime forces a 1-frame cooldown.
   * bSkillIndex is the skill ID minus 5, or -1 with no skill, which also sets the cycle time to 0.
   */
  public void updateSkill() {
  	sCDCount[0] = 0;
  	if (!isIntegrate) {
  		if (equip.skill != null) {
  			if (GameCanvas.cdTime) {
					sCycleTime[0] = 1;
				} else {
					sCycleTime[0] = equip.skill.data.sCD;
				}
  			loadSkillRes(equip.skill.data.bID);
  			bSkillIndex = (byte)(equip.skill.data.bID - 5);
  		} else {
  			bSkillIndex = -1;
  			sCycleTime[0] = 0;
  		}
  	} else {
  		if (famulus.skill != null) {
  			if (GameCanvas.cdTime) {
  				sCycleTime[0] = 1;
  			} else {
  				sCycleTime[0] = famulus.skill.data.sCD;
  			}
  			loadSkillRes(famulus.skill.data.bID);
  			bSkillIndex = (byte)(famulus.skill.data.bID - 5);
  		} else {
  			bSkillIndex = -1;
  			sCycleTime[0] = 0;
  		}
  	}
  }
  
	/**
	 * Checks the cooldown first, then the durability cost: base + per-level step × level. The cost
	 * is 0 for IDs 14 to 21 or while durability loss is off.
	 */
	public boolean isCanUseSkill() {
		boolean result = false;
		if (sCDCount[0] < sCycleTime[0]) {
			GameCanvas.instance.addDropInfo("<c=" +
				GameCanvas.COLORS[0] +
				",0,1>\u6280\u80fd\u5c1a\u672a\u51b7\u5374\uff01");
		} else {
			if (isIntegrate) {
				int temp;
				if (GameCanvas.instance.isDurabilityNonLossForever ||GameCanvas.instance.isDurabilityNonLoss) {
					temp = 0;
				} else if (famulus.skill.data.bID >= 14 &&
					famulus.skill.data.bID <= 21) {
					temp = 0;
				} else {
					temp = famulus.skill.data.sReducedMP +
						famulus.skill.data.sUpgradeReducedMP * famulus.skill.bLevel;
				}
				if (famulus.iCurDurability >= temp) {
					famulus.iCurDurability -= temp;
					sCDCount[0] = 0;
					if (famulus.iCurDurability == 0) {
						sCDCount[1] = 0;
					}
					result = true;
				} else if (famulus.iCurDurability > 0) {
					famulus.iCurDurability = 0;
					sCDCount[0] = 0;
					sCDCount[1] = 0;
					result = true;
				} else {
					GameCanvas.instance.addDropInfo("<c=" +
						GameCanvas.COLORS[0] +
						",0,1>\u7075\u5251\u8010\u4e45\u4e0d\u8db3\uff01");
				}
			} else {
				int temp;
				if (GameCanvas.instance.isDurabilityNonLossForever ||GameCanvas.instance.isDurabilityNonLoss) {
					temp = 0;
				} else if (equip.skill.data.bID >= 14 &&
					equip.skill.data.bID <= 21) {
					temp = 0;
				} else {
					temp = equip.skill.data.sReducedMP +
						equip.skill.data.sUpgradeReducedMP * equip.skill.bLevel;
				}
				// If the weapon reaches exactly 0, stats are rebuilt without it before it is
				// destroyed. If it has less than the cost, the skill still runs and the sword is
				// destroyed.
				if (equip.iCurDurability >= temp) {
					equip.iCurDurability -= temp;
					sCDCount[0] = 0;
					if (equip.iCurDurability == 0) {
						updateAttribute(false);
						GameCanvas.instance.destroySword();
						sCDCount[1] = 0;
					}
					result = true;
				} else if (equip.iCurDurability > 0) {
					GameCanvas.instance.destroySword();
					sCDCount[0] = 0;
					sCDCount[1] = 0;
					result = true;
				} else {
					GameCanvas.instance.addDropInfo("<c=" +
						GameCanvas.COLORS[0] +
						",0,1>\u6b66\u5668\u8010\u4e45\u4e0d\u8db3\uff01");
				}
			}
		}
		return result;
	}
  
  /**
   * Frees the attached enemy, unlocks input and resets the attack chain and the critical-kill
   * flag.
   */
  @Override
  public void clear() {
    super.clear();
    if (enemy != null) {
      enemy.freeSprite();
      enemy = null;
    }
    GameCanvas.instance.isKeyLocked = false;
    stopAttack(false);
  }
  
  public void stopAttack(boolean isFightOver) {
    initAct();
    isContinueAttack = false;
    iAttackIndex = 0;
    isCriticalKill = false;
  }
  
  /**
   * Save format, written in order: level, experience, threshold, position, direction, six prop
   * bonuses, energy, an optional skill index, an optional famulus, optional weapon and sword-soul
   * name lists, then the integrate flag. readRole must read them in the same order. Any exception
   * is printed, which can leave a partial stream.
   */
  void saveRoleData(DataOutputStream dos) {
    try {
      dos.writeShort(sLevel);
      dos.writeInt(iCurrentExp);
      dos.writeInt(iLevelUpExp);
      dos.writeInt(iMapX);
      dos.writeInt(iMapY);
      dos.writeByte(bCurDir);
      dos.writeInt(iHPUpByProp);
      dos.writeInt(iAPUpByProp);
      dos.writeInt(iDPUpByProp);
      dos.writeInt(iHitPointUpByProp);
      dos.writeInt(iDodgePointUpByProp);
      dos.writeInt(iCriticalPointUpByProp);
      dos.writeShort(sEP);
      // The skill index is written only when a skill cooldown exists, behind a presence flag.
      if(sCycleTime[0]>0){
        dos.writeBoolean(true);
        dos.writeByte(bSkillIndex);
      }else{
        dos.writeBoolean(false);
      }
    	if(famulus==null){
			  dos.writeBoolean(false);
			}else{
			  dos.writeBoolean(true);
			  famulus.saveFamulus(dos);
			}
      // weapon resource names
      if(weaponStr!=null){
        dos.writeBoolean(true);
        dos.writeInt(weaponStr.length);
        for(int i=0;i<weaponStr.length;i++){
          dos.writeUTF(weaponStr[i]);
        }
      }else{
        dos.writeBoolean(false);
      }
      // sword soul resource names
      if(swordSoulStr!=null){
        dos.writeBoolean(true);
        dos.writeInt(swordSoulStr.length);
        for(int i=0;i<swordSoulStr.length;i++){
          dos.writeUTF(swordSoulStr[i]);
        }
      }else{
        dos.writeBoolean(false);
      }
      dos.writeBoolean(isIntegrate);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Builds the role from the saved level, sets base stats with initData, then reads the fields in
   * save order. Final stats are not recomputed here. If construction fails, the result is null; if
   * a later read fails, the role is only partly filled.
   */
  static Role readRole(DataInputStream dis) {
    Role role = null;
    try {
      short level = dis.readShort();
      
      role = new Role(GameCanvas.roleData, level);
      
      role.initData();
      
      role.iCurrentExp = dis.readInt();
      role.iLevelUpExp = dis.readInt();
      role.iMapX = dis.readInt();
      role.iMapY = dis.readInt();
      role.setDir(dis.readByte());
      role.iHPUpByProp = dis.readInt();
      role.iAPUpByProp = dis.readInt();
      role.iDPUpByProp = dis.readInt();
      role.iHitPointUpByProp = dis.readInt();
      role.iDodgePointUpByProp = dis.readInt();
      role.iCriticalPointUpByProp = dis.readInt();
      role.sEP = dis.readShort();
      
      if(dis.readBoolean()){
        role.bSkillIndex=dis.readByte();
      }
      if(dis.readBoolean()){
        role.famulus=Famulus.readFamulus(role,dis);
      }
	    
      int length;
      if(dis.readBoolean()){
        length = dis.readInt();
        role.weaponStr = new String[length];
        for(int i=0;i<length;i++){
          role.weaponStr[i] = dis.readUTF();
        }
      }
	    
      if(dis.readBoolean()){
        length = dis.readInt();
        role.swordSoulStr = new String[length];
        for(int i=0;i<length;i++){
          role.swordSoulStr[i] = dis.readUTF();
        }
      }
      role.isIntegrate = dis.readBoolean();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return role;
  }
  
  /**
   * Needs a loaded action set. The names are kept so loadRes can use them later, and images load
   * now only when GameCanvas.isAttackable is set.
   */
  void switchWeapon(String file,int arrayID) {
    if (actionSet == null || file == null) {
      return;
    }
    weaponStr = Tool.getStringArray(file, ',');
    if (GameCanvas.instance.isAttackable) {
    	reload(weaponStr, arrayID);
    }
  }
  
  /**
   * Frees the old image in the slot before replacing it. Paths are built as /action/<name>.p, plus
   * /action/<name>.pt for the palette when two names are given.
   */
  void reload(String[] strArray, int arrayID) {
    if (actionSet != null && strArray != null) {
      if (actionSet.images[arrayID] != null) {
        actionSet.images[arrayID].recycle();
        actionSet.images[arrayID] = null;
      }
      // two names: image plus palette; one name: image only
      if (strArray.length > 1) {
        actionSet.images[arrayID] = Tool.loadPPImage("/action/" + strArray[0] + ".p",
                                                     "/action/" + strArray[1] + ".pt");
      } else {
        actionSet.images[arrayID] = Tool.loadPImage("/action/" + strArray[0] + ".p");
      }
    }
  }
}
