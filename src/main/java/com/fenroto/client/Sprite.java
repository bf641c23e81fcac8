/*
 * Abstract base for animated map objects, keeping type, position, spawn point, velocity, facing,
 * animation state and script strings in public fields that subclasses and callers read and write
 * directly. loadRes turns a SpriteBaseData into images, then reuses or builds an ActionSet through
 * the shared Common.clearResCache and points curAction at its first action. Subclasses supply
 * direction handling, frame stepping, movement, drawing and on-screen tests through the abstract
 * methods, which work on the fields set here.
 */
package com.fenroto.client;

import android.graphics.Bitmap;

import com.fenroto.action.ActionData;
import com.fenroto.action.ActionSet;
import com.fenroto.action.FrameData;
import com.fenroto.client.data.SpriteBaseData;
import com.fenroto.common.Common;
import com.fenroto.common.Graphics;

public abstract class Sprite {
    public static final byte TYPE_ROLE = 0;
    public static final byte TYPE_SCENE = 1;
    public static final byte TYPE_SCENE_NON_COLLISION = 2;
    public static final byte TYPE_SPRITE_SKY = 3;
    public static final byte TYPE_SPRITE_GROUND = 4;
    public static final byte TYPE_SWITCH = 5;
    public static final byte TYPE_NPC_MAIN = 6;
    public static final byte TYPE_NPC_TALK = 7;
    public static final byte TYPE_SALER = 8;
    public static final byte TYPE_ENEMY = 9;
    public static final byte TYPE_BOSS = 10;
    public static final byte TYPE_ELITE = 11;
    public static final byte TYPE_SPRITE_FLY = 12;
    public static final byte TYPE_DROP_ITEM = 13;
    public static final byte TYPE_FAMULUS = 14;
    public static final byte TYPE_BULLET = 15;
    public static final byte TYPE_SPELL = 16;
    public static final byte TYPE_DROP_EQUIP = 17;
    public static final byte TYPE_RECORD = 18;

    public static final byte ACT_STAND = 0;
    public static final byte ACT_RUN = 1;

    public static final byte STATE_NORMAL = 0;
    public static final byte STATE_HURTED = 1;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_SKILL = 3;
    public static final byte STATE_OTHER = 4;

    public static final byte DIR_LEFT = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_UP = 2;
    public static final byte DIR_DOWN = 3;

    public boolean isInvisible;

    public byte bType;

    public boolean isFaceToTheRight;

    public int ID;
    public int iSortID;

    public boolean isInScreen;

    public ActionSet actionSet;
    public ActionData curAction;
    public FrameData curFrame;
    public int iCurActionID;
    public int iCurFrameIndex;
    public int iNextFrameIndex;
    public byte bActID;
    public byte bCurDir;
    public byte bPreDir;
    public byte bActState;

    public int iMapX;
    public int iMapY;

    public int iBornMapX;
    public int iBornMapY;

    public int iCurVx;
    public int iCurVy;
    public int iDurationFrame;

    public int iMoveSpeed;
    public int iMoveDistance;

    public int iFootWidth;
    public int iFootHeight;

    public boolean isDead;

    public boolean isLocked;

    public boolean isHasResInCache;

    public boolean isDrawInScreenCenter;

    public boolean isSpriteAnimate;

    public boolean isCheckMapBlock;

    public int iLayerIndex;

    public int iFaceIndex = -1;
    public int iSignIndex = -1;

    public int iFaceDuration;
    public int iFaceFrameIndex;

    public boolean isKeepFrame;

    public String script;
    public String specialScript;
    public String overScript;

    /**
     * Checks each axis on its own against half of iMoveDistance, so the allowed area is a box
     * around the spawn point, not a circle; e.g. iMoveDistance 100, iBornMapX 50 and iMapX 101
     * gives 51 > 50, so it returns true.
     */
    public boolean isOutOfMoveDistance() {
        if (Math.abs(iMapX - iBornMapX) > (iMoveDistance >> 1)
                || Math.abs(iMapY - iBornMapY) > (iMoveDistance >> 1)) { return true; }
        return false;
    }

    public void loadRes(SpriteBaseData sprBaseData) {
        // Collects the pt file names of the images that have one, so the cache key tells apart
        // action sets built from the same action file with different pt files; images without a pt
        // file add nothing to it.
        String key = "";
        Bitmap img[] = new Bitmap[sprBaseData.imageFiles.length];
        for (int i = 0; i < sprBaseData.imageFiles.length; i++) {
            // If imagePtFiles is not null it must be at least as long as imageFiles, and an entry
            // of "0" means that image is loaded without a pt file.
            if (sprBaseData.imagePtFiles != null
                    && (!sprBaseData.imagePtFiles[i].equals("0"))) {
                key += sprBaseData.imagePtFiles[i];
                img[i] = Common.getImageFromCache("/action/" + sprBaseData.imageFiles[i]
                        + ".p", "/action/" + sprBaseData.imagePtFiles[i] + ".pt", false);
            } else {
                img[i] = Common.getImageFromCache("/action/" + sprBaseData.imageFiles[i] + ".p",
                        false, true);
            }
        }

        String str = "/action/" + sprBaseData.actionFile + ".n";
        // On a hit the cached ActionSet object is reused as is, so every sprite with the same key
        // shares one instance, and isHasResInCache records this.
        if (Common.clearResCache.containsKey(str + key)) {
            actionSet = (ActionSet) Common.clearResCache.get(str + key);
            isHasResInCache = true;
        } else {
            actionSet = ActionSet.createActionSet(str, img);
            Common.clearResCache.put(str + key, actionSet);
            isHasResInCache = false;
        }

        // actionDatas must hold at least one entry; the foot size copied below is what
        // StageSprite.isInScreen uses to mirror the frame bounds.
        curAction = actionSet.actionDatas[0];

        iFootWidth = actionSet.footWidth;
        iFootHeight = actionSet.footHeight;

    }

    public abstract void initAct();

    public abstract void move();

    public abstract void move(int x, int y);

    public abstract void setDir(byte dir);

    public abstract void freeSprite();

    public abstract void getCurActionData();

    public abstract void cycle();

    public abstract void act(byte actionId);

    public abstract void draw(Graphics g, int sx, int sy, int dx, int dy);

    public abstract boolean isInScreen(int sx, int sy, int swidth, int sheight);

}
