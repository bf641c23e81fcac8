package com.fenroto.client;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.common.Common;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.script.Int;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {
    public static int SCREEN_WIDTH = 533;
    public static int SCREEN_HEIGHT = 320;

    public static Font font;
    public static int FontHeight = Font.fontChinaH;

    public static String[] debugStr;
    static String[] SCRIPT_VARIABLES;

    public Role role;

    boolean isLoadFinish;
    // 场景UI
    Bitmap[] headImgs;
    private Bitmap roleHPImg;
    private Bitmap roleMPImg;
    private Bitmap roleExpImg0;
    private Bitmap spImg;
    private Bitmap famulusDurabilityImg;
    private Bitmap bossHPImg;
    private Bitmap[] comboImg;
    // icon
    Bitmap skillIconAndroid;
    private Bitmap comboNumImg;
    private Bitmap comboTipImg;
    // 数字
    private Bitmap[] numImg;
    public Bitmap uiBGImg;
    public int iBossMaxHP;
    public int iBossHP;
    public boolean isDrawBossHpBar;
    boolean isDurabilityToZero;
    byte bEffectCounter;
    private boolean isIntroduct;
    private byte bSceneUIOffY;
    // 快捷栏隐藏
    private boolean isHideShortCutBar;
    ActionSet sceneUIAS;
    int iHPDecrement;

    // 区域名.
    private String stageName;
    private int stageNameX;
    private int stageNameY;
    // 区域名滚动时长.
    private int iStageNameCounter;
    private int iStageNameWidth;
    private int iStageNameOffY;
    private int iLineX1, iLineX2;
    boolean isShowStageInfo;
    // 游戏画面状态.
    private byte bGameState;
    boolean isPause;
    private StyledText message;
    public int iEventIndex;

    public static String IMG_PATH = "/pic/";

    final int OFF_X;

    /**
     * 绘制游戏画面.
     */
    private void drawSceneUI(Graphics g) {
        int offX = 5;
        // 遮罩.
        if (isIntroduct) {
            g.setColor(0x000000);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        sceneUIAS.drawFrameCycle(g, 0, 0, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);

        // The width is scaled before dividing to keep integer precision, and iFinalHP must be
        // nonzero. For example, a 100 px image with 30 of 120 HP gives 25 px.
        int iWidth = roleHPImg.getWidth() * role.iHP / role.iFinalHP;
        Tool.drawClipImage(g, roleHPImg, 53, 11, 0, 0, iWidth, roleHPImg.getHeight());
        if (iHPDecrement > 0) {
            // The white strip spans from current HP to HP plus the pending decrement. For example,
            // 100 px, 30 HP, 30 decrement and a 120 max gives 50 - 25 = 25 px. Its x of 48 + 5
            // lines up with the bar at 53.
            int iDecrementWidth = roleHPImg.getWidth() * (role.iHP + iHPDecrement) / role.iFinalHP - iWidth;
            g.setColor(0xFFFFFFFF);
            g.fillRect(48 + offX + iWidth, 11, iDecrementWidth, roleHPImg.getHeight());
        }

        int roleMP = role.equip.iCurDurability;
        int roleMaxMP = role.equip.iFinalDurability;
        // roleMaxMP is only divided by when durability is nonzero. At zero, frame 2 animates by
        // bEffectCounter while isDurabilityToZero is set, and frame 4 shows otherwise.
        if (roleMP == 0) {
            if (isDurabilityToZero) {
                sceneUIAS.drawFrameCycle(g, 2, bEffectCounter - 1, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            } else {
                sceneUIAS.drawFrameCycle(g, 4, 0, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            }
        } else {
            sceneUIAS.drawFrameCycle(g, 1, 0, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            Tool.drawClipImage(g, roleMPImg, 55, 25, 0, 0, roleMPImg.getWidth() * roleMP / roleMaxMP, roleMPImg.getHeight());
        }

        sceneUIAS.drawFrameCycle(g, 5, 0, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
        Tool.drawClipImage(g, headImgs[0], 4, -2, 0, 0, headImgs[0].getWidth(), headImgs[0].getHeight());
        // 2000 为SP上限.
        if (role.sEP < 2000) {
            // The destination y and the source y both skip the empty share of the gauge, so the SP
            // gauge fills from the bottom. For example, with a 40 px image and sEP 500, 40 * 1500
            // / 2000 = 30 px are skipped and the bottom 10 px show.
            Tool.drawClipImage(g, spImg, 39, 34 + spImg.getHeight() * (2000 - role.sEP) / 2000, 0, spImg.getHeight()
                    * (2000 - role.sEP) / 2000, spImg.getWidth(), spImg.getHeight());
        } else {
            if (role.isFillEP) {
                sceneUIAS.drawFrameCycle(g, 7, role.bEPCounter - 1, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            } else {
                sceneUIAS.drawFrameCycle(g, 8, Tool.countTimes, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            }
        }

        Tool.drawClipImage(g, roleExpImg0, 60, 38, 0, 0, roleExpImg0.getWidth() * role.iCurrentExp / role.iLevelUpExp, roleExpImg0.getHeight());
        Tool.drawNumReturnWidth(g, numImg[2], role.sLevel, 179, 37, 3, 1, -2);

        if (isDrawBossHpBar) {
            sceneUIAS.drawFrame(g, 8, (SCREEN_WIDTH >> 1) - OFF_X, SCREEN_HEIGHT >> 1);
            Tool.drawClipImage(g, bossHPImg, 58, 54, 0, 0, bossHPImg.getWidth() * iBossHP / iBossMaxHP, bossHPImg.getHeight());
        }

        // From here offX places the famulus widgets 155 px right of OFF_X.
        offX = OFF_X + 155;
        final int OFF_Y = -3;
        // 快捷栏.
        sceneUIAS.drawFrame(g, 1, (SCREEN_WIDTH >> 1) - OFF_X, (SCREEN_HEIGHT >> 1) + bSceneUIOffY);
        if (role.famulus != null) {
            // 绘制召唤兽头像.
            sceneUIAS.drawFrameCycle(g, 11, 0, (SCREEN_WIDTH >> 1) - OFF_X, (SCREEN_HEIGHT >> 1) + bSceneUIOffY);
            // This is an integer percentage, so 9 of 100 durability gives 9 and frame 13 is
            // hidden.
            if (role.famulus.iCurDurability * 100 / role.famulus.iFinalDurability >= 10) {
                sceneUIAS.drawFrameCycle(g, 13, Tool.countTimes, (SCREEN_WIDTH >> 1) - OFF_X, (SCREEN_HEIGHT >> 1) + bSceneUIOffY);
            }
            // 当前耐久/最大耐久
            Tool.drawClipImage(g, famulusDurabilityImg, offX + 48, (SCREEN_HEIGHT - 14) + bSceneUIOffY + OFF_Y, 0, 0, famulusDurabilityImg.getWidth() * role.famulus.iCurDurability
                    / role.famulus.iFinalDurability, famulusDurabilityImg.getHeight());
            Tool.drawClipImage(g, headImgs[1], offX - 7, (276) + bSceneUIOffY + OFF_Y, 0, 0, headImgs[1].getWidth(), headImgs[1].getHeight());
        }

        Skill skill = null;
        if (role.isIntegrate) {
            if (role.famulus.skill != null) {
                skill = role.famulus.skill;
            }
        } else {
            if (role.equip.skill != null) {
                skill = role.equip.skill;
            }
        }

        final int x = 330;
        if (skill != null) {
            // The icon column is the skill ID minus 5, except that IDs 11 and 12 take columns 7
            // and 6. The source x is the column times 38.
            int iconIndex = skill.data.bID - 5;
            if (iconIndex == 6) {
                iconIndex = 7;
            } else if (iconIndex == 7) {
                iconIndex = 6;
            }
            final int w = 38;
            final int h = w;
            int y = SCREEN_HEIGHT - h - 3;
            // Nothing is drawn while the count is zero. Below cycle - 2, black covers the lower
            // part in proportion; for example, count 5 of 10 covers the lower 19 of 38 px. In the
            // last two counts before the cycle, the icon is covered in white instead.
            if (role.sCDCount[0] > 0) {
                Tool.drawClipImage(g, skillIconAndroid, x, y, iconIndex * w, 0, w, h);
                if (role.sCDCount[0] < role.sCycleTime[0]) {
                    if (role.sCDCount[0] < role.sCycleTime[0] - 2) {
                        g.setColor(0x000000);
                        g.fillRect(x, y + (role.sCDCount[0] * w / role.sCycleTime[0]), w, w - role.sCDCount[0] * w / role.sCycleTime[0]);
                    } else {
                        g.setColor(0xFFFFFFFF);
                        g.fillRect(x, y, w, h);
                    }
                }
            }
        }

        if (isIntroduct) {
            sceneUIAS.drawFrame(g, 23, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
        }
    }

    /**
     * 游戏帧循环.
     */
    private void cycleScene() {
        // 若处于暂停状态.
        if (isPause) {
            // A pause skips exactly one frame, because the flag is cleared here.
            isPause = false;
            return;
        }

        // In state 17 the script state is not polled and the shortcut bar does not slide, but
        // sprites, role and timers still cycle.
        if (bGameState != 17) {
            getScriptState();
            if (isHideShortCutBar) {
                // Hiding moves 10 px per frame and clamps to 40 (0, 10, 20, 30, 40). Showing moves
                // 8 px per frame. After a partial slide the offset can reach a negative value for
                // one frame before it is set to 0, for example 20, 12, 4, -4, 0.
                if (bSceneUIOffY < 37) {
                    bSceneUIOffY += 10;
                } else {
                    bSceneUIOffY = 40;
                }
            } else {
                if (bSceneUIOffY > 0) {
                    bSceneUIOffY -= 8;
                } else {
                    bSceneUIOffY = 0;
                }
            }
        }
        // 控制精灵
        cycleSpriteInStage();
        // 与用户操作相关的循环逻辑.
        cycleRole();
        // 检测己方战士状态.
        checkRoleState();
        // 时间计数器.
        cycleTimeCounter();
    }

    /**
     * 检测己方战士状态
     */
    public void checkRoleState() {
        // The medicament is used automatically only when the role is alive, its famulus exists, is
        // not merged, is unlocked and has action state 0.
        if (!role.isDead() && role.famulus != null && !role.isIntegrate && !role.famulus.isLocked && role.famulus.bActState == 0) {
            autoUseMedicament();
        }
    }

    private void script_showStageName() {
        iStageNameWidth = font.stringWidth(stageName);
        stageNameX = (SCREEN_WIDTH - iStageNameWidth) >> 1;
        stageNameY = (SCREEN_HEIGHT >> 1) - 50;
        // Both lines start off screen to the left. For example, with a 100 px name on a 533 px
        // screen, stageNameX is 216, iLineX1 is -326 and iLineX2 is -206.
        iLineX1 = -10 + -((SCREEN_WIDTH + iStageNameWidth) >> 1);
        iLineX2 = iLineX1 + iStageNameWidth + 20;
        iStageNameCounter = 0;
        iStageNameOffY = 0;
        isShowStageInfo = true;
        // Each call replaces the debug strings with ten empty slots.
        debugStr = new String[10];
    }

    /**
     * 区域标题.
     */
    private void drawStageInfo(Graphics g) {
        if (isShowStageInfo) {
            g.setColor(0xFFFFFFFF);
            g.drawLine(iLineX1, stageNameY, iLineX1 + iStageNameWidth + 20, stageNameY);
            // The second line runs from iLineX2 for stageNameX - 10 px.
            g.drawLine(iLineX2, stageNameY, iLineX2 + stageNameX - 10, stageNameY);
            Tool.drawString(g, stageName, (SCREEN_WIDTH - font.stringWidth(stageName)) >> 1, stageNameY - iStageNameOffY, 0,
                    -1);
        }
    }

    /**
     * 区域标题滚动.
     */
    void cycleStageInfo() {
        if (isShowStageInfo) {
            // Both lines advance 30 px per frame. The first stops at stageNameX - 10. Once the
            // second reaches the screen edge, the title rises 1 px per frame up to FontHeight,
            // holds for 24 frames and then hides.
            if (iLineX1 < stageNameX - 10) {
                iLineX1 += 30;
            } else {
                iLineX1 = stageNameX - 10;
            }
            if (iLineX2 < SCREEN_WIDTH) {
                iLineX2 += 30;
            } else {
                iLineX2 = SCREEN_WIDTH;
                if (iStageNameOffY < FontHeight) {
                    iStageNameOffY++;
                } else if (iStageNameCounter < 24) {
                    iStageNameCounter++;
                } else {
                    iStageNameCounter = 0;
                    iStageNameOffY = 0;
                    isShowStageInfo = false;
                }
            }
        }
    }

    /**
     * 连击提示.
     */
    private void drawComboTip(Graphics g) {
        if (role.iComboNum > 1) {
            if (role.isComboNumChange) {
                // bComboChangeEffectCounter selects both the combo frame and the digit image
                // offset by 3, so it must stay within both arrays.
                Tool.drawImage(g, comboImg[role.bComboChangeEffectCounter], SCREEN_WIDTH - comboImg[0].getWidth(), 35, 0);
                Tool.drawNumReturnWidth(g, numImg[role.bComboChangeEffectCounter + 3], role.iComboNum, SCREEN_WIDTH - comboImg[0].getWidth(),
                        comboImg[0].getHeight() + 31 - numImg[3].getHeight(), 3, 1, -1);
            } else {
                Tool.drawImage(g, comboImg[0], SCREEN_WIDTH - comboImg[0].getWidth(), 35, 0);
                Tool.drawNumReturnWidth(g, numImg[3], role.iComboNum, SCREEN_WIDTH - comboImg[0].getWidth(), comboImg[0].getHeight() + 31
                        - numImg[3].getHeight(), 3, 1, -1);
            }

            // With a merged famulus, the famulus AP replaces the equipment AP. The bonus tip shows
            // only when the final AP exceeds that base sum.
            int ap = role.iAP + role.equip.iFinalAP;
            if (role.isIntegrate) {
                ap = role.iAP + role.famulus.iAP;
            }
            if (role.iFinalAP > ap) {
                Tool.drawImage(g, comboTipImg, SCREEN_WIDTH - comboTipImg.getWidth(), comboImg[0].getHeight() + 35 + 2, 0);
                Tool.drawNumReturnWidth(g, comboNumImg, role.sComboUpgradeAPPercent + 100, SCREEN_WIDTH - comboTipImg.getWidth(), comboImg[0]
                        .getHeight() + 35 + 2, 3, 1, -1);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // 游戏地图.
    private final int[][] AREA_COORDINATE;
    private final String[] AREA_NAME;

    private boolean[] isAreaOpened;
    Bitmap mapImg;
    ActionSet mapAS;
    private byte bAreaIndex;

    void setAreaIndex(int areaIndex) {
        // The index must fit isAreaOpened, and selecting an area also marks it opened.
        bAreaIndex = (byte) areaIndex;
        isAreaOpened[bAreaIndex] = true;
    }

    public void loadGameMapRes() {
        // A null mapImg means the resources are not loaded, so repeated calls load only once. The
        // action set uses the images m_81 to m_86.
        if (mapImg == null) {
            mapImg = Tool.loadPImage(IMG_PATH + "m_87.p");
            String[] imgs = new String[6];
            for (int i = 0; i < imgs.length; i++) {
                imgs[i] = "m_8" + (i + 1);
            }
            mapAS = Common.getActionSet("z_worldmap", imgs, false, false);
        } else {
            return;
        }
    }

    public void releaseGameMapRes() {
        // Fields are set to null after release so that loadGameMapRes loads again next time.
        if (mapImg != null) {
            mapImg.recycle();
            mapImg = null;
        }
        if (mapAS != null) {
            mapAS.releasImg();
            mapAS = null;
        }
    }

    public void initGameMap(int areaIndex) {
        // The event index read here drives the area 11 and 12 substitutions in handleKey_map.
        Interpreter.setValue(SCRIPT_VARIABLES[1], new Int(1));
        iEventIndex = Interpreter.getValue(SCRIPT_VARIABLES[0]).getVal();
        bAreaIndex = (byte) areaIndex;
        isAreaOpened[bAreaIndex] = true;
        loadGameMapRes();
        // State 28 is set only after the map resources are loaded.
        bGameState = 28;
        isLoadFinish = true;
        message = null;
    }

    private void drawGameMap(Graphics g) {
        g.drawImage(mapImg, 0, 0, 0);
        // Each marker draws its highlighted frame when its area is selected. Areas 1 and 11, 7 and
        // 12, and 9 and 10 share one marker position.
        mapAS.drawFrameCycle(g, (bAreaIndex == 3) ? 5 : 4, Tool.countTimes, AREA_COORDINATE[3][0], AREA_COORDINATE[3][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 6) ? 7 : 6, Tool.countTimes, AREA_COORDINATE[6][0], AREA_COORDINATE[6][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 5) ? 3 : 2, Tool.countTimes, AREA_COORDINATE[5][0], AREA_COORDINATE[5][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 4) ? 1 : 0, Tool.countTimes, AREA_COORDINATE[4][0], AREA_COORDINATE[4][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 7 || bAreaIndex == 12) ? 5 : 4, Tool.countTimes, AREA_COORDINATE[7][0], AREA_COORDINATE[7][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 8) ? 1 : 0, Tool.countTimes, AREA_COORDINATE[8][0], AREA_COORDINATE[8][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 9 || bAreaIndex == 10) ? 3 : 2, Tool.countTimes, AREA_COORDINATE[9][0], AREA_COORDINATE[9][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 0) ? 7 : 6, Tool.countTimes, AREA_COORDINATE[0][0], AREA_COORDINATE[0][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 1 || bAreaIndex == 11) ? 5 : 4, Tool.countTimes, AREA_COORDINATE[1][0], AREA_COORDINATE[1][1]);
        mapAS.drawFrameCycle(g, (bAreaIndex == 2) ? 1 : 0, Tool.countTimes, AREA_COORDINATE[2][0], AREA_COORDINATE[2][1]);

        drawRoundRectBGByTile(g, uiBGImg, (SCREEN_WIDTH - 240) >> 1, SCREEN_HEIGHT - 35, uiBGImg.getHeight(), uiBGImg.getHeight(), 240, 32);
        String areaName = AREA_NAME[bAreaIndex];
        // Operator precedence makes this (SCREEN_WIDTH - 80 - width) >> 1, centring the name
        // between x 40 and SCREEN_WIDTH - 40. For example, a 60 px name gives 40 + (393 >> 1) =
        // 236. The vertical term is likewise (22 - FontHeight) >> 1.
        Tool.drawString(g, areaName, 40 + (SCREEN_WIDTH - 80 - font.stringWidth(AREA_NAME[bAreaIndex]) >> 1), (SCREEN_HEIGHT - 28) + (22 - FontHeight >> 1), 0,
                -1);
    }

    private void handleKey_map() {
        if (Common.isUpPressed(true)) {
            // Moves not listed leave the selection unchanged. From event 1050, area 11 takes the
            // place of area 1 as a target, and after event 1071 area 12 takes the place of area 7.
            switch (bAreaIndex) {
            case 0:
                bAreaIndex = 9;
                break;
            case 1:
            case 11:
                bAreaIndex = 3;
                break;
            case 2:
                bAreaIndex = 1;
                if (iEventIndex >= 1050) {
                    bAreaIndex = 11;
                }
                break;
            case 3:
                bAreaIndex = 8;
                break;
            case 4:
                bAreaIndex = 5;
                break;
            case 5:
                bAreaIndex = 6;
                break;
            }
        } else if (Common.isDownPressed(true)) {
            switch (bAreaIndex) {
            case 1:
            case 11:
                bAreaIndex = 2;
                break;
            case 3:
                bAreaIndex = 1;
                if (iEventIndex >= 1050) {
                    bAreaIndex = 11;
                }
                break;
            case 5:
                bAreaIndex = 4;
                break;
            case 6:
                bAreaIndex = 5;
                break;
            case 8:
                bAreaIndex = 3;
                break;
            case 9:
                bAreaIndex = 0;
                break;
            }
        } else if (Common.isLeftPressed(true)) {
            switch (bAreaIndex) {
            case 1:
            case 11:
                bAreaIndex = 9;
                break;
            case 2:
                bAreaIndex = 0;
                break;
            case 4:
                bAreaIndex = 1;
                if (iEventIndex >= 1050) {
                    bAreaIndex = 11;
                }
                break;
            case 5:
                bAreaIndex = 3;
                break;
            case 6:
                bAreaIndex = 8;
                break;
            case 8:
                bAreaIndex = 7;
                if (iEventIndex > 1071) {
                    bAreaIndex = 12;
                }
                break;
            case 10:
                bAreaIndex = 2;
                break;
            }
        } else if (Common.isRightPressed(true)) {
            switch (bAreaIndex) {
            case 0:
                bAreaIndex = 2;
                break;
            case 1:
            case 11:
                bAreaIndex = 4;
                break;
            case 3:
                bAreaIndex = 5;
                break;
            case 7:
            case 12:
                bAreaIndex = 8;
                break;
            case 8:
                bAreaIndex = 6;
                break;
            case 9:
                bAreaIndex = 1;
                if (iEventIndex >= 1050) {
                    bAreaIndex = 11;
                }
                break;
            }
        } else if (Common.isOKPressed(true) || Common.isKeyPressed(9, true)) {
            // Key 9 acts like OK. Only areas marked opened start a script, and areas 7 and 12 both
            // start 900.s.
            if (isAreaOpened[bAreaIndex]) {
                switch (bAreaIndex) {
                case 0:
                    script_call("101.s", true);
                    break;
                case 1:
                    script_call("334.s", true);
                    break;
                case 2:
                    script_call("400.s", true);
                    break;
                case 3:
                    script_call("500.s", true);
                    break;
                case 4:
                    script_call("600.s", true);
                    break;
                case 5:
                    script_call("700.s", true);
                    break;
                case 6:
                    script_call("800.s", true);
                    break;
                case 7:
                    script_call("900.s", true);
                    break;
                case 8:
                    script_call("1000.s", true);
                    break;
                case 9:
                    script_call("1100.s", true);
                    break;
                case 10:
                    script_call("200.s", true);
                    break;
                case 11:
                    script_call("300.s", true);
                    break;
                case 12:
                    script_call("900.s", true);
                    break;
                }
            } else {
                script_showMessage("该区域尚未开放!", 0);
                return;
            }
        }
    }

}
