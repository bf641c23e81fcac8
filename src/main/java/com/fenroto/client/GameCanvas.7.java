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
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import com.tencent.webnet.WebNetInterface;
import java.util.Vector;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {
	public static Font font;
	public static int SCREEN_WIDTH = 533;
	public static int SCREEN_HEIGHT = 320;
	public static int FontHeight = Font.fontChinaH;

	public static String IMG_PATH = "/pic/";
	public static String ACTION_PATH = "/action/";

	// 游戏状态
	private byte bGameState;

	// 音量
	static final byte[] MUSIC_VOLUME;
	private static byte optionData;

	// 生命恢复
	byte bRecoverPercent;
	// 游戏当前阶段
	public int iCurrentStageID;

	private final int menuX, menuY, menuHeight;

	// 剧情演示
	private ActionSet CGAS;
	private Bitmap[] CGBGImg;
	private int[][] CGBGPos;
	private final byte[] bDistanceX;
	private final byte[] bDistanceY;
	private final byte[] bVx;
	private final byte[] bVy;
	private byte bCGState;
	private Vector leavesV;
	Bitmap coverImg;
	int iWhiteScreenCounter;
	int iCreateLeavesCounter;
	int iStopCounter;

	// 记录显示
	private ActionSet mainUIAS;
	private String[] recordTitles;
	private byte bRecordIndex;
	private boolean isPopUpOption;
	private byte bPopUpOptionIndex;
	String[] recordOptions;
	private int optionWidth;
	private String[] recordNames;

	// 游戏背景数字
	public Bitmap uiBGImg;
	private Bitmap arrowImg;
	private Bitmap[] numImg;
	private int iArrowX_L, iArrowX_R, iArrowY;

	// 帮助界面
	private StyledText stHelpAbout;

	// 游戏主菜单
	Bitmap optionImg, optionFrameImg, optionArrowImg;
	private int OPTION_WIDTH, OPTION_HEIGHT;
	private int iMainMenuX, iMainMenuY;

	boolean isFromMainMenu;
	// 游戏加载界面
	private Bitmap[] loadingImgs;
	private ActionSet loadingAS;

	// 脚本变量
	static String[] SCRIPT_VARIABLES;

	private int YYY;

	final int OFF_X;

	private String helpStr;
	private String aboutStr;
	public boolean isToURL;
	private boolean isQQ;

	void loadCGRes() {
		String[] imgStrs = new String[] { "t_04", "t_06", "t_05", "s_34" };
		CGAS = Common.getActionSet("t_00", imgStrs, true, false);
		CGBGImg = new Bitmap[2];
		CGBGImg[0] = Tool.loadPImage(IMG_PATH + "t_08.p");
		CGBGImg[1] = Tool.loadPImage(IMG_PATH + "t_07.p");
		coverImg = Tool.loadPImage(IMG_PATH + "t_00.p");
		bGameState = -1;

	}

	void releaseCGRes() {
		if (CGAS != null) {
			CGAS.releasImg();
			CGAS = null;
		}
		if (CGBGImg != null) {
			for (int i = 0; i < CGBGImg.length; i++) {
				if (CGBGImg[i] != null) {
					CGBGImg[i].recycle();
					CGBGImg[i] = null;
				}
			}
			CGBGImg = null;
		}
	}

	void drawCG(Graphics g) {
		Tool.drawImage(g, CGBGImg[1], CGBGPos[1][0], CGBGPos[1][1], 0);
		Tool.drawImage(g, CGBGImg[0], CGBGPos[0][0] - 18, CGBGPos[0][1] - 8, 0);
		for (int i = 0; i < leavesV.size(); i++) {
			StageSprite leaf = (StageSprite) leavesV.elementAt(i);
			leaf.draw(g, 0, 0, 0, 0);
		}
		if (bCGState == 2) {
			if (leavesV.isEmpty()) {
				CGAS.drawFrameCycle(g, 2, iWhiteScreenCounter, SCREEN_WIDTH >> 1,
						SCREEN_HEIGHT >> 1);
			}
		} else if (bCGState == 3) {
			Tool.drawImage(g, coverImg, 0, 0, 0);
			if (iStopCounter < 3) {
				// State 2 leaves iWhiteScreenCounter at 5, so the hold shows frames 5 to 7. The
				// countdown then shows frameNum-5 up to frameNum-1.
				CGAS.drawFrameCycle(g, 2, iWhiteScreenCounter + iStopCounter,
						SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
			} else if (iWhiteScreenCounter > 0) {
				CGAS.drawFrameCycle(g, 2, CGAS.actionDatas[2].frameNum
						- iWhiteScreenCounter, SCREEN_WIDTH >> 1,
						SCREEN_HEIGHT >> 1);
			}
		}
		// Skip hint, 3 px in from the bottom-right corner. Key 4 in handleKey_CG performs the
		// skip.
		Tool.drawString(g, "跳过", SCREEN_WIDTH - 3 - font.stringWidth("跳过"),
				SCREEN_HEIGHT - 3 - FontHeight, 0, -1);
	}

	/**
	 * Cutscene state machine, one step per tick: 0 slides both backgrounds horizontally and spawns
	 * leaves, 1 slides them vertically, 2 waits for every leaf to die and then counts the white
	 * screen up to 5, and 3 holds for 3 ticks, counts back down to 0 and then hands over to the
	 * main menu.
	 */
	void cycleCG() {
		if (bCGState == 0) {
			// Step by the speed while a full step still fits, otherwise snap onto the target, so
			// the equality test below can succeed. Example: pos 90, target 100, speed 4 gives 94,
			// 98, then snaps to 100. The second layer is tested with >=, the opposite direction.
			if (CGBGPos[0][0] <= bDistanceX[0] - bVx[0]) {
				CGBGPos[0][0] += bVx[0];
			} else {
				CGBGPos[0][0] = bDistanceX[0];
			}

			if (CGBGPos[1][0] >= bDistanceX[1] - bVx[1]) {
				CGBGPos[1][0] += bVx[1];
			} else {
				CGBGPos[1][0] = bDistanceX[1];
			}

			// At most 3 spawns, so 6 leaves, and only on ticks where isCountTimes2Add() is false.
			// Each pair starts above the screen, one off the left edge and one past x 320, facing
			// opposite ways.
			if (iCreateLeavesCounter < 3 && !Tool.isCountTimes2Add()) {
				++iCreateLeavesCounter;
				StageSprite spr1 = new StageSprite(CGAS,
						Tool.getNextRnd(0, 40) - 80, Tool.getNextRnd(0, 40)
								- 120), spr2 = new StageSprite(CGAS,
						Tool.getNextRnd(0, 40) + 320, Tool.getNextRnd(0, 40)
								- 120);
				spr1.setDir((byte) 0);
				spr2.setDir((byte) 2);
				leavesV.addElement(spr1);
				leavesV.addElement(spr2);
			}
			if (CGBGPos[0][0] == bDistanceX[0]
					&& CGBGPos[1][0] == bDistanceX[1]) {
				bCGState++;
			}
		} else if (bCGState == 1) {
			if (CGBGPos[0][1] <= bDistanceY[0] - bVy[0]) {
				CGBGPos[0][1] += bVy[0];
			} else {
				CGBGPos[0][1] = bDistanceY[0];
			}
			if (CGBGPos[1][1] >= bDistanceY[1] - bVy[1]) {
				CGBGPos[1][1] += bVy[1];
			} else {
				CGBGPos[1][1] = bDistanceY[1];
			}
			if (CGBGPos[0][1] == bDistanceY[0]
					&& CGBGPos[1][1] == bDistanceY[1]) {
				bCGState++;
			}
		} else if (bCGState == 2) {
			if (leavesV.isEmpty()) {
				if (iWhiteScreenCounter < 5) {
					iWhiteScreenCounter++;
				} else {
					bCGState++;
				}
			}
		} else if (bCGState == 3) {
			if (iStopCounter < 3) {
				iStopCounter++;
			} else if (iWhiteScreenCounter > 0) {
				iWhiteScreenCounter--;
			} else {
				releaseCGRes();
				loadMainMenuRes();
			}
		}
		// i only advances when nothing is removed, so the element that shifts into slot i is not
		// skipped.
		int i = 0;
		while (i < leavesV.size()) {
			StageSprite leaf = (StageSprite) leavesV.elementAt(i);
			if (leaf.isDead) {
				leavesV.removeElementAt(i);
			} else {
				leaf.cycle();
				i++;
			}
		}
	}

	private void handleKey_CG() {
		if (Common.isKeyPressed(4, true)) {
			// Same exit as the end of state 3. coverImg is not recycled by releaseCGRes, so the
			// menu reuses it.
			releaseCGRes();
			loadMainMenuRes();
		}
	}

	private void releaseMainMenuRes() {
		if (coverImg != null) {
			coverImg.recycle();
			coverImg = null;
		}
	}

	/**
	 * Every resource loads only while its field is null, so calling this again on a return to the
	 * menu reuses what is already loaded.
	 */
	private void loadMainMenuRes() {
		if (coverImg == null) {
			coverImg = Tool.loadPImage(IMG_PATH + "t_00.p");
		}
		if (optionFrameImg == null) {
			optionFrameImg = Tool.loadPImage(IMG_PATH + "t_01.p");
			optionImg = Tool.loadPImage(IMG_PATH + "t_02.p");
			optionArrowImg = Tool.loadPImage(IMG_PATH + "t_03.p");
		}
		if (mainUIAS == null) {
			String[] imgStrs = new String[] { "u_02", "u_00", "u_43", "u_45" };
			mainUIAS = Common.getActionSet("u_02", imgStrs, true, true);
		}
		if (uiBGImg == null) {
			uiBGImg = Tool.loadPImage(IMG_PATH + "u_40.p");
		}
		if (arrowImg == null) {
			arrowImg = Tool.loadPImage(IMG_PATH + "u_44.p");
		}

		if (numImg == null) {
			// Seven slots, but the loop fills only indexes 0-5 from u_17 to u_22. Index 6 stays
			// null.
			numImg = new Bitmap[7];
			for (int i = 0; i < numImg.length - 1; i++) {
				numImg[i] = Tool.loadPImage(IMG_PATH + "u_" + (17 + i) + ".p");
			}
		}

		if (loadingImgs == null) {
			loadingImgs = new Bitmap[4];
			for (int i = 0; i < loadingImgs.length; i++) {
				loadingImgs[i] = Tool.loadPImage(ACTION_PATH + "o_0" + (2 + i)
						+ ".p");
			}
		}
		if (loadingAS == null) {

			String[] imgFileStrs = new String[] { "l_00", "l_01", "l_02",
					"l_03", "o_02" };
			loadingAS = Common.getActionSet("z_loading", imgFileStrs, true,
					true);
		}
		calcMainMenuPos();
		isToURL = false;
		bOptionIndex = 0;
		// 主菜单状态
		bGameState = 5;
	}

	void calcMainMenuPos() {
		OPTION_WIDTH = 99;
		OPTION_HEIGHT = 26;
		// Centres the option strip: (533 - 99) >> 1 = 217 on the default width. Arrow positions
		// are set only once optionArrowImg is loaded.
		iMainMenuX = (SCREEN_WIDTH - OPTION_WIDTH) >> 1;
		iMainMenuY = 204;
		if (optionArrowImg != null) {
			iArrowX_L = iMainMenuX - optionArrowImg.getWidth() - 12;
			iArrowX_R = iMainMenuX + OPTION_WIDTH + 10;
			iArrowY = iMainMenuY + 8;
		}
	}

	private byte bOptionIndex;

	private void drawMainMenu(Graphics g) {
		g.drawImage(coverImg, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 3);
		g.drawImage(optionFrameImg, OFF_X + 180, 194, 20);
		int offX = 20;

		// 当前选项的文字图片，按选项索引裁剪
		Tool.drawClipImage(g, optionImg, iMainMenuX + 8, iMainMenuY, 0,
				OPTION_HEIGHT * bOptionIndex, OPTION_WIDTH, OPTION_HEIGHT);

		// countTimes2 % 3 moves each arrow 0-2 px outward so it jitters. The right arrow is drawn
		// mirrored (transform 2).
		Tool.drawRegion(g, optionArrowImg, 0, 0, optionArrowImg.getWidth(),
				optionArrowImg.getHeight(), 0,
				iArrowX_L + offX - Tool.countTimes2 % 3
						- 14, iArrowY);
		Tool.drawRegion(g, optionArrowImg, 0, 0, optionArrowImg.getWidth(),
				optionArrowImg.getHeight(), 2,
				iArrowX_R + offX + Tool.countTimes2 % 3
						+ 3, iArrowY);
	}

	private void cycleMainMenu() {

	}

	private void handleKey_MainMenu() {
		// Six options, 0-5, wrap around. Option 2 opens the web page and is stepped over in both
		// directions unless isQQ is set.
		if (Common.isLeftPressed(true)) {
			bOptionIndex--;
			if (bOptionIndex < 0) {
				bOptionIndex = 5;
			}
			if (!isQQ) {
				if (bOptionIndex == 2)
					bOptionIndex--;
			}
		} else if (Common.isRightPressed(true)) {
			bOptionIndex++;
			if (bOptionIndex > 5) {
				bOptionIndex = 0;
			}
			if (!isQQ) {
				if (bOptionIndex == 2)
					bOptionIndex++;
			}
		}

		if (Common.isOKPressed(true) || Common.isKeyPressed(9, true)) {
			switch (bOptionIndex) {
			case 0:
				readRecordNames("TheSoulOfTheSwordTitle");
				// 读取记录界面
				setGameState((byte) 7);
				isFromMainMenu = true;
				bRecordIndex = 0;
				break;
			case 1:
				bGameSetState = 0;
				// 游戏设置界面
				setGameState((byte) 3);
				break;
			case 2:
				isToURL = true;
				WebNetInterface.StartWeb(JL01Activity.activity);
				break;
			case 3:
				// 280 must match the x offset (SCREEN_WIDTH - 280) >> 1 used in drawHelp.
				stHelpAbout = new StyledText(helpStr, 280, menuHeight - 40,
						Font.fontChinaH / 10, Font.fontChinaH, font);
				setGameState((byte) 1);
				break;
			case 4:
				stHelpAbout = new StyledText(aboutStr, 280, menuHeight - 40,
						Font.fontChinaH / 10, Font.fontChinaH, font);
				setGameState((byte) 2);
				break;
			case 5:
				exit();
				break;
			default:
				break;
			}
		}
	}

	private void drawRecord(Graphics g) {
		mainUIAS.drawFrameCycle(g, bRecordIndex, Tool.countTimes,
				SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		int height = 76, width = 320;

		int tempX = (SCREEN_WIDTH - width) >> 1;
		int tempY = 82;
		int y;
		int offY = ((height >> 1) - FontHeight - 2);
		// Two save slots, 78 px apart from y 82. A name longer than one character marks a used
		// slot; deletion sets it to "".
		for (int i = 0; i < 2; i++) {
			y = tempY + i * 78;
			if (recordNames[i].length() > 1) {
				Tool.drawString(g, recordTitles[1], tempX
						+ ((width - font.stringWidth(recordTitles[1])) >> 1), y
						+ offY, 0x00ff00, 0);
				Tool.drawString(g, recordNames[i], tempX
						+ ((width - font.stringWidth(recordNames[i])) >> 1), y
						+ (height >> 1) + 2, bRecordIndex == i ? 0x00ff00
						: -1, 0);
			} else {
				Tool.drawString(g, recordTitles[0], tempX
						+ ((width - font.stringWidth(recordTitles[0])) >> 1), y
						+ ((height - FontHeight) >> 1),
						bRecordIndex == i ? 0x00ff00 : -1, 0);
			}
		}
		int h = FontHeight + 6;
		// Vertical centre of the selected slot minus one option row. The popup is drawn here and
		// the value is also kept in YYY.
		int yyy = bRecordIndex * 78 + tempY + (height >> 1) - h;
		YYY = yyy;
		if (isPopUpOption) {
			// Subtraction binds tighter than >>, so this is (SCREEN_WIDTH - optionWidth) >> 1.
			drawOption(g, recordOptions, optionWidth, h, (SCREEN_WIDTH
					- optionWidth >> 1), yyy, bPopUpOptionIndex, 0xff6c00,
					-1, 0);
		}
	}

	private void handleKey_ReadRecord() {
		if (Common.isUpPressed(true) || Common.isDownPressed(true)) {
			if (!isPopUpOption) {
				// With exactly two slots and two popup options, up and down both just toggle.
				bRecordIndex = bRecordIndex == 0 ? (byte) 1 : 0;
			} else {
				bPopUpOptionIndex = bPopUpOptionIndex == 0 ? (byte) 1 : 0;
			}
		} else if (Common.isKeyPressed(9, true) || Common.isOKPressed(true)) {
			if (recordNames[bRecordIndex].length() > 1) {// 有记录
				if (!isPopUpOption) {
					isPopUpOption = true;
					recordOptions = new String[2];
					recordOptions[0] = "读取";
					recordOptions[1] = "删除";
					optionWidth = font.stringWidth(recordOptions[0]) + 24;
					bPopUpOptionIndex = 0;
				} else {
					isPopUpOption = false;
					recordOptions = null;
					if (bPopUpOptionIndex == 0) {
						// 读取
						startLoading();
						// startGame runs only when entering from the main menu, and it runs before
						// the record is read, so the record's values are applied after it. The
						// stage comes from script variable 1: stage 0 runs start.s, any other
						// stage runs "<id>.s".
						if (isFromMainMenu) {
							startGame();
						}
						readRecord(bRecordIndex);
						readUnsavedSMSItem();
						readSMSRecord();
						iCurrentStageID = Interpreter.getValue(
								SCRIPT_VARIABLES[1]).getVal();
						if (iCurrentStageID == 0) {
							script_call("start.s", false);
						} else {
							script_call(iCurrentStageID + ".s", false);
						}

					} else {
						// 删除
						recordNames[bRecordIndex] = "";
						// The emptied name list is saved before the record itself is deleted.
						saveRecordNames("TheSoulOfTheSwordTitle");
						delRecord(bRecordIndex);
					}
				}
			} else {// 无记录
				newGame();
			}
		} else if (Common.isKeyPressed(10, true)) {
			// The back key closes an open popup first and leaves this screen only when none is
			// open.
			if (isPopUpOption) {
				isPopUpOption = false;
			} else {
				returnPreState();
			}

		}
	}

	private void drawGameSet(Graphics g) {
		mainUIAS.drawFrame(g, 3, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		mainUIAS
				.drawFrame(g, optionData + 5, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		mainUIAS.drawFrame(g, 4, SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1)
				+ bGameSetState * 40);
		Tool.drawNumReturnWidth(g, numImg[2], bRecoverPercent,
				SCREEN_WIDTH / 2 + 35, 211, 3, 1, -2);
		Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg
				.getHeight(), 0, menuX + 145
				+ Tool.countTimes2 % 3, menuY + 102 + bGameSetState * 40);
		Tool.drawRegion(g, arrowImg, 0, 0, arrowImg.getWidth(), arrowImg
				.getHeight(), 2, menuX + 18
				- Tool.countTimes2 % 3, menuY + 102 + bGameSetState * 40);
	}

	private byte bGameSetState;

	void handleKey_GameSet() {
		if (Common.isUpPressed(true) || Common.isDownPressed(true)) {
			bGameSetState = bGameSetState == 0 ? (byte) 1 : 0;
		} else if (Common.isLeftPressed(true)) {
			switch (bGameSetState) {
			case 0:
				// optionData stays within 0 to MUSIC_VOLUME.length - 1. Dropping to 0 sets the
				// minimum volume instead of stepping it down.
				if (optionData > 0) {
					optionData--;
					if (optionData > 0) {
						JL01Activity.activity.addVolume(false);
					} else {
						JL01Activity.activity.setMinVolume();
					}
				}

				break;
			case 1:
				// Recovery moves in steps of 10. The guards keep it between 10 and 90.
				if (bRecoverPercent >= 20) {
					bRecoverPercent -= 10;
				}
				break;
			}
		} else if (Common.isRightPressed(true)) {
			switch (bGameSetState) {
			case 0:
				if (optionData < MUSIC_VOLUME.length - 1) {
					optionData++;
					if (optionData > 0) {
						playMusic();
						JL01Activity.activity.addVolume(true);
					} else {
						JL01Activity.activity.stopBgMusic();
					}
				} else {
					JL01Activity.activity.setMaxVolume();
				}
				break;
			case 1:
				if (bRecoverPercent <= 80) {
					bRecoverPercent += 10;
				}
				break;
			}
		} else if (Common.isKeyPressed(9, true)
				|| Common.isKeyPressed(10, true)) {

			returnPreState();
		}
	}

	private void drawHelp(Graphics g) {
		mainUIAS.drawFrame(g, 12, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		stHelpAbout.draw(g, (SCREEN_WIDTH - 280) >> 1, menuY + 20);
	}

	private void cycleHelp() {
		if (stHelpAbout != null) {
			stHelpAbout.cycle();
		}
	}

	private void handleKey_Help() {
		if (Common.isKeyPressed(9, true)
				|| Common.isKeyPressed(10, true)) {
			// 返回主菜单
			stHelpAbout = null;
			returnPreState();
		}
	}

	private void drawWarning(Graphics g) {
		Common.fillUIRect(g, 0);
		int width = font.stringWidth("请使用手机下载正版游戏");
		Tool
				.drawString(g, "请使用手机下载正版游戏", (SCREEN_WIDTH - width) >> 1,
						(SCREEN_HEIGHT - FontHeight) >> 1, 0xff0000, -1);
	}

	private void drawMoreInfo(Graphics g) {
		Common.fillUIRect(g, 0);
		int width = font.stringWidth("更多精彩游戏");
		g.setColor(-1);
		// All three lines use the first line's width for x, so they share one left edge as a
		// block.
		g.drawString("更多精彩游戏", (SCREEN_WIDTH - width) >> 1,
				(SCREEN_HEIGHT - (FontHeight * 3)) >> 1, 0);
		g.drawString("尽在游戏频道", (SCREEN_WIDTH - width) >> 1,
				(SCREEN_HEIGHT - FontHeight) >> 1, 0);
		g.drawString("wap.gamechannel.example", (SCREEN_WIDTH - width) >> 1,
				(SCREEN_HEIGHT + FontHeight) >> 1, 0);

		g.drawString("确认", 2 * 2, SCREEN_HEIGHT - 4, 36);
		g.drawString("退出", SCREEN_WIDTH - 2 * 2, SCREEN_HEIGHT - 4, 40);
	}

	private void drawExitValidate(Graphics g) {
		Common.fillUIRect(g, 0);
		int width = font.stringWidth("是否确认退出");
		g.setColor(-1);
		g.drawString("是否确认退出", (SCREEN_WIDTH - width) >> 1,
				(SCREEN_HEIGHT - (FontHeight)) >> 1, 0);
		g.drawString("是", 2 * 2, SCREEN_HEIGHT - 4, 36);
		g.drawString("否", SCREEN_WIDTH - 2 * 2, SCREEN_HEIGHT - 4, 40);
	}

}
