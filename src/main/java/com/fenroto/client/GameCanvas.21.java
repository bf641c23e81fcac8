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

/**
 * Game surface that also runs scripts. It holds the black-screen story text, the game-over
 * animation and the SMS purchase shop, each driven by bGameState.
 */
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {

	public static int SCREEN_WIDTH = 533;
	public static int SCREEN_HEIGHT = 320;
	public static int FontHeight = Font.fontChinaH;
	// 界面动作
	public static String ACTION_PATH = "/action/";
	boolean isSend;
	// 解析器变量名字表
	static String[] SCRIPT_VARIABLES;
	public Role role;

	Bag bag;

	public static Font font;

	public Bitmap uiBGImg;

	byte bStayCounter;

	private byte bRecordIndex;

	String[] blackScreenMessage;

	private int iStoryMessageY;

	private int bOverIndex;
	private int bOverCount;
	private int bOverDuration;
	private ActionSet overAS;

	private ActionSet mainUIAS;

	private StyledText tipInfoST;

	boolean bool;
	private boolean isSendSuccessful;

	private Bitmap[] numImg;

	Bitmap tipSMImg;
	Bitmap[] infoSMImg;
	Bitmap SmsImage;
	private Bitmap moneyImg;

	Bitmap[] optionSMImg;

	private byte bEntryIndex;
	private byte bSMSShopIndex;
	private byte bSMSIndex;
	private byte bGameState;
	private byte bSMSType;
	private byte bItemSum;
	private byte bAmount;

	private int smsId;
	private int iTotalSum;
	private byte[] bDrawGift;
	int sendSmsId;

	SMS sms;

	boolean isOpenAllStage;
	private boolean isDX;

	private byte bExpCoefficientBySMS;
	private int iGoldBySMS;

	private final String content[];

	/**
	 * An Integer drop is money and is credited directly. Equip and Prop drops go into the bag, and
	 * the drop message shows the item's name.
	 */
	void getItem(Object dropObj) {
		String itemName = null;
		if (dropObj instanceof Integer) {
			int iDropMoney = (Integer) dropObj;
			getMoney(iDropMoney);
			addDropInfo("银两+" + iDropMoney);
		} else {
			if (dropObj instanceof Equip) {
				bag.addEquip((Equip) dropObj);
				itemName = ((Equip) dropObj).nameInfo();
			} else if (dropObj instanceof Prop) {
				bag.addProp(((Prop) dropObj).data, 1);
				itemName = ((Prop) dropObj).nameInfo();
			}
			addDropInfo("获得 " + itemName);
		}
	}

	void gameOver() {
		// Revive order when no death script is set: consume a revive item, then offer the SMS
		// revive, then revive free if the script flag equals 1, else play the game-over animation.
		if (role.overScript == null) {
			// 在死亡界面并没有触发特殊剧情脚本时，检查背包有没有还阳香
			boolean isHaveMedicine = false;
			// Only the first prop with bID 9 is used, and the search stops there.
			for (int i = 0; i < bag.propV.size(); i++) {
				Prop prop = (Prop) bag.propV.elementAt(i);
				if (prop.data.bID == 9) {
					isHaveMedicine = true;
					useProp(prop);
					break;
				}
			}
			if (!isHaveMedicine) {
				if (isOpenAllStage || isDX) {
					initSMS(2);
					return;
				}
				if (Interpreter.getValue(SCRIPT_VARIABLES[2]).getVal() == 1) {
					role.reLive();
					return;
				}
				Bitmap[] gameoverImg = new Bitmap[1];
				gameoverImg[0] = Tool.loadPImage(ACTION_PATH + "gameover.p");
				overAS = ActionSet.createActionSet(ACTION_PATH + "gameover.n", gameoverImg);
				bOverCount = 0;
				// Action 0 runs for frameNum - 1 counts before cycleGameOver switches to action 1.
				bOverDuration = (byte) (overAS.actionDatas[0].frameNum - 1);
				bGameState = 22;
			}
		} else {
			role.initAct();
			// specialScript takes precedence over overScript.
			if (role.specialScript != null) {
				script_call(role.specialScript, false);
			} else
				script_call(role.overScript, false);
		}
	}

	Bitmap storyImg;
	private int iStoryImgY;// 图片剧情y坐标

	void drawMessageOnBlackScreen(Graphics g) {// 黑屏剧情

		// 绘制黑
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// 图片剧情
		if (storyImg != null) {
			g.setClip(0, iStoryImgY, storyImg.getWidth(), storyImg.getHeight());
			g.drawImage(storyImg, 0, iStoryImgY, 0);
			g.restore();
		}

		// 绘制剧情信息
		if (blackScreenMessage != null) {
			// Lines up to iLineIndex are walked. The current line is clipped to iShowWidth so it
			// appears gradually, and earlier lines show in full.
			for (int i = 0; i <= iLineIndex; i++) {
				boolean isSave = false;
				if (i == iLineIndex) {
					// 正在逐字显示的行
					if (iLineIndex < iLineNum) {
						isSave = true;
						g.setClip(10, iStoryMessageY + FontHeight * i, iShowWidth, FontHeight);

					} else {
						isSave = true;
						g.setClip(10, iStoryMessageY + FontHeight * (i - iLineNum * iPageNum), iShowWidth, FontHeight);
					}
				}
				// 前面的行
				else if (i < iLineIndex) {
					// 第一页
					if (iLineIndex < iLineNum) {
						isSave = true;
						g.setClip(10, iStoryMessageY + FontHeight * i, SCREEN_WIDTH - 20, FontHeight);

					} else {
						// 只显示当前页的行
						if (i >= iLineNum * iPageNum) {
							isSave = true;
							g.setClip(10, iStoryMessageY + FontHeight * (i - iLineNum * iPageNum), SCREEN_WIDTH - 20,
									FontHeight);
						}
					}

				}
				g.setColor(0xFFFFFFFF);
				// iLineIndex can reach blackScreenMessage.length once the last line finishes, so
				// the index is bounded here. Lines from earlier pages are never drawn.
				if (i >= iLineNum * iPageNum && i < blackScreenMessage.length)
					g.drawString(blackScreenMessage[i], 10, iStoryMessageY + FontHeight * (i - iLineNum * iPageNum), 0);
				if (isSave) {
					g.restore();
				}
			}

		}
	}

	int iShowWidth;
	int iLineIndex;
	int iLineNum;
	private int iPageNum;

	// 黑屏剧情信息循环
	void cycleBlackScreenMessage() {
		if (blackScreenMessage != null) {
			if (iLineIndex < blackScreenMessage.length) {
				// Reveals 2 pixels per cycle. Stopping 2 short of the full width keeps the step
				// from overshooting the string.
				if (iShowWidth < font.stringWidth(blackScreenMessage[iLineIndex]) - 2) {
					iShowWidth += 2;
				} else {
					iLineIndex++;
					iShowWidth = 0;
					if (iLineNum > 0) {
						// Page number is line index divided by lines per page. For example, index
						// 7 at 5 per page gives page 1.
						iPageNum = iLineIndex / iLineNum;
						if (iLineIndex % iLineNum == iLineNum - 1 || iLineIndex == blackScreenMessage.length - 1)
							bStayCounter = 0;
					}
				}
			} else {
				// 全部显示完后停留一段时间
				if (bStayCounter < 20) {
					bStayCounter++;
				} else {
					bStayCounter = 0;
					blackScreenMessage = null;
					iPageNum = 0;

					// 取消图片
					if (storyImg != null) {
						storyImg = null;
					}

					// isReturn returns to state 12. Otherwise the script is resumed.
					if (isReturn) {
						bGameState = 12;
					} else
						setScriptState((byte) 3);
				}
			}
		}
	}

	private boolean isReturn;

	// 对于黑屏剧情信息的事件处理
	void handleKey_BlackScreenMessage() {
		if (Common.isOKPressed(true)) {// 确认键
			if (blackScreenMessage != null) {
				if (iLineIndex < blackScreenMessage.length) {
					// On the last line of a page or of the message, OK completes the line at once
					// instead of advancing. Elsewhere it jumps to the next line.
					if ((iLineNum > 0 && iLineIndex % iLineNum == iLineNum - 1)
							|| iLineIndex == blackScreenMessage.length - 1) {
						bStayCounter = 0;
						iShowWidth = font.stringWidth(blackScreenMessage[iLineIndex]);
					} else {
						iLineIndex++;
						if (iLineNum > 0)
							iPageNum = iLineIndex / iLineNum;
						iShowWidth = 0;
					}
				}
			}
		}
	}

	private void drawGameOver(Graphics g) {
		overAS.drawFrameCycle(g, bOverIndex, bOverCount, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
	}

	private void cycleGameOver() {
		if (bOverIndex == 0) {
			if (bOverCount < bOverDuration)
				bOverCount++;
			else {
				bOverIndex = 1;
				bOverCount = 0;
			}
		}
	}

	private void sendSms() {

		sms.sendMessage(content[smsId], "10659811002");
		smsSendOver();
	}

	private void smsSendOver() {
		if (GameCenterEvent.isSucceed == 1) {
			isSendSuccessful = true;
			// sendSmsId values start at 1, while getItemBySMS takes a zero-based index.
			getItemBySMS(sendSmsId - 1);
			tipInfoST = new StyledText(280, SCREEN_HEIGHT - 90, FontHeight, font);
			StringBuffer sb = new StringBuffer("\n        购买成功，请注意保存，祝您游戏愉快。\n");
			// Gift tiers 0, 1 and 2 need a total of 6, 12 and 20. With iTotalSum 4 at tier 0, the
			// message shows 2 still needed.
			if (bDrawGift[bRecordIndex] == 0) {
				if (iTotalSum < 6)
					sb.append("        还差<c=ff0000>" + (6 - iTotalSum) + "</c>元就可以领取白银礼包了哦！");
				else
					sb.append("        <c=00ff00>您已可以领取白银礼包了哦</c>！");
			} else if (bDrawGift[bRecordIndex] == 1) {
				if (iTotalSum < 12)
					sb.append("        还差<c=ff0000>" + (12 - iTotalSum) + "</c>元就可以领取黄金礼包了哦！");
				else
					sb.append("        <c=00ff00>您已可以领取黄金礼包了哦</c>！");
			} else if (bDrawGift[bRecordIndex] == 2) {
				if (iTotalSum < 20)
					sb.append("        还差<c=ff0000>" + (20 - iTotalSum) + "</c>元就可以领取钻石大礼包了哦！");
				else
					sb.append("        <c=00ff00>您已可以领取钻石大礼包了哦</c>！");
			}
			tipInfoST.formatText(sb.toString());
		} else {
			isSendSuccessful = false;
			tipInfoST = new StyledText(SCREEN_WIDTH - 40, SCREEN_HEIGHT - 90, FontHeight, font);
			tipInfoST.formatText("\n        发送失败。");
		}

		// Music is restarted only when leaving state 16.
		if (bGameState == 16)
			playMusic();
		bGameState = 35;
	}

	private void createSMSShopMenu() {
		isSend = false;

		// Per-option values must match the switch in handleKey_SMSShop.
		switch (bSMSShopIndex) {
		case 0:
			bAmount = 1;
			bSMSIndex = 0;
			bSMSType = 6;
			bItemSum = 2;
			break;
		case 1:
			bSMSType = 3;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 2:
			bSMSIndex = 2;
			bSMSType = 2;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 3:
			if (bExpCoefficientBySMS < 4) {
				bSMSIndex = 1;
				bSMSType = 13;
				bItemSum = 2;
				bAmount = 1;
			}
			break;
		default:
			break;
		}
		bGameState = 31;
	}

	// 短信购买界面
	private void drawSMSShop(Graphics g) {
		int menuWidth = 320;
		int menuHeight = 240;

		int menuX = (SCREEN_WIDTH - menuWidth) >> 1;
		int menuY = (SCREEN_HEIGHT - menuHeight) >> 1;

		mainUIAS.drawFrame(g, 16, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);

		int frame_top = menuY + 52;
		int frame_left = menuX + 165;

		int optionHeight = 28;
		int optionWidth = 80;

		int option_top = frame_top + 22;
		int option_left = menuX + 50;
		int optionNum = 3;
		// There are 3 fixed options. One more is added while bExpCoefficientBySMS < 4, and another
		// while the gift tier is below 3. The list top moves up as options are added.
		if (bExpCoefficientBySMS < 4 && bDrawGift[bRecordIndex] < 3) {
			optionNum = 5;
			option_top = frame_top - 9;
		} else if (bDrawGift[bRecordIndex] < 3) {
			optionNum = 4;
			option_top = frame_top + 6;
		} else if (bExpCoefficientBySMS < 4) {
			optionNum = 4;
			option_top = frame_top + 6;
		}
		for (int i = 0; i < optionNum; i++) {
			// Rows are optionHeight + 3 = 31 pixels apart, so offsets 93 and 124 below are rows 3
			// and 4.
			drawRoundRectBGByTile(g, uiBGImg, option_left, option_top + i * (optionHeight + 3), uiBGImg.getHeight(),
					uiBGImg.getHeight(), optionWidth, optionHeight);

			// Highlighted images sit 6 entries after their normal ones in optionSMImg.
			if (i < 3) {
				Tool.drawImage(g, bSMSShopIndex == i ? optionSMImg[i + 6] : optionSMImg[i], option_left + 15,
						i * (optionHeight + 3) + option_top + 9, 0);
			} else {
				if (bExpCoefficientBySMS < 4) {
					Tool.drawImage(g, bSMSShopIndex == 3 ? optionSMImg[9] : optionSMImg[3], option_left + 15,
							option_top + 93 + 9, 0);
					if (bDrawGift[bRecordIndex] < 3) {
						Tool.drawClipImage(g, bSMSShopIndex == 4 ? optionSMImg[10] : optionSMImg[4], option_left + 15,
								option_top + 124 + 9, bDrawGift[bRecordIndex] * 25, 0, 25, 13);
						Tool.drawImage(g, bSMSShopIndex == 4 ? optionSMImg[11] : optionSMImg[5], option_left + 40,
								option_top + 124 + 9, 0);
					}
				} else {
					// With the experience option gone, the gift option moves up to row 3 and index
					// 3.
					if (bDrawGift[bRecordIndex] < 3) {
						Tool.drawClipImage(g, bSMSShopIndex == 3 ? optionSMImg[10] : optionSMImg[4], option_left + 15,
								option_top + 93 + 9, bDrawGift[bRecordIndex] * 25, 0, 25, 13);
						Tool.drawImage(g, bSMSShopIndex == 3 ? optionSMImg[11] : optionSMImg[5], option_left + 40,
								option_top + 93 + 9, 0);
					}
				}
			}
		}

		if (bSMSShopIndex < 3) {
			Tool.drawImage(g, infoSMImg[bSMSShopIndex], frame_left + 8, frame_top + 5, 0);
			if (bSMSShopIndex == 0) {
				if (iGoldBySMS < 30)
					Tool.drawImage(g, infoSMImg[5], frame_left + 8, frame_top + 12 + infoSMImg[0].getHeight(), 0);
				// Gold is shown both multiplied by 10000 and as the raw value.
				Tool.drawNumReturnWidth(g, numImg[1], iGoldBySMS * 10000, menuX + 221, menuY + 57, 7, 0, -1);
				Tool.drawNumReturnWidth(g, numImg[0], iGoldBySMS, menuX + 180, menuY + 76, 7, 0, -1);
			}
		} else if (bSMSShopIndex == 3) {
			if (bExpCoefficientBySMS < 4) {
				Tool.drawImage(g, infoSMImg[3], frame_left + 8, frame_top + 12, 0);
				Tool.drawNumReturnWidth(g, numImg[1], (bExpCoefficientBySMS + 1) * 100, menuX + 221, menuY + 64, 3, 0,
						-1);
			} else {
				Tool.drawImage(g, infoSMImg[4], frame_left + 8, frame_top + 25, 0);
				if (bDrawGift[bRecordIndex] == 0)
					Tool.drawNumReturnWidth(g, numImg[0], 6L, menuX + 218, menuY + 77, 3, 2, -1);
				else if (bDrawGift[bRecordIndex] == 1)
					Tool.drawNumReturnWidth(g, numImg[0], 12L, menuX + 218, menuY + 77, 3, 2, -1);
				else
					Tool.drawNumReturnWidth(g, numImg[0], 20L, menuX + 218, menuY + 77, 3, 2, -1);
			}
		} else {
			Tool.drawImage(g, infoSMImg[4], frame_left + 8, frame_top + 25, 0);
			if (bDrawGift[bRecordIndex] == 0)
				Tool.drawNumReturnWidth(g, numImg[0], 6L, menuX + 218, menuY + 77, 3, 2, -1);
			else if (bDrawGift[bRecordIndex] == 1)
				Tool.drawNumReturnWidth(g, numImg[0], 12L, menuX + 218, menuY + 77, 3, 2, -1);
			else
				Tool.drawNumReturnWidth(g, numImg[0], 20L, menuX + 218, menuY + 77, 3, 2, -1);

		}

		if ((bSMSShopIndex < 3) || (bSMSShopIndex == 3 && bExpCoefficientBySMS < 4)) {// 3为经验系数短信
			Tool.drawImage(g, tipSMImg, frame_left + 7, frame_top + 78, 0);
			Tool.drawNumReturnWidth(g, numImg[1], bItemSum, menuX + 262, menuY + 132, 3, 2, -1);
			Tool.drawNumReturnWidth(g, numImg[1], bAmount, menuX + 214, menuY + 149, 3, 2, -1);
			Tool.drawNumReturnWidth(g, numImg[1], bItemSum / bAmount, menuX + 268, menuY + 149, 3, 2, -1);
		}

		// 当前金钱
		Tool.drawNumReturnWidth(g, numImg[0], bag.iMoney / 10000, menuX + 140, menuY + 218, 6, 1, -1);
		Tool.drawNumReturnWidth(g, numImg[1], bag.iMoney % 10000, menuX + 187, menuY + 218, 6, 1, -1);
		Tool.drawClipImage(g, moneyImg, menuX + 142, menuY + 218, 0, 0, moneyImg.getWidth() >> 1, moneyImg.getHeight());
		Tool.drawClipImage(g, moneyImg, menuX + 189, menuY + 218, moneyImg.getWidth() >> 1, 0,
				moneyImg.getWidth() >> 1, moneyImg.getHeight());

		if (isSend) {
			Tool.drawClipImage(g, SmsImage, SCREEN_WIDTH - SmsImage.getWidth() >> 1,
					(SCREEN_HEIGHT - SmsImage.getHeight() >> 1) + 70, 0, 0, SmsImage.getWidth(), SmsImage.getHeight());
		}

	}

	private void handleKey_SMSShop() {
		// Must match the option count computed in drawSMSShop.
		byte optionNum = 3;
		if (bExpCoefficientBySMS < 4 && bDrawGift[bRecordIndex] < 3)
			optionNum = 5;
		else if (bDrawGift[bRecordIndex] < 3)
			optionNum = 4;
		else if (bExpCoefficientBySMS < 4)
			optionNum = 4;

		// Up and down wrap around between the first and last option.
		if (Common.isUpPressed(true))
			bSMSShopIndex = (bSMSShopIndex == 0) ? (byte) (optionNum - 1) : (byte) (bSMSShopIndex - 1);
		if (Common.isDownPressed(true))
			bSMSShopIndex = (bSMSShopIndex == (byte) (optionNum - 1)) ? 0 : (byte) (bSMSShopIndex + 1);

		// Recomputed on every call so the panel follows the highlighted option.
		switch (bSMSShopIndex) {
		case 0:
			bAmount = 1;

			bSMSIndex = 0;
			bSMSType = 6;
			bItemSum = 2;
			break;
		case 1:
			bSMSType = 3;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 2:
			bSMSIndex = 2;
			bSMSType = 2;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 3:
			if (bExpCoefficientBySMS < 4) {
				bSMSIndex = 1;
				bSMSType = 13;
				bItemSum = 2;
				bAmount = 1;
			}
			break;
		default:
			break;
		}

		// Buying takes two presses. The first sets isSend and shows the confirmation image. The
		// second starts billing and moves to state 34.
		if (Common.isKeyPressed(9, true)) {
			bool = false;
			switch (bSMSShopIndex) {
			case 0:
				bool = true;
				sendSmsId = 5;
				break;
			case 1:
				// The equipment preview depends on the level band. For example, level 25 uses 8.
				if (role.sLevel < 21) {
					initEquipPreview(5, 9, false);
				} else if (role.sLevel < 31) {
					initEquipPreview(8, 9, false);
				} else if (role.sLevel < 41) {
					initEquipPreview(11, 9, false);
				} else if (role.sLevel < 51) {
					initEquipPreview(14, 9, false);
				} else if (role.sLevel < 61) {
					initEquipPreview(17, 9, false);
				} else {
					initEquipPreview(20, 9, false);
				}
				bEntryIndex = 2;
				break;
			case 2:
				bool = true;
				sendSmsId = 1;
				break;
			case 3:
				if (bExpCoefficientBySMS < 4) {
					bool = true;
					sendSmsId = 3;
				} else {
					// The gift option starts the SMS for the current tier, and nothing happens at
					// tier 3 or above.
					switch (bDrawGift[bRecordIndex]) {
					case 0:
						initSMS(5);
						break;
					case 1:
						initSMS(6);
						break;
					case 2:
						initSMS(7);
						break;
					default:
						break;
					}
				}
				break;
			default:
				if (bSMSShopIndex == 4) {
					switch (bDrawGift[bRecordIndex]) {
					case 0:
						initSMS(5);
						break;
					case 1:
						initSMS(6);
						break;
					case 2:
						initSMS(7);
						break;
					default:
						break;
					}
				}
				break;
			}
			if (isSend) {
				isSend = false;
				// The order id is "1" followed by the current time in milliseconds.
				WebNetInterface.SMSBillingPoint(sendSmsId, "1" + System.currentTimeMillis());
				tipInfoST = new StyledText(SCREEN_WIDTH - 40, SCREEN_HEIGHT - 90, FontHeight, font);
				tipInfoST.formatText("\n        短信发送中...请稍侯");
				setGameState((byte) 34);
			} else if (bool) {
				isSend = true;
			}

		} else if (Common.isKeyPressed(10, true)) {
			bGameState = 12;
		}
	}
}
