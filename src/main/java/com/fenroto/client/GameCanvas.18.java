package com.fenroto.client;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.EquipData;
import com.fenroto.client.data.PropData;
import com.fenroto.common.Common;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.common.XList;
import com.fenroto.map.GameMap;
import com.fenroto.script.Int;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import com.fenroto.script.Str;
import java.util.Vector;

/**
 * Surface view that also serves as the script processor; most script_ calls set up a state or a
 * message and then pause the interpreter, so the script resumes only after the game loop has
 * handled it.
 */
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback,
		ScriptProcessor {

	public static int SCREEN_WIDTH = 533;
	public static int SCREEN_HEIGHT = 320;
	public static int FontHeight = Font.fontChinaH;

	public static Font font;

	public static final String[] COLORS = new String[] { "ffffff", "00ff00",
			"00ccff", "ff00ff", "f9a12f", "d70369" };

	static EquipData[] equipDatas;
	static PropData[] propDatas;

	static String[] SCRIPT_VARIABLES;

	byte bEffectCounter;

	Bag bag;

	public int iCurrentStageID;

	public Role role;

	boolean isDurabilityToZero;

	private byte bGameState, bPreState;
	StyledText choiceInfo;
	XList choiceList;
	boolean isChoiceClosable;
	public Bitmap uiBGImg;

	private int iRolePreCellX;
	private int iRolePreCellY;

	private String mainMissionTitle;
	private String mainMissionInfo;
	private int[][] missionHortation;
	private String branchMissionTitle;
	private String branchMissionInfo;

	private byte bVibrateType;

	private byte bExpCoefficientBySMS;
	
	@Override
	public void script_setMissionText(String title, String info,
			com.fenroto.script.Array rewards, boolean isBranch) {
		if (isBranch == false) {
			mainMissionTitle = title;
			mainMissionInfo = info;
		} else {
			branchMissionTitle = title;
			branchMissionInfo = info;
			// an empty branch title clears the pending tasks
			if (title == null || title.trim().length() < 1) {
				taskV.removeAllElements();
		
			}
		}

		// Always fills exactly three reward slots, row 0 for the main mission and row 1 for the
		// branch; missing entries become -1, so two rewards give [a, b, -1]. Every entry must be
		// an Int.
		for (int m = 0; m < 3; m++) {
			if (isBranch == false) {
				if (m < rewards.getLength()) {
					missionHortation[0][m] = ((Int) rewards.getValue(m))
							.getVal();
				} else {
					missionHortation[0][m] = -1;
				}
			
			} else {
				if (m < rewards.getLength()) {
					missionHortation[1][m] = ((Int) rewards.getValue(m))
							.getVal();
				} else {
					missionHortation[1][m] = -1;
				}
			}
		}
		
		addScrollInfo("\u5f53\u524d\u4efb\u52a1\u5df2\u66f4\u65b0\u3002\u8bf7\u5728\u7cfb\u7edf\u83dc\u5355\u67e5\u770b");
	}

	private Vector scriptFileToRunV;

	@Override
	public void script_call(String sFile, boolean isWaiting) {
		// scriptFileToRunV and loadingStateV are parallel: each file is paired with a byte, 1 when
		// waiting and 0 otherwise, so both must grow together.
		scriptFileToRunV.addElement(sFile);
		if (isWaiting) {
			loadingStateV.addElement(new Byte((byte) 1));
		} else {
			loadingStateV.addElement(new Byte((byte) 0));
		}
	}

	public GameMap map;

	public int iViewMapX, iViewMapY;

	private String stageName;

	public boolean isAttackable;

	Interpreter script;

	Vector loadingStateV;

	boolean isOtherState;

	boolean isLoadFinish;

	private Vector messageSet;

	private Vector messageTypeSet;

	private Vector messageDurationSet;

	private Vector mapScripts;

	long lSleepTimeMills;

	@Override
	public void script_loadStart(String stageName) {
		Common.clearKeyStates();
		this.stageName = stageName;
		// A failure in initMapElement is printed and swallowed so the load still goes on.
		try {
			initMapElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		iRolePreCellX = -1;
		iRolePreCellY = -1;
		isExpRoom=false;
	}

	@Override
	public void script_loadFinish(boolean isOtherState) {
		Common.clearKeyStates();
		// SCRIPT_VARIABLES must hold at least two names; index 1 names the variable that gives the
		// stage ID.
		iCurrentStageID = Interpreter
				.getValue(SCRIPT_VARIABLES[1]).getVal();
		isLoadFinish = true;
		this.isOtherState = isOtherState;
		if (scriptState == 1) {
			script.pause();
		}
	}
	@Override
	public void script_loadMap(String mFile) {
		map = new GameMap(SCREEN_WIDTH, SCREEN_HEIGHT);
		map.loadData(mFile);
	}

	Vector taskV;

	void script_setTask(com.fenroto.script.Array arg0,
			com.fenroto.script.Array arg1, com.fenroto.script.Array arg2,
			String script, boolean goNow) {

		int[] stageID = new int[arg0.getLength()];
		for (int i = 0; i < stageID.length; i++) {
			stageID[i] = ((Int) arg0.getValue(i)).getVal();
		}

		int[] enemyID = new int[arg1.getLength()];
		for (int i = 0; i < enemyID.length; i++) {
			enemyID[i] = ((Int) arg1.getValue(i)).getVal();
		}

		int[] enemyNum = new int[arg2.getLength()];
		for (int i = 0; i < enemyNum.length; i++) {
			enemyNum[i] = ((Int) arg2.getValue(i)).getVal();
		}

		Task task = new Task(stageID, enemyID, enemyNum, script, goNow);
		taskV.addElement(task);
	}
	@Override
	public int script_getRnd(int min, int max) {
		return Tool.getNextRnd(min, max);
	}
	@Override
	public void script_showText(String str) {
		showMessage(str, 0, (byte) 0);
		script.pause();
	}
	long lMessageTimeMills;
	@Override
	public void script_showMessage(String str, int time) {
		showMessage(str, time, (byte) 1);
		script.pause();
	}
	
	@Override
	public int getLastChoice() {
		return lastChoiceIndex;
	}

	@Override
	public void script_showChoice(String info, com.fenroto.script.Array choices, boolean isClosable) {
		String[] choicesStr = new String[choices.getLength()];
		for (int i = 0; i < choicesStr.length; i++) {
			choicesStr[i] = ((Str) choices.getValue(i)).getVal();
		}
		showChoice(info, choicesStr, isClosable);
		script.pause();
	}

	int lastChoiceIndex;

	public void showChoice(String info, String[] items, boolean bClose) {
		if (info == null) {
			choiceInfo = null;
		} else if (info.length() == 0) {
			choiceInfo = null;
		} else {
			choiceInfo = new StyledText(info, 180, 80, Font.fontChinaH / 10,
					Font.fontChinaH, font);
		}
		int ih = FontHeight + 5;
		// Each item is the font height plus 5 pixels tall.
		choiceList = new XList(items, 120, ih, 3, font, true);
		isChoiceClosable = bClose;

		// -1 means no choice has been made yet, and getLastChoice returns it until one is.
		lastChoiceIndex = -1;

		bGameState = 11;

	}

	public void drawChoice(Graphics g) {
		int listY;
		if (choiceInfo != null) {
			int tw = choiceInfo.getWidth();
			int th = choiceInfo.getHeight();
			// Centred horizontally; a text 173 wide gives (533 - 173) >> 1 = 180.
			int tx = (SCREEN_WIDTH - tw) >> 1;
			int ty = 50;
			listY = ty + th + 30;
			drawRoundRectBGByTile(g, uiBGImg, tx - 10, 40, uiBGImg.getHeight(),
					uiBGImg.getHeight(), tw + 20, th + 20);
			choiceInfo.draw(g, tx, ty);
		} else {
			// Without info text the list starts a quarter down the screen, 80 for a height of 320.
			listY = SCREEN_HEIGHT / 4;
		}
		if (choiceList == null) {
			return;
		}
		int listW = choiceList.getWidth();
		int listH = choiceList.getHeight();
		int listX = (SCREEN_WIDTH - listW) >> 1;
		drawRoundRectBGByTile(g, uiBGImg, listX - 30, listY - 15,
				uiBGImg.getHeight(), uiBGImg.getHeight(), listW + 60, listH
						+ 30);
		drawXList(g, choiceList, listX, listY, (byte) 0);
	}

	public void drawXList(Graphics g, XList xList, int dx, int dy, byte bType) {
		// Returning on an empty list also keeps drawListBar from dividing by a zero item count.
		if (xList.getItemNum() <= 0) {
			return;
		}

		int[] fomat = new int[] { 13947468, 0, 2 };
		int[] focusFomat = new int[] { 0x00ffffff, 0, 2 };

		int listW = xList.getWidth();
		int listH = xList.getHeight();
		int listX = dx;
		int listY = dy;

		g.setColor(0x83699f);
		int ih = xList.getItemHeight();

		// highlight frame behind the focused item
		int focusY = listY + xList.getFocusIndexInPage() * ih;
		g.drawRect(listX - 4 - 1, focusY, listW + 8 + 1, ih - 1);
		g.fillRect(listX - 4 + 1, focusY + 2, listW + 8 - 2, ih - 4);

		xList.draw(g, listX, listY, fomat, focusFomat, bType);
		drawListBar(g, xList, listX, listY, listW, listH);
	}

	private void drawListBar(Graphics g, XList xList, int listX, int listY,
			int listW, int listH) {
		int sclX = listX + listW + 7;
		int sclY = listY;
		int sckW = 6;
		int sclH = listH;

		Tool.fillRect(g, sclX, sclY, sckW, sclH, 0xd2d6cd, -1, true);

		int blockW = 4;
		int blockX = 1;
		int blockTotalH = sclH - 2;
		// The thumb gets an equal share of the track but at least 3 pixels: a list 102 high has a
		// 100 track, and 50 items give 2, raised to 3.
		int blockH = blockTotalH / xList.getItemNum();

		if (blockH < 3) {
			blockH = 3;
		}
		int blockY = blockTotalH * xList.getFocusIndex()
				/ xList.getItemNum();

		// Keeps the enlarged thumb inside the track: focus 49 of 50 gives 98, and 98 + 3 > 100
		// moves it to 97.
		if (blockY + blockH > blockTotalH) {
			blockY = blockTotalH - blockH;
		}
		Tool.fillRect(g, sclX + blockX, sclY + blockY + 1, blockW, blockH,
				0x575c65, -1, true);
	}

	private void cycleChoice() {

		if (choiceInfo != null) {
			choiceInfo.cycle();
		}

		choiceList.cycle();

	}
	private byte messageType;
	private StyledText message;
	void showMessage(String str, int time, byte type) {
		Common.clearKeyStates();

		lSleepTimeMills = time;
		lMessageTimeMills = 0;

		StyledText msg = null;
		// Only types 0 and 1 build a text.
		if (type == 0) {
			msg = new StyledText(str, SCREEN_WIDTH - 20, SCREEN_HEIGHT - 50,
					Font.fontChinaH / 10, Font.fontChinaH, font);
		} else if (type == 1) {
			msg = new StyledText(str, SCREEN_WIDTH - 20, SCREEN_HEIGHT / 3,
					Font.fontChinaH / 10, Font.fontChinaH, font);
			msg.setLineCenter();
		}

		// a message already on screen queues the new one
		if (message == null) {
			message = msg;
			messageType = type;
		} else {
			messageSet.addElement(msg);
			messageTypeSet.addElement(new Byte(type));
			messageDurationSet.addElement(new Integer(time));
		}

		setGameState((byte) 17);

	}

	void drawMessage(Graphics g) {
		if (message != null) {
			if (messageType == 0) {
				Common.fillUIRect(g, 0);
				int mx = 10;
				int my = 50;
				message.draw(g, mx, my);
			} else if (messageType == 1) {
				int mx = 10;
				int my = ((SCREEN_HEIGHT - message.getHeight()) >> 1) - 10;
				int iVisibleHeight = 0;
				// The background grows with the revealed part of the text, never past its full
				// height.
				if (message.iVisibleHeight < message.getHeight()) {
					iVisibleHeight = message.iVisibleHeight;
				} else {
					iVisibleHeight = message.getHeight();
				}
				drawRoundRectBGByTile(g, uiBGImg, 0, my - 10,
						uiBGImg.getHeight(), uiBGImg.getHeight(), SCREEN_WIDTH,
						iVisibleHeight + 20);

				message.draw(g, mx, my);
				// The key-press tip is drawn only for a message with no duration.
				if (lSleepTimeMills == 0) {
					keyPressTipAS.drawFrameCycle(g, 4, Tool.countTimes, SCREEN_WIDTH
							- 10, my + iVisibleHeight);
				}
			}
		}
	}

	ActionSet keyPressTipAS;

	
	@Override
	public void script_stopMusic() {
	}
	@Override
	public void script_setMapFlag(int cx, int cy, int layerIndex,
			boolean isCanPass) {
		if (map != null) {
			map.setMapFlag(cx, cy, layerIndex, isCanPass);
		}
	}
	
	@Override
	public void script_addMoney(int coins, boolean needPaused) {
		if (coins > 0) {
			bag.iMoney += coins;
			if (needPaused) {
				showMessage("\u83b7\u5f97  <c=" + COLORS[3] + ",0,1>" + coins + "\u94f6\u4e24",
						0, (byte) 1);
			}
		} else {
			// A debit larger than the balance is refused and leaves the money unchanged; one equal
			// to it brings it to 0. A zero amount falls through to here and adds nothing.
			if (Math.abs(coins) > bag.iMoney) {
				if (needPaused) {
					showMessage("\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u94f6\u4e24\uff01", 0, (byte) 1);
				}
			} else {
				bag.iMoney += coins;
				if (needPaused) {
					showMessage("\u5931\u53bb  <c=" + COLORS[3] + ",0,1>"
							+ Math.abs(coins) + "\u94f6\u4e24", 0, (byte) 1);
				}
			}
		}
		if (needPaused) {
			script.pause();
		}
	}

	@Override
	public void script_addEquip(int equipID, int level, boolean needPause) {
		
		// equipID indexes equipDatas directly and must be in range.
		Equip temp = new Equip(equipDatas[equipID], level, true);

		bag.addEquip(temp);
		if (needPause) {
			showMessage("\u5f97\u5230" + temp.nameInfo(), 0, (byte) 1);
			script.pause();
		}
	}

	@Override
	public void script_delEquip(int equipID) {
		bag.deleteEquip(equipDatas[equipID]);
	}

	@Override
	public void script_putOnEquip(int equipID) {
		if (equipID >= 0) {
			Equip temp = null;
			// Searches from the end, so the most recently added matching equip is worn.
			for (int i = bag.equipV.size() - 1; i >= 0; i--) {
				temp = (Equip) bag.equipV.elementAt(i);
				if (temp.data.bID == equipID) {
					break;
				}
				temp = null;
			}
			if (temp != null) {
				role.updateEquipment(temp);
			}
		} else {

			// A negative ID reloads the weapon images into slot 4 and re-enables attacks;
			// script_takeOffEquip clears that slot.
			role.reload(role.weaponStr, 4);
			
			isAttackable = true;
		}
	}

	@Override
	public void script_takeOffEquip() {
		role.actionSet.images[4] = null;
		isAttackable = false;
	}

	boolean isExpRoom;


	public void script_swordDestroyed() {
		// While integrated only the famulus loses durability, without the destroySword effects.
		if (role.isIntegrate) {
			role.famulus.iCurDurability = 0;
		} else {
			// The check stops destroySword from running again on an already broken sword.
			if (role.equip.iCurDurability > 0) {
				destroySword();
			}
		}
	}

	void destroySword() {
		role.equip.iCurDurability = 0;
		isDurabilityToZero = true;
		bEffectCounter = 0;
		role.sCDCount[0] = 0;
		role.sCDCount[1] = 0;
		if (role.famulus != null) {
			if (role.famulus.bActID == 3) {
				role.famulus.initAct();
			}
		}
	}

	@Override
	public void script_addProp(int propID, int num, boolean isPaused) {

		bag.addProp(propDatas[propID], num);
		// This Prop only supplies the name for the message; the bag already holds the count.
		Prop temp = new Prop(propDatas[propID], num);
		if (isPaused) {
			showMessage("\u5f97\u5230 <c=" + COLORS[3] + ">" + num + "</c>\u4e2a"
					+ temp.nameInfo() + "!", 0, (byte) 1);
			script.pause();
		}
	}

	@Override
	public void script_delProp(int propID, int num) {
		bag.deleteProp(propDatas[propID].bID, num);
	}

	@Override
	public int getPropNum(int propID) {
		Prop prop = null;
		for (int i = 0; i < bag.propV.size(); i++) {
			prop = (Prop) bag.propV.elementAt(i);
			if (prop.data.bID == propID) {
				return prop.number;
			}
		}
		return 0;
	}

	@Override
	public void script_addExp(int exp, boolean isShowMessage) {
		// Experience is scaled by bExpCoefficientBySMS, and the message shows the scaled value: a
		// coefficient of 2 and exp 50 give 100.
		role.addExp(bExpCoefficientBySMS * (exp));
		if (isShowMessage) {
			showMessage("\u5f97\u5230 <c=" + COLORS[1] + ">" + bExpCoefficientBySMS
					* (exp) + "</c>\u70b9\u7ecf\u9a8c!", 0, (byte) 1);
		}
	}
	
	@Override
	public void setSpriteMove(int turn, int dis) {
		Sprite spr = getSprite(turn);
		if (spr != null) {
			spr.iMoveDistance = dis;
		}
	}

	private int iScreenMoveToX;
	private int iScreenMoveToY;
	private int iScreenBackX;
	private int iScreenBackY;
	private int iScreenMoveVX;
	private int iScreenMoveVY;
	private int iScreenMoveTimes;
	private int iScreenMoveTotalTime;
	boolean isScreenMoving;

	@Override
	public void script_screenMoveTo(int x, int y, int vel, boolean isMove) {
		iScreenMoveVX = vel;
		iScreenMoveVY = vel;
		// target view origin centres the given point, clamped to the map
		int moveToX = x - (SCREEN_WIDTH >> 1);
		int moveToY = y - (SCREEN_HEIGHT >> 1);
		if (moveToX < 0) {
			moveToX = 0;
		}
		// The upper bound is applied after the lower one, so on a map narrower than the screen the
		// origin ends up negative.
		if (moveToX > map.sMapWidth - SCREEN_WIDTH) {
			moveToX = map.sMapWidth - SCREEN_WIDTH;
		}
		if (moveToY < 0) {
			moveToY = 0;
		}
		if (moveToY > map.sMapHeight - SCREEN_HEIGHT) {
			moveToY = map.sMapHeight - SCREEN_HEIGHT;
		}
		iScreenMoveToX = moveToX;
		iScreenMoveToY = moveToY;
		// Saving the current view lets script_screenMoveBack return to it.
		if (isMove) {
			iScreenBackX = iViewMapX;
			iScreenBackY = iViewMapY;
		}
		bGameState = 13;
		script.pause();
	}
	@Override
	public void script_screenMoveBack(int vel, boolean isMove) {
		iScreenMoveToX = iScreenBackX;
		iScreenMoveToY = iScreenBackY;
		iScreenMoveVX = vel;
		iScreenMoveVY = vel;
		// With isMove, the saved point becomes the view before the move, so repeated calls swap
		// between two positions.
		if (isMove) {
			iScreenBackX = iViewMapX;
			iScreenBackY = iViewMapY;
		}
		bGameState = 13;
		script.pause();
	}
	@Override
	public void setScreenMove(int offsetX, int offsetY, int vel, boolean isMove) {
		isScreenMoving = true;
		iScreenMoveVX = offsetX > 0 ? vel : -vel;
		if (offsetX == 0) {
			iScreenMoveVX = 0;
		}
		iScreenMoveVY = offsetY > 0 ? vel : -vel;
		if (offsetY == 0) {
			iScreenMoveVY = 0;
		}
		// The move lasts the longer offset divided by vel in whole steps: offsets 100 and 40 at
		// vel 6 take 16. vel must not be 0.
		iScreenMoveTotalTime = Math.abs(offsetX) > Math.abs(offsetY) ? Math
				.abs(offsetX)
				/ vel : Math.abs(offsetY)
				/ vel;
		iScreenMoveTimes = 0;
		if (isMove) {
			iScreenBackX = iViewMapX;
			iScreenBackY = iViewMapY;
		}
	}

	private byte scriptState;
	@Override
	public void setScreenStayDuration(int duration) {
		isCountByFrame = true;
		iScreenStayCounter = 0;
		iScreenStayDuration = duration;
		// The previous state is kept so the stay can return to it.
		bPreState = bGameState;
		bGameState = 19;
		script.pause();
	}
	boolean isCountByFrame;
	private int iScreenStayDuration;
	private int iScreenStayCounter;
	@Override
	public void sleep(int duration) {
		// Unlike setScreenStayDuration, this wait does not count by frame.
		isCountByFrame = false;
		iScreenStayCounter = 0;
		iScreenStayDuration = duration;
		bPreState = bGameState;
		bGameState = 19;
		script.pause();
	}
	private boolean isScreenStay;
	@Override
	public void setScreenPos(int x, int y) {
		iScreenBackX = iViewMapX;
		iScreenBackY = iViewMapY;
		// The point is centred with no clamping to the map edges.
		iViewMapX = x - (SCREEN_WIDTH >> 1);
		iViewMapY = y - (SCREEN_HEIGHT >> 1);
		map.setViewPosInMap(iViewMapX, iViewMapY);
	}

	@Override
	public void setScreenStay(boolean isScreenStay) {
		this.isScreenStay = isScreenStay;
	}

	boolean isVibrate;
	public int iScreenVibrateNums;
	private int iVibrateX;
	private int iVibrateY;
	@Override
	public void setVibrate(int vibrateTimes, int vibrateDirection) {
		isVibrate = true;
		// -1 keeps the screen shaking practically without end
		if (vibrateTimes == -1) {
			// -1 maps to a billion ticks.
			iScreenVibrateNums = 1000000000;
		} else {
			iScreenVibrateNums = vibrateTimes;
		}
		bVibrateType = (byte) vibrateDirection;
	}

	@Override
	public void stopVibrate() {
		iVibrateX = 0;
		iVibrateY = 0;
		isVibrate = false;
	}
	void cycleVibrate() {
		if (isVibrate && iScreenVibrateNums > 0) {
			// The phase follows the remaining count mod 4. Type 0 steps through (2,2), (4,0),
			// (2,2), (0,0); type 1 moves vertically by 2, -2, 1, -1. Any other type keeps the last
			// offsets.
			if (iScreenVibrateNums % 4 == 0) {
				if (bVibrateType == 0) {
					iVibrateX = 2;
					iVibrateY = 2;
				} else if (bVibrateType == 1) {
					iVibrateX = 0;
					iVibrateY = 2;
				}
			} else if (iScreenVibrateNums % 4 == 1) {
				if (bVibrateType == 0) {
					iVibrateX = 4;
					iVibrateY = 0;
				} else if (bVibrateType == 1) {
					iVibrateX = 0;
					iVibrateY = -2;
				}
			} else if (iScreenVibrateNums % 4 == 2) {
				if (bVibrateType == 0) {
					iVibrateX = 2;
					iVibrateY = 2;
				} else if (bVibrateType == 1) {
					iVibrateX = 0;
					iVibrateY = 1;
				}
			} else {
				if (bVibrateType == 0) {
					iVibrateX = 0;
					iVibrateY = 0;
				} else if (bVibrateType == 1) {
					iVibrateX = 0;
					iVibrateY = -1;
				}
			}
			iScreenVibrateNums--;
			// Reaching zero resets the offsets through stopVibrate.
			if (iScreenVibrateNums == 0) {
				stopVibrate();
			}
		}
	}

	@Override
	public void script_setMapScript(int cellX, int cellY, String scriptFile) {
		boolean isFind = false;
		if (scriptFile == null) {
			scriptFile = "";
		}
		// an empty script file removes the cell's script
		for (int i = 0; i < mapScripts.size(); i++) {
			MapScript mScript = (MapScript) mapScripts.elementAt(i);
			if (mScript.cellX == cellX && mScript.cellY == cellY) {
				isFind = true;
				if (scriptFile.length() == 0) {
					mapScripts.removeElementAt(i);
					
				} else {
					mScript.scriptFile = scriptFile;
				}
				// Each cell holds at most one entry, since one is only added when none is found.
				break;
			}
		}
		
		if (isFind == false && scriptFile.length() > 0) {
			mapScripts.addElement(new MapScript(cellX, cellY, scriptFile));
		}
	}
	@Override
	public void script_delMapScript(String scriptFile) {
		for (int i = 0; i < mapScripts.size(); i++) {
			MapScript mScript = (MapScript) mapScripts.elementAt(i);
			if (mScript.scriptFile.equals(scriptFile)) {
				mapScripts.removeElementAt(i);
				System.out.println("mapScripts=" + scriptFile);
				// Steps back after a removal so the element that shifted into place is checked
				// too.
				i--;
			}
		}
		
	}
	
	public String getMapScript(int cellX, int cellY) {
		for (int i = 0; i < mapScripts.size(); i++) {
			MapScript ms = (MapScript) mapScripts.elementAt(i);
			if (ms.cellX == cellX && ms.cellY == cellY) {
				return ms.scriptFile;
			}
		}
		// null when the cell has no script.
		return null;
	}

}
