/*
 * Receives SMS billing callbacks and records the outcome in the static isSucceed flag for other
 * code to read.
 */
package com.fenroto.client;

import android.util.Log;

import com.tencent.webnet.WebNetEvent;

/**
 * 和游戏中心有关的事件
 */

public class GameCenterEvent implements WebNetEvent {
	/**
	 * 0 until a callback arrives, 1 after result 1040, 2 after results 1041 to 1045; other codes
	 * leave it unchanged.
	 */
	public static int isSucceed = 0;

	@Override
	public boolean SendSMSCB(int iResult, String strText) {
		switch (iResult) {
		// 计费成功
		case 1040:
			if(strText.equals("计费点1第一次发送"))
			{
				
				Log.i("计费log","计费点1第一次发送收费成功");
			}
			else if(strText.equals("计费点2第二次发送"))
			{
				
				Log.i("计费log","计费点2第二次发送收费成功");
			}else
			{
				Log.i("计费log","我好像没有要发送计费，这不可能发生，难道是上次游戏启动的计费请求？！！！");
			}
			isSucceed = 1;
			break;

		// 计费出错
		case 1041:
		case 1042:
		case 1043:
		case 1044:
		case 1045:

			Log.i("计费log","" +strText +"发生错误");
			isSucceed = 2;
			break;

		default:
			break;
		}

		return false;
	}

	@Override
	public boolean SyncMicBlogCB(int arg0, String arg1) {
		return false;
	}

}
