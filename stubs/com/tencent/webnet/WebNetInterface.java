package com.tencent.webnet;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Tencent web/billing SDK, which can't be had here. It keeps the event handed to
 * Init, answers a billing point query with the point's price, and answers every charge unpaid
 * (failure code 1041) through that event on the UI thread, so the game's failure path runs. The
 * game-centre page is only logged.
 */
public class WebNetInterface {
	private static final String TAG = "WebNet";
	/** Price in yuan of billing points 1 to 5. */
	private static final int[] PRICES = { 0, 1, 1, 2, 4, 2 };
	private static final int UNPAID = 1041;
	private static WebNetEvent event;
	private static Activity current;

	public static void Init(Activity activity, WebNetEvent webEvent) {
		current = activity;
		event = webEvent;
	}

	public static void SetCurActivity(Activity activity) {
		current = activity;
	}

	public static void Destroy() {
		current = null;
		event = null;
	}

	public static void StartWeb(Activity activity) {
		Log.i(TAG, "game centre page asked for");
		System.out.println("WebNet: game centre page asked for");
	}

	public static PreSMSReturn PreSMSBillingPoint(int billingId) {
		PreSMSReturn ret = new PreSMSReturn();
		ret.m_bSuccess = billingId > 0 && billingId < PRICES.length;
		ret.m_contents = ret.m_bSuccess ? "资费" + PRICES[billingId] + "元。" : "计费点不存在。";
		return ret;
	}

	public static void SMSBillingPoint(final int billingId, String orderTag) {
		System.out.println("WebNet: charge " + billingId + " answered unpaid");
		final WebNetEvent target = event;
		if (target == null || current == null) {
			return;
		}
		current.runOnUiThread(new Runnable() {
			public void run() {
				target.SendSMSCB(UNPAID, "计费点" + billingId + "未付费");
			}
		});
	}
}
