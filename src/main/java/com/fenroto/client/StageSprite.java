/*
 * Concrete sprite that plays animations from an ActionSet. The first constructor loads its
 * resources from SpriteBaseData. The second wraps an existing set as a one-shot sprite that moves
 * by the per-frame velocity and is marked dead after its last frame. getCurActionData maps the act
 * ID and direction to an action index, and getCurData then loads that frame and its velocity;
 * cycle moves the frame forward through cycleAction.
 */
package com.fenroto.client;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.SpriteBaseData;
import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;

public class StageSprite extends Sprite {

	boolean isDieAfterActionOver;
	SpriteBaseData data;

	public StageSprite(int id, SpriteBaseData npcData, int mx, int my) {
		ID =id;
		initData(npcData, mx, my);
		loadRes(npcData);
		initAct();
	}
	
	/**
	 * initAct runs before the position is set, with bCurDir still 0, so the sprite starts on the
	 * even, left/right action.
	 */
	public StageSprite(ActionSet as, int mx, int my) {
		isDieAfterActionOver = true;
		actionSet = as;
		initAct();
		iMapX = mx;
		iMapY = my;
	}

	public void initData(SpriteBaseData npcData, int mx, int my) {
		data = npcData;
		bType = npcData.bType;
		iSortID = data.sortID;
		iMapX = mx;
		iMapY = my;

		iBornMapX = mx;
		iBornMapY = my;

	}

	public void freeSprite() {
		if (actionSet != null) {
			actionSet.releasImg();
			actionSet = null;
		}
	}

	public void initAct() {
		iCurFrameIndex = 0;
		bActID = ACT_STAND;
		bActState = STATE_NORMAL;
		getCurActionData();
	}

	public void move() {
		iMapX += iCurVx;
		iMapY += iCurVy;
	}

	public void move(int vx, int vy) {
		iMapX += vx;
		iMapY += vy;
	}

	public void setDir(byte dir) {
		bCurDir = dir;
		// Odd directions, DIR_RIGHT (1) and DIR_DOWN (3), face right.
		isFaceToTheRight = bCurDir % 2 == 1;
	}

	public void getCurActionData() {
		// Each act owns two actions: left/right uses index bActID*2 and up/down uses bActID*2+1;
		// e.g. ACT_RUN while facing DIR_UP gives 3.
		if (bCurDir < 2) {
			iCurActionID = bActID << 1;
		} else {
			iCurActionID = (bActID << 1) + 1;
		}
		getCurData();
	}

	public void getCurData() {
		// A null set or an index out of range is printed and swallowed; fields assigned before the
		// failure keep their new values and the rest keep their old ones.
		try {
			curAction = actionSet.actionDatas[iCurActionID];
			curFrame = actionSet.frameDatas[curAction.frameID[iCurFrameIndex]];
			iCurVx = curAction.iVx[iCurFrameIndex];
			iCurVy = curAction.iVy[iCurFrameIndex];
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void cycleAction() {

		// When the last frame ends, normal acts loop from frame 0, other states fall back to
		// standing through initAct, and one-shot sprites die.
		if (iCurFrameIndex < curAction.frameNum - 1) {
			iCurFrameIndex++;
			getCurActionData();
		} else {
			if (isDieAfterActionOver) {
				isDead = true;
			} else {
				if (bActState == STATE_NORMAL) {
					iCurFrameIndex = 0;
					getCurActionData();
				} else {
					initAct();
				}
			}
		}
	}

	@Override
	public void cycle() {
		if (!isInvisible) {
			// Only one-shot sprites apply the frame velocity on their own here.
			if (isDieAfterActionOver) {
				move();
			}
			cycleAction();
		}
	}

	@Override
	public void act(byte act) {
		bActID = act;
		iCurFrameIndex = 0;
		// For any other act bActState is left as it was.
		if (bActID == ACT_STAND || bActID == ACT_RUN) {
			bActState = STATE_NORMAL;
		}
		getCurActionData();
	}

	@Override
	public void draw(Graphics g, int sx, int sy, int dx, int dy) {
		if (actionSet != null) {
			// Map position minus the view origin gives screen coordinates, and dx/dy add an extra
			// draw offset.
			int tx = iMapX - sx;
			int ty = iMapY - sy;
			try {
				actionSet.drawFrame(g, curFrame, tx + dx, ty + dy,
						isFaceToTheRight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isInScreen(int sx, int sy, int swidth, int sheight) {
		int nx = curFrame.edgeRect.x;
		// Mirrors the left edge around the foot width; e.g. edgeRect.x -10, width 40 and
		// iFootWidth 20 give nx = 10 - 40 + 20 = -10.
		if (isFaceToTheRight) {
			nx = -curFrame.edgeRect.x - curFrame.edgeRect.width + iFootWidth;
		}
		return Tool.isRectIntersected(iMapX + nx, iMapY + curFrame.edgeRect.y,
				curFrame.edgeRect.width, curFrame.edgeRect.height, sx, sy,
				swidth, sheight);
	}

}
