package com.tencent.webnet;

/**
 * Stand-in for the Tencent web/billing SDK's event interface, which can't be had here: the game
 * implements it to hear the result of a charge.
 */
public interface WebNetEvent {

	/** The result of a charge: 1040 paid, 1041-1045 failed. */
	boolean SendSMSCB(int result, String text);

	boolean SyncMicBlogCB(int result, String text);
}
