/*
 * Moves a projectile fired by an owner sprite and applies its damage to what it hits. A line
 * bullet gets a fixed iCurVx and iCurVy in its constructor; a tracking bullet keeps a clock
 * direction from DIR1 to DIR12 in bNowDir, derives bVx and bVy from it, and turns one step toward
 * its target at set intervals. Each cycle runs hit handling first (isContinueMoveAfterHitTarget,
 * using bulletAttack or a boss multi-hit sequence), then steering, the move and cycleAction. After
 * any change to the action or frame index, getCurData must run so the current frame and attack
 * flags match.
 */
package com.fenroto.client;

import com.fenroto.action.ActionSet;
import com.fenroto.common.Graphics;

public class Bullet extends FightSprite {
    /** 子弹类型：直线型 */
    public static final byte TYPE_LINE = 0;
    /** 子弹类型：追踪型 */
    public static final byte TYPE_TRACK = TYPE_LINE + 1;

    /** 子弹方向：1点钟方向 */
    public static final byte DIR1 = 1;
    /** 子弹方向：2点钟方向 */
    public static final byte DIR2 = DIR1 + 1;
    /** 子弹方向：3点钟方向（东） */
    public static final byte DIR3 = DIR1 + 2;
    /** 子弹方向：4点钟方向 */
    public static final byte DIR4 = DIR1 + 3;
    /** 子弹方向：5点钟方向 */
    public static final byte DIR5 = DIR1 + 4;
    /** 子弹方向：6点钟方向（南） */
    public static final byte DIR6 = DIR1 + 5;
    /** 子弹方向：7点钟方向 */
    public static final byte DIR7 = DIR1 + 6;
    /** 子弹方向：8点钟方向 */
    public static final byte DIR8 = DIR1 + 7;
    /** 子弹方向：9点钟方向（西） */
    public static final byte DIR9 = DIR1 + 8;
    /** 子弹方向：10点钟方向 */
    public static final byte DIR10 = DIR1 + 9;
    /** 子弹方向：11点钟方向 */
    public static final byte DIR11 = DIR1 + 10;
    /** 子弹方向：12点钟方向（北） */
    public static final byte DIR12 = DIR1 + 11;

    /** 子弹方向：偏上左 */
    public static final byte DIR_UL = DIR11;
    /** 子弹方向：偏上右 */
    public static final byte DIR_UR = DIR12;
    /** 子弹方向：偏左上 */
    public static final byte DIR_LU = DIR1 * 30 + 1;
    /** 子弹方向：偏左下 */
    public static final byte DIR_LD = DIR1 * 30 + 2;
    /** 子弹方向：偏下左 */
    public static final byte DIR_DL = DIR1 * 20 + 1;
    /** 子弹方向：偏下右 */
    public static final byte DIR_DR = DIR1 * 20 + 2;
    /** 子弹方向：偏右上 */
    public static final byte DIR_RU = DIR1 * 40 + 1;
    /** 子弹方向：偏右下 */
    public static final byte DIR_RD = DIR1 * 40 + 2;

    /** 子弹类型 */
    public byte bBulletType;

    /** 子弹发射者 */
    FightSprite owner;
    /** 子弹当前运动方向 */
    public byte bNowDir;
    /** 子弹抖动频率【帧】 */
    public byte bFrequency;
    /** 子弹变向频率【抖动频率的倍数】 */
    public byte bChangeDirFrequency;
    /** 子弹移动速率 */
    public byte bSpeed;
    /** 子弹X，Y主轴运动值 */
    byte bVx, bVy;
    /** 目标 */
    FightSprite target;

    /** 是否命中后不消失 isUnDisappearAfterHit */
    public boolean isUnDisappearAfterHit;
    /** 动画结束即消失 isActionOverDisappear */
    public boolean isActionOverDisappear;
    /** 可被闪避 isCanDodge */
    public boolean isCanDodge;

    /** 子弹伤害值 damage point */
    public int iDamagePoint;
    /** 击中后削减目标的 hold point 值 */
    public int iDestroyedHoldPoint;

    /** 抖动计数器 */
    public byte bFrequencyCount;
    /** 变化方向计数器 */
    public byte bChangeDirCount;

    /** 追踪类型子弹——结束方向 */
    public byte bEndDir;

    /** 龙妹大招 损失血量的计数器 */
    int iLoseHPCounter;
    /** 龙妹大招 每跳损失的血量 */
    int iLoseHPPerHit;

    /**
     * 构造直线移动的子弹
     * <p>
     * 
     * @param x
     *            x初始值
     * @param y
     *            y初始值
     * @param dir
     *            方向
     * @param speed
     *            移动速率
     * @param as
     *            动作集
     * @param initAction
     *            初始动作id
     */
    public Bullet(FightSprite owner, int x, int y, byte dir, byte speed,
            ActionSet as, int initAction) {
        this(x, y);
        this.owner = owner;

        bBulletType = TYPE_LINE;
        iLayerIndex = 2;
        bCurDir = dir;
        // Cardinal directions set one axis at full speed; the diagonal constants set their main
        // axis at full speed and the other at half. The shift applies to the already negated speed
        // and rounds down, so for speed 5 the half component is 2 rightward or downward but -3
        // leftward or upward.
        switch (bCurDir) {
            case DIR_LEFT: // 左
                iCurVx = -speed;
                break;
            case DIR_RIGHT: // 右
                iCurVx = speed;
                break;
            case DIR_UP: // 上
                iCurVy = -speed;
                break;
            case DIR_DOWN: // 下
                iCurVy = speed;
                break;
            case Bullet.DIR_UL:
                iCurVy = -speed;
                iCurVx = -speed >> 1;
                break;
            case Bullet.DIR_UR:
                iCurVy = -speed;
                iCurVx = speed >> 1;
                break;
            case Bullet.DIR_DL:
                iCurVy = speed;
                iCurVx = -speed >> 1;
                break;
            case Bullet.DIR_DR:
                iCurVy = speed;
                iCurVx = speed >> 1;
                break;
            case Bullet.DIR_LU:
                iCurVy = -speed >> 1;
                iCurVx = -speed;
                break;
            case Bullet.DIR_LD:
                iCurVy = speed >> 1;
                iCurVx = -speed;
                break;
            case Bullet.DIR_RU:
                iCurVy = -speed >> 1;
                iCurVx = speed;
                break;
            case Bullet.DIR_RD:
                iCurVy = speed >> 1;
                iCurVx = speed;
                break;
        }

        // actionSet has to be set before getCurData, which looks up the current action and frame
        // in it.
        actionSet = as;
        iFootWidth = actionSet.footWidth;
        iFootHeight = actionSet.footHeight;
        iCurActionID = initAction;
        getCurData();
    }

    /**
     * 构造追踪子弹
     * <p>
     * 
     * @param x
     *            x初始值
     * @param y
     *            y初始值
     * @param dir
     *            方向
     * @param speed
     *            移动速率
     * @param bFrequency
     *            抖动频率
     * @param bChangeDirFrequency
     *            变向频率
     * @param as
     *            动作集
     * @param initAction
     *            初始动作id
     * @param target
     *            目标（任意一个目标即可，不一定非得是子弹攻击目标）
     */
    public Bullet(FightSprite owner, int x, int y, byte dir, byte speed,
            byte bFrequency, byte bChangeDirFrequency, ActionSet as,
            int initAction, FightSprite target) {
        this(x, y);
        this.owner = owner;

        bBulletType = TYPE_TRACK;
        iLayerIndex = 2;
        // Tracking velocity comes from bNowDir through changeXYMove, not from the line-bullet
        // switch. bEndDir holds the same direction until cycle first re-aims.
        bNowDir = dir;
        bEndDir = dir;
        this.bFrequency = bFrequency;
        this.bChangeDirFrequency = bChangeDirFrequency;
        bSpeed = speed;
        this.target = target;

        actionSet = as;
        iFootWidth = actionSet.footWidth;
        iFootHeight = actionSet.footHeight;
        iCurActionID = initAction;
        getCurData();

        // Velocity needs bSpeed and bNowDir set first; speed is divided by 3 in whole numbers, so
        // a speed below 3 gives no motion.
        changeXYMove();
    }

    /**
     * Damage and hold-point loss are set apart from construction and are read by bulletAttack on
     * each call.
     */
    void setDamagePoint(int damagePoint, int destroyedHoldPoint) {
        iDamagePoint = damagePoint;
        iDestroyedHoldPoint = destroyedHoldPoint;
    }

    void setAttribute(boolean isUnDisappearAfterHit,
            boolean isActionOverDisappear, boolean isCanDodge) {
        this.isUnDisappearAfterHit = isUnDisappearAfterHit;
        this.isActionOverDisappear = isActionOverDisappear;
        this.isCanDodge = isCanDodge;
    }

    /**
     * 私有构造器 初始化位置 和 type
     * 
     * @param x
     *            int
     * @param y
     *            int
     */
    private Bullet(int x, int y) {
        // Both public constructors start here, so position and the bullet sprite type are set
        // before direction and action data.
        iMapX = x;
        iMapY = y;
        bType = TYPE_BULLET;
    }

    /**
     * 子弹对目标进行攻击
     * 
     * @param spr
     *            FightSprite
     */
    public void bulletAttack(FightSprite spr) {
        // isDodge is asked only for dodgeable bullets, so an undodgeable one always applies
        // damage; a dodged hit only clears the target's special state duration.
        if (!isCanDodge || !spr.isDodge(owner)) {
            if (isCritical()) {
                // A critical hit doubles the damage, e.g. 15 becomes 30; the bullet's own damage
                // stays as it was for its later hits.
                spr.loseHP(iDamagePoint << 1, true);
            } else {
                spr.loseHP(iDamagePoint, false);
            }
            // Hold point is reduced but never below zero: 5 minus a loss of 8 becomes 0.
            if (spr.sHoldPoint > iDestroyedHoldPoint)
                spr.sHoldPoint -= iDestroyedHoldPoint;
            else
                spr.sHoldPoint = 0;

            if (spr.bType == TYPE_ROLE) {
                // A reaction is forced only on a living Role, and for dodgeable bullets only if
                // the target can stop its current act and has no immunity time left; showHurt
                // still runs either way.
                if (!spr.isDead() && (!isCanDodge
                        || (spr.isCanStopAct() && ((Role) spr).iImmuneInjuryDuration == 0))) {
                    // The current frame's bAttackType picks the reaction; values other than 0, 1
                    // and 2 play none.
                    switch (bAttackType) {
                        case 0:
                            spr.act(Role.ACT_HURTED);
                            ((Role) spr).comboOver();
                            break;
                        case 1:
                            spr.act(Role.ACT_FLYING_AFTER_BLOW);
                            ((Role) spr).comboOver();
                            break;
                        case 2:
                            spr.act(Role.ACT_HURTED_BY_BREAK);
                            ((Role) spr).comboOver();
                            break;
                    }
                }
                spr.showHurt();
            }
        } else {
            // 被闪避
            spr.setSpecialStateDuration(0);
        }
        return;
    }

    /**
     * 取得子弹的面向
     * 
     * @param dir
     *            byte 当前运动方向
     * @return byte 人物的面向
     */
    static public byte getFaceTo(int dir) {
        // Groups the twelve clock directions into quarters (0 for 11 to 1, 3 for 2 to 4, 1 for 5
        // to 7, 2 for 8 to 10), then swaps 0 with 1 and 2 with 3, so the result is the opposite
        // quarter: DIR3 gives 2, DIR12 gives 1. Values outside 1 to 12 fall into 0 and come back
        // as 1.
        int face2 = 0;
        switch (dir) {
            case Bullet.DIR1:
            case Bullet.DIR11:
            case Bullet.DIR12:
                face2 = 0;
                break;
            case Bullet.DIR2:
            case Bullet.DIR3:
            case Bullet.DIR4:
                face2 = 3;
                break;
            case Bullet.DIR5:
            case Bullet.DIR6:
            case Bullet.DIR7:
                face2 = 1;
                break;
            case Bullet.DIR8:
            case Bullet.DIR9:
            case Bullet.DIR10:
                face2 = 2;
                break;

        }
        if (face2 % 2 == 0) {
            face2++;
        } else
            face2--;
        return (byte) face2;
    }

    /**
     * 取得子弹的面向
     * 
     * @param dir
     *            byte 当前运动方向
     * @return byte 人物的面向
     */
    static public byte getCurDir(int dir) {
        // Same quarter grouping as getFaceTo without the swap; DIR3 gives 3 and any value outside
        // 1 to 12 gives 0.
        int face2 = 0;
        switch (dir) {
            case Bullet.DIR1:
            case Bullet.DIR11:
            case Bullet.DIR12:
                face2 = 0;
                break;
            case Bullet.DIR2:
            case Bullet.DIR3:
            case Bullet.DIR4:
                face2 = 3;
                break;
            case Bullet.DIR5:
            case Bullet.DIR6:
            case Bullet.DIR7:
                face2 = 1;
                break;
            case Bullet.DIR8:
            case Bullet.DIR9:
            case Bullet.DIR10:
                face2 = 2;
                break;

        }

        return (byte) face2;
    }

    // -------------------------追踪子弹-------------------------

    /**
     * 设置追踪型子弹的终点方向
     * 
     * @param bDir
     *            byte
     */
    private void setEndDir(byte bDir) {
        bEndDir = bDir;
    }

    /**
     * 按照方向变化子弹的运动方向
     * 
     * @param bDir
     *            byte
     */
    public void changeDir(byte bDir) {
        // Steps around the clock by bDir, wrapping 13 to 1 and 0 to 12, then recomputes bVx and
        // bVy; getToDir supplies -1, 0 or 1 here.
        bNowDir += bDir;
        if (bNowDir > DIR12)
            bNowDir = DIR1;
        else if (bNowDir < DIR1)
            bNowDir = DIR12;

        changeXYMove();
    }

    /**
     * 获得子弹向结束方向运动的方向
     * 
     * @return byte -1为逆时针 1为顺时针
     */
    private byte getToDir() {
        byte to;
        // Picks the shorter way round the twelve positions: a gap over 6 means crossing between 12
        // and 1 is shorter. Example: now 11, end 2 gives 9 > 6, so +1, turning 11, 12, 1, 2. A gap
        // of exactly 6 turns -1 when now is larger and +1 otherwise.
        if (bNowDir == bEndDir) {
            to = 0;
        } else if (bNowDir > bEndDir) {
            if (bNowDir - bEndDir > 6)
                to = 1;
            else
                to = -1;
        } else {
            if (bEndDir - bNowDir > 6)
                to = -1;
            else
                to = 1;
        }
        return to;
    }

    /**
     * 修改子弹的X，Y主轴运动值
     */
    private void changeXYMove() {
        // Example: speed 9 facing DIR2 gives 3 times (2, -1), so bVx 6 and bVy -3.
        bVx = (byte) ((bSpeed / 3) * returnXMove(bNowDir));
        bVy = (byte) ((bSpeed / 3) * returnYMove(bNowDir));
    }

    /**
     * 返回X的变化值
     * 
     * @param dir
     *            byte
     * @return byte -3 - 3
     */
    static public byte returnXMove(byte dir) {
        // The twelve directions form a ring of steps with components from -3 to 3, positive x to
        // the right and positive y down, as DIR6 gives (0, 3) and DIR12 (0, -3); values outside 1
        // to 12 give 0.
        byte bVxTem = 0;
        switch (dir) {
            case DIR1:
            case DIR5:
                bVxTem = 1;
                break;
            case DIR2:
            case DIR4:
                bVxTem = 2;
                break;
            case DIR3:
                bVxTem = 3;
                break;
            case DIR6:
            case DIR12:
                bVxTem = 0;
                break;
            case DIR7:
            case DIR11:
                bVxTem = -1;
                break;
            case DIR8:
            case DIR10:
                bVxTem = -2;
                break;
            case DIR9:
                bVxTem = -3;
                break;
        }
        return bVxTem;
    }

    /**
     * 返回Y的变化值
     * 
     * @param dir
     *            byte
     * @return byte -3 - 3
     */
    static public byte returnYMove(byte dir) {
        byte bVyTem = 0;
        switch (dir) {
            case DIR1:
            case DIR11:
                bVyTem = -2;
                break;
            case DIR2:
            case DIR10:
                bVyTem = -1;
                break;
            case DIR3:
            case DIR9:
                bVyTem = 0;
                break;
            case DIR4:
            case DIR8:
                bVyTem = 1;
                break;
            case DIR5:
            case DIR7:
                bVyTem = 2;
                break;
            case DIR6:
                bVyTem = 3;
                break;
            case DIR12:
                bVyTem = -3;
                break;
        }
        return bVyTem;
    }

    /**
     * 获得相对方向
     * 
     * @param x
     *            int
     * @param y
     *            int
     * @param me
     *            Sprite
     * @return byte
     */
    static public byte getRelativeDir(int x, int y, Sprite me) {
        // The difference points from (x, y) to me, so the result is the direction of me as seen
        // from that point; a target directly below gives DIR6.
        int difx = me.iMapX - x;
        int dify = me.iMapY - y;

        // Exact axis cases give 3, 6, 9 or 12, with equal points giving DIR12; otherwise the
        // quadrant and whether |dx| exceeds |dy| pick one of the other eight directions, and ties
        // go to the more vertical one. Example: dx 10, dy -4 gives DIR2; dx 5, dy -5 gives DIR1.
        if (difx == 0) {
            if (dify > 0) {
                return Bullet.DIR6;
            }
            return Bullet.DIR12;
        } else if (dify == 0) {
            if (difx > 0) {
                return Bullet.DIR3;
            }
            return Bullet.DIR9;
        } else if (difx < 0) {
            if (dify > 0) {
                if (difx + dify >= 0)
                    return Bullet.DIR7;
                return Bullet.DIR8;
            } else {
                if (difx - dify >= 0)
                    return Bullet.DIR11;
                return Bullet.DIR10;
            }
        } else if (dify > 0) {
            if (difx - dify > 0)
                return Bullet.DIR4;
            return Bullet.DIR5;
        } else {
            if (difx + dify > 0)
                return Bullet.DIR2;
            return Bullet.DIR1;
        }

    }

    /**
     * 龙妹的大招：找到目标后，她不能移动了，子弹不消失，而是继续砍子弹不停的给对方砍血 boolean 是否可以继续移动、加血，等
     */
    public boolean isContinueMoveAfterHitTarget() {
        // Returns false when the bullet must not move or animate this cycle. Enemy bullets check
        // only the enemy's target; bullets of any other owner check every enemy in enemyInScreen.
        if (owner instanceof Enemy) {// Boss 发出的这个子弹
            Enemy e = (Enemy) owner;
            if (e.isBossCriticalKill && // 正在放大招
                    (e.iSortID == 241 || e.iSortID == 242)) {// 龙妹的这俩id
                // Action 24 is this boss bullet's travelling animation; on its first hit it
                // switches to action 25, freezes and scrolls the screen so the bullet is centred,
                // pins the target in the middle of the bullet's footprint and hides the boss.
                if (iCurActionID == 24) {// 移动状态
                    if (isCanAttack(e.target) && isHit(e.target)) {// 击中了主角
                        iCurActionID = 25;
                        iCurFrameIndex = 0;
                        getCurData();
                        GameCanvas.instance.setScreenStay(true);
                        // The x distance moves the view so the bullet's centre, iMapX plus half
                        // its foot width, lands at half the screen width.
                        GameCanvas.instance.setScreenMove(iMapX
                                - GameCanvas.instance.iViewMapX
                                + (iFootWidth >> 1) - (GameCanvas.SCREEN_WIDTH >> 1), 0,
                                10, true);

                        e.target.act(Role.ACT_HURTED_BY_BREAK);
                        // Per-hit loss is a whole-number eleventh of the HP at the moment of the
                        // hit: 110 HP gives 10, and below 11 HP gives 0.
                        iLoseHPPerHit = e.target.iHP / 11;
                        iLoseHPCounter = 0;

                        e.target.iMapX = iMapX + ((iFootWidth - e.target.iFootWidth) >> 1);
                        e.target.iMapY = iMapY + ((iFootHeight - e.target.iFootHeight) >> 1);
                        e.isInvisible = true;
                        return false;
                    }
                } else if (iCurActionID == 25) {// 非移动状态
                    if (isCanAttack(e.target)) {// 继续砍人
                        // 发出的光效
                        GameCanvas.instance.setBGColor(0x666666);

                        // Ten cycles each take iLoseHPPerHit; after that all remaining HP is taken
                        // at once, the screen is released and the boss is shown again. Example:
                        // 110 HP loses 10 ten times, then the last 10, with the loseHP flag false
                        // because 10 is not more than 10.
                        if (iLoseHPCounter < 10) {
                            iLoseHPCounter++;
                            e.target.loseHP(iLoseHPPerHit,false);
                            e.target.act(Role.ACT_HURTED_BY_BREAK);

                            // 掉血的效果
                            GameCanvas.instance.setReducedHP(iLoseHPPerHit);
                        } else {
                            GameCanvas.instance.setReducedHP(e.target.iHP);
                            e.target.loseHP(e.target.iHP, e.target.iHP > iLoseHPPerHit);
                            // 放大招完成
                            GameCanvas.instance.setScreenStay(false);
                            e.isInvisible = false;
                        }
                    }// 继续砍人结束
                }
            } else {
                // 普通的子弹 击中目标后不再继续移动
                if (isCanAttack(e.target)) {
                    // A hit without isUnDisappearAfterHit kills the bullet and stops movement; a
                    // persistent bullet keeps moving and hits again in each later cycle where
                    // isCanAttack and isHit hold.
                    if (isHit(e.target)) {
                        bulletAttack(e.target);
                        if (!isUnDisappearAfterHit) {
                            isDead = true;
                            return false;
                        }
                    }
                }
            }
        } else { // 主角发出的
            // The first enemy hit by a non-persistent bullet ends the scan, so it damages at most
            // one enemy per cycle; a persistent bullet damages every enemy it overlaps.
            for (int i = 0; i < GameCanvas.instance.enemyInScreen.size(); i++) {
                Enemy e = (Enemy) GameCanvas.instance.enemyInScreen.elementAt(i);
                if (isCanAttack(e)) {
                    if (isHit(e)) {
                        bulletAttack(e);
                        if (!isUnDisappearAfterHit) {
                            isDead = true;
                            return false;
                        }
                    }
                }
            }// 主角子弹结束
        }
        return true;
    }

    /**
     * 开始移动
     */
    public void cycle() {
        if (isDead)
            return;
        // A false result skips the steering, move and frame advance for this cycle.
        if (!isContinueMoveAfterHitTarget())
            return;// 对父类容器的击中、移动操作做出了改动（自定义龙妹大招的表现）。

        switch (bBulletType) {
            case TYPE_TRACK: {
                // A tracking bullet dies once its target is dead or invisible or its owner is
                // dead.
                if (target.isDead || target.isInvisible || owner.isDead()) {
                    isDead = true;
                    return;
                }
                // 抖动
                bFrequencyCount++;
                // Counters fire every count+1 cycles: with bFrequency 3 the end direction is
                // re-aimed every fourth cycle, and with bChangeDirFrequency 1 the bullet turns one
                // clock step every second cycle.
                if (bFrequencyCount > bFrequency) {
                    bFrequencyCount = 0;
                    // 目标方向
                    setEndDir(getRelativeDir(iMapX, iMapY, target));
                }
                // 方向
                bChangeDirCount++;
                if (bChangeDirCount > bChangeDirFrequency) {
                    bChangeDirCount = 0;
                    // 变化方向
                    changeDir(getToDir());
                }
            }
            // Both types fall through to the shared move and animation below.
            case TYPE_LINE: {
            }
            default:

        }

        GameCanvas.instance.moveSpriteByStep(this, 20, 10);
        cycleAction();
    }

    /**
     * 推进动画帧并处理大招的光效
     */
    public void cycleAction() {
        // Each call steps the background colour from 0x666666 to 0x333333 and then 0, so a flash
        // fades over two calls; only when no flash is fading does it check for the boss's final
        // blow and start a new one.
        iCurFrameIndex++;

        // 先处理刚有伤害时得充血
        if (GameCanvas.instance.getBGColor() == 0x666666) {
            GameCanvas.instance.setBGColor(0x333333);
        } else if (GameCanvas.instance.getBGColor() == 0x333333) {
            GameCanvas.instance.setBGColor(0);
        } else if (owner instanceof Enemy) {
            Enemy e = (Enemy) owner;
            if (e.isBossCriticalKill && // 正在放大招
                    (e.iSortID == 241 || e.iSortID == 242)) {// 龙妹的这俩id
                if (iLoseHPCounter == 10) {// 最后一次，
                    // 给一个白色充盈的效果
                    GameCanvas.instance.setBGColor(0x666666);
                }
            }
        }

        // The index wraps before getCurData, which would otherwise read past the end of frameID; a
        // bullet that ends with its animation dies here and, for the 241 or 242 boss during its
        // special, clears both special-attack flags.
        if (iCurFrameIndex >= curAction.frameNum) {
            iCurFrameIndex = 0;
            if (isActionOverDisappear) {
                isDead = true;

                // 子弹消散后清除boss身上的大招标志
                Enemy e = owner instanceof Enemy ? (Enemy) owner : null;
                if (e != null && e.isBossCriticalKill && // 正在放大招
                        (e.iSortID == 241 || e.iSortID == 242)) {// 龙妹的这俩id
                    e.isBossCriticalKill = false;
                    e.isBossCanUSeCriticalSkill = false;
                }
            }
        }
        getCurData();
    }

    /** 取得当前动作信息 */
    public void getCurData() {
        // Loads the action, then the frame it names for the current index, then that frame's
        // attack flags and bAttackType, which bulletAttack uses to choose a reaction.
        curAction = actionSet.actionDatas[iCurActionID];
        curFrame = actionSet.frameDatas[curAction.frameID[iCurFrameIndex]];
        isCurAttack = curAction.isAttack[iCurFrameIndex];
        isCurBeAttack = curAction.isBeAttack[iCurFrameIndex];
        bAttackType = curAction.bAttackType[iCurFrameIndex];
    }

    /**
     * 绘制子弹
     * <p>
     * 
     * @param g
     *            绘制用上下文
     * @param viewMapX
     *            视角在地图坐标X值
     * @param viewMapY
     *            视角在地图坐标Y值
     * @param dx
     * @param dy
     */
    public void draw(Graphics g, int viewMapX, int viewMapY, int dx, int dy) {
        if (isDead)
            return;
        // Map coordinates become screen coordinates by subtracting the view origin and adding the
        // dx, dy offset.
        int drawX = iMapX - viewMapX + dx;
        int drawY = iMapY - viewMapY + dy;
        actionSet.drawFrame(g, curFrame, drawX, drawY);
    }// draw()

    /**
     * 释放动作，背景图片资源
     */
    public void freeSprite() {
        // Releases the action set's images and drops the reference; a second call does nothing.
        if (null != actionSet) {
            actionSet.releasImg();
            actionSet = null;
        }
    }

}
