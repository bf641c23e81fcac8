package com.fenroto.client;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.common.Common;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {
    // 角色
    public Role role;
    // 精灵列表
    private Vector spriteBelowLayer0 = new Vector(5, 2);
    private Vector spriteOnLayer0 = new Vector(5, 2);
    private Vector spriteOnLayer1 = new Vector(5, 2);
    private Vector spriteOnLayer2 = new Vector(5, 2);
    public Vector fightElement = new Vector(10, 2);

    // 地图视口
    public int iViewMapX;
    public int iViewMapY;
    // 震动
    private int iVibrateX;
    private int iVibrateY;
    // 默认图片路径
    public static String IMG_PATH = "/pic/";
    private byte bGameState;

    // 系统菜单
    private StyledText UIST;
    private byte bMenuIndex;
    private byte bSystemIndex;
    private boolean isPopUpOption;
    private boolean isFeedOver;
    Bitmap equipIconImg;
    private ActionSet menuAS;
    private Bitmap roleHPImg1;
    private Bitmap roleMPImg1;
    private Bitmap roleExpImg1;
    private Bitmap famulusExpImg;

    public Bitmap headImg;

    // 画精灵
    public void drawSprite(Graphics g, int layer) {
        if (layer == 0) {
            for (int i = 0; i < spriteBelowLayer0.size(); i++) {
                Sprite me = (Sprite) spriteBelowLayer0.elementAt(i);
                if (me != null && !me.isInvisible) {
                    me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                }
            }
        } else if (layer == 1) {
            //绘制怪物特效背景(在其他精灵下面)
            for (int i = 0; i < spriteOnLayer1.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer1.elementAt(i);
                if (me != null && !me.isInvisible) {
                    if (me.bType == 11) {
                        Enemy enemy = (Enemy) me;
                        enemy.drawSpecialEffectBack(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                    }
                }
            }

            // 排序后显示精灵
            for (int i = 0; i < spriteOnLayer0.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer0.elementAt(i);
                if (me != null && !me.isInvisible) {
                    // Selection-sort step done while drawing: each pass swaps the visible sprite
                    // with the smallest foot Y (iMapY + iFootHeight) into slot i, so sprites
                    // further up the map are drawn first and end up behind. The swaps stay in the
                    // Vector, so order carries over between frames.
                    int tempFoot = me.iMapY + me.iFootHeight;
                    int chosenOne = i;
                    if (i < spriteOnLayer0.size() - 1) {// 挑选最靠前者
                        for (int j = i + 1; j < spriteOnLayer0.size(); j++) {
                            Sprite one = (Sprite) spriteOnLayer0.elementAt(j);
                            if (one != null && !one.isInvisible) {
                                int foot = one.iMapY + one.iFootHeight;
                                if (foot < tempFoot) {
                                    tempFoot = foot;
                                    chosenOne = j;
                                }
                            }
                        }
                        if (chosenOne != i) {
                            Object ob = spriteOnLayer0.elementAt(chosenOne);
                            spriteOnLayer0.setElementAt(ob, i);
                            spriteOnLayer0.setElementAt(me, chosenOne);
                        }
                    }
                    // Re-read slot i because the swap above may have moved a different sprite into
                    // it.
                    me = (Sprite) spriteOnLayer0.elementAt(i);
                    me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                }
            }
        } else if (layer == 2) {
            // Types 4 and 5 are drawn in their own pass first, under every other layer 1 sprite,
            // and the sorting pass below skips them.
            for (int i = 0; i < spriteOnLayer1.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer1.elementAt(i);
                if (me != null && !me.isInvisible) {
                    if (me.bType == 4 || me.bType == 5) {
                        me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                    }
                }
            }
            // 排序后显示精灵
            for (int i = 0; i < spriteOnLayer1.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer1.elementAt(i);
                if (me != null && !me.isInvisible) {
                    if (me.bType == 4 || me.bType == 5) {
                        continue;
                    }
                    int tempFoot = me.iMapY + me.iFootHeight;
                    //排序留在脚下一些位置
                    if (me.bType == 0) {
                        // A type 0 sprite sorts 6 pixels lower than its real foot: with foot 100
                        // it counts as 106, so another sprite with foot 103 is drawn before it.
                        tempFoot += 6;
                    }
                    int chosenOne = i;
                    if (i < spriteOnLayer1.size() - 1) {// 挑选最靠前者
                        for (int j = i + 1; j < spriteOnLayer1.size(); j++) {
                            Sprite one = (Sprite) spriteOnLayer1.elementAt(j);
                            if (one != null && !one.isInvisible) {
                                // Types 3, 12, 4 and 5 are never picked as the frontmost
                                // candidate; they are only drawn when the scan reaches their own
                                // slot.
                                if (one.bType == 3
                                        || one.bType == 12
                                        || one.bType == 4
                                        || one.bType == 5) {
                                    continue;
                                }
                                int foot = one.iMapY + one.iFootHeight;
                                if (one.bType == 0) {
                                    foot += 6;
                                }
                                if (foot < tempFoot) {
                                    tempFoot = foot;
                                    chosenOne = j;
                                }
                            }
                        }
                        if (chosenOne != i) {
                            Object ob = spriteOnLayer1.elementAt(chosenOne);
                            spriteOnLayer1.setElementAt(ob, i);
                            spriteOnLayer1.setElementAt(me, chosenOne);
                        }
                    }
                    me = (Sprite) spriteOnLayer1.elementAt(i);
                    me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                }
            }
        } else if (layer == 3) {
            for (int i = 0; i < spriteOnLayer2.size(); i++) {
                Sprite me = (Sprite) spriteOnLayer2.elementAt(i);
                if (me != null && !me.isInvisible) {
                    int tempFoot = me.iMapY + me.iFootHeight;
                    int chosenOne = i;
                    if (i < spriteOnLayer2.size() - 1) {// 挑选最靠前者
                        for (int j = i + 1; j < spriteOnLayer2.size(); j++) {
                            Sprite one = (Sprite) spriteOnLayer2.elementAt(j);
                            if (one != null && !one.isInvisible) {
                                int foot = one.iMapY + one.iFootHeight;
                                if (foot < tempFoot) {
                                    tempFoot = foot;
                                    chosenOne = j;
                                }
                            }
                        }
                        if (chosenOne != i) {
                            Object ob = spriteOnLayer2.elementAt(chosenOne);
                            spriteOnLayer2.setElementAt(ob, i);
                            spriteOnLayer2.setElementAt(me, chosenOne);
                        }
                    }
                    me = (Sprite) spriteOnLayer2.elementAt(i);
                    me.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
                }
            }
        }
    }

    private void drawSpriteDuringSpecialSkill(Graphics g) {
        Sprite spr;
        // No null or visibility check here: every element of fightElement must be a drawable
        // Sprite.
        int elementInScreenNum = fightElement.size();
        for (int i = 0; i < elementInScreenNum; i++) {

            spr = (Sprite) fightElement.elementAt(i);
            spr.draw(g, iViewMapX, iViewMapY, iVibrateX, iVibrateY);
        }
    }

    /**
     * Builds a framed box from a one-row tile strip: tile 0 top-left, 1 top-right, 2 bottom-left,
     * 3 bottom-right, 4 top edge, 5 bottom edge, 6 right edge, 7 left edge. Corners take half of w
     * or h when the box is under two tiles wide or high.
     */
    public void drawRoundRectBGByTile(Graphics g, Bitmap img, int x, int y,
                                      int tileW, int tileH, int w, int h) {
        boolean isVerticalNeedToFill = false;
        boolean isHorizontalNeedToFill = false;
        // Whole edge tiles between the corners. With w = 50 and tileW = 8: inner width 34, m = 4,
        // and the 2 leftover pixels are covered by one partial strip.
        int m = (w - (tileW << 1)) / tileW;
        int n = (h - (tileH << 1)) / tileH;
        if (w < (tileW << 1)) {
            m = 0;
        } else if (m * tileW < w - (tileW << 1)) {
            isVerticalNeedToFill = true;
        }
        if (h < (tileH << 1)) {
            n = 0;
        } else if (n * tileH < h - (tileH << 1)) {
            isHorizontalNeedToFill = true;
        }

        // Background fill is drawn first, inset from the edges, so the border tiles paint over it.
        g.setColor(0xffd68c5a);
        g.fillRect(x + 2, y + 2, w - 8, h - 12);
        if (isVerticalNeedToFill) {
            // u
            Tool.drawRegion(g, img, tileW << 2, 0, w - (tileW << 1) - m
                    * tileW, tileH, 0, x + (m + 1) * tileW, y);
            // d
            Tool
                    .drawRegion(g, img, tileW * 5, tileH
                            - (h >> 1 > tileH ? tileH : h >> 1), w
                            - (tileW << 1) - m * tileW, h >> 1 > tileH ? tileH
                            : h >> 1, 0, x + (m + 1) * tileW,
                            h >> 1 > tileH ? y + h - tileH : y + (h >> 1));
        }
        if (isHorizontalNeedToFill) {
            // l
            Tool.drawRegion(g, img, tileW * 7, 0, tileW, h - (tileH << 1)
                    - n * tileH, 0, x, y + (n + 1) * tileH);
            // r
            Tool.drawRegion(g, img, tileW * 6, 0, tileW, h - (tileH << 1)
                    - n * tileH, 0, x + w - tileW, y + (n + 1) * tileH);
        }
        for (int i = 0; i < m; i++) {
            // u
            Tool.drawRegion(g, img, tileW << 2, 0, tileW, h >> 1 > tileH ? tileH
                    : h >> 1, 0, x + (i + 1) * tileW, y);
            // d
            Tool
                    .drawRegion(g, img, tileW * 5, tileH
                            - (h >> 1 > tileH ? tileH : h >> 1), tileW,
                            h >> 1 > tileH ? tileH : h >> 1, 0, x
                                    + (i + 1) * tileW,
                            h >> 1 > tileH ? y + h - tileH : y + (h >> 1));
        }
        for (int i = 0; i < n; i++) {
            // l
            Tool.drawRegion(g, img, tileW * 7, 0, w >> 1 > tileW ? tileW
                    : w >> 1, tileH, 0, x, y + (i + 1) * tileH);
            // r
            Tool.drawRegion(g, img, tileW * 6, 0, w >> 1 > tileW ? tileW
                    : w >> 1, tileH, 0, w >> 1 > tileW ? x + w - tileW : x
                    + (w >> 1), y + (i + 1) * tileH);
        }
        // lu
        Tool.drawRegion(g, img, 0, 0, w >> 1 > tileW ? tileW : w >> 1,
                h >> 1 > tileH ? tileH : h >> 1, 0, x, y);
        // ru
        Tool.drawRegion(g, img, tileW, 0,
                w >> 1 > tileW ? tileW : w >> 1,
                h >> 1 > tileH ? tileH : h >> 1, 0, w >> 1 > tileW ? x + w
                        - tileW : x + (w >> 1), y);
        // ld
        Tool.drawRegion(g, img, tileW << 1, tileH
                - (h >> 1 > tileH ? tileH : h >> 1), w >> 1 > tileW ? tileW
                : w >> 1, h >> 1 > tileH ? tileH : h >> 1, 0, x,
                h >> 1 > tileH ? y + h - tileH : y + (h >> 1));
        // rd
        Tool.drawRegion(g, img, tileW * 3, tileH
                - (h >> 1 > tileH ? tileH : h >> 1), w >> 1 > tileW ? tileW
                : w >> 1, h >> 1 > tileH ? tileH : h >> 1, 0, w >> 1 > tileW ? x
                + w - tileW
                : x + (w >> 1), h >> 1 > tileH ? y + h - tileH : y + (h >> 1));
    }

    // 创建游戏菜单
    void createGameMenu() {
        loadGameMenuRes();
        // State 18 is the menu; closeGameMenu returns to 12. timePause here must pair with
        // timeContinue there.
        bGameState = 18;
        bMenuIndex = 0;
        isFeedOver = false;
        if (role.famulus != null) {
            role.famulus.initAct();
        }
        timePause();
    }

    // 关闭菜单
    void closeGameMenu() {
        releaseGameMenuRes();
        bGameState = 12;
        bSystemIndex = 0;
        isPopUpOption = false;
        // Dropped so the next menu opening starts without the previous styled text.
        UIST = null;
        timeContinue();
    }

    // 加载游戏菜单资源
    void loadGameMenuRes() {
        // Only equipIconImg is tested, so all six images load together on the first opening and
        // stay loaded afterwards; closing the menu does not release them.
        if (equipIconImg == null) {
            equipIconImg = Tool.loadPImage("/pic/weapon.p");
            roleHPImg1 = Tool.loadPImage(IMG_PATH + "u_24.p");
            roleMPImg1 = Tool.loadPImage(IMG_PATH + "u_15.p");
            roleExpImg1 = Tool.loadPImage(IMG_PATH + "u_10.p");
            famulusExpImg = Tool.loadPImage(IMG_PATH + "u_09.p");
            headImg = Tool.loadPImage(IMG_PATH + "u_39.p");
        }
        loadUIAction();
    }

    // 释放游戏菜单资源
    void releaseGameMenuRes() {
        cleanUpUIAction();
    }

    private void loadUIAction() {
        if (menuAS == null) {
            String[] temp = {"u_04", "u_02", "u_06", "u_11", "s_34", "f_07",
                    "u_00", "u_46"};
            // Built once; later menu openings reuse the same action set.
            menuAS = Common.getActionSet("u_01", temp, true, false);
        }
    }

    void cleanUpUIAction() {
    }
}
