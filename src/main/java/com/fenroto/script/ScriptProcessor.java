/*
 * Declares what a script run needs from the game: the host stores and reports the run's state
 * byte, answers leftover function ids through call with a script value, and implements the methods
 * that act on the game, such as maps, items, money, text and the screen. Implementers own all of
 * this state; the interface holds none.
 */
package com.fenroto.script;

import java.util.Vector;

/**
 * The host of a script run: it keeps the run's state (0 idle, 1 running, 2 paused, 3 resume
 * requested, 4 finished), answers the function ids the Interpreter does not handle, and offers
 * the game functions scripts reach.
 */
public interface ScriptProcessor {

	/**
	 * Stores one of the five state codes listed above; the interface sets no check on other
	 * values.
	 */
	void setScriptState(byte state);

	byte getScriptState();

	/**
	 * Takes the arguments as a Vector and a function id, and returns the result as a DataType; it
	 * may throw any Exception.
	 */
	DataType call(Vector para, int methodID) throws Exception;

	void script_setMissionText(String title, String info, Array rewards, boolean isBranch);

	void script_call(String sFile, boolean isWaiting);

	void script_loadStart(String stageName);

	void script_loadFinish(boolean isOtherState);

	void script_loadMap(String mFile);

	int script_getRnd(int min, int max);

	void script_showText(String str);

	void script_showMessage(String str, int time);

	int getLastChoice();

	void script_showChoice(String info, Array choices, boolean isClosable);

	void script_stopMusic();

	void script_setMapFlag(int cx, int cy, int layerIndex, boolean isCanPass);

	void script_addMoney(int coins, boolean needPaused);

	void script_addEquip(int equipID, int level, boolean needPause);

	void script_delEquip(int equipID);

	void script_putOnEquip(int equipID);

	void script_takeOffEquip();

	void script_addProp(int propID, int num, boolean isPaused);

	void script_delProp(int propID, int num);

	int getPropNum(int propID);

	void script_addExp(int exp, boolean isShowMessage);

	void setSpriteMove(int turn, int dis);

	void script_screenMoveTo(int x, int y, int vel, boolean isMove);

	void script_screenMoveBack(int vel, boolean isMove);

	void setScreenMove(int offsetX, int offsetY, int vel, boolean isMove);

	void setScreenStayDuration(int duration);

	void sleep(int duration);

	void setScreenPos(int x, int y);

	void setScreenStay(boolean isScreenStay);

	void setVibrate(int vibrateTimes, int vibrateDirection);

	void stopVibrate();

	void script_setMapScript(int cellX, int cellY, String scriptFile);

	void script_delMapScript(String scriptFile);
}
