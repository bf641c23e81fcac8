/*
 * Plays one action of an action set once and then marks itself dead, with no game logic: the
 * movement, direction and act methods do nothing. cycle advances the frame index and
 * getCurActionData loads the frame one behind it, so from an index of 0 the frames show in order.
 */
package com.fenroto.client;

import com.fenroto.action.ActionSet;
import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;

/**
 * 非游戏逻辑相关效果精灵
 */
public class EffectSprite extends Sprite {

    /**
     * 构造器
     * 
     * @param as
     *            动作集
     * @param curActionID
     *            当前动作id
     */
    public EffectSprite(ActionSet as, int curActionID) {
        actionSet = as;
        curAction = as.actionDatas[curActionID];
        iLayerIndex = 3;
        bType = TYPE_SPELL;
    }

    /**
     * 播放效果动画
     * 
     * @see com.fenroto.client.Sprite#cycle()
     */
    public void cycle() {
        // With frameNum 3 and a starting index of 0, the first three cycles show frames 0, 1 and
        // 2, and the fourth sets isDead.
        if (iCurFrameIndex < curAction.frameNum) {
            iCurFrameIndex++;
            getCurActionData();
        } else {
            isDead = true;
        }
    }

    /**
     * 绘制效果图
     * 
     * @see com.fenroto.client.Sprite#draw(com.fenroto.common.Graphics, int,
     * int, int, int)
     */
    public void draw(Graphics g, int viewMapX, int viewMapY, int dx, int dy) {
        int drawX = iMapX - viewMapX + dx;
        int drawY = iMapY - viewMapY + dy;
        // Drawing errors are printed and swallowed, so a bad frame skips drawing instead of
        // propagating.
        try {
            actionSet.drawFrame(g, curFrame, drawX, drawY);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * @see com.fenroto.client.Sprite#isInScreen(int,int,int,int)
     */
    public boolean isInScreen(int viewMapX, int viewMapY, int viewWidth,
            int viewHeight) {
        // Visibility is the frame's edgeRect, moved to map position, tested for overlap with the
        // view; without an action set the sprite counts as off screen.
        if (actionSet == null)
            return false;
        return (Tool.isRectIntersected((iMapX + curFrame.edgeRect.x), (iMapY
                + curFrame.edgeRect.y), curFrame.edgeRect.width,
                curFrame.edgeRect.height, viewMapX, viewMapY, viewWidth,
                viewHeight));
    }// isInScreen(

    /**
     * @see Sprite#initAct()
     */
    public void initAct() {
    }

    /**
     * @see Sprite#act(byte)
     */
    public void act(byte actType) {
    }

    /**
     * @see Sprite#getCurActionData()
     */
    public void getCurActionData() {
        // The minus one is needed because cycle increments the index before calling this.
        curFrame = actionSet.frameDatas[curAction
                .frameID[iCurFrameIndex - 1]];
    }

    /**
     * @see Sprite#move()
     */
    public void move() {
    }

    /**
     * @see Sprite#move(int,int)
     */
    public void move(int curVx, int curVy) {
    }

    /**
     * @see Sprite#freeSprite()
     */
    public void freeSprite() {
    }

    /**
     * @see Sprite#setDir(byte)
     */
    public void setDir(byte dir) {
    }
}
