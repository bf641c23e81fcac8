package com.fenroto.client;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.map.GameMap;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback,
        ScriptProcessor {
    void cycleSpriteInStage() {
        if (!role.isCriticalKill) {
            spriteOnLayer0.removeAllElements();
            spriteOnLayer1.removeAllElements();
            spriteOnLayer2.removeAllElements();
            spriteBelowLayer0.removeAllElements();
            enemyInScreen.removeAllElements();
            bulletInScreen.removeAllElements();
            effectV.removeAllElements();
            switchV.removeAllElements();
            // Reset each frame. Any living Enemy cycled below clears it, on screen or not, so
            // switches show only once the whole stage is empty.
            isAllEnemiesKilled = true;
            for (int i = 0; i < spriteInStage.size();) {
                Sprite spr = (Sprite) spriteInStage.elementAt(i);
                if (spr == null || spr.isDead) {
                    // i is not advanced after a removal, so the next sprite shifts into this slot.
                    spriteInStage.removeElementAt(i);
                    continue;
                }
                // Types 0 and 14 are never cycled here. They are only sorted into layers.
                if (spr.bType != 0
                        && spr.bType != 14) {
                    spr.cycle();
                    if (spr instanceof Enemy) {
                        isAllEnemiesKilled = false;
                        // enemyInScreen holds every cycled enemy, including those outside the
                        // view.
                        enemyInScreen.addElement(spr);
                    }
                    if (spr.bType == 5) {
                        switchV.addElement(spr);
                    }
                }
                if (spr.isInScreen(iViewMapX, iViewMapY, SCREEN_WIDTH,
                        SCREEN_HEIGHT)) {
                    spr.isInScreen = true;
                    if (spr.iLayerIndex == 0) {
                        spriteBelowLayer0.addElement(spr);
                    } else if (spr.iLayerIndex == 1) {
                        spriteOnLayer0.addElement(spr);
                    } else if (spr.iLayerIndex == 2) {
                        spriteOnLayer1.addElement(spr);
                    } else if (spr.iLayerIndex == 3) {
                        spriteOnLayer2.addElement(spr);
                    }
                    switch (spr.bType) {
                        case 9:
                        case 10:
                        case 11:
                            // Types 9 to 11 must be Enemy instances, or this cast throws.
                            Enemy e = (Enemy) spr;
                            role.processAttack(e);
                            if (spr.bType == 10) {
                                iBossHP = ((FightSprite) spr).iHP;
                                if (iBossHP > 0) {
                                    iBossMaxHP = ((Enemy) spr).iMaxHP;
                                    isDrawBossHpBar = true;
                                }
                                // An invisible boss hides the bar even while it has HP left.
                                if (e.isInvisible) {
                                    isDrawBossHpBar = false;
                                }
                            }
                            break;
                        case 15:
                            bulletInScreen.addElement(spr);
                            break;
                        case 16:
                            effectV.addElement(spr);
                            break;
                    }
                } else {
                    spr.isInScreen = false;
                    switch (spr.bType) {
                        case 14:
                            if (role.famulus != null) {
                                role.famulus.transfer();
                            }
                            break;
                        case 15:
                            // Bullets that leave the view are removed on the next pass.
                            spr.isDead = true;
                            break;
                    }
                }
                i++;
            }
            if (isAllEnemiesKilled) {
                for (int i = 0; i < switchV.size(); i++) {
                    Sprite me = (Sprite) switchV.elementAt(i);
                    me.isInvisible = false;
                }
            }
        } else if (role.bActID == 25 || role.bActID == 24
                && role.iCurFrameIndex >= 34) {
            for (int i = 0; i < fightElement.size();) {
                Sprite spr = (Sprite) fightElement.elementAt(i);
                spr.cycle();
                if (spr instanceof Enemy) {
                    role.processAttack((Enemy) spr);
                    if (spr.bType == 10) {
                        iBossHP = ((FightSprite) spr).iHP;
                        if (iBossHP > 0) {
                            iBossMaxHP = ((Enemy) spr).iMaxHP;
                            isDrawBossHpBar = true;
                        }
                    }
                }
                if (spr.isDead) {
                    fightElement.removeElementAt(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Go over all the sprites in the stage, cycle them, sort the visible ones
     * onscreen into their layers, then check if there is a collision between
     * the role and each enemy
     */
    private void refreshSpriteInScreen() {
        // The layer lists are rebuilt from scratch each call. A sprite whose iLayerIndex is
        // outside 0..3 lands in none of them.
        spriteBelowLayer0.removeAllElements();
        spriteOnLayer0.removeAllElements();
        spriteOnLayer1.removeAllElements();
        spriteOnLayer2.removeAllElements();
        for (int i = 0; i < spriteInStage.size();) {
            Sprite me = (Sprite) spriteInStage.elementAt(i);
            if (me == null || me.isDead) {
                spriteInStage.removeElementAt(i);
                continue;
            } else if (me.ID != -2) {
                me.cycle();
            }

            // Invisible sprites stay in the stage but are neither drawn nor tested for attacks.
            if (me.isInvisible) {
                i++;
                continue;
            }

            if (me.isInScreen(iViewMapX, iViewMapY, SCREEN_WIDTH, SCREEN_HEIGHT)) {
                if (me.iLayerIndex == 0) {
                    spriteBelowLayer0.addElement(me);
                } else if (me.iLayerIndex == 1) {
                    spriteOnLayer0.addElement(me);
                } else if (me.iLayerIndex == 2) {
                    spriteOnLayer1.addElement(me);
                } else if (me.iLayerIndex == 3) {
                    spriteOnLayer2.addElement(me);
                }

                if (me instanceof Enemy) {
                    Enemy e = (Enemy) me;
                    role.processAttack(e);
                }

                if (me instanceof Role && me.bActState != 0) {
                    moveSpriteByStep(me, 10, 5);
                }
            }
            i++;
        }
    }

    public int calcEnemyExp(Enemy fs) {
        // For example, level 5 gives 5*5*5+10 = 135, under the cap of 500. Level 40 gives 8010,
        // capped to 4000.
        int exp = fs.sLevel * fs.sLevel * 5 + 10;
        if (exp > fs.sLevel * 100) {
            exp = fs.sLevel * 100;
        }
        exp = fs.enemyData.sExpCoefficient * exp / 100;
        if (isExpRoom) {
            exp <<= 1;
        }
        exp *= bExpCoefficientBySMS;

        // Enemies above the role's level give more exp, those below give less
        int levelCoefficient = (fs.sLevel - role.sLevel) * 10 + 100;
        if (levelCoefficient > 200) {
            levelCoefficient = 200;
        } else if (levelCoefficient < 10) {
            levelCoefficient = 10;
        }
        exp = exp * levelCoefficient / 100;
        // Adds a random offset of about 5% either way. Below an exp of 20 the lower bound
        // truncates to 0.
        return exp + Tool.getNextRnd(exp * -5 / 100, exp * 5 / 100 + 1);
    }

    void processEnemyDie(FightSprite fs) {
        if (fs.bType == 10) {
            isDrawBossHpBar = false;
            if (!role.isCriticalKill) {
                fs.act((byte) 3);
            }
        }
        dropItem((Enemy) fs);
        role.addExp(calcEnemyExp((Enemy) fs));
        processTask(fs);
    }

    private void processTask(FightSprite fs) {
        for (int i = 0; i < taskV.size(); i++) {
            Task task = (Task) taskV.elementAt(i);
            int m;
            // Kills count only while the current stage is one of the task's stages.
            for (m = 0; m < task.iStageID.length; m++) {
                if (iCurrentStageID == task.iStageID[m]) {
                    for (int j = 0; j < task.iEnemyID.length; j++) {
                        if (fs.iSortID == task.iEnemyID[j] && task.iEnemyNum[j] > 0) {
                            task.iEnemyNum[j]--;
                        }
                    }
                }
            }
            boolean isAchieve = true;
            for (m = 0; m < task.iEnemyNum.length; m++) {
                // A task with no enemy counts is achieved on the first kill of any enemy.
                if (task.iEnemyNum[m] > 0) {
                    isAchieve = false;
                }
            }
            if (isAchieve) {
                taskV.removeElementAt(i);
                // Steps back so the loop does not skip the task that shifted into slot i.
                i--;
                // While a skill is running, the script is stored and the call is deferred until
                // the skill ends.
                if (role.bActState != 0 && role.bActState != 2) {
                    // Run the task script once the current skill is over
                    isWaitforSkillOver = true;
                    taskOverScript = task.taskOverScript;
                    isToLoading = task.isLoading;
                } else {
                    role.initAct();
                    script_call(task.taskOverScript, task.isLoading);
                }
            }
        }
    }

    public static int SCREEN_WIDTH = 533;
    public static int SCREEN_HEIGHT = 320;
    Vector keyV;
    private StyledText message;
    private StyledText UIST;
    private Vector messageSet;
    private Vector messageTypeSet;
    private Vector messageDurationSet;
    private byte messageType;
    long lMessageTimeMills;
    long lSleepTimeMills;

    // 下面是script字段
    private byte scriptState;

    /**
     * The map cell the role stood in at the last script check
     */
    private int iRolePreCellX;
    private int iRolePreCellY;

    public GameMap map;
    public Role role;
    Vector taskV;
    public int iCurrentStageID;
    boolean isWaitforSkillOver;

    /**
     * Calls the map script of the cell the role has just moved into.
     */
    private void checkScript() {
        if (scriptState == 0) {
            // The cell is taken at the centre of the feet. For example, iMapX 100 with footWidth
            // 20 and cell width 16 gives (100+10)/16 = 6.
            int rlCellX = (role.iMapX + (role.iFootWidth >> 1)) / map.sCellWidth;
            int rlCellY = (role.iMapY + (role.iFootHeight >> 1)) / map.sCellHeight;
            String scriptFile;
            // Scripts fire only on entering a new cell, so standing still does not retrigger them.
            if (rlCellX != iRolePreCellX || rlCellY != iRolePreCellY) {
                iRolePreCellX = rlCellX;
                iRolePreCellY = rlCellY;
                scriptFile = getMapScript(rlCellX, rlCellY);
                if (scriptFile != null) {
                    script_call(scriptFile, false);
                }
            }
        }

    }

    private int curKey;

    private void cycleRole() {
        if (!role.isInvisible) {
            role.cycle();

            curKey = -1;
            if (!role.isLocked && !keyV.isEmpty()) {
                // The last key in keyV is the most recently pressed one.
                curKey = ((Byte) keyV.lastElement()).byteValue();
                switch (curKey) {
                    case 0:
                        if (role.bActState == 0) {
                            role.setDir((byte) 2);
                            role.act((byte) 1);
                        }
                        break;
                    case 1:
                        if (role.bActState == 0) {
                            role.setDir((byte) 3);
                            role.act((byte) 1);
                        }
                        break;
                    case 2:
                        if ((role.bActID >= 7 && role.bActID <= 10)
                                || role.bActID == 2) {
                            if (role.isFaceToTheRight) {
                                role.act((byte) 4);
                                // The key is consumed so act 4 starts once, not every frame the
                                // key is held.
                                keyV.removeElementAt(keyV.size() - 1);
                            }
                        } else {
                            if (role.bActState == 0) {
                                role.setDir((byte) 0);
                                role.act((byte) 1);
                            }
                        }
                        break;
                    case 3:
                        if ((role.bActID >= 7 && role.bActID <= 10)
                                || role.bActID == 2) {
                            if (!role.isFaceToTheRight) {
                                role.act((byte) 4);
                                keyV.removeElementAt(keyV.size() - 1);
                            }
                        } else {
                            if (role.bActState == 0) {
                                role.setDir((byte) 1);
                                role.act((byte) 1);
                            }
                        }
                        break;
                    case 4:
                        // Firing is ignored while the role is busy with an act numbered 11 or
                        // above.
                        if ((role.bActState != 0 && role.bActID >= 11))
                        {
                            break;
                        }
                        role.fire();
                        break;
                }
            }
            moveSpriteByStep(role, 10, 5);
            basicTurtorialKeyResponse();
            moveScreen();

            if (iFireCounter < 6) {
                iFireCounter++;
            }
            // Once the counter reaches 3, the attack index returns to 0. The cap of 6 keeps the
            // counter bounded.
            if (iFireCounter >= 3) {
                role.iAttackIndex = 0;
            }
        }
    }

    boolean isExitGameMenu;
    private byte bMenuIndex;
    private int iExpIncrease;
    boolean isFlashEffect;
    byte bFlashCounter;
    private boolean isSkillPreview;
    private byte bSkillPreviewIndex;
    private byte bMiscellaneousType;

    void cycleGameMenu() {
        if (isExitGameMenu) {
            // The menu stays up for bExitCounter more frames before switching to state 12.
            if (bExitCounter > 0) {
                bExitCounter--;
            } else {
                isExitGameMenu = false;
                bMenuIndex = 0;
                bGameState = 12;
                UIST = null;
            }
        }

        if (UIST != null) {
            UIST.cycle();
        }

        cycleScrollInfo();

        if (iExpIncrease > 0) {
            // Moves one fifteenth of the level-up exp per frame, so an empty bar fills in about 15
            // frames. For example, iLevelUpExp 300 moves 20 per frame.
            int temp = role.famulus.iLevelUpExp / 15;
            if (iExpIncrease >= temp) {
                if (role.famulus.iCurrentExp <= role.famulus.iLevelUpExp - temp) {
                    iExpIncrease -= temp;
                    role.famulus.iCurrentExp += temp;
                } else {
                    // Fills the bar exactly and keeps the remainder for the next level.
                    iExpIncrease -= role.famulus.iLevelUpExp - role.famulus.iCurrentExp;
                    role.famulus.iCurrentExp = role.famulus.iLevelUpExp;
                    if (role.famulus.isLevelUpContinue()) {
                        isFlashEffect = true;
                        bFlashCounter = 0;
                    } else {
                        // With no further level possible, the leftover is taken off the displayed
                        // total and dropped.
                        iTotalIncreaseExp -= iExpIncrease;
                        iExpIncrease = 0;
                    }
                }
            } else {
                if (role.famulus.iCurrentExp <= role.famulus.iLevelUpExp - iExpIncrease) {
                    role.famulus.iCurrentExp += iExpIncrease;
                    iExpIncrease = 0;
                } else {
                    iExpIncrease -= role.famulus.iLevelUpExp - role.famulus.iCurrentExp;
                    role.famulus.iCurrentExp = role.famulus.iLevelUpExp;
                    if (role.famulus.isLevelUpContinue()) {
                        isFlashEffect = true;
                        bFlashCounter = 0;
                    } else {
                        iTotalIncreaseExp -= iExpIncrease;
                        iExpIncrease = 0;
                    }
                }
            }
            if (iExpIncrease == 0) {
                feedOver();
            }
        }

        // The flash lasts five frames, counter 0 to 4.
        if (isFlashEffect) {
            if (bFlashCounter < 4) {
                bFlashCounter++;
            } else {
                bFlashCounter = 0;
                isFlashEffect = false;
            }
        }

        if (isSkillPreview) {
            int frameNum;
            // Skills below 9 use action 12 + index. Others play a miscellaneous action followed by
            // action 21, so their frame counts add up.
            if (role.bSkillIndex < 9) {
                frameNum = role.actionSet.actionDatas[role.bSkillIndex + 12].frameNum - 1;
            } else {
                frameNum = role.miscellaneousAS.actionDatas[bMiscellaneousType].frameNum
                        + role.actionSet.actionDatas[21].frameNum - 1;
            }
            if (bSkillPreviewIndex < frameNum) {
                bSkillPreviewIndex++;
            } else {
                bSkillPreviewIndex = 0;
                isSkillPreview = false;
            }
        }

    }

    /**
     * Cycle the current message and show the next queued one when its time is up
     */
    void cycleMessage() {
        if (message != null) {
            message.cycle();
        }
        // A zero sleep time means no message is being timed.
        if (lSleepTimeMills > 0) {
            // Time advances by a fixed step per update, not by wall clock.
            lMessageTimeMills += MILLIS_PRE_UPDATE;
            if (lMessageTimeMills >= lSleepTimeMills) {
                message = null;
                lMessageTimeMills = 0;
                // Once the queue is empty, the previous state returns and the script state is set
                // to 3.
                if (messageSet.isEmpty()) {
                    lSleepTimeMills = 0;
                    returnPreState();
                    setScriptState((byte) 3);
                } else {
                    // messageSet, messageTypeSet and messageDurationSet are parallel queues. Each
                    // entry must be added to all three and removed from all three.
                    message = (StyledText) messageSet.firstElement();
                    messageSet.removeElementAt(0);
                    messageType = ((Byte) messageTypeSet.firstElement()).byteValue();
                    messageTypeSet.removeElementAt(0);
                    lSleepTimeMills = ((Integer) messageDurationSet.firstElement()).intValue();
                    messageDurationSet.removeElementAt(0);
                }
            }
        }
    }

    /**
     * Checks the passable cells ahead of the role on both sides and tells
     * which way to turn, or 0 for none
     */
    private int getAutoDir() {
        int i = 0;
        int x = (role.iMapX + role.iFootWidth / 2) / map.sCellWidth;
        int y = (role.iMapY + role.iFootHeight / 2) / map.sCellHeight;
        int first = 0;
        int second = 0;
        int i1;
        for (i1 = 0; i1 < autoDirSet[role.bCurDir][0].length; i1++) {
            int temX = x + autoDirSet[role.bCurDir][0][i1][0];
            int temY = y + autoDirSet[role.bCurDir][0][i1][1];
            if (temX >= 0 && temY >= 0 && temX < map.sCellXCount && temY < map.sCellYCount
                    && map.canBlockPass(temX, temY)) {
                // The weight is indexed by position, so each side of autoDirSet lists at most four
                // offsets, one per entry of value.
                first += value[i1];
            }
        }
        for (i1 = 0; i1 < autoDirSet[role.bCurDir][1].length; i1++) {
            int temX = x + autoDirSet[role.bCurDir][1][i1][0];
            int temY = y + autoDirSet[role.bCurDir][1][i1][1];
            if (temX >= 0 && temY >= 0 && temX < map.sCellXCount && temY < map.sCellYCount
                    && map.canBlockPass(temX, temY)) {
                second += value[i1];
            }
        }
        // Returns 0 unless one side scores at least 11. The weights 4+2+1 only reach 7, so the
        // 8-weighted first cell must be passable. For example, cells 0, 2 and 3 passable gives
        // 8+2+1 = 11. A tie favours the first side (-1).
        return first >= 11 || second >= 11 ? first >= second ? -1 : 1 : i;
    }

    int iFireCounter;
    /**
     * Show the total increased exp during feeding pet time
     */
    int iTotalIncreaseExp;
    /**
     * Coefficient of the exp gained by killing enemies
     */
    private byte bExpCoefficientBySMS;
    byte bExitCounter;
    boolean isToLoading;
    String taskOverScript;
    boolean isAllEnemiesKilled;
    boolean isExpRoom;
    public boolean isDrawBossHpBar;

    public int iBossHP;
    public int iBossMaxHP;
    private byte bGameState;

    /**
     * The coordinates of the upper-left corner of the View window, The unit of
     * of the x coordinate is pixels
     */
    public int iViewMapX;
    public int iViewMapY;

    private Vector spriteInStage = new Vector(80, 10);

    private Vector spriteBelowLayer0 = new Vector(5, 2);
    private Vector spriteOnLayer0 = new Vector(5, 2);
    private Vector spriteOnLayer1 = new Vector(5, 2);
    private Vector spriteOnLayer2 = new Vector(5, 2);
    public Vector enemyInScreen = new Vector(10, 5);
    public Vector bulletInScreen = new Vector(20, 5);
    public Vector effectV = new Vector(10, 2);
    public Vector fightElement = new Vector(10, 2);
    private Vector switchV = new Vector(5);

    /**
     * Nearer cells weigh more: 8, 4, 2, 1 for offsets 0 to 3 of each side in autoDirSet.
     */
    private static final int[] value = new int[]{8, 4, 2, 1};
    public static final int[][][][] autoDirSet;

    public static int MILLIS_PRE_UPDATE;

}
