package com.fenroto.client;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenroto.common.Common;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;
import com.fenroto.script.Array;
import com.fenroto.script.Bool;
import com.fenroto.script.DataType;
import com.fenroto.script.Int;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

/**
 * Canvas that also serves as the script library: the interpreter invokes call() with a numeric
 * method ID, and this class runs the matching game action and keeps the state those actions touch.
 */
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback,
        ScriptProcessor {
    /**
     * Static, so the value set by cdTimeControl is shared by every instance rather than held per
     * canvas.
     */
    static boolean cdTime;
    public static Font font;
    /**
     * Static, set through bloodControl; like cdTime it is shared across instances.
     */
    static boolean turnOn;
    private byte bRecordIndex;
    Bag bag;
    int iMissionStageIndex;
    boolean isAllEnemiesKilled;
    private boolean isDropItem;
    boolean isDurabilityToZero;
    boolean isExpRoom;
    boolean isFalseKeyResponse;
    private boolean isIntroduct;
    public boolean isKeyLocked;
    private boolean isMaximumPower;
    public Role role;
    private String stageName;
    private String currentBGMusic;
    private String[] recordNames;
    private byte bExpCoefficientBySMS;
    Interpreter script;

    @Override
    public DataType call(Vector para, int methodID) throws Exception {
        switch (methodID) {
            ///////////////////////////////////////////////////////////////////
            // 基础函数
            ///////////////////////////////////////////////////////////////////
            case 32:
                script_call(Interpreter.vPopStringBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 33:
                script_loadStart(Interpreter.vPopStringBack(para));
                break;
            case 35:
                script_loadMap(Interpreter.vPopStringBack(para));
                break;
            case 34:
                script_loadFinish(Interpreter.vPopBooleanBack(para));
                break;
            case 36:
                script_setMapScript(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        Interpreter.vPopStringBack(para));
                break;
            case 37:
                script_delMapScript(Interpreter.vPopStringBack(para));
                break;
            case 38:
                script_initRole(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        getDir(Interpreter.vPopStringBack(para)));
                break;
            case 39:
                script_talk(Interpreter.vPopStringBack(para), Interpreter.vPopStringBack(para),
                        Interpreter.vPopStringBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 40:
                script_showMessage(Interpreter.vPopStringBack(para), Interpreter.vPopIntBack(para));
                break;
            case 41:
                script_showText(Interpreter.vPopStringBack(para));
                break;
            case 42:
                // The track restarts only when the name changes, so calling this again with the
                // current track leaves it playing.
                String s = Interpreter.vPopStringBack(para);
                if (!s.equals(currentBGMusic)) {
                    currentBGMusic = s;
                    playMusic();
                }
                break;
            case 43:
                script_stopMusic();
                break;
            case 44: {
                int iID = Interpreter.vPopIntBack(para);
                int iInMap = Interpreter.vPopIntBack(para);
                int iFlag = Interpreter.vPopIntBack(para);
                boolean isSave = Interpreter.vPopBooleanBack(para);
                script_setMapFlag(iID,
                        iInMap, iFlag, isSave);
                break;
            }
            case 45:
                String str = Interpreter.vPopStringBack(para);
                Array choiceArr = (Array) Interpreter.vPopBack(para);
                boolean bNeedYes = Interpreter.vPopBooleanBack(para);
                script_showChoice(str, choiceArr, bNeedYes);
                break;
            case 46:
                return new Int(getLastChoice());
            case 47:
                script_initFamulus(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        getDir(Interpreter.vPopStringBack(para)));
                break;
            case 48:
                script_addSprite(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        getDir(Interpreter.vPopStringBack(para)), Interpreter.vPopIntBack(para),
                        Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para));
                break;
            case 49:
                script_delSprite(Interpreter.vPopIntBack(para));
                break;
            case 50: {
                int id = Interpreter.vPopIntBack(para);
                byte dir = getDir(Interpreter.vPopStringBack(para));
                script_setDir(id, dir);
                break;
            }
            case 51:
                script_moveRole(getDir(Interpreter.vPopStringBack(para)), Interpreter.vPopIntBack(para),
                        Interpreter.vPopIntBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 52:
                script_moveSprite(Interpreter.vPopIntBack(para), getDir(Interpreter.vPopStringBack(para)),
                        Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para));
                break;
            case 53: {
                Array spriteIDs = (Array) Interpreter.vPopBack(para);
                byte moveDir = getDir(Interpreter.vPopStringBack(para));
                int left = Interpreter.vPopIntBack(para);
                int moveStep = Interpreter.vPopIntBack(para);
                script_moveSprtes(spriteIDs, moveDir, left, moveStep);
                break;
            }
            case 54: {
                Array spriteIDs = (Array) Interpreter.vPopBack(para);
                Array dirs = (Array) Interpreter.vPopBack(para);
                Array steps = (Array) Interpreter.vPopBack(para);
                Array delays = (Array) Interpreter.vPopBack(para);
                script_moveSpritesEach(spriteIDs, dirs, steps, delays);
                break;
            }
            case 55: {
                int spriteID = Interpreter.vPopIntBack(para);
                String script = Interpreter.vPopStringBack(para);
                int eventType = Interpreter.vPopIntBack(para);
                script_setSpriteScript(spriteID, script, eventType);
                break;
            }
            case 56: {
                int spriteID = Interpreter.vPopIntBack(para);
                int eventType = Interpreter.vPopIntBack(para);
                script_delSpriteScript(spriteID, eventType);
                break;
            }
            case 57: {
                int spriteID = Interpreter.vPopIntBack(para);
                boolean isEnter = Interpreter.vPopBooleanBack(para);
                script_setSpriteDisappear(spriteID, isEnter);
                break;
            }
            case 58: {
                int spriteID = Interpreter.vPopIntBack(para);
                int x = Interpreter.vPopIntBack(para);
                int y = Interpreter.vPopIntBack(para);
                boolean isForceToMove = Interpreter.vPopBooleanBack(para);
                boolean isNPCUsable = Interpreter.vPopBooleanBack(para);
                int actionIndex = Interpreter.vPopIntBack(para);
                script_setSpriteAction(spriteID, x, y, isForceToMove, isNPCUsable, actionIndex);
                break;
            }
            case 59: {
                int spriteID = Interpreter.vPopIntBack(para);
                script_initSpriteAction(spriteID);
                break;
            }
            case 60: {
                int spriteID = Interpreter.vPopIntBack(para);
                int moveType = Interpreter.vPopIntBack(para);
                setSpriteMove(spriteID, moveType);
                break;
            }
            case 61: {
                int spriteID = Interpreter.vPopIntBack(para);
                int dir = Interpreter.vPopIntBack(para);
                int type = Interpreter.vPopIntBack(para);
                script_setSpriteFace(spriteID, dir, type);
                break;
            }
            case 62: {
                int spriteID = Interpreter.vPopIntBack(para);
                int level = Interpreter.vPopIntBack(para);
                script_setEnemyLevel(spriteID, level);
                break;
            }
            case 63: {
                int spriteID = Interpreter.vPopIntBack(para);
                boolean isNPCNPCAttack = Interpreter.vPopBooleanBack(para);
                script_lockSprite(spriteID, isNPCNPCAttack);
                break;
            }
            case 64: {
                int moveDir = Interpreter.vPopIntBack(para);
                int moveStep = Interpreter.vPopIntBack(para);
                int moveDelay = Interpreter.vPopIntBack(para);
                boolean isChangeAreaWhileMoveFinish = Interpreter.vPopBooleanBack(para);
                setScreenMove(moveDir, moveStep, moveDelay, isChangeAreaWhileMoveFinish);
                break;
            }
            case 65: {
                int delay = Interpreter.vPopIntBack(para);
                boolean isToRole = Interpreter.vPopBooleanBack(para);
                script_screenMoveBack(delay, isToRole);
                break;
            }
            case 66: {
                int posX = Interpreter.vPopIntBack(para);
                int posY = Interpreter.vPopIntBack(para);
                int delay = Interpreter.vPopIntBack(para);
                boolean isChangeAreaWhileMoveFinish = Interpreter.vPopBooleanBack(para);
                script_screenMoveTo(posX, posY, delay, isChangeAreaWhileMoveFinish);
                break;
            }
            case 67: {
                int screenPosX = Interpreter.vPopIntBack(para);
                int screenPosY = Interpreter.vPopIntBack(para);
                setScreenPos(screenPosX, screenPosY);
                break;
            }
            case 68: {
                boolean isStay = Interpreter.vPopBooleanBack(para);
                setScreenStay(isStay);
                break;
            }
            case 69: {
                int mode = Interpreter.vPopIntBack(para);
                int delay = Interpreter.vPopIntBack(para);
                setVibrate(mode, delay);
                break;
            }
            case 70:
                stopVibrate();
                break;
            case 72: {
                int areaIndex = Interpreter.vPopIntBack(para);
                initGameMap(areaIndex);
                break;
            }
            case 73: {
                String tip = Interpreter.vPopStringBack(para);
                script_tip(tip);
                break;
            }
            case 74: {
                int propID = Interpreter.vPopIntBack(para);
                return new Int(getPropNum(propID));
            }
            case 75: {
                int propID = Interpreter.vPopIntBack(para);
                int number = Interpreter.vPopIntBack(para);
                script_delProp(propID, number);
                break;
            }
            case 76: {
                script_showStageName();
                break;
            }
            case 77: {
                setRoleLevel(Interpreter.vPopIntBack(para));
                break;
            }
            case 78:
                isExpRoom = true;
                break;
            case 79:
                script_useSkill(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para));
                break;
            case 80:
                script_addMoney(Interpreter.vPopIntBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 81:
                script_addProp(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        Interpreter.vPopBooleanBack(para));
                break;
            case 82:
                isDropItem = Interpreter.vPopBooleanBack(para);
                break;
            case 83:
                script_addEquip(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para),
                        Interpreter.vPopBooleanBack(para));
                break;
            case 84:
                script_delEquip(Interpreter.vPopIntBack(para));
                break;
            case 85:
                script_putOnEquip(Interpreter.vPopIntBack(para));
                break;
            case 86:
                script_takeOffEquip();
                break;
            case 87:
                initReinforce();
                break;
            case 89: {
                Array id1 = (Array) Interpreter.vPopBack(para);
                Array content1 = (Array) Interpreter.vPopBack(para);
                Array input1 = (Array) Interpreter.vPopBack(para);
                String oper = Interpreter.vPopStringBack(para);
                boolean isToLoading = Interpreter.vPopBooleanBack(para);
                script_setTask(id1, content1, input1, oper, isToLoading);
            }
            break;
            case 90: {
                String taskID = Interpreter.vPopStringBack(para);
                String task = Interpreter.vPopStringBack(para);
                Array taskFinishScriptNames = (Array) Interpreter.vPopBack(para);
                boolean isFinish = Interpreter.vPopBooleanBack(para);
                script_setMissionText(taskID, task, taskFinishScriptNames, isFinish);
            }
            break;
            case 91:
                addDropInfo(Interpreter.vPopStringBack(para));
                break;
            case 92:
                addScrollInfo(Interpreter.vPopStringBack(para));
                break;
            case 93: {
                String message = Interpreter.vPopStringBack(para);
                boolean isFrontShow = Interpreter.vPopBooleanBack(para);
                int startPosition = Interpreter.vPopIntBack(para);
                int endPosition = Interpreter.vPopIntBack(para);
                String text = Interpreter.vPopStringBack(para);
                int timeBycaptue = Interpreter.vPopIntBack(para);
                script_blackScreenMessage(message, isFrontShow,
                        startPosition, endPosition, text, timeBycaptue);
            }
            break;
            case 94:
                setScreenStayDuration(Interpreter.vPopIntBack(para));
                break;
            case 95:
                sleep(Interpreter.vPopIntBack(para));
                break;
            case 96:
                closeGameMenu();
                break;
            case 97:
                script_hideUI(Interpreter.vPopBooleanBack(para));
                break;
            case 99:
                initShop(Interpreter.vPopIntBack(para));
                break;
            case 100:
                script_addFamulus(Interpreter.vPopIntBack(para));
                break;
            case 101:
                // The role's action is reset on every call, whether the flag locks or unlocks the
                // keys.
                isKeyLocked = Interpreter.vPopBooleanBack(para);
                role.initAct();
                break;
            case 102:
                // The injected press is handled at once and then cleared, so it acts exactly once
                // and does not carry into later key polling.
                Common.setKeyPressed(Interpreter.vPopIntBack(para));
                handleKeyPressed();
                Common.clearKeyPressedStates();
                break;
            case 103: {
                int btnid = Interpreter.vPopIntBack(para);
                // Maps a button index to a key code: 0 and 1 both give 9, and 2 gives 10.
                int[] idToKeymap = {9, 9, 10};
                Common.setKeyPressed(idToKeymap[btnid]);
                handleKeyPressed();
                Common.clearKeyPressedStates();
                break;
            }
            case 104:
                // The slot's display name is updated before the name list is saved, and the
                // progress itself goes to the same slot index.
                recordNames[bRecordIndex] = stageName;
                saveRecordNames("TheSoulOfTheSwordTitle");
                saveRecord(bRecordIndex);
                addScrollInfo("已保存当前进度。");
                break;
            case 105:
                script_gameEnd();
                break;
            case 106:
                script_checkKeyCode(Interpreter.vPopIntBack(para));
                break;
            case 107:
                return new Bool(isFalseKeyResponse);
            case 108:
                script_checkKeyResponse((Array) Interpreter.vPopBack(para), Interpreter.vPopIntBack(para));
                break;
            case 109:
                loadMapBackgroundRes(Interpreter.vPopStringBack(para));
                break;
            case 110:
                script_setGuideArrow(Interpreter.vPopIntBack(para));
                break;
            case 111:
                return new Bool(isAllEnemiesKilled);
            case 114:
                script_removeFamulus();
                break;
            case 118:
                script_setMissionSign(Interpreter.vPopIntBack(para), Interpreter.vPopIntBack(para));
                break;
            case 119:
                return new Int(role.sLevel);
            case 120: {
                int index = Interpreter.vPopIntBack(para);
                if (index == 3) {
                    // With index 3 and the stages still locked, the SMS purchase screen opens and
                    // the script pauses until the purchase flow resumes it.
                    if (!isOpenAllStage) {
                        initSMS(3);
                        script.pause();
                    } else {
                        isOpenAllStage = true;
                        if (script != null) {
                            setScriptState((byte) 3);
                        }
                    }
                }
                if (index == 1) {
                    // Index 1 only shows a hint, and only while the experience multiplier is below
                    // 4.
                    if (bExpCoefficientBySMS < 4) {
                        script_showMessage("升级过慢，可到商城购买多倍经验。", 0);
                    }
                }
                break;
            }
            case 121:
                return new Bool(isSendSMSSuccess());
            case 122:
                script_loadSkillRes(Interpreter.vPopIntBack(para));
                break;
            case 123:
                script_swordDestroyed();
                break;
            case 124:
                script_setDurabilityNonLoss(Interpreter.vPopBooleanBack(para));
                break;
            case 125:
                isMaximumPower = Interpreter.vPopBooleanBack(para);
                // Full power sets EP to 1000, while cases 151 and 152 test for and set 2000.
                role.sEP = 1000;
                break;
            case 126:
                script_bossCriticalKill(Interpreter.vPopIntBack(para));
                break;
            case 127:
                integrate();
                break;
            case 128:
                script_criticalKill(Interpreter.vPopBooleanBack(para));
                break;
            case 129:
                breakSkill();
                break;
            case 130:
                return new Bool(isDurabilityToZero());
            case 131:
                timeIn(Interpreter.vPopIntBack(para),
                        Interpreter.vPopStringBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 132:
                timePause();
                break;
            case 133:
                timeContinue();
                break;
            case 134:
                timeOut();
                break;
            case 135:
                repair();
                break;
            case 136:
                recover();
                break;
            case 137:
                return new Int(getCostOfRepair());
            case 144:
                return new Bool(role.iHP < role.iFinalHP);
            case 145:
                return new Bool(role.isIntegrate);
            case 146:
                script_addExp(Interpreter.vPopIntBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 147:
                script_setFamulusLevel(Interpreter.vPopIntBack(para));
                break;
            case 148:
                initEquipPreview(Interpreter.vPopIntBack(para),
                        Interpreter.vPopIntBack(para), Interpreter.vPopBooleanBack(para));
                break;
            case 149:
                iMissionStageIndex = Interpreter.vPopIntBack(para);
                break;
            case 150:
                setAreaIndex(Interpreter.vPopIntBack(para));
                break;
            case 151:
                return new Bool(role.sEP == 2000);
            case 152:
                role.sEP = 2000;
                break;
            case 153:
                return new Int(role.famulus.sLevel);
            case 154:
                isIntroduct = Interpreter.vPopBooleanBack(para);
                break;
            case 155:
                return new Int(bag.iMoney);
            case 156:
                bloodControl(Interpreter.vPopBooleanBack(para));
                break;
            case 157:
                cdTimeControl(Interpreter.vPopBooleanBack(para));
                break;
            default:
                // The ID is printed in hex, so ID 200 shows as "c8".
                throw new Exception("No Such Func In Lib: " + Integer.toHexString(methodID));
        }

        return null;
    }

    /**
     * Only stores the flag in the shared static; other code reads turnOn.
     */
    void bloodControl(boolean isTurnOn){
        turnOn = isTurnOn;
    }

    void cdTimeControl(boolean isCdTime){
        cdTime = isCdTime;
    }

    boolean isDurabilityNonLoss;

    /**
     * The active weapon's durability is refilled whichever value the flag gets. When integrated
     * that weapon is the famulus, otherwise the equipped item.
     */
    void script_setDurabilityNonLoss(boolean isNonLoss) {
        this.isDurabilityNonLoss = isNonLoss;
        if (role.isIntegrate) {
            role.famulus.iCurDurability = role.famulus.iFinalDurability;
        } else {
            role.equip.iCurDurability = role.equip.iFinalDurability;
        }
    }

    /**
     * Sets HP to the current maximum, so any HP above iFinalHP is lowered to it.
     */
    void recover() {
        role.iHP = role.iFinalHP;
        addScrollInfo("气血恢复为满值。");
    }

    /**
     * Cached by getCostOfRepair; repair() and getRepairInfo() read this cached value and do not
     * recompute it.
     */
    int iCostOfRepair;
    /**
     * Each damaged item costs a flat 500 plus one tenth of its lost durability, summed before
     * dividing. For example, losses of 30, 0 and 120 give 2 damaged items and 150 lost points:
     * 2*500 + 150/10 = 1015. Items at full durability add nothing, and an empty bag costs 0.
     */
    int getCostOfRepair() {

        int durabilityVariance = 0;
        int destroyedNum = 0;
        int temp;
        Equip equip;

        for (int i = 0; i < bag.equipV.size(); i++) {
            equip = (Equip) bag.equipV.elementAt(i);
            temp = equip.iFinalDurability - equip.iCurDurability;
            // Only a positive gap counts, so an item above its final durability neither lowers the
            // cost nor counts as damaged.
            if (temp > 0) {
                durabilityVariance += temp;
                destroyedNum++;
            }
        }

        iCostOfRepair = destroyedNum * 500 + durabilityVariance / 10;
        return iCostOfRepair;
    }

    String getRepairInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("是否花费");
        // Splits the cost at 10000 silver per gold. 25300 reads "2金5300银", 20000 reads "2金" with
        // the silver part dropped, and 800 reads "800银".
        if (iCostOfRepair / 10000 > 0) {
            sb.append(iCostOfRepair / 10000);
            sb.append("金");
            if (iCostOfRepair % 10000 > 0) {
                sb.append(iCostOfRepair % 10000);
                sb.append("银");
            }
        } else {
            sb.append(iCostOfRepair);
            sb.append("银");
        }

        sb.append("修理全部武器？");
        return sb.toString();
    }

    /**
     * Charges the cost cached by the last getCostOfRepair call, so that call must come first or a
     * stale amount is used. When money is short, nothing is charged and no durability changes.
     */
    void repair() {
        if (bag.iMoney >= iCostOfRepair) {
            bag.iMoney -= iCostOfRepair;
            for (int i = 0; i < bag.equipV.size(); i++) {
                Equip equip = (Equip) bag.equipV.elementAt(i);
                equip.iCurDurability = equip.iFinalDurability;
            }

            script_showMessage("修理成功", 0);
        } else {
            script_showMessage("银两不足", 0);
            return;
        }
    }

    public boolean isDurabilityToZero() {
        // Checks the weapon currently in use: the famulus while integrated, otherwise the equipped
        // item.
        return role.isIntegrate ? (role.famulus.iCurDurability == 0) : (role.equip.iCurDurability == 0);
    }

    /**
     * The sprite with this ID is cast to Enemy, so the ID must name an enemy. The role is locked
     * onto it before the enemy plays action 22.
     */
    public void script_bossCriticalKill(int id) {
        Enemy e = (Enemy) getSprite(id);
        role.isLocked = true;
        role.enemy = e;
        e.act((byte) 22);
        e.isBossCriticalKill = true;
    }

    public void script_loadSkillRes(int skillIndex) {
        role.loadSkillRes(skillIndex);
    }

    public void script_useSkill(int skillIndex, int level) {
        // Indices below 14 map to action index+7, so skill 5 plays action 12. Indices 14 to 21 all
        // play action 21. From 22 up no action starts, but the script skill flags below are still
        // set.
        if (skillIndex < 14) {
            role.act((byte) (skillIndex + 12 - 5));
        } else if (skillIndex < 22) {
            role.act((byte) 21);
        }

        role.isUseSkillByScript = true;
        // The level is narrowed to a byte, so values outside -128..127 wrap.
        role.bSkillLevelByScript = (byte) level;
    }

    boolean isOpenAllStage;

    private boolean isSendSMSSuccess() {
        return isOpenAllStage;
    }

    /**
     * Case-insensitive. "l", "r" and "u" give 0, 1 and 2. Every other string, "d" included, gives
     * 3.
     */
    private byte getDir(String str) {
        String s = str.toLowerCase();
        if (s.compareTo("l") == 0) {
            return 0;
        } else if (s.compareTo("r") == 0) {
            return 1;
        } else if (s.compareTo("u") == 0) {
            return 2;
        } else {
            return 3;
        }
    }

    //计时器
    long lPauseDuration;
    byte minute;
    byte second;
    int iRemainingTime;
    long lStageStartTime;
    String timeOutScript;
    boolean isLoadingAfterTimeOut;
    boolean isTimeIn;
    /**
     * Remaining seconds = total minus elapsed wall time, with paused time taken out. For example,
     * a total of 300 with 70 s elapsed and 10 s paused leaves 240, shown as 4:00.
     */
    private void cycleTimeCounter() {
        if (isTimeIn) {
            long currentTime = iRemainingTime
                    - ((System.currentTimeMillis() - lPauseDuration - lStageStartTime) / 1000);
            this.second = (byte) (currentTime % 60);
            this.minute = (byte) (currentTime / 60);

            if (currentTime <= 0) {
                // The flag is cleared before the timeout script runs, so the script fires only
                // once even if later ticks still see a non-positive time.
                isTimeIn = false;
                script_call(timeOutScript,
                        isLoadingAfterTimeOut);
            }
        }
    }

    /**
     * Starting a timer discards any earlier pause total and restarts the clock from now.
     */
    private void timeIn(int totalTime, String script, boolean isToLoading) {
        iRemainingTime = totalTime;
        timeOutScript = script;
        isLoadingAfterTimeOut = isToLoading;
        lStageStartTime = System.currentTimeMillis();
        // The reset has to happen before lStageStartTime is used, or pauses from an earlier timer
        // would be counted against this one.
        lPauseDuration = 0;
        isTimeIn = true;

        int currentTime = (int) (System.currentTimeMillis()
                - lPauseDuration - lStageStartTime) / 1000;
        int remainingTime = iRemainingTime - currentTime;
        this.second = (byte) (remainingTime % 60 == 0 ?
                0 : 60 - remainingTime % 60);
        this.minute = (byte) (remainingTime / 60);
    }

    private void timeOut() {
        isTimeIn = false;
    }


    long lPauseTime;

    /**
     * Only records when the pause began; time passes uncounted only once timeContinue adds it to
     * lPauseDuration.
     */
    private void timePause() {
        lPauseTime = System.currentTimeMillis();
    }

    private void timeContinue() {
        // Pauses add up, so several pause/continue pairs all shift the deadline.
        lPauseDuration += System.currentTimeMillis() - lPauseTime;
    }

    /**
     * Draws nothing unless a timer is running. Seconds below 10 get a leading zero, so 4 min 5 s
     * shows as "4:05".
     */
    public void drawRemainingTime(Graphics g, int x, int y) {
        if (isTimeIn) {
            int width = font.stringWidth("剩余时间 ");
            Tool.drawString(g,"剩余时间 ", x, y,
                    0xff0000, 0xFFFFFFFF);
            StringBuffer sb = new StringBuffer("");
            sb.append(minute);
            sb.append(":");
            if (second < 10) {
                sb.append("0");
            }
            sb.append(second);
            Tool.drawString(g,sb.toString(), x + width, y,
                    0x000000, 0xFFFFFFFF);
        }
    }
}
