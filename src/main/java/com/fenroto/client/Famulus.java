/*
 * Runs a companion sprite that follows a Role owner, levels up from experience and grows stronger
 * by absorbing equipment. Base stats come from the famulusDatas bracket that contains the current
 * level, plus per-level growth, plus the accumulated iReinforceAttribute bonuses; initData
 * rebuilds them all and also changes the owner's sword soul resource. Each cycle either drains
 * durability while the owner is integrated or regenerates it and runs movement and animation. The
 * state is saved and restored in one fixed order, with initData run between the reinforcement and
 * durability reads.
 */
package com.fenroto.client;

import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Famulus extends FightSprite {


    public static final byte ACT_SCRAM = 2;
    public static final byte ACT_USING_PROP = 3;

    public static final byte ACT_INTEGRATE = 4;
    public static final byte ACT_INTEGRATE_OVER = 5;
    public static final byte ACT_EAT = 5;


    public int iFinalHP;
    public int iFinalDurability;
    public int iFinalAP;
    public int iFinalDP;
    public int iFinalCriticalPoint;
    public int iFinalDodgePoint;
    public int iFinalHitPoint;
    Skill skill;


    /**
     * Experience stops accumulating once sLevel reaches this cap.
     */
    final short sMaxLevel = 40;


    /**
     * Cumulative bonuses from eaten equipment, one slot per constant below; they are saved and
     * re-added to base stats by initData.
     */
    public int[] iReinforceAttribute = new int[7];
    final static int HEALTH = 0;
    final static int DURABILITY = 1;
    final static int ATTACK = 2;
    final static int DEFENSE = 3;
    final static int HIT = 4;
    final static int DODGE = 5;
    final static int CRITICAL = 6;


    int iCurDurability;
    int iMaxDurability;
    int iPreHitPoint;
    int iPreDodgePoint;
    int iPreCriticalPoint;
    int iPreMaxDurability;
    int iPreMaxHP;
    int iPreDP;
    int iPreAP;

    /**
     * Counts from 0 to 10, so durability changes once every 11 cycles by one percent of the final
     * value.
     */
    byte bDurabilityCounter;//计数器，耐久按周期恢复或消耗1％
    Role owner;

    /**
     * Stats are not built here; initData must run before the final stats are meaningful, as
     * readFamulus does after the constructor. The default skill may later be replaced from a save.
     */
    public Famulus(Role owner, short level) {
        super();
        this.owner = owner;
        ID = -2;
        iLayerIndex = 2;
        bType = TYPE_FAMULUS;
        sLevel = level;
        loadRes();
        iMoveSpeed = 6;
        getLevelUpExp();
        skill = new Skill(GameCanvas.skillDatas[13]);
    }

    public void loadRes() {
        loadRes(GameCanvas.instance.famulusBaseData);
        initAct();
    }


    /**
     * Takes the first bracket whose limits hold sLevel; if none does, attributeData keeps its
     * prior value. Growth is linear, e.g. lower limit 1, level 5, base HP 100 and 20 per level
     * gives 180.
     */
    public void initData() {
        for (int i = 0; i < GameCanvas.famulusDatas.length; i++) {
            if ((sLevel >= GameCanvas.famulusDatas[i].bLowerLimitLevel) && (sLevel <= GameCanvas.famulusDatas[i].bUpperLimitLevel)) {
                attributeData = GameCanvas.famulusDatas[i];
                break;
            }

        }
        int oldCurDurability = iCurDurability;
        int oldFinalDurability = iFinalDurability;
        iMaxHP = attributeData.iHP + (sLevel - attributeData.bLowerLimitLevel) * attributeData.iUpgradeHP;
        iMaxDurability = (short) (attributeData.sDurability + (sLevel - attributeData.bLowerLimitLevel) * attributeData.sUpgradeDurability);
        iAP = attributeData.sAP + (sLevel - attributeData.bLowerLimitLevel) * attributeData.sUpgradeAP;
        iDP = attributeData.sDP + (sLevel - attributeData.bLowerLimitLevel) * attributeData.sUpgradeDP;

        iHitPoint = attributeData.sHitPoint + (sLevel - attributeData.bLowerLimitLevel) * attributeData.sUpgradeHit;
        iDodgePoint = attributeData.sDodgePoint + (sLevel - attributeData.bLowerLimitLevel) * attributeData.sUpgradeDodge;
        iCriticalPoint = attributeData.sCriticalPoint + (sLevel - attributeData.bLowerLimitLevel) * attributeData.sUpgradeCritical;

        iFinalHP = iMaxHP + iReinforceAttribute[HEALTH];
        iFinalDurability = iMaxDurability + iReinforceAttribute[DURABILITY];
        iFinalAP = iAP + iReinforceAttribute[ATTACK];
        iFinalDP = iDP + iReinforceAttribute[DEFENSE];
        iFinalHitPoint = iHitPoint + iReinforceAttribute[HIT];
        iFinalDodgePoint = iDodgePoint + iReinforceAttribute[DODGE];
        iFinalCriticalPoint = iCriticalPoint + iReinforceAttribute[CRITICAL];


        // Current durability keeps its fraction of the new maximum; a zero old maximum, as on a
        // fresh famulus, leaves it at 0.
        if (oldFinalDurability > 0)
            iCurDurability = iFinalDurability * oldCurDurability / oldFinalDurability;
        else
            iCurDurability = 0;

        owner.swordSoulStr = new String[1];
        // Levels 1 to 10, 11 to 20, 21 to 30 and above each select a different sword soul resource
        // for the owner.
        if (sLevel < 11) {
            owner.swordSoulStr[0] = "w_97";
        } else if (sLevel < 21) {
            owner.swordSoulStr[0] = "w_98";
        } else if (sLevel < 31) {
            owner.swordSoulStr[0] = "w_99";
        } else {
            owner.swordSoulStr[0] = "w_00";
        }
        owner.reload(owner.swordSoulStr, 1);
    }

    /**
     * Each stat absorbs a fraction of the equip, e.g. final HP 500 adds 10, final DP 400 adds 2
     * and hit 60 adds 3; durability is taken from the equip's current value, not its maximum.
     */
    public void updateAttributeByEatEquip(Equip equip) {
        iReinforceAttribute[HEALTH] += equip.iFinalHP / 50;

        int oldCurDurability = iCurDurability;
        int oldFinalDurability = iFinalDurability;

        iReinforceAttribute[DURABILITY] += equip.iCurDurability / 50;
        iReinforceAttribute[ATTACK] += equip.iFinalAP / 50;
        iReinforceAttribute[DEFENSE] += equip.iFinalDP / 200;
        iReinforceAttribute[HIT] += equip.iHitPoint / 20;
        iReinforceAttribute[DODGE] += equip.iDodgePoint / 20;
        iReinforceAttribute[CRITICAL] += equip.iCriticalPoint / 20;

        // Only fully reinforced equips also grant their additive effects; type codes outside
        // HEALTH to CRITICAL are ignored.
        if (equip.bReinforcedLevel == 9) {
            for (int j = 0; j < equip.data.bAddtiveEffectType.length; j++) {
                int type = equip.data.bAddtiveEffectType[j];
                int point = equip.data.sAddtiveEffectPoint[j];
                switch (type) {
                    case HEALTH:
                        iReinforceAttribute[HEALTH] += point;
                        break;
                    case DURABILITY:
                        iReinforceAttribute[DURABILITY] += point;
                        break;
                    case ATTACK:
                        iReinforceAttribute[ATTACK] += point;
                        break;
                    case DEFENSE:
                        iReinforceAttribute[DEFENSE] += point;
                        break;
                    case HIT:
                        iReinforceAttribute[HIT] += point;
                        break;
                    case DODGE:
                        iReinforceAttribute[DODGE] += point;
                        break;
                    case CRITICAL:
                        iReinforceAttribute[CRITICAL] += point;
                        break;
                }
            }
        }
        iFinalHP = iMaxHP + iReinforceAttribute[HEALTH];
        iFinalDurability = iMaxDurability + iReinforceAttribute[DURABILITY];
        iFinalAP = iAP + iReinforceAttribute[ATTACK];
        iFinalDP = iDP + iReinforceAttribute[DEFENSE];

        iFinalHitPoint = iHitPoint + iReinforceAttribute[HIT];
        iFinalDodgePoint = iDodgePoint + iReinforceAttribute[DODGE];
        iFinalCriticalPoint = iCriticalPoint + iReinforceAttribute[CRITICAL];

        // oldFinalDurability must be nonzero here, because integer division by zero throws.
        iCurDurability = iFinalDurability * oldCurDurability / oldFinalDurability;
        // While integrated, integrate(false) is called again after the stats have changed.
        if (owner.isIntegrate) {
            owner.integrate(false);
        }

    }

    public void addExp(int exp) {
        if (sLevel < sMaxLevel)
            iCurrentExp += exp;
        else
            return;
        // The loop body is empty because isLevelUpContinue does the work; short-circuit order
        // means it runs only when experience covers the threshold, so 250 experience against a
        // threshold of 100 can level several times.
        while ((iCurrentExp >= iLevelUpExp) && isLevelUpContinue()) {

        }

    }

    public boolean isLevelUpContinue() {
        if (sLevel < sMaxLevel) {
            iCurrentExp -= iLevelUpExp;
            sLevel++;
            initData();
            getLevelUpExp();
            // At the cap, experience is pinned to the threshold and addExp accepts no more.
            if (sLevel == sMaxLevel)
                iCurrentExp = iLevelUpExp;
        } else
            return false;
        return true;
    }

    public void cycle() {
        // Owner actions in this range freeze the famulus completely, including durability changes.
        if (owner.bActID >= Role.ACT_CRITICAL_KILL_CHECK && owner.bActID < Role.ACT_INTEGRATE) {
            return;
        }
        if (owner.isIntegrate) {
            if (!(GameCanvas.instance.isDurabilityNonLoss) && (!GameCanvas.instance.isDurabilityNonLossForever)) {
                if (bDurabilityCounter < 10)
                    bDurabilityCounter++;
                else {
                    bDurabilityCounter = 0;
                    // Loses one percent of final durability per period, e.g. 5 from 500; when the
                    // remainder would not cover it, durability hits 0, the owner leaves
                    // integration and the famulus reappears at the owner's position.
                    if (iCurDurability > (iFinalDurability / 100))
                        iCurDurability -= (iFinalDurability / 100);
                    else {
                        iCurDurability = 0;
                        owner.act(Role.ACT_INTEGRATE);
                        transfer();
                        act(Famulus.ACT_INTEGRATE_OVER);
                        return;
                    }

                }
            }
        } else {
            // Regenerates one percent per period up to the final value; movement and animation run
            // only in this non-integrated branch.
            if (iCurDurability < iFinalDurability) {
                if (bDurabilityCounter < 10)//恢复速度
                    bDurabilityCounter++;
                else {
                    bDurabilityCounter = 0;
                    if (iCurDurability <= (iFinalDurability - (iFinalDurability / 100)))
                        iCurDurability += (iFinalDurability / 100);
                    else
                        iCurDurability = iFinalDurability;
                }
            }

            super.cycle();
            cycleAction();
        }
    }


    public void act(byte act) {
        // Repeating the current normal action only refreshes velocity, so run and stand animations
        // are not restarted every frame.
        if ((bActID == act) && (bActState == STATE_NORMAL)) {
            getCurVxVy();
        } else {
            bActID = act;
            iCurFrameIndex = 0;
            switch (bActID) {
                case ACT_STAND:
                case ACT_RUN:
                    bActState = STATE_NORMAL;
                    break;
                default:
                    bActState = STATE_OTHER;
                    break;
            }
            getCurActionData();
        }
    }

    public void getCurActionData() {
        iCurActionID = bActID;
        getCurData();
        getCurVxVy();
    }

    /**
     * Advances one frame per call; at the last frame integrate holds, stand and run loop, scram
     * returns to stand, and prop use applies the medicine only if the owner lives and one is set.
     */
    public void cycleAction() {
        if (!isSpriteAnimate) {
            if (isKeepFrame)

                getCurData();
            else if (iCurFrameIndex < curAction.frameNum - 1) {
                getCurActionData();
                iCurFrameIndex++;
            } else {
                switch (bActID) {
                    case Famulus.ACT_INTEGRATE:
                        break;
                    case ACT_STAND:
                    case ACT_RUN:
                        getCurActionData();
                        iCurFrameIndex = 0;
                        break;
                    case Famulus.ACT_SCRAM:
                        act(ACT_STAND);
                        break;
                    case Famulus.ACT_USING_PROP:
                        if (!owner.isDead())
                            if (GameCanvas.instance.medicine != null)
                                GameCanvas.instance.useProp(GameCanvas.instance.medicine);
                        initAct();
                        break;

                    default:
                        initAct();
                        break;
                }
            }
        }
    }


    /**
     * Only acts in a normal state. The target becomes a box around the foot centre, e.g. targetX
     * 100, offX 20 and fcx 150 clamp to 120 and turn left; a coin flip picks which axis moves
     * first, and running stops with scram once within one step.
     */
    public void processMove(int targetX, int targetY, int offX, int offY1, int offY2) {
        if ((bActState == STATE_NORMAL)) {
            int fcx = iMapX + (iFootWidth >> 1);
            int fcy = iMapY + iFootHeight;

            int desPosX;
            int desPosY;

            //x
            if (fcx < (targetX - offX))
                desPosX = targetX - offX;
            else if (fcx > targetX + offX)
                desPosX = targetX + offX;
            else
                desPosX = fcx;

            //y
            if (fcy < targetY - offY2)
                desPosY = targetY - offY2;
            else if (fcy > targetY + offY1)
                desPosY = targetY + offY1;
            else
                desPosY = fcy;

            int temp = Tool.getNextRnd(0, 2);
            if (temp == 0) {
                if (Math.abs(fcx - desPosX) > Math.abs(iCurVx)) {
                    if (fcx > desPosX)
                        setDir(DIR_LEFT);
                    else
                        setDir(DIR_RIGHT);
                    act(ACT_RUN);
                } else if (Math.abs(fcy - desPosY) > (iMoveSpeed)) {
                    if (fcy > desPosY) {
                        iCurVx = 0;
                        setDir(DIR_UP);
                    } else
                        setDir(DIR_DOWN);
                    act(ACT_RUN);
                } else if (bActID == ACT_RUN)
                    act(ACT_SCRAM);
            } else {
                if (Math.abs(fcy - desPosY) > (iMoveSpeed)) {
                    if (fcy > desPosY)
                        setDir(DIR_UP);
                    else
                        setDir(DIR_DOWN);
                    act(ACT_RUN);
                } else if (Math.abs(fcx - desPosX) > Math.abs(iCurVx)) {
                    if (fcx > desPosX)
                        setDir(DIR_LEFT);
                    else
                        setDir(DIR_RIGHT);
                    act(ACT_RUN);
                } else if (bActID == ACT_RUN)
                    act(ACT_SCRAM);
            }
            GameCanvas.instance.moveSpriteByStep(this, 11, 5);
        }
    }


    /**
     * Snaps to the owner's position unless the famulus is locked.
     */
    public void transfer() {
        if (!isLocked) {
            iMapX = (owner.iMapX);
            iMapY = owner.iMapY;
        }

    }


    /**
     * Nothing is drawn while integrated; a frame drawing exception is printed with the ID and the
     * face is still drawn.
     */
    public void draw(Graphics g, int viewMapX, int viewMapY, int dx, int dy) {
        if ((actionSet == null) || (owner.isIntegrate))
            return;
        int drawX = iMapX - viewMapX + dx;
        int drawY = iMapY - viewMapY + dy;
        try {
            actionSet.drawFrame(g, curFrame, drawX, drawY, isFaceToTheRight);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ID=" + ID);
        }
        drawFace(g, drawX, drawY);
    }

    //save read
    public static Famulus readFamulus(Role role, DataInputStream dis) {
        Famulus famulus = null;
        try {
            short level = dis.readShort();
            famulus = new Famulus(role, level);
            famulus.iCurrentExp = dis.readInt();
            famulus.iLevelUpExp = dis.readInt();
            famulus.iMapX = dis.readInt();
            famulus.iMapY = dis.readInt();
            famulus.setDir(dis.readByte());
            for (int i = 0; i < famulus.iReinforceAttribute.length; i++) {
                famulus.iReinforceAttribute[i] = dis.readInt();
            }
            famulus.initData();
            famulus.iCurDurability = dis.readInt();
            if (dis.readBoolean())
                famulus.skill = Skill.readSkill(dis);
            return famulus;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return famulus;
    }

    public void saveFamulus(DataOutputStream dos) {
        try {
            dos.writeShort(sLevel);
            dos.writeInt(iCurrentExp);
            dos.writeInt(iLevelUpExp);
            dos.writeInt(iMapX);
            dos.writeInt(iMapY);
            dos.writeByte(bCurDir);
            for (int i = 0; i < iReinforceAttribute.length; i++) {
                dos.writeInt(iReinforceAttribute[i]);
            }
            dos.writeInt(iCurDurability);
            if (skill != null) {
                dos.writeBoolean(true);
                skill.saveSkill(dos);
            } else
                dos.writeBoolean(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After release actionSet is null, so draw returns early until resources are loaded again.
     */
    public void freeSprite() {
        if (actionSet != null) {
            actionSet.releasImg();
            actionSet = null;
        }
    }
}
