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
import com.fenroto.map.GameMap;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {
	/** 屏幕宽度. */
	public static int SCREEN_WIDTH = 533;
	/** 屏幕高度. */
	public static int SCREEN_HEIGHT = 320;

	public static int FontHeight = Font.fontChinaH;

	static Bitmap signImg;

	public static Font font;

	Bitmap SmsImage, backgroundImg;

	byte bTurtorialState;

	private boolean isHideUI;
	private int iVibrateX, iVibrateY;

	// 【图像路径】
	public static String IMG_PATH = "/pic/";

	private ActionSet loadingAS;
	ActionSet sceneUIAS;
	public static ActionSet faceAS, criticalEffectAS, beatedEffectAS;

	public Role role;

	ActionSet keyPressTipAS;

	private byte bCriticalCounter, bCriticalDuration;
	private int iLoadingCounter, iLoadOverCounter; // 加载成功后，等待状态的计时器
	private byte bGameState;
	private Bitmap moneyImg, talkImg, scrollSignImg;
	public Bitmap uiBGImg;
	Bitmap goldImg;
	private Bitmap[] comboImg, numImg;
	Bitmap[] headImgs;
	private Vector scriptFileToRunV, mapScripts; // 脚本文件列表

	private Bitmap famulusDurabilityImg, arrowUpImg, attributeUpNumImg, roleHPImg, roleMPImg, roleExpImg0;
	public static Bitmap loseHPImg0, loseHPImg1, addHPImg, addMPImg, missImg;
	private Bitmap bossHPImg, comboTipImg, comboNumImg, spImg;
	Bitmap skillIconImg, propIconImg, skillIconAndroid;
	Bitmap[] iconBGImg;
	Bitmap[] infoSMImg, optionSMImg;
	Bitmap tipSMImg;
	private Bitmap shortCutImg;
	private byte scrollInfoState;
	private StyledText message;

	public GameMap map;

	public int iViewMapX, iViewMapY;

	private Vector spriteInStage = new Vector(80, 10);
	private Vector spriteBelowLayer0 = new Vector(5, 2), spriteOnLayer0 = new Vector(5, 2), spriteOnLayer1 = new Vector(
			5, 2), spriteOnLayer2 = new Vector(5, 2);
	public Vector enemyInScreen = new Vector(10, 5);
	public Vector bulletInScreen = new Vector(20, 5);
	public Vector effectV = new Vector(10, 2);
	public Vector fightElement = new Vector(10, 2);
	private int iBGColor;
	Vector loadingStateV;
	Vector sprsByScriptControlV;
	private StyledText[] dropInfo;
	boolean isOtherState, isOpenAllStage;


	private void drawReturnValidate(Graphics g) {
		// The box starts at mid-height and is 70 px tall. The labels sit at mid + 66 - FontHeight,
		// near its bottom edge.
		drawRoundRectBGByTile(g, uiBGImg, 10, SCREEN_HEIGHT >> 1, uiBGImg
				.getHeight(), uiBGImg.getHeight(), SCREEN_WIDTH - 20, 70);
        g.setColor(0xFFFFFFFF);
		Tool.drawString(g, "是", 20, (SCREEN_HEIGHT >> 1) + 66 - FontHeight,
				0xFF0000, 0xFFFFFFFF, (byte) 1);
		Tool.drawString(g, "否", SCREEN_WIDTH - 20
				- FontHeight, (SCREEN_HEIGHT >> 1) + 66 - FontHeight, 0xFF0000,
				0xFFFFFFFF, (byte) 1);
	}

	private void drawLoading(Graphics g) {
		Common.fillUIRect(g,0x000000);
		g.setColor(0xFFFFFFFF);
		loadingAS.drawFrameCycle(g, 0, iLoadingCounter, SCREEN_WIDTH >> 1,
				(SCREEN_HEIGHT >> 1) + 40);

		if (message != null) {
			message.draw(g, 10, 25);
		}
	}

	private void cycleLoad() {
		moveScreen();
		if (message != null) {
			message.cycle();
		}

		// While iLoadOverCounter is above zero, only the screen move and message animation run.
		// The state change happens on the first cycle where it is zero. setScriptState(3) runs
		// whether or not isOtherState is set.
		if (iLoadOverCounter > 0) {
			return;
		}

		message = null;
		if (!isOtherState) {
			bGameState = 12;
			if (!isOpenAllStage) {
			}
		}
        setScriptState((byte) 3);
	}

	private void drawNotify(Graphics g) {
		Common.fillUIRect(g, 0);
		String s = "请按键返回";
		// Subtraction binds tighter than shift, so this is (SCREEN_WIDTH - width) >> 1, which
		// centers the text horizontally; the same applies to the y value.
		Tool.drawString(g, s, SCREEN_WIDTH - font.stringWidth(s) >> 1,
				SCREEN_HEIGHT - FontHeight >> 1, 0xFF0000, 0xFFFFFFFF);
	}

	/***
	 * 加载游戏中常用的图像、动作集
	 */
	private void loadGameRes() {
		// Runs only while numImg[6] is still null; it is set first, so later calls skip the whole
		// block. numImg must have at least 7 slots and dropInfo at least 3 before this runs.
		if (numImg[6] == null) {
			numImg[6] = Tool.loadPImage(IMG_PATH + "u_31.p");
			skillIconImg = Tool.loadPImage("/pic/skill.p");
            skillIconAndroid = Tool.loadPImage("/pic/skillandrod.p");
			propIconImg = Tool.loadPImage("/pic/item.p");
			shortCutImg = Tool.loadPImage(IMG_PATH + "sign.p");
			signImg = Tool.loadPImage(IMG_PATH + "u_32.p");
			scrollSignImg = Tool.loadPImage(IMG_PATH + "u_27.p");
			talkImg = Tool.loadPImage(IMG_PATH + "u_28.p");
			goldImg = Tool.loadPImage(IMG_PATH + "coin.p");
			roleHPImg = Tool.loadPImage(IMG_PATH + "u_23.p");
			famulusDurabilityImg = Tool.loadPImage(IMG_PATH + "u_07.p");
			bossHPImg = Tool.loadPImage(IMG_PATH + "u_25.p");
			roleMPImg = Tool.loadPImage(IMG_PATH + "u_16.p");
			spImg = Tool.loadPImage(IMG_PATH + "u_26.p");
			roleExpImg0 = Tool.loadPImage(IMG_PATH + "u_08.p");
			loseHPImg0 = Tool.loadPImage(IMG_PATH + "u_33.p");
			loseHPImg1 = Tool.loadPImage(IMG_PATH + "u_34.p");
			addHPImg = Tool.loadPImage(IMG_PATH + "u_35.p");
			addMPImg = Tool.loadPImage(IMG_PATH + "u_36.p");
			missImg = Tool.loadPImage(IMG_PATH + "miss.p");
			headImgs = new Bitmap[2];
			headImgs[0] = Tool.loadPImage(IMG_PATH + "u_37.p");
			headImgs[1] = Tool.loadPImage(IMG_PATH + "u_38.p");
			comboImg = new Bitmap[3];
			for (int i = 0; i < comboImg.length; i++) {
				// Loads u_12 to u_14.
				comboImg[i] = Tool
						.loadPImage(IMG_PATH + "u_" + (12 + i) + ".p");
			}
			comboTipImg = Tool.loadPImage(IMG_PATH + "u_29.p");
			comboNumImg = Tool.loadPImage(IMG_PATH + "u_30.p");

			int i;
			for (i = 0; i < 3; i++) {
				dropInfo[i] = new StyledText(SCREEN_WIDTH, 1, FontHeight + 2,font);
			}
			String[] imgStr = { "jiantou" };
			keyPressTipAS = Common.getActionSet("jiantou", imgStr, false, false);
			String[] imgs = {"s_26",};
			beatedEffectAS = Common.getActionSet("s_26", imgs, false, false);
			imgs = new String[] { "s_34", };
			criticalEffectAS = Common.getActionSet("s_32", imgs, false, false);
			imgs = new String[] { "u_01", "u_03", "u_05", "u_00", "jiantou","ui", "help" };
			sceneUIAS = Common.getActionSet("u_00", imgs, false, false);
			imgs = new String[] { "s_99" };
			faceAS = Common.getActionSet("e_99", imgs, false, false);
			moneyImg = Tool.loadPImage(IMG_PATH + "money.p");
			iconBGImg = new Bitmap[5];
			// Loads i_01 to i_05.
			for (i = 0; i < iconBGImg.length; i++) {
				iconBGImg[i] = Tool.loadPImage(IMG_PATH + "i_0" + (i + 1)
						+ ".p");
			}
			arrowUpImg = Tool.loadPImage(IMG_PATH + "u_42.p");
			attributeUpNumImg = Tool.loadPImage(IMG_PATH + "u_41.p");

			loadSMSRes();

		}

	}

	private void loadSMSRes() {
		infoSMImg = new Bitmap[6];
		// Only slots 0 to 4 come from sminfo_<i>. Slot 5 is loaded separately below.
		for (int i = 0; i < infoSMImg.length - 1; i++) {
			infoSMImg[i] = Tool.loadPImage(IMG_PATH + "sminfo_" + i + ".p");
		}

		infoSMImg[5] = Tool.loadPImage(IMG_PATH + "sminfo_0_1.p");
		tipSMImg = Tool.loadPImage(IMG_PATH + "smtip.p");
		optionSMImg = new Bitmap[12];
		// Slot layout: 0 to 3 are sm0 to sm3, 4 and 5 are sm4_1 and sm4_2, 6 to 9 are sm0_1 to
		// sm3_1, and 10 and 11 are sm4_1_1 and sm4_2_1. For example, i = 7 loads "sm1_1.p".
		for (int i = 0; i < optionSMImg.length; i++) {
			if (i < 4) {
				optionSMImg[i] = Tool.loadPImage(IMG_PATH + "sm" + i + ".p");
			} else if (i < 6) {
				optionSMImg[4] = Tool.loadPImage(IMG_PATH + "sm4_1.p");
				optionSMImg[5] = Tool.loadPImage(IMG_PATH + "sm4_2.p");
			} else if (i < 10) {
				optionSMImg[i] = Tool.loadPImage(IMG_PATH + "sm" + (i - 6)
						+ "_1.p");
			} else {
				optionSMImg[10] = Tool.loadPImage(IMG_PATH + "sm4_1_1.p");
				optionSMImg[11] = Tool.loadPImage(IMG_PATH + "sm4_2_1.p");
			}

		}

		SmsImage = Tool.loadPImage(IMG_PATH + "issend.p");
	}

	/**
	 * Requires map to be non-null. Each sprite is freed before the lists that hold it are cleared.
	 */
	private void releaseGameRes() {
		map.closeMap();
		map = null;
		Sprite me;
		for (int i = 0; i < spriteInStage.size(); i++) {
			me = (Sprite) spriteInStage.elementAt(i);
			if (me != null) {
				me.freeSprite();
			}
		}
        loadingStateV.removeAllElements();
		scriptFileToRunV.removeAllElements();
		mapScripts.removeAllElements();

		spriteOnLayer0.removeAllElements();
		spriteOnLayer1.removeAllElements();
		spriteOnLayer2.removeAllElements();
		spriteBelowLayer0.removeAllElements();
		enemyInScreen.removeAllElements();
		bulletInScreen.removeAllElements();
		effectV.removeAllElements();

		spriteInStage.removeAllElements();
		sprsByScriptControlV.removeAllElements();
		fightElement.removeAllElements();
		Common.clearResCache.clear();
	}

	/***
	 * 获取当前地图的背景色
	 * 
	 * @return 背景色
	 */
	int getBGColor() {
		return iBGColor;
	}

	void setBGColor(int color) {
		iBGColor = color;
	}

	private void drawScene(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		boolean isNormal = false;
		// 必杀效果
		if (role.isCriticalKill) {
			g.setColor(0);// 必杀过程中黑屏
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			int effectX;
			if (role.isFaceToTheRight) {
				// This puts the effect 56 px ahead of the role's screen x in the facing direction.
				// For example, with iMapX 300 and iViewMapX 100 it gives 256 facing right and 144
				// facing left.
				effectX = role.iMapX - iViewMapX - 64 + 120;
			} else {
				effectX = role.iMapX - iViewMapX + 64 - 120;
			}

			// With SCREEN_HEIGHT 320 this is 160 + (160 - 320 + screenY) = screenY, so the effect
			// sits on the role's screen y. Other heights shift it by 160 - SCREEN_HEIGHT / 2.
			int effectY = (SCREEN_HEIGHT >> 1)
					+ (160 - SCREEN_HEIGHT + role.iMapY - iViewMapY);
			if (role.bActID == 24) {
				// Frames 0 to 5 play sequence 0 under the role. From frame 6 on, the role is drawn
				// first and frames are offset by 6, so each later sequence starts at its own frame
				// 0.
				if (role.iCurFrameIndex < 6) {
					role.criticalKillAS.drawFrameCycle(g, 0,
							role.iCurFrameIndex, effectX, effectY);
					role.draw(g, iViewMapX, iViewMapY, 0, 0);
					drawSpriteDuringSpecialSkill(g);
				} else {
					role.draw(g, iViewMapX, iViewMapY, 0, 0);
					if (role.isIntegrate) {
						role.criticalKillAS.drawFrameCycle(g, 2,
								role.iCurFrameIndex - 6, effectX, effectY);
					} else {
						role.criticalKillAS.drawFrameCycle(g, 1,
								role.iCurFrameIndex - 6, effectX, effectY);
					}
					drawSpriteDuringSpecialSkill(g);
					if (role.isFaceToTheRight) {
						role.criticalKillAS.drawFrameCycle(g, 3,
								role.iCurFrameIndex - 6, effectX, role.iMapY);
					} else {
						role.criticalKillAS.drawFrameCycle(g, 4,
								role.iCurFrameIndex - 6, effectX, role.iMapY);
					}

					// The combo tip appears only from frame 34 onward in action 24.
					if (role.iCurFrameIndex > 33) {
						drawComboTip(g);
					}
				}
			} else if (role.bActID == 25) {
				role.criticalKillAS.drawFrameCycle(g, 5, role.iCurFrameIndex,
						effectX, role.iMapY);
				role.draw(g, iViewMapX, iViewMapY, role.isFaceToTheRight ? 0
						: -112, 0);
				role.criticalKillAS.drawFrameCycle(g, 6, role.iCurFrameIndex,
						effectX, role.iMapY);
				// Frames 51 to 54 map to frames 0 to 3 of sequence 10, drawn 120 px right of
				// effectX.
				if (role.iCurFrameIndex > 50 && role.iCurFrameIndex < 55) {
					role.criticalKillAS.drawFrameCycle(g, 10,
							role.iCurFrameIndex - 51, effectX + 120, role.iMapY);
				}

				drawSpriteDuringSpecialSkill(g);
				if (!role.isIntegrate) {
					role.criticalKillAS.drawFrameCycle(g, 7,
							role.iCurFrameIndex, effectX, role.iMapY);
				} else {
					role.criticalKillAS.drawFrameCycle(g, 8,
							role.iCurFrameIndex, effectX, role.iMapY);
				}
				drawComboTip(g);
			}
		} else if (role.enemy != null) {
			// BOSS
			if (role.enemy.isBossCriticalKill) {
				// In boss action 22, the first 6 frames reuse the role's critical-kill sequence 0
				// at screen center. Later frames draw enemy sequence 23, centered by its foot
				// size.
				if (role.enemy.bActID == 22) {
					g.setColor(0);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					if (role.enemy.iCurFrameIndex < 6) {
						role.criticalKillAS.drawFrameCycle(g, 0,
								role.enemy.iCurFrameIndex, SCREEN_WIDTH >> 1,
								SCREEN_HEIGHT >> 1);
					} else {
						role.enemy.actionSet.drawFrameCycle(g, 23,
								role.enemy.iCurFrameIndex,
								(SCREEN_WIDTH - role.enemy.iFootWidth) >> 1,
								(SCREEN_HEIGHT - role.enemy.iFootHeight) >> 1);
					}
					role.draw(g, iViewMapX, iViewMapY, 0, 0);
					role.enemy.draw(g, iViewMapX, iViewMapY, 0, 0);
				} else if (role.enemy.iSortID == 241
						|| role.enemy.iSortID == 242) {
					g.setColor(iBGColor);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					role.draw(g, iViewMapX, iViewMapY, 0, 0);
					if (!role.enemy.isInvisible) {
						role.enemy.draw(g, iViewMapX, iViewMapY, 0, 0);
					}
					// This branch needs at least one bullet on screen, because firstElement throws
					// NoSuchElementException on an empty Vector.
					Bullet b = (Bullet) bulletInScreen.firstElement();
					b.draw(g, iViewMapX, iViewMapY, 0, 0);
					role.enemy.actionSet.drawFrameCycle(g, 26, b.iCurFrameIndex,
							b.iMapX - iViewMapX, b.iMapY - iViewMapY);
				} else {
					isNormal = true;
				}
			} else if (role.enemy.bActID == 3) {
				g.setColor(iBGColor);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				role.draw(g, iViewMapX, iViewMapY, 0, 0);
				if (!role.enemy.isInvisible) {
					role.enemy.draw(g, iViewMapX, iViewMapY, 0, 0);
				}
			} else {
				isNormal = true;
			}
		} else {
			isNormal = true;
		}

		// Sprite groups 0 to 3 are drawn between the map layers, and that order sets depth. Moving
		// a drawSprite call changes which layer covers it.
		if (isNormal) {
			map.drawMapBackground(g);
			drawMapBackground(g);// 绘制场景背景图片
			drawSprite(g, 0);
			map.drawLayer0(g, iVibrateX, iVibrateY);

			drawSprite(g, 1);
			map.drawLayer1(g, iVibrateX, iVibrateY);

			drawSprite(g, 2);
			map.drawLayer2(g, iVibrateX, iVibrateY);

			drawSprite(g, 3);
		}

		if (!isHideUI) {
			drawComboTip(g);
			drawSceneUI(g);

		}

		if (bTurtorialState > 0) {
			drawKeyPressTip(g);
		}

		// 暴击效果
		if (bCriticalDuration > 0) {
			// The counter is 1-based here, so counter 1 draws frame 0.
			criticalEffectAS.drawFrameCycle(g, 0, bCriticalCounter - 1,
					SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		}

		if (scrollInfoState > 0) {
			drawScrollInfo(g);
		}

		drawRemainingTime(g, 9, 55);
		drawDropInfo(g);
		drawStageInfo(g);
	}

	/***
	 * 加载背景图
	 * 
	 * @param fileName
	 */
	void loadMapBackgroundRes(String fileName) {
		// The old bitmap is recycled before the next one loads, so its pixel memory is freed and
		// no recycled bitmap stays referenced.
		if (backgroundImg != null) {
			backgroundImg.recycle();
			backgroundImg = null;
		}
		backgroundImg = Tool.loadPImage(IMG_PATH + fileName + ".p");
	}

	/***
	 * 绘制背景图
	 * 
	 * @param g
	 *            图形环境
	 */
	private void drawMapBackground(Graphics g) {
		if (backgroundImg != null) {
			Tool.drawImage(g, backgroundImg, 0, 0, 0);
			int w = backgroundImg.getWidth();

			// One copy is drawn at x 0 and a second at x w when the screen is wider, covering up
			// to 2w. For example, w 300 on a 533 screen covers 0 to 599.
			if (SCREEN_WIDTH > w) {
				Tool.drawImage(g, backgroundImg, w, 0, 0);
			}

		}
	}

}
