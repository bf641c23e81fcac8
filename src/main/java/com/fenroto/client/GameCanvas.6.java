package com.fenroto.client;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenroto.common.Common;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.common.XList;
import com.fenroto.script.Int;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

/**
 * Screen and input driver for the game. bGameState selects the current screen, and
 * setScriptState((byte) 3) hands control back to the script when a talk, message, choice or
 * tutorial step ends.
 */
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {
    private static byte optionData;
    public static int SCREEN_WIDTH = 533;
    public static int SCREEN_HEIGHT = 320;
    public static String IMG_PATH = "/pic/";
    private int iLogoCounter 	= 0;
    private byte bGameState		= 0;
    private Bitmap[] logoImg;
    private Bitmap musicSetImg;
    private Bitmap npcHeadImg;
    public Role	role;
    public static Font font;
    private byte bFamulusFaceState = 0;
    Vector keyCodeV;					//检验操作引导中题目答案;
    boolean []isTurtorialKey;
    byte bTurtorialState = 0;     //操作引导中，0: normal; 1: doing turtorial; 2: checking a key response
    long lSleepTimeMills;
    int keyCode;
    byte bKeyPressTipIndex, bKeyResponsePoint;// key conditions
    Bag bag ;
    byte bShopType;
    final int OFF_X;
    private boolean isFeedOver, isTalking;
    StyledText talkST;
    private StyledText message, UIST;
    private Sprite talkSprite;
    private String mainMissionInfo, branchMissionInfo;
    private short sItemIndex, sEquipIndex, sShopIndex;
    Equip previewEquip;
    private Vector shopItems;
    private Vector saleVector;
    private Vector candidateEquipV;
    private boolean isFeed, isReinforceOver, isBranchMission;
    //choice
    boolean isChoiceClosable;
    boolean isFalseKeyResponse ;////if false response happen
    XList choiceList;
    int lastChoiceIndex;
    StyledText choiceInfo;
    /**small message*/
    private byte messageType;
    /**
     * These three queues run in parallel: entry i of each belongs to the same pending message, so
     * they must always be added to and removed from together.
     */
    private Vector 		messageSet
            ,messageTypeSet
            ,messageDurationSet;
    private String currentBGMusic = null;
    int iUIInfoX, iUIInfoY, iUIInfoWidth, iUIInfoHeight;////for describe ui info for equip, prop etc.

    private void handleKey_Talk() {
        if (talkST != null) {
            talkST.handleKey();
            if (talkST.isToClosed) { //close talk
                talkST = null;
                if (npcHeadImg != null) {
                    // The head image is recycled here, so it must not be drawn once the talk has
                    // closed.
                    npcHeadImg.recycle();
                    npcHeadImg = null;
                }
                if (talkSprite != null) {
                    talkSprite = null;
                }

                isTalking = false;
                setScriptState((byte) 3); //return to script
                // Clearing key states stops the key that closed the talk from also being read by
                // the script that resumes.
                Common.clearKeyStates();
            }
        }
    }
    private void handleKey_Message() {
        // A positive lSleepTimeMills marks a timed message, so keys are ignored until it runs out.
        if (message == null || lSleepTimeMills > 0)
            return;
        if (((lSleepTimeMills == -1) && Common.isKeyPressed(10, true)) ||//lSleepTimeMills == -1 means it is closed with key 10
                ((lSleepTimeMills == 0)  && Common.isOKPressed(true))//lSleepTimeMills == 0 means it waits for the OK key.
                ) {
            Common.clearKeyStates();
            isReinforceOver = false;
            message = null;
            if (messageSet.isEmpty()) {
                returnPreState();
                setScriptState((byte) 3); //return to script
            } else { //read messageSet
                // The next message, its type and its duration are taken from the heads of the
                // three parallel queues. The Integer duration widens to long, so -1 and 0 keep
                // their key-close meanings.
                message = (StyledText)messageSet.firstElement();
                messageSet.removeElementAt(0);

                messageType = ((Byte)messageTypeSet.firstElement()).byteValue();
                messageTypeSet.removeElementAt(0);

                lSleepTimeMills = ((Integer)messageDurationSet.firstElement()).intValue();
                messageDurationSet.removeElementAt(0);
            }
        }
    }
    public void handleKey_Choice()  {
        if(choiceList != null){
            choiceList.handleKey();
        }

        boolean bClose = false;
        // OK and key 9 both confirm the focused row.
        if (Common.isOKPressed(true) || Common.isKeyPressed(9, true)) { //确定
            lastChoiceIndex = choiceList.getFocusIndex();
            bClose = true;
        } else if (isChoiceClosable && Common.isKeyPressed(10, true)) {//取消（关闭）
            // -1 records a cancel rather than a chosen row. This is only reachable when
            // isChoiceClosable is set.
            lastChoiceIndex = -1;
            bClose = true;
        }

        if (bClose) {
            choiceInfo = null;
            choiceList = null;

            bGameState = 12;

            setScriptState((byte) 3); //return to script
        }
    }
    private void handleKey_GameOver() {
        if (Common.isAnyKeyPressed()) {
            Common.clearKeyPressedStates();
            // Game resources are released before the main menu ones are loaded, so the two sets
            // are not held together.
            releaseGameRes();
            loadMainMenuRes();
        }
    }
    private void loadLogoRes() {
        logoImg = new Bitmap[2];
        for (int i = 0; i < logoImg.length; i++) {
            // Files are named by index, as "/pic/logo0.p" and "/pic/logo1.p".
            logoImg[i] = Tool.loadPImage(IMG_PATH + "logo" + i + ".p");
        }
        iLogoCounter = 0;
        bGameState = 0;
    }
    private void releaseLogoRes () {
        for (int i = 0; i < logoImg.length; i++) {
            if (logoImg[i] != null) {
                logoImg[i].recycle();
                logoImg[i] = null;
            }
        }
        logoImg = null;
    }
    private void drawLogo (Graphics g) {
        // The logo shows for 30 frames, the same count cycleLogo runs to.
        if (iLogoCounter < 30) {
            g.setColor(0x00263A);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(logoImg[0],
                    SCREEN_WIDTH >> 1,
                    SCREEN_HEIGHT >> 1,
                    3);
        }
    }
    private void cycleLogo() {
        if (iLogoCounter < 30) {
            iLogoCounter++;
        } else {
            // Logo images are freed before the sound prompt image is loaded, and loadMusicSetRes
            // switches bGameState to 4.
            releaseLogoRes();
            loadMusicSetRes();
        }
    }
    private void loadMusicSetRes() {
        // Loaded only when absent, so repeated calls reuse the same image.
        if (musicSetImg == null) {
            musicSetImg = Tool.loadPImage(IMG_PATH  + "soundask" + ".p");
        }
        bGameState = 4;
    }
    private void releaseMusicSetRes() {

    }
    private void drawStartMusic(Graphics g) {
        Common.fillUIRect(g, 0x000000);

        // Centred horizontally, with its bottom edge 25 px above the screen bottom. A 200-px-wide
        // image on the 533-px screen starts at x 166.
        g.drawImage(musicSetImg,
                (SCREEN_WIDTH - musicSetImg.getWidth()) >> 1,
                (SCREEN_HEIGHT - musicSetImg.getHeight() - 25),
                0);
    }
    private void handleKey_StartMusic() {

        // Key 10 leaves sound off: optionData becomes 0 and no music starts.
        if (Common.isKeyPressed(10, true)) {
            optionData = 0;
            releaseMusicSetRes();
            loadCGRes();
        } else if ((Common.isOKPressed(true) || Common.isKeyPressed(9, true))) {
            // A nonzero optionData is kept; only 0 is replaced with 2.
            if (optionData == 0) {
                optionData = 2;
            }

            releaseMusicSetRes();
            loadCGRes();

            // currentBGMusic is set before playMusic so that the cover track is the one started.
            currentBGMusic = "/cover.mid";
            this.playMusic();
        }
    }
    private void cycleStartMusic() {
        if (iLogoCounter < 20) {
            iLogoCounter++;
        }
    }
    void basicTurtorialKeyResponse()
    {
        if(bTurtorialState == 1)
        {
            // Only the first matching expected key is removed. The break keeps the removal from
            // disturbing the loop index.
            for(int i = 0; i < keyCodeV.size(); i++)
                if(keyCode == ((Int)keyCodeV.elementAt(i)).getVal())
                {
                    keyCodeV.removeElementAt(i);
                    // Under tip 0, a direction key (codes 0-3) also clears its flag in
                    // isTurtorialKey.
                    if(bKeyPressTipIndex == 0)
                        if(keyCode < 4)
                            isTurtorialKey[keyCode] = false;

                    // -1 stops this press from matching again.
                    keyCode = -1;
                    break;
                }

            // Once every expected key has been pressed, the role's action is reset and control
            // returns to the script.
            if(keyCodeV.size() < 1)
            {
                role.initAct();
                bTurtorialState = 0;
                setScriptState((byte) 3);
            }
        }
    }
    private void setKeyCode()
    {
        // -1 means none of the listed keys is down. Checks run in priority order, so with several
        // keys held only the first is reported.
        keyCode = -1;

        if(Common.isUpPressed(false))//up
            keyCode = 0;
        else if(Common.isDownPressed(false))//down
            keyCode = 1;
        else if(Common.isLeftPressed(false))//left
            keyCode = 2;
        else if(Common.isRightPressed(false))//right
            keyCode = 3;
        else if(Common.isOKPressed(false))//ok
            keyCode = 4;
        else if(Common.isKeyPressed(9, false))
            keyCode = 5;
        else if(Common.isKeyPressed(10, false))
            keyCode = 6;
        else if(Common.isKeyPressed(12, false))
            keyCode = 7;
        else if(Common.isKeyPressed(14, false))
            keyCode = 8;
        else if(Common.isKeyPressed(18, false))
            keyCode = 9;
        else if(Common.isKeyPressed(20, false))
            keyCode = 10;
        else if(Common.isKeyPressed(11, false))
            keyCode = 11;
    }
    boolean isFalseResponse()
    {
        setKeyCode();
        // Only state 2 re-evaluates. In any other state the previous isFalseKeyResponse is
        // returned unchanged.
        if(bTurtorialState == 2)
        {
            setScriptState((byte) 3);
            // With no key down, keyCode is -1, which differs from every response point 0-11, so it
            // counts as a false response.
            if(bKeyResponsePoint != keyCode)//0:up 1:down 2:left 3:right 4:ok 5-11:other keys
                isFalseKeyResponse = true;
            else isFalseKeyResponse = false;
        }

        return isFalseKeyResponse;
    }
    private void getEquipInfo() {
        if (saleVector.size() > 0) {			//avoid reading from an empty list.
            iUIInfoX = OFF_X + 340;
            iUIInfoY = 84;
            iUIInfoWidth = 70;
            iUIInfoHeight = 156;
            // sEquipIndex must lie within saleVector.
            Equip equip = (Equip) saleVector.elementAt(sEquipIndex);
            UIST = new StyledText(
                    equip.data.description,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getPropInfo() {
        if (bag.propV.size() > 0) {
            iUIInfoX = OFF_X + 340;
            iUIInfoY = 84;
            iUIInfoWidth = 70;
            iUIInfoHeight = 156;
            // sItemIndex must be a valid index into bag.propV.
            Prop prop = (Prop) bag.propV.elementAt(sItemIndex);
            UIST = new StyledText(
                    prop.data.description,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getPreviewInfo() {
        // Subtraction binds before the shift, so y is ((SCREEN_HEIGHT - 240) >> 1) + 72. At
        // 533x320 this gives x 192 and y 112.
        iUIInfoX = (SCREEN_WIDTH >> 1) - 74;
        iUIInfoY = (SCREEN_HEIGHT - 240 >> 1) + 72;
        iUIInfoWidth = 106;
        iUIInfoHeight = 88;
        UIST = new StyledText(
                previewEquip.data.description,
                iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
    }
    private void getFamulusInfo(final int state) {
        // At width 533 this is (213 >> 1) + 18 = 124.
        iUIInfoX = (SCREEN_WIDTH - 320 >> 1) + 18;
        iUIInfoY = 200 + 4;
        iUIInfoWidth = 140;
        iUIInfoHeight = 38;
        String s = null;

        // Tiers are tested in order, lowest first, against fractions of the equipped item's level.
        // With bLevel 40: below 5 is Less, below 10 Low, below 20 Normal, and anything else High.
        if (role.famulus.sLevel < (role.equip.data.bLevel >> 3)) {/** Level Less */
            // state 0-3 picks the line. Any other value leaves s null and clears UIST, though the
            // Less and Low tiers still set the face state.
            switch (state) {
                case 0:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "嗯？对不起，太久没吃东西了，有点没力气……";
                    } else {
                        s = "最近你好像对我不是很照顾了，有些遗憾……";
                    }
                    break;
                case 1:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "还以为你把我扔在一边了……还好不是。";
                    } else {
                        s = "还好没有成为被遗弃的武器……";
                    }
                    break;
                case 2:
                    s = "如果不想养我，干脆把我卖掉吧……我果然是被遗弃的武器呢。";
                    break;
                case 3:
                    s = "我的力量大不如前了，如果有点武器吃就好了。";
                    break;
            }
            // bFamulusFaceState is 3 here, 2 in Low, 1 or 2 in Normal, and 0 or 1 in High.
            bFamulusFaceState = 3;
        } else if (role.famulus.sLevel < (role.equip.data.bLevel >> 2)) {/** Level Low */
            switch (state) {
                case 0:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "不想和你说话，这样下去我都要生锈了。";
                    } else {
                        s = "终于想起我来了吗？没有责任感的主人。";
                    }
                    break;
                case 1:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "终于想起要给我武器吃了么，没有责任感的主人？";
                    } else {
                        s = "还好不是完全没有责任感的主人。";
                    }
                    break;
                case 2:
                    s = "如果不想让我成长，不如把我重新封印如何？不让灵剑得到任何成长，这是对我的侮辱。";
                    break;
                case 3:
                    s = "喂！再不给我武器吃的话，我就不理你了！";
                    break;
            }
            bFamulusFaceState = 2;
        } else if (role.famulus.sLevel < (role.equip.data.bLevel >> 1) && role.famulus.sLevel < 40) {/** Level Normal */
            switch (state) {
                case 0:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s = "你来啦，这次有没有带好吃的武器给我啊？";
                    } else {
                        s ="喂……我肚子饿了，给我点东西吃吧。";
                    }
                    bFamulusFaceState = 1;
                    break;
                case 1:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s ="有武器吃吗？又可以成长了~";
                    } else {
                        s ="会是什么武器呢？好奇……";
                    }
                    bFamulusFaceState = 1;
                    break;
                case 2:
                    if (Tool.getNextRnd(0, 2) == 0) {
                        s ="虽然很可惜，不过也没办法，下次吧。";
                    } else {
                        s ="我早就猜到了，你这小气鬼。";
                    }
                    bFamulusFaceState = 2;
                    break;
                case 3:
                    if (Tool.getNextRnd(0, 3) == 0) {
                        s ="嗯，好吧，下次来记得带武器给我吃哦。";
                    } else {
                        s ="好吧，一会儿见";
                    }
                    bFamulusFaceState = 1;
                    break;
            }
        } else {
            switch (state) {/** Level High */
                case 0: {
                    int rnd = Tool.getNextRnd(0, 3);
                    if (rnd == 0) {
                        s ="肚子很饱，心情很舒畅。叫我有什么事呢？";
                    } else if (rnd == 1) {
                        s ="今天天气不错哦，你身体还好吗？";
                    } else {
                        s ="有没有受伤啊？我可以替你使用药品恢复哦。";
                    }
                    bFamulusFaceState = 0;
                    break;
                }
                case 1:
                    if (Tool.getNextRnd(0, 3) == 0) {
                        s ="哇~要给我吃什么呢？有点小小的期待哦~";
                    } else {
                        s ="经常给我武器吃真是谢谢你哦~";
                    }
                    bFamulusFaceState = 0;
                    break;
                case 2:
                    s ="不给了吗？那就下次再说吧。";
                    bFamulusFaceState = 1;
                    break;
                case 3:
                    if (Tool.getNextRnd(0, 3) == 0) {
                        s ="这样就走了？再陪人家聊一下嘛~";
                    } else {
                        s ="这样就走了？再陪人家聊一下嘛~";
                    }
                    bFamulusFaceState = 0;
                    break;
            }
        }

        if (s != null) {
            UIST = new StyledText(s, iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getShopInfo(){
        iUIInfoX = OFF_X + 340;
        iUIInfoY = 84;
        iUIInfoWidth = 70;
        iUIInfoHeight = 156;
        // Only shop types 0 and 1 hold Props, and sShopIndex must be valid in shopItems. Other
        // types show no description.
        if(bShopType < 2){
            Prop prop = (Prop) shopItems.elementAt(sShopIndex);
            UIST = new StyledText(
                    prop.data.description,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getMissionInfo() {
        iUIInfoX = OFF_X + 273;
        iUIInfoY = 78;
        iUIInfoWidth = 130;
        iUIInfoHeight = 100;

        String info = null;
        if (!isBranchMission) {
            info = mainMissionInfo;
        } else {
            info = branchMissionInfo;
        }

        // Missing mission text clears UIST instead of building an empty panel.
        if (info != null) {
            UIST = new StyledText(
                    info,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
        } else {
            UIST = null;
        }
    }
    private void getCandidateEquip()
    {
        // 26 is only the initial capacity; the Vector grows as needed.
        candidateEquipV = new Vector(26);
        Equip candidateEquip;
        for(int i = 0; i < bag.equipV.size(); i++)
        {
            candidateEquip = (Equip)bag.equipV.elementAt(i);
            // This is a reference comparison: only the equipped object itself is left out, even if
            // another entry has equal data.
            if(role.equip != candidateEquip)
                candidateEquipV.addElement(candidateEquip);
        }

        // With nothing to offer, the famulus complains and feeding is not entered.
        if(candidateEquipV.size() <= 0)
        {
            iUIInfoX = (SCREEN_WIDTH - 320 >> 1) + 18;
            iUIInfoY = 200 + 4;
            iUIInfoWidth = 140;
            iUIInfoHeight = 38;
            bFamulusFaceState = 2;
            String msg = "你身上根本没有多余的武器嘛！大骗子！";
            UIST = new StyledText(
                    msg,
                    iUIInfoWidth, iUIInfoHeight, Font.fontChinaH/10, Font.fontChinaH, font);
            isFeed = false;
        } else {
            isFeed = true;
            isFeedOver = false;

            // Selection restarts at the first candidate, and getFamulusInfo(1) sets the offer line
            // and face.
            sEquipIndex = 0;
            getFamulusInfo(1);
        }
    }

}
