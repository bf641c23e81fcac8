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
import com.fenroto.script.ScriptProcessor;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {
	
	/**
	 * UI部分常量
	 */
	private final int scrollInfoBarH;
	private final int menuY;
	public static Font font;
	public static int SCREEN_WIDTH = 533;
	public static int SCREEN_HEIGHT = 320;
	public static int FontHeight = Font.fontChinaH;
	public static String IMG_PATH = "/pic/";
	/**
	 * 与动作相关的对象
	 */
	boolean[] isTurtorialKey;
	ActionSet keyPressTipAS;
	byte bKeyPressTipIndex;

	private byte bAreaIndex;
	int iMissionStageIndex;
	public int iCurrentStageID;
	private byte bGameState;

	int distance_x;
	int distance_y;
	int[][][] stageData;
	byte[][][] bStageExit;
	byte[][] bSaveStage;

	Bitmap[] miniMapSignImg;
	public Bitmap uiBGImg;
	private Bitmap arrowImg;
	byte bMiniMapXCount;
	byte bMiniMapYCount;
	int iMiniMapX;
	int iMiniMapY;
	int iMiniMapWidth;
	int iMiniMapHeight;

	StyledText tipST;
		
	/**
	 * 游戏中的背景滚动信息
	 */
	private String scrollInfo;
	private StyledText[] dropInfo;
	private int[][] dropInfoCount;
	private int scrollInfoCount;

	public static String[] debugStr;

	/**
	 * Area indexes outside 0..12 keep the previous size values.
	 */
	void loadMiniMap() {
		switch (bAreaIndex) {
		case 0:
		case 1:
			bMiniMapXCount = 2;
			bMiniMapYCount = 1;
			iMiniMapWidth = 98;
			iMiniMapHeight = 30;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			bMiniMapXCount = 5;
			bMiniMapYCount = 3;
			iMiniMapWidth = 257;
			iMiniMapHeight = 106;
			break;
		case 6:
			bMiniMapXCount = 4;
			bMiniMapYCount = 6;
			iMiniMapWidth = 220;
			iMiniMapHeight = 204;
			break;
		case 7:
			bMiniMapXCount = 1;
			bMiniMapYCount = 1;
			iMiniMapWidth = 45;
			iMiniMapHeight = 30;
			break;
		case 8:
			bMiniMapXCount = 5;
			bMiniMapYCount = 4;
			iMiniMapWidth = 257;
			iMiniMapHeight = 144;
			break;
		case 9:
			bMiniMapXCount = 7;
			bMiniMapYCount = 7;
			iMiniMapWidth = 363;
			iMiniMapHeight = 258;
			break;
		case 10:
			bMiniMapXCount = 5;
			bMiniMapYCount = 1;
			iMiniMapWidth = 257;
			iMiniMapHeight = 30;
			break;
		case 11:
			bMiniMapXCount = 7;
			bMiniMapYCount = 6;
			iMiniMapWidth = 363;
			iMiniMapHeight = 220;
			break;
		case 12:
			bMiniMapXCount = 5;
			bMiniMapYCount = 5;
			iMiniMapWidth = 257;
			iMiniMapHeight = 182;
			break;
		default:
			break;
		}
		// Centre the map on screen. For area 9 this gives (533 - 363) >> 1 = 85, minus distance_x,
		// because drawing adds distance_x back.
		iMiniMapX = ((SCREEN_WIDTH - iMiniMapWidth) >> 1) - distance_x;
		int temp = 0;
		// Finds the grid column of the current stage. The loop is bounded by bStageExit but reads
		// stageData, so both arrays must hold the same stage count for this area. If no stage
		// matches, column 0 is used.
		for (int i = 0; i < bStageExit[bAreaIndex].length; i++) {
			if (stageData[bAreaIndex][i][0] == iCurrentStageID) {
				temp = stageData[bAreaIndex][i][1];
				break;
			}
		}
		// Each grid column is 53 px apart. At column 6 the current cell sits 318 px right of
		// iMiniMapX, so the map is pulled back until that cell is on screen.
		if (iMiniMapX + temp * 53 < 0) {
			iMiniMapX = -temp * 53;
		}
		// A cell is 45 px wide, so this keeps the right edge of the current stage's cell inside
		// the screen.
		if (iMiniMapX + distance_x + temp * 53 > SCREEN_WIDTH - 45) {
			iMiniMapX = SCREEN_WIDTH - 45 - distance_x - temp * 53;
		}
		iMiniMapY = ((SCREEN_HEIGHT - iMiniMapHeight) >> 1) - distance_y;
		miniMapSignImg = new Bitmap[3];
		for (int i = 0; i < miniMapSignImg.length; i++) {
			miniMapSignImg[i] =Tool.loadPImage(IMG_PATH + "mini_" + i + ".p");

		}
		// releaseMiniMap sets the state back to 12.
		bGameState = 36;
	}

	void releaseMiniMap() {
		// Entries are nulled after recycle, so a second call does not recycle again.
		if (miniMapSignImg != null) {
			for (int i = 0; i < miniMapSignImg.length; i++) {
				if (miniMapSignImg[i] != null) {
					miniMapSignImg[i].recycle();
					miniMapSignImg[i] = null;
				}
			}
		}
		bGameState = 12;
	}

	private void drawMiniMap(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		for (int i = 0; i < bStageExit[bAreaIndex].length; i++) {
			// Cells sit on a grid 53 px wide and 38 px high.
			int x = (iMiniMapX + distance_x + stageData[bAreaIndex][i][1] * 53);
			int y = (iMiniMapY + distance_y + stageData[bAreaIndex][i][2] * 38);
			// A stage with a double top or bottom exit (value above 1) is shifted half a column
			// (26 px) right.
			if (bStageExit[bAreaIndex][i][0] > 1 || bStageExit[bAreaIndex][i][1] > 1) {
				x = (iMiniMapX + distance_x + stageData[bAreaIndex][i][1] * 53 + 26);
			}
			g.setColor(-1);
			g.drawRect(x, y, 45, 30);

			// The current stage always shows sign 0. Sign 1 or sign 2 goes beside it when it is
			// also the mission stage or is saved; otherwise sign 0 is centred.
			if (stageData[bAreaIndex][i][0] == iCurrentStageID) {
				if (iMissionStageIndex == iCurrentStageID) {
					Tool.drawImage(g, miniMapSignImg[0], x + 5, y + 7, 0);
					Tool.drawImage(g, miniMapSignImg[1], x + 45 - 20, y + 7, 0);
				} else {
					if (bSaveStage[bAreaIndex][i] == 1) {
						Tool.drawImage(g, miniMapSignImg[0], x + 5, y + 7, 0);
						Tool.drawImage(g, miniMapSignImg[2], x + 45 - 20, y + 7, 0);
					} else {
						Tool.drawImage(g, miniMapSignImg[0], x + 14, y + 7, 0);
					}
				}
			} else {
				if (iMissionStageIndex == stageData[bAreaIndex][i][0]) {
					Tool.drawImage(g, miniMapSignImg[1], x + 14, y + 7, 0);
				} else if (bSaveStage[bAreaIndex][i] == 1) {
					Tool.drawImage(g, miniMapSignImg[2], x + 14, y + 7, 0);
				}
			}

			// Index 0 is the top edge, 1 the bottom, 2 the left and 3 the right. A value of 1
			// draws one exit mark, above 1 draws two, and -1 draws a black gap.
			if (bStageExit[bAreaIndex][i][0] > 0) {
				if (bStageExit[bAreaIndex][i][0] <= 1) {
					int temp = 0;
					// A single top exit lines up with whichever half of a double-exit cell in the
					// row above it meets. If several cells match, the last one wins; with no match
					// the mark is centred at x + 20.
					for (int j = 0; j < bStageExit[bAreaIndex].length; j++) {
						if (bStageExit[bAreaIndex][j][1] > 1) {
							if (stageData[bAreaIndex][i][2] - 1 == stageData[bAreaIndex][j][2]) {
								if (stageData[bAreaIndex][i][1] == stageData[bAreaIndex][j][1]) {
									temp = 1;
								} else if (stageData[bAreaIndex][i][1] == stageData[bAreaIndex][j][1] + 1) {
									temp = 2;
								}
							}
						}
					}

					if (temp == 1) {
						g.setColor(0xffff00);
						g.fillRect(x + 31, y - 4, 4, 4);
					} else if (temp == 2) {
						g.setColor(0xffff00);
						g.fillRect(x + 8, y - 4, 4, 4);
					} else {
						g.setColor(0xffff00);
						g.fillRect(x + 20, y - 4, 4, 4);
					}
				} else {
					g.setColor(0xffff00);
					g.fillRect(x + 5, y - 4, 4, 4);
					g.fillRect(x + 35, y - 4, 4, 4);
				}
			} else if (bStageExit[bAreaIndex][i][0] == -1) {
				g.setColor(0);
				g.fillRect(x + 19, y - 2, 6, 4);
			}
			if (bStageExit[bAreaIndex][i][1] > 0) {
				if (bStageExit[bAreaIndex][i][1] <= 1) {
					int temp = 0;
					for (int j = 0; j < bStageExit[bAreaIndex].length; j++) {
						if (bStageExit[bAreaIndex][j][0] > 1) {
							if (stageData[bAreaIndex][i][2] + 1 == stageData[bAreaIndex][j][2]) {
								if (stageData[bAreaIndex][i][1] == stageData[bAreaIndex][j][1]) {
									temp = 1;
								} else if (stageData[bAreaIndex][i][1] == stageData[bAreaIndex][j][1] + 1) {
									temp = 2;
								}
							}
						}
					}
					if (temp == 1) {
						g.setColor(0xffff00);
						g.fillRect(x + 31, y + 30, 4, 4);
					} else if (temp == 2) {
						g.setColor(0xffff00);
						g.fillRect(x + 8, y + 30, 4, 4);
					} else {
						g.setColor(0xffff00);
						g.fillRect(x + 20, y + 30, 4, 4);
					}
				} else {
					g.setColor(0xffff00);
					g.fillRect(x + 5, y + 30, 4, 4);
					g.fillRect(x + 35, y + 30, 4, 4);
				}
			} else if (bStageExit[bAreaIndex][i][1] == -1) {
				g.setColor(0);
				g.fillRect(x + 19, y + 30 - 2, 6, 4);
			}

			if (bStageExit[bAreaIndex][i][2] > 0) {
				boolean isLeftStageExist = false;
				for (int j = 0; j < bStageExit[bAreaIndex].length; j++) {
					if (stageData[bAreaIndex][i][2] == stageData[bAreaIndex][j][2]) {
						if (stageData[bAreaIndex][i][1] - 1 == stageData[bAreaIndex][j][1]) {
							isLeftStageExist = true;
						}
					}
				}
				// With no neighbour cell to the left in the same row, a 30 px bar is drawn out
				// into the empty space; otherwise only a short stub is drawn.
				if (!isLeftStageExist) {
					g.setColor(0xffff00);
					g.fillRect(x - 8 - 22, y + 13, 30, 4);
				} else {
					g.setColor(0xffff00);
					g.fillRect(x - 4, y + 13, 4, 4);
				}
			} else if (bStageExit[bAreaIndex][i][2] == -1) {
				g.setColor(0);
				g.fillRect(x - 2, y + 12, 4, 6);
			}
			if (bStageExit[bAreaIndex][i][3] > 0) {
				boolean isRightStageExist = false;
				for (int j = 0; j < bStageExit[bAreaIndex].length; j++) {
					if (stageData[bAreaIndex][i][2] == stageData[bAreaIndex][j][2]) {
						if (stageData[bAreaIndex][i][1] + 1 == stageData[bAreaIndex][j][1]) {
							isRightStageExist = true;
						}
					}
				}
				if (!isRightStageExist) {
					g.setColor(0xffff00);
					g.fillRect(x + 45, y + 13, 31, 4);
				} else {
					g.setColor(0xffff00);
					g.fillRect(x + 45, y + 13, 4, 4);
				}
			} else if (bStageExit[bAreaIndex][i][3] == -1) {
				g.setColor(0);
				g.fillRect(x + 45 - 2, y + 12, 4, 6);
			}

		}
		// The arrows show that more of the map lies beyond the screen in that direction.
		if (iMiniMapWidth > SCREEN_WIDTH) {
			if (iMiniMapX > SCREEN_WIDTH - iMiniMapWidth - distance_x) {
				Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 0, SCREEN_WIDTH - 35 + Tool.countTimes2 % 4, SCREEN_HEIGHT - 45);
			}
			if (iMiniMapX <= -15) {
				Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 2, 15 - Tool.countTimes2 % 4, SCREEN_HEIGHT - 45);
			}

		}
		if (iMiniMapHeight > SCREEN_HEIGHT) {
			if (iMiniMapY > SCREEN_HEIGHT - iMiniMapHeight - distance_y) {
				Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 3, SCREEN_WIDTH - 35 + Tool.countTimes2 % 4, SCREEN_HEIGHT - 45);
			}
			if (iMiniMapY <= -15) {
				Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 1, 15 - Tool.countTimes2 % 4, SCREEN_HEIGHT - 45);
			}
		}

	}

	/**
	 * 地图场景的按键处理
	 */
	void handleKey_MiniMap() {
		if (Common.isUpPressed(false)) {
			// Scrolling moves 15 px per press and only applies when the map is larger than the
			// screen. Each direction is clamped at its limit.
			if (iMiniMapHeight > SCREEN_HEIGHT) {
				if (iMiniMapY <= -15) {
					iMiniMapY += 15;
				} else {
					iMiniMapY = 0;
				}
			}
		} else if (Common.isDownPressed(false)) {
			if (iMiniMapHeight > SCREEN_HEIGHT) {
				if (iMiniMapY + distance_y + iMiniMapHeight >= SCREEN_HEIGHT + 15) {
					iMiniMapY -= 15;
				} else {
					iMiniMapY = SCREEN_HEIGHT - (distance_y<<1) - iMiniMapHeight - 2;
				}
			}
		} else if (Common.isLeftPressed(false)) {
			if (iMiniMapWidth > SCREEN_WIDTH) {
				if (iMiniMapX <= -15) {
					iMiniMapX += 15;
				} else {
					iMiniMapX = 0;
				}
			}
		} else if (Common.isRightPressed(false)) {
			if (iMiniMapWidth > SCREEN_WIDTH) {
				if (iMiniMapX + distance_x + iMiniMapWidth >= SCREEN_WIDTH + 15) {
					iMiniMapX -= 15;
				} else {
					iMiniMapX = SCREEN_WIDTH - (distance_x<<1) - iMiniMapWidth;
				}
			}
		}
		// Key 14 closes the map and frees its images.
		if (Common.isKeyPressed(14, true)) {
			releaseMiniMap();
		}
	}

	/**
	 * 提示文本绘制方法
	 */
	void drawTip(Graphics g) {
		if (tipST != null) {
			// The box is one or two lines tall, always ending just above menuY, with the text
			// inset 10 px.
			if (tipST.getTotalLineNum() < 2) {
				drawRoundRectBGByTile(g, uiBGImg, 0, menuY - (FontHeight + 10), uiBGImg.getHeight(),
						uiBGImg.getHeight(), SCREEN_WIDTH, FontHeight + 10);
				tipST.draw(g, 10, menuY - FontHeight - 5);
			} else {
				drawRoundRectBGByTile(g, uiBGImg, 0, menuY - (FontHeight <<1) - 10, uiBGImg.getHeight(),
						uiBGImg.getHeight(), SCREEN_WIDTH, (FontHeight<<1) + 10);
				tipST.draw(g, 10, menuY - (FontHeight<<1) - 5);
			}

		}
	}

	public void script_tip(String str) {
		// Width leaves the same 10 px margin on each side that drawTip uses. The height fits the
		// two lines drawTip can show.
		tipST = new StyledText(str, SCREEN_WIDTH - 20, (FontHeight<<1) + 2, Font.fontChinaH / 10, Font.fontChinaH, font);
		tipST.setLineCenter();
	}

	public void script_clearTip() {
		tipST = null;
	}

	/**
	 * 绘制按键提示教程
	 */
	void drawKeyPressTip(Graphics g) {
		// Index 0 plays animation i for each flagged key. Index 1 always plays animation 4.
		if (bKeyPressTipIndex == 0) {
			for (int i = 0; i < isTurtorialKey.length; i++) {
				if (isTurtorialKey[i]) {// 不同按键输入导致的提示，不同的提示显示不同的按键教程
					keyPressTipAS.drawFrameCycle(g, i, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
				}
			}
		} else if (bKeyPressTipIndex == 1) {
			keyPressTipAS.drawFrameCycle(g, 4, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		}
	}

	void debug(Graphics g) {
		if (debugStr != null) {
			g.setColor(0xff0000);
			for (int i = 0; i < debugStr.length; i++) {
				if (debugStr[i] != null) {
					// Shift binds looser than minus, so this is (SCREEN_WIDTH - width) >> 1. For
					// example, a 133 px string starts at x = 200.
					g.drawString(debugStr[i], SCREEN_WIDTH - font.stringWidth(debugStr[i]) >> 1, FontHeight * i + 20, 0);
				}
			}
		}
	}

	private void drawScrollInfo(Graphics g) {
		// Text starts 90 px from the right and moves left as scrollInfoCount grows. It is centred
		// vertically in the bar below a 3 px top offset.
		Tool.drawString(g, scrollInfo, SCREEN_WIDTH - 90 - scrollInfoCount, 3
				+ ((scrollInfoBarH - Font.fontChinaH) >> 1),
				-1, 0);
	}

	private void drawDropInfo(Graphics g) {
		// stops at the first slot without remaining display time
		for (int i = 0; i < 3 && dropInfoCount[1][i] > 0; i++) {
			dropInfo[i].draw(g, dropInfoCount[0][i], SCREEN_HEIGHT
					- ((i + 1) * Font.fontChinaH) - uiBGImg.getHeight() - 14);
		}
	}

}
