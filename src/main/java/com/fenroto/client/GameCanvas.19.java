package com.fenroto.client;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.AttributeData;
import com.fenroto.client.data.EnemyData;
import com.fenroto.client.data.SkillData;
import com.fenroto.client.data.SpriteBaseData;
import com.fenroto.common.Font;
import com.fenroto.common.Tool;
import com.fenroto.script.Bool;
import com.fenroto.script.Int;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import com.fenroto.script.Str;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Game surface that also acts as the script processor. Each script_ method changes sprites or game
 * state, and the ones that start a timed effect pause the interpreter so the script waits for it.
 */
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor
{
    public static int SCREEN_WIDTH = 533;
    public static int SCREEN_HEIGHT = 320;
    static SkillData[] skillDatas;
    static SpriteBaseData[] sprBaseData;
    static EnemyData[] enemyDatas;
    public static Font font;
    public static int FontHeight = Font.fontChinaH;
    public static String IMG_PATH = "/pic/";
    public Role role;
    public SpriteBaseData roleBaseData;
    public SpriteBaseData famulusBaseData;
    static AttributeData roleData;
    public static ActionSet faceAS;
    private Vector spriteInStage = new Vector(80, 10);
    private Vector spriteOnLayer0 = new Vector(5, 2);
    private Vector spriteOnLayer1 = new Vector(5, 2);
    private Vector scrollInfoV;
    Vector sprsByScriptControlV;
    private DataAccess access;
    Vector keyCodeV;
    byte bKeyPressTipIndex;
    boolean[] isTurtorialKey;
    byte bKeyResponsePoint;
    byte bTurtorialState;
    private byte bGameState;
    public int iCurrentStageID;
    private int iStoryImgY;
    private int iStoryMessageY;
    boolean isDropVertical;
    private boolean isHideUI;
    private boolean isReturn;
    private boolean isScreenMoveWithRole;
    boolean isTimeIn;
    private int[] movingSpriteDir;
    private int[] movingSpriteDistance;
    private int[] movingSpriteStep;
    private int[] movingSpriteTotalDistance;
    Bitmap storyImg;
    int iShowWidth;
    int iLineIndex;
    String[] blackScreenMessage;
    int iLineNum;
    Vector fsBaseDataV;

    void script_setSpriteAction(int sprID, int actionID, int duration, boolean isKeepFrame, boolean isCenter, int attackModeID)
    {
        Sprite spr = this.getSprite(sprID);
        if (spr != null)
        {
            boolean isSpriteExist = false;
            // A sprite is added to the script-controlled list only once per ID;
            // script_initSpriteAction removes it again.
            for (int i = 0; i < this.sprsByScriptControlV.size(); i++)
            {
                Sprite spr1 = (Sprite) this.sprsByScriptControlV.elementAt(i);
                if (sprID == spr1.ID)
                {
                    isSpriteExist = true;
                    break;
                }
            }
            if (!isSpriteExist)
            {
                this.sprsByScriptControlV.addElement(spr);
            }
            spr.iCurActionID = actionID;
            spr.iCurFrameIndex = 0;
            if (duration > 0)
            {
                spr.iDurationFrame = duration;
            }
            else
            {
                // A non-positive duration falls back to the action's last frame index, so the
                // action plays through once.
                spr.iDurationFrame = spr.actionSet.actionDatas[actionID].frameNum - 1;
            }
            spr.isKeepFrame = isKeepFrame;
            spr.isSpriteAnimate = true;
            spr.isDrawInScreenCenter = isCenter;
            spr.curAction = spr.actionSet.actionDatas[spr.iCurActionID];
            spr.curFrame = spr.actionSet.frameDatas[spr.curAction.frameID[spr.iCurFrameIndex]];
            // Here attackModeID is 1-based and 0 means none, so 3 selects attack point 2. Types 9
            // and 10 are enemy types, which makes the Enemy cast valid.
            if (attackModeID > 0 && (spr.bType == 10 || spr.bType == 9))
            {
                ((Enemy) spr).setAttackPoint(attackModeID - 1);
            }
        }
    }
    private Sprite[] sprsByScriptControl;
    Interpreter script;

    void script_setSpritesAction(com.fenroto.script.Array sprID, com.fenroto.script.Array actionID,
            com.fenroto.script.Array startFrame, com.fenroto.script.Array endFrame,
            com.fenroto.script.Array isKeepFrame, com.fenroto.script.Array attackModeID, int pauseDuration)
    {
        int num = sprID.getLength();
        // Replaces the shared array also used by the move commands. IDs that are not on stage
        // leave null entries.
        this.sprsByScriptControl = new Sprite[num];
        for (int i = 0; i < num; i++)
        {
            this.sprsByScriptControl[i] = this.getSprite(((Int) sprID.getValue(i)).getVal());
            if (this.sprsByScriptControl[i] != null)
            {
                this.sprsByScriptControl[i].iCurActionID = ((Int) actionID.getValue(i)).getVal();
                // Frame index and duration both come from endFrame.
                this.sprsByScriptControl[i].iCurFrameIndex = ((Int) endFrame.getValue(i)).getVal();
                this.sprsByScriptControl[i].iDurationFrame = ((Int) endFrame.getValue(i)).getVal();
                this.sprsByScriptControl[i].isKeepFrame = ((Bool) isKeepFrame.getValue(i)).getVal();
                this.sprsByScriptControl[i].isSpriteAnimate = true;
                int atkModeID = ((Int) attackModeID.getValue(i)).getVal();
                // Unlike script_setSpriteAction, attack modes here are 0-based and a negative
                // value means none.
                if (atkModeID >= 0 && (this.sprsByScriptControl[i].bType == 10 || this.sprsByScriptControl[i].bType == 9))
                {
                    ((Enemy) this.sprsByScriptControl[i]).setAttackPoint(atkModeID);
                }
            }
        }
        // The script stays paused until the game loop resumes it after these actions.
        this.script.pause();
    }

    void script_initSpriteAction(int sprID)
    {
        Sprite me = this.getSprite(sprID);
        if (me != null)
        {
            me.isKeepFrame = false;
            me.isSpriteAnimate = false;
            me.initAct();
            this.sprsByScriptControlV.removeElement(me);
        }
    }

    void script_lockSprite(int sprID, boolean isLocked)
    {
        Sprite me = this.getSprite(sprID);
        if (me != null)
        {
            me.isLocked = isLocked;
            if (isLocked)
            {
                // Locking a sprite also resets it to its initial action.
                me.initAct();
            }
        }
    }

    void script_addFamulus(int level)
    {
        this.role.famulus = new Famulus(this.role, (short) level);
        this.role.famulus.initData();
        this.addMapElement(this.role.famulus);
    }

    /**
     * Requires an existing famulus. getLevelUpExp runs before initData for the new level.
     */
    void script_setFamulusLevel(int level)
    {
        this.role.famulus.sLevel = (short) level;
        this.role.famulus.getLevelUpExp();
        this.role.famulus.initData();
    }

    void script_removeFamulus()
    {
        if (this.role.famulus != null)
        {
            this.role.famulus.freeSprite();
            this.role.famulus = null;
        }
    }

    void script_setSpriteFace(int npcID, int faceID, int num)
    {
        Sprite me = this.getSprite(npcID);
        if (me != null)
        {
            me.iFaceIndex = faceID;
            me.iFaceFrameIndex = 0;
            // Plays the face action num times. For example, 4 frames shown twice gives a duration
            // of 4 * 2 - 1 = 7.
            me.iFaceDuration = faceAS.actionDatas[faceID].frameNum * num - 1;
        }
    }

    private void script_setMissionSign(int npcID, int signIndex)
    {
        Sprite me = this.getSprite(npcID);
        if (me != null)
        {
            me.iSignIndex = signIndex;
        }
    }

    public void script_addSprite(int id, int sortID, byte dir, int mx, int my, int layerIndex) throws Exception
    {
        SpriteBaseData data = null;
        int i;
        for (i = 0; i < sprBaseData.length; i++)
        {
            data = sprBaseData[i];
            if (data.sortID == sortID)
            {
                break;
            }
        }
        if (data == null)
        {
            throw new Exception("No Such SortID: " + sortID);
        }
        Sprite spr;
        switch (data.bType)
        {
            // Types 1 to 5 are stage objects, and 9 to 11 are enemies built from the EnemyData
            // with the same sortID. Any other type becomes an NPC.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                spr = new StageSprite(id, data, mx, my);
                break;
            case 9:
            case 10:
            case 11:
            {
                EnemyData eData = null;
                for (i = 0; i < enemyDatas.length; i++)
                {
                    eData = enemyDatas[i];
                    if (eData.sortID == sortID)
                    {
                        break;
                    }
                }
                if (eData == null)
                {
                    throw new Exception("No Such SortID: " + sortID);
                }
                spr = new Enemy(id, eData, mx, my);
                break;
            }
            default:
                spr = new NPCSprite(id, data, mx, my);
                ((NPCSprite) spr).setInitDir(dir);
                break;
        }
        spr.setDir(dir);
        spr.iLayerIndex = layerIndex;
        this.addMapElement(spr);
    }

    void script_setEnemyLevel(int sortID, int level)
    {
        for (int i = 0; i < this.spriteInStage.size(); i++)
        {
            Sprite spr = (Sprite) this.spriteInStage.elementAt(i);
            if (spr != null && spr.iSortID == sortID)
            {
                // level is capped at 150
                ((Enemy) spr).sLevel = (short) (level > 150 ? 150 : level);
                ((Enemy) spr).initData();
            }
        }
    }

    public void script_initRole(int mx, int my, byte dir)
    {
        this.role.iMapX = mx;
        this.role.iMapY = my;
        this.role.setDir(dir);
        this.role.initAct();
        if (this.role.famulus != null)
        {
            // The famulus is placed on the role's tile with the same facing.
            this.role.famulus.iMapX = mx;
            this.role.famulus.iMapY = my;
            this.role.famulus.setDir(dir);
        }
        // The screen is moved only after the role and famulus are placed, so it centres on the new
        // position.
        this.moveScreen();
    }

    public void script_initFamulus(int mx, int my, byte dir)
    {
        this.role.famulus.iMapX = mx;
        this.role.famulus.iMapY = my;
        this.role.famulus.setDir(dir);
    }

    public void script_setDir(int id, byte dir)
    {
        Sprite npc = this.getSprite(id);
        if (npc != null)
        {
            npc.setDir(dir);
        }
    }

    private void script_setGuideArrow(int id)
    {
        if (id < 0)
        {
            this.role.target = null;
        }
        else
        {
            this.role.target = this.getSprite(id);
            // The target's stage is recorded with the guide target. A negative ID clears the
            // guide.
            this.role.iTargetStageID = this.iCurrentStageID;
        }
    }

    public void script_checkKeyCode(int keyCode)
    {
        // Tutorial state 2 waits for this single key code; tip index -1 shows no key tip.
        this.bKeyResponsePoint = (byte) keyCode;
        this.bKeyPressTipIndex = -1;
        this.bTurtorialState = 2;
        this.script.pause();
    }

    public void script_checkKeyResponse(com.fenroto.script.Array arg, int index)
    {
        this.bKeyPressTipIndex = (byte) index;
        int i;
        // Index 0 starts a new tutorial sequence, so all four key flags are reset to true.
        if (index == 0)
        {
            this.isTurtorialKey = new boolean[4];
            for (i = 0; i < this.isTurtorialKey.length; i++)
            {
                this.isTurtorialKey[i] = true;
            }
        }
        // The accepted key list is replaced, not appended to.
        this.keyCodeV.removeAllElements();
        int num = arg.getLength();
        for (i = 0; i < num; i++)
        {
            this.keyCodeV.addElement((Int) arg.getValue(i));
        }
        this.bTurtorialState = 1;
        this.script.pause();
    }

    private void script_hideUI(boolean hide)
    {
        this.isHideUI = hide;
    }

    private void initMoveNPCs(int num)
    {
        this.sprsByScriptControl = new Sprite[num];
        this.movingSpriteDir = new int[num];
        this.movingSpriteStep = new int[num];
        this.movingSpriteTotalDistance = new int[num];
        this.movingSpriteDistance = new int[num];
    }

    public void script_moveSprite(int id, int dir, int step, int distance)
    {
        // A single sprite moves through the same arrays as group moves. State 20 runs the move and
        // the script waits.
        this.initMoveNPCs(1);
        this.sprsByScriptControl[0] = this.getSprite(id);
        this.movingSpriteDir[0] = dir;
        this.movingSpriteStep[0] = step;
        this.movingSpriteTotalDistance[0] = distance;
        this.movingSpriteDistance[0] = 0;
        this.bGameState = 20;
        this.script.pause();
    }

    public void script_moveSpritesEach(com.fenroto.script.Array args, com.fenroto.script.Array vxs,
            com.fenroto.script.Array vys, com.fenroto.script.Array tms)
    {
        int num = args.getLength();
        this.initMoveNPCs(num);
        for (int i = 0; i < num; i++)
        {
            this.sprsByScriptControl[i] = this.getSprite(((Int) args.getValue(i)).getVal());
            // Directions arrive here as strings and are converted by getDir; the other move
            // commands take numeric directions.
            this.movingSpriteDir[i] = this.getDir(((Str) vxs.getValue(i)).getVal());
            this.movingSpriteStep[i] = ((Int) vys.getValue(i)).getVal();
            this.movingSpriteTotalDistance[i] = ((Int) tms.getValue(i)).getVal();
            this.movingSpriteDistance[i] = 0;
        }
        this.bGameState = 20;
        this.script.pause();
    }

    public void script_moveSprtes(com.fenroto.script.Array args, int dir, int step, int distance)
    {
        int num = args.getLength();
        this.initMoveNPCs(num);
        for (int i = 0; i < num; i++)
        {
            this.sprsByScriptControl[i] = this.getSprite(((Int) args.getValue(i)).getVal());
            this.movingSpriteDir[i] = dir;
            this.movingSpriteStep[i] = step;
            this.movingSpriteTotalDistance[i] = distance;
            this.movingSpriteDistance[i] = 0;
        }
        this.bGameState = 20;
        this.script.pause();
    }

    /**
     * This does not pause the script; script_moveRole adds the pause for script use.
     */
    private void moveRole(int dir, int step, int distance, boolean isWithScreen)
    {
        this.initMoveNPCs(1);
        this.sprsByScriptControl[0] = this.role;
        this.movingSpriteDir[0] = dir;
        this.movingSpriteStep[0] = step;
        this.movingSpriteTotalDistance[0] = distance;
        this.movingSpriteDistance[0] = 0;
        // When true, the screen scrolls along with the role during the move.
        this.isScreenMoveWithRole = isWithScreen;
        this.bGameState = 20;
    }

    public void script_moveRole(int dir, int step, int distance, boolean isWithScreen)
    {
        this.moveRole(dir, step, distance, isWithScreen);
        this.script.pause();
    }

    private Sprite getSprite(int id)
    {
        Sprite spr;
        // The search runs from the end, so if IDs repeat, the most recently added sprite is found
        // first.
        for (int i = this.spriteInStage.size() - 1; i >= 0; i--)
        {
            spr = (Sprite) this.spriteInStage.elementAt(i);
            if (spr != null && spr.ID == id)
            {
                return spr;
            }
        }
        spr = null;
        return spr;
    }

    private void script_setSpriteDisappear(int id, boolean isDisappear)
    {
        Sprite me = this.getSprite(id);
        if (me != null)
        {
            me.isInvisible = isDisappear;
        }
    }

    private void script_delSprite(int id)
    {
        // Removes only the last sprite with this ID; earlier duplicates stay on stage.
        for (int i = this.spriteInStage.size() - 1; i >= 0; i--)
        {
            Sprite me = (Sprite) this.spriteInStage.elementAt(i);
            if (me != null && me.ID == id)
            {
                this.spriteInStage.removeElementAt(i);
                break;
            }
        }
    }

    public void script_setSpriteScript(int id, String str, int type)
    {
        Sprite spr = this.getSprite(id);
        if (spr != null)
        {
            // An empty string is treated as null, so it clears the script the same way
            // script_delSpriteScript does.
            if (str != null && str.length() == 0)
            {
                str = null;
            }
            // Type 0 is the normal script, 1 is the over script, and any other value is the
            // special script.
            if (type == 0)
            {
                spr.script = str;
            }
            else if (type == 1)
            {
                spr.overScript = str;
            }
            else
            {
                spr.specialScript = str;
            }
        }
    }

    public void script_delSpriteScript(int id, int type)
    {
        Sprite spr = this.getSprite(id);
        if (spr != null)
        {
            if (type == 0)
            {
                spr.script = null;
            }
            else if (type == 1)
            {
                spr.overScript = null;
            }
            else
            {
                spr.specialScript = null;
            }
        }
    }

    void script_dropItem(int spriteID, boolean isDropVertical)
    {
        Enemy fs = (Enemy) this.getSprite(spriteID);
        if (fs != null)
        {
            this.isDropVertical = isDropVertical;
            this.dropItem(fs);
        }
    }

    void script_gameEnd()
    {
        this.releaseGameRes();
        this.loadMainMenuRes();
    }

    void script_blackScreenMessage(String message, boolean isReturn, int messageY, int lineNum, String imgPath, int imgY)
    {
        // Text wraps at SCREEN_WIDTH - 20, which is 513 px at the default width.
        this.blackScreenMessage = Tool.getStringArray(message, SCREEN_WIDTH - 20, font);
        if (messageY == 0)
        {
            // vertically center the text block, but no lower than y = 60
            this.iStoryMessageY = SCREEN_HEIGHT - this.blackScreenMessage.length * FontHeight >> 1;
            if (this.iStoryMessageY > 60)
            {
                this.iStoryMessageY = 60;
            }
        }
        else
        {
            this.iStoryMessageY = messageY;
        }
        this.iLineNum = lineNum;
        if (imgPath != null && imgPath.length() > 0)
        {
            this.storyImg = Tool.loadPImage(new StringBuilder(String.valueOf(IMG_PATH)).append(imgPath).append(".p")
                    .toString());
            this.iStoryImgY = imgY;
        }
        this.isReturn = isReturn;
        // State 24 shows the black-screen message. iShowWidth and iLineIndex restart it from the
        // first line.
        this.bGameState = 24;
        this.iShowWidth = 0;
        this.iLineIndex = 0;
        this.script.pause();
    }

    public int script_getYear()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Calendar field 1 is YEAR.
        return cal.get(1);
    }

    public int script_getMonth()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Field 2 is MONTH, which is zero-based, hence the + 1.
        return cal.get(2) + 1;
    }

    public int script_getDay()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Field 5 is DAY_OF_MONTH.
        return cal.get(5);
    }

    public int script_getHour()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Field 11 is HOUR_OF_DAY, from 0 to 23.
        return cal.get(11);
    }

    public int script_getMinute()
    {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Field 12 is MINUTE.
        return cal.get(12);
    }

    private void readRecordNames(String name)
    {
        this.access.readRecordNames();
    }

    private void delRecord(int index)
    {
        this.access.delRecord(index);
    }

    private void saveRecordNames(String name)
    {
        this.access.saveRecordNames();
    }

    private void readRecord(int index)
    {
        // The time flag and scroll messages are reset before loading, so state from the current
        // game does not carry into the loaded record.
        this.isTimeIn = false;
        this.scrollInfoV.removeAllElements();
        this.access.readRecord(index);
    }

    private void saveRecord(int index)
    {
        this.access.saveRecord(index);
    }

    private void readSMSRecord()
    {
        this.access.readSMSRecord();
    }

    private void saveSMSRecord()
    {
        this.access.saveSMSRecord();
    }

    private void readUnsavedSMSItem()
    {
        this.access.readUnsavedSMSItem();
    }

    private void saveUnsavedSMSItem()
    {
        this.access.saveUnsavedSMSItem();
    }

    private Sprite getSpriteTalkTo()
    {
        int i = 0;
        Sprite me = null;
        // Layer 0 is searched before layer 1 and the first match wins. Only types 6, 7, 8 and 18
        // can be talked to, and invisible ones are skipped.
        for (i = 0; i < this.spriteOnLayer0.size(); i++)
        {
            me = (Sprite) this.spriteOnLayer0.elementAt(i);
            if ((me.bType == 18 || me.bType == 7 
                    || me.bType == 6 || me.bType == 8) 
                    && !me.isInvisible && this.role.isInTalkRangeOf(me))
            {
                return me;
            }
        }
        for (i = 0; i < this.spriteOnLayer1.size(); i++)
        {
            me = (Sprite) this.spriteOnLayer1.elementAt(i);
            if ((me.bType == 18 || me.bType == 7 || me.bType == 6 || 
                    me.bType == 8) && !me.isInvisible && this.role.isInTalkRangeOf(me))
            {
                return me;
            }
        }
        return null;
    }

    /**
     * Record layout: an int count, then per sprite a short sortID, UTF name, UTF action file, UTF
     * image list and a byte type. fsBaseDataV must exist before this runs.
     */
    private void readSpriteBaseData(String path) throws Exception
    {
        InputStream in = Tool.getResourceAsStream(path);
        DataInputStream din = new DataInputStream(in);
        int num = din.readInt();
        sprBaseData = new SpriteBaseData[num];
        for (short i = 0; i < num; i = (short) (i + 1))
        {
            sprBaseData[i] = new SpriteBaseData();
            sprBaseData[i].sortID = din.readShort();
            sprBaseData[i].name = din.readUTF();
            sprBaseData[i].actionFile = din.readUTF();
            // The image list has the form "img,pt;img,pt". For example, "a,b;c" gives images [a,
            // c] and point files [b, "0"].
            String[] picFileName = Tool.getStringArray(din.readUTF(), ';');
            sprBaseData[i].imageFiles = new String[picFileName.length];
            sprBaseData[i].imagePtFiles = new String[picFileName.length];
            for (int j = 0; j < picFileName.length; j++)
            {
                String[] picFileName2 = Tool.getStringArray(picFileName[j], ',');
                sprBaseData[i].imageFiles[j] = picFileName2[0];
                if (picFileName2.length > 1)
                {
                    sprBaseData[i].imagePtFiles[j] = picFileName2[1];
                }
                else
                {
                    sprBaseData[i].imagePtFiles[j] = "0";
                }
            }
            sprBaseData[i].bType = din.readByte();
            // Type 0 is the role and type 14 is the famulus. If more than one record has the type,
            // the last one read is kept.
            if (sprBaseData[i].bType == 0)
            {
                this.roleBaseData = sprBaseData[i];
            }
            else if (sprBaseData[i].bType == 14)
            {
                this.famulusBaseData = sprBaseData[i];
            }
            // Enemy types 9, 10 and 11 are also collected into fsBaseDataV.
            if (sprBaseData[i].bType == 10 || sprBaseData[i].bType == 9 || sprBaseData[i].bType == 11)
            {
                this.fsBaseDataV.addElement(sprBaseData[i]);
            }
        }
        din.close();
        in.close();
    }

    /**
     * Per skill: byte ID, UTF name, UTF description, byte rank, comma lists for damage and amend,
     * the MP field, then short CD and short hold value.
     */
    private void readSkillData(String file) throws Exception
    {
        InputStream in = Tool.getResourceAsStream(file);
        DataInputStream din = new DataInputStream(in);
        int num = din.readInt();
        skillDatas = new SkillData[num];
        for (int i = 0; i < num; i++)
        {
            skillDatas[i] = new SkillData();
            skillDatas[i].bID = din.readByte();
            skillDatas[i].name = din.readUTF();
            skillDatas[i].description = din.readUTF();
            skillDatas[i].bRank = din.readByte();
            skillDatas[i].damageStr = Tool.getStringArray(din.readUTF(), ',');
            skillDatas[i].amendStr = Tool.getStringArray(din.readUTF(), ',');
            String[] tempStr = Tool.getStringArray(din.readUTF(), ',');
            skillDatas[i].sReducedMP = Short.parseShort(tempStr[0]);
            // The MP field is "cost[,upgradeCost]". Without a second value the upgrade cost is not
            // set here.
            if (tempStr.length > 1)
            {
                skillDatas[i].sUpgradeReducedMP = Short.parseShort(tempStr[1]);
            }
            skillDatas[i].sCD = din.readShort();
            skillDatas[i].sDestroyPointForHold = din.readShort();
        }
        din.close();
        in.close();
    }

    private void readRoleAttribute(String path) throws Exception
    {
        InputStream in = Tool.getResourceAsStream(path);
        DataInputStream din = new DataInputStream(in);
        // The leading int is read only to skip it.
        din.readInt();
        roleData = new AttributeData();
        // Each attribute line is a "base,upgrade" pair of comma-separated numbers.
        String[] tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.iHP = Integer.parseInt(tempStr[0]);
        roleData.iUpgradeHP = Integer.parseInt(tempStr[1]);
        tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.sAP = Short.parseShort(tempStr[0]);
        roleData.sUpgradeAP = Short.parseShort(tempStr[1]);
        tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.sDP = Short.parseShort(tempStr[0]);
        roleData.sUpgradeDP = Short.parseShort(tempStr[1]);
        tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.sHitPoint = Short.parseShort(tempStr[0]);
        roleData.sUpgradeHit = Short.parseShort(tempStr[1]);
        tempStr = Tool.getStringArray(din.readUTF(), ',');
        roleData.sDodgePoint = Short.parseShort(tempStr[0]);
        roleData.sUpgradeDodge = Short.parseShort(tempStr[1]);
        roleData.sCriticalPoint = Integer.parseInt(tempStr[0]);
        roleData.sUpgradeCritical = Short.parseShort(tempStr[1]);
        din.close();
        in.close();
    }
}
