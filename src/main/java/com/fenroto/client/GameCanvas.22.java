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
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import com.tencent.webnet.PreSMSReturn;
import com.tencent.webnet.WebNetInterface;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback,
		ScriptProcessor {
	public static int SCREEN_WIDTH = 533;
	public static int SCREEN_HEIGHT = 320;

	private byte bSMSShopIndex;
	private byte bSMSIndex;
	private byte bSMSType;

	boolean isOpenAllStage;

	/** SMS购买的提示信息 */
	private StyledText tipInfoST;
	private Bitmap arrowUpImg;
	public Role role;
	Interpreter script;

	private Bitmap scrollSignImg;// 长信息滚动显示的标志
	private ActionSet mainUIAS;// 各种ui对应的帧ActionSet
	int sendSmsId;
	private boolean isSendSuccessful;// 是否发送过短信

	/** 各种状态 */
	private byte bGameState;

	// 升级速度加成的档位
	private byte bExpCoefficientBySMS;

	/** 短信购买的金数与累计消费金额 */
	private int iGoldBySMS, iTotalSum;

	private byte bRecordIndex;
	private byte bAmount;
	/** 多个物品数量记录 */
	private byte bItemSum;
	private byte[] bDrawGift;
	static PropData[] propDatas;
	static EquipData[] equipDatas;

	public static final String[] COLORS = { "ffffff", "00ff00", "00ccff",
			"ff00ff", "f9a12f", "d70369" };

	public static Font font;
	public static int FontHeight = Font.fontChinaH;

	private final int menuHeight;

	/**
	 * Builds the purchase prompt for the given index. Indices 0 to 4 are paid SMS items that query
	 * the billing point first; 5 to 7 are gift packs that only show text. Every path ends in state
	 * 32.
	 */
	private void initSMS(int index) {
		bSMSIndex = (byte) index;

		StringBuffer sb = new StringBuffer();
		boolean hasPreBilling = false;
		switch (bSMSIndex) {
		case 0:// 购买金
			sb.append("\n        钱不够用？立刻获得<c=ffff00>"
					+ iGoldBySMS
					+ "</c>金（"
					+ iGoldBySMS*10000
					+ "银），金山银海等你来挥霍！");
			if (iGoldBySMS < 30) {
				sb.append("<c=00ff00>下次购买额外再送<c=00ff00>" + 2
						+ "</c>金哦，亲！</c>");
			}
			hasPreBilling = true;
			bSMSType = 6;
			bItemSum = 2;
			sendSmsId = 5;
			bAmount = 1;
			break;
		case 1:// 升级速度加成
			sb.append("\n        立刻获得");
			// Only tiers 1 to 3 have a percentage; any other value leaves the number out of the
			// sentence.
			if (bExpCoefficientBySMS == 1) {
				sb.append("<c=00ff00>200</c>");
			} else if (bExpCoefficientBySMS == 2) {
				sb.append("<c=00ff00>300</c>");
			} else if (bExpCoefficientBySMS == 3) {
				sb.append("<c=00ff00>400</c>");
			}
			sb.append("%的升级速度，对主角与剑灵均有效哦！");
			hasPreBilling = true;
			bSMSType = 13;
			bItemSum = 2;
			bAmount = 1;
			sendSmsId = 3;
			break;
		case 2:// 无限超杀
			if (role.bActID == 3) {
				sb
						.append("        倒下不是你的错，但让敌人嚣张就是你的不对啦！立刻满状态原地复活。\n");
				sb.append("\n        <c=00ff00>当前场景内怒气值始终为满值且使用任何技能（<c=ffff00>包括必杀和崩击</c>）均不消耗武器耐久</c>！");
			} else {// 无限超杀
				sb.append("\n        立即开启无限超杀，气血完全恢复！\n");
				sb.append("\n        <c=00ff00>当前场景内怒气值始终为满值且使用任何技能（<c=ffff00>包括必杀和崩击</c>）均不消耗武器耐久</c>！");
			}
			hasPreBilling = true;

			sendSmsId = 1;
			bSMSType = 2;
			bItemSum = 1;
			bAmount = 1;
			break;
		case 3:// 开启后续游戏流程
			// Both variants charge 4 in total; smsType 1 splits it into two messages, so bAmount
			// is 2.
			if (JL01Activity.activity.smsType == 1) {
				bItemSum = 4;
				bAmount = 2;
				sb.append("\n        <c=00ff00>藏剑门最强绝招的奥秘究竟是什么？古小天和剑灵的冒险才刚刚开始！立刻开启后续游戏流程，只需支付信息费4元，需发送2条短信，2元/条（不含通信费）");
			} else {
				bItemSum = 4;
				bAmount = 1;
				sb.append("\n        <c=00ff00>藏剑门最强绝招的奥秘究竟是什么？古小天和剑灵的冒险才刚刚开始！立刻开启后续游戏流程，只需支付信息费4元，需发送1条短信，4元/条（不含通信费）");
			}
			// The script stays paused here until handlekey_SendConfirm calls setScriptState(3)
			// after the stages are opened.
			if (script != null) {
				script.pause();
			}
			hasPreBilling = true;
			bSMSType = 1;
			sendSmsId = 4;
			break;
		case 4:
			sb.append("\n        立刻获得您手中的神兵利器，用它奋勇杀敌吧！");
			hasPreBilling = true;
			bSMSType = 3;
			bItemSum = 1;
			bAmount = 1;
			sendSmsId = 2;
			break;
		case 5:// 6元礼包
			if (iTotalSum >= 6) {
				sb.append("    您可免费领取以下礼品：\n\n    ");
			} else {
				sb.append("    您再消费<c=00ff00>" + (6 - iTotalSum)
						+ "</c>元，即可免费获得以下礼品：\n\n    ");
			}
			// These are fixed table indices, and bGrade and bType must stay within 0 to 5 to index
			// COLORS.
			sb.append("隐藏武器 <c=" + COLORS[equipDatas[27].bGrade] + ">"
					+ equipDatas[27].name + "</c>，");
			sb.append("<c=" + COLORS[propDatas[3].bType] + ">"
					+ propDatas[3].name + "</c>");
			sb.append("<c=ffff00>20</c>个、");
			sb.append(" <c=" + COLORS[propDatas[7].bType] + ">"
					+ propDatas[7].name + "</c>");
			sb.append("<c=ffff00>20</c>个、");

			sb.append(" <c=" + COLORS[propDatas[16].bType] + ">"
					+ propDatas[16].name + "</c>");
			sb.append("<c=ffff00>3</c>个、");
			sb.append(" <c=" + COLORS[propDatas[17].bType] + ">"
					+ propDatas[17].name + "</c>");
			sb.append("<c=ffff00>3</c>个、");
			sb.append(" <c=" + COLORS[propDatas[18].bType] + ">"
					+ propDatas[18].name + "</c>");
			sb.append("<c=ffff00>3</c>个，");
			sb.append("并赠送<c=ffff00>5</c>金（50000银）。\n\n    感谢您的支持！");
			break;
		case 6:// 12元礼包
			if (iTotalSum >= 12) {
				sb.append("    您可免费领取以下礼品：\n\n    ");
			} else {
				sb.append("    您再消费<c=00ff00>" + (12 - iTotalSum)
						+ "</c>元，即可免费获得以下礼品：\n\n    ");
			}
			sb.append("隐藏武器 <c=" + COLORS[equipDatas[29].bGrade] + ">"
					+ equipDatas[29].name + "</c>，");
			sb.append(" <c=" + COLORS[propDatas[9].bType] + ">"
					+ propDatas[9].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");

			sb.append(" <c=" + COLORS[propDatas[10].bType] + ">"
					+ propDatas[10].name + "</c>");
			sb.append("<c=ff0000>5</c>个、");

			sb.append(" <c=" + COLORS[propDatas[17].bType] + ">"
					+ propDatas[17].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[18].bType] + ">"
					+ propDatas[18].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[19].bType] + ">"
					+ propDatas[19].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[20].bType] + ">"
					+ propDatas[20].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[21].bType] + ">"
					+ propDatas[21].name + "</c>");
			sb.append("<c=ff0000>2</c>个、");
			sb.append(" <c=" + COLORS[propDatas[22].bType] + ">"
					+ propDatas[22].name + "</c>");
			sb.append("<c=ff0000>2</c>个，");
			sb.append("并赠送<c=ffff00>15</c>金（150000银）。");

			break;
		case 7:// 20元礼包
			if (iTotalSum >= 20) {
				sb.append("    您可免费领取以下礼品：\n\n    ");
			} else {
				sb.append("    您再消费<c=00ff00>" + (20 - iTotalSum)
						+ "</c>元，即可免费获得以下礼品：\n\n    ");
			}
			sb
					.append("<c=00ff00>使用任何技能（<c=ff0000>包括必杀和崩击</c>）均不消耗武器耐久</c>,");
			sb.append("并赠送<c=ffff00>35</c>金（350000银）。\n\n    感谢您的支持！");
			break;
		}
		// This is the number of lines that fit in the 180-pixel window, minus one. For example, a
		// 20-pixel font gives 8 lines.
		int lineNum = (180 / FontHeight) - 1;
		tipInfoST = new StyledText(280, lineNum, FontHeight, font);// 高度180（窗口显示高度）作为固定值，一行以上换行
		if (hasPreBilling) {
			PreSMSReturn ret = WebNetInterface.PreSMSBillingPoint(sendSmsId);
			if (ret.m_bSuccess) {
				// The text for index 3 already states the price, so the billing point's text is
				// appended only for the other items.
				if(bSMSIndex != 3) {
					sb.append(ret.m_contents);
				}
				
				tipInfoST.formatText(sb.toString());
			} else {
				// When the query fails, only the billing point's message is shown, but the state
				// still moves to 32.
				tipInfoST.formatText(ret.m_contents);
			}
			setGameState((byte) 32);

		} else {
			// 先弹窗信息
			tipInfoST.formatText(sb.toString());
			setGameState((byte) 32);
		}
	}

	private void drawSMSInfo(Graphics g) {
		// 画底框
		mainUIAS.drawFrame(g, 13, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		// getPageNum is the last page index, so it is above zero only when there are two or more
		// pages. The scroll bar gets it plus one as the page count.
		if (tipInfoST.getPageNum() > 0)// 不止一页
		{
			mainUIAS.drawFrame(g, 15, (SCREEN_WIDTH >> 1) + 44, SCREEN_HEIGHT >> 1);
			drawScrollItem(
					g,
					scrollSignImg,
					SCREEN_WIDTH / 2 + 160 - 12,
					49,
					224,
					tipInfoST.getPageIndex(), tipInfoST.getPageNum() + 1);
		}

		// 翻页
		if (tipInfoST.getPageIndex() == tipInfoST.getPageNum()) {
			// 确定
			mainUIAS.drawFrame(g, 14, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		} else {
			// 下翻
			Tool.drawImage(g, arrowUpImg, (SCREEN_WIDTH - arrowUpImg.getWidth()) >> 1, (Tool.countTimes2 % 2) + 265, 1);
		}

		// 画文本
		tipInfoST.draw(g, (SCREEN_WIDTH - 280) >> 1, 85);
	}

	private void handlekey_SMSInfo() {
		if (Common.isUpPressed(true)) {
			tipInfoST.prePage();
		} else if (Common.isDownPressed(true)) {
			tipInfoST.nextPage();
		} else if (Common.isKeyPressed(9, true)) {
			// Confirm acts only on the last page, which is where the confirm frame is drawn.
			if (tipInfoST.getPageIndex() == tipInfoST.getPageNum()) {
				// 有支付信息
				if (bSMSIndex < 5) {
					tipInfoST = new StyledText(280, menuHeight - 90, FontHeight, font);
					tipInfoST.formatText("\n        短信发送中...请稍侯");
					bGameState = 34;
					// The trailing id is "1" followed by the current time in milliseconds.
					WebNetInterface.SMSBillingPoint(sendSmsId, "1" + System.currentTimeMillis());
				} else {
					// This is set even when the gift condition fails, so the confirm screen
					// returns to the previous state instead of cancelling.
					isSendSuccessful = true;
					tipInfoST = new StyledText(280, menuHeight - 90, FontHeight, font);
					if (bSMSIndex == 5)// 6元礼包
					{
						if (iTotalSum >= 6) {
							getItemBySMS(bSMSIndex);
							tipInfoST.formatText("\n        已成功领取礼包，请注意保存，祝您游戏愉快。");
						} else {
							tipInfoST.formatText("\n        不满足领取条件，请再接再厉。");
						}
						
					} else if (bSMSIndex == 6)// 12元礼包
					{
						if (iTotalSum >= 12) {
							getItemBySMS(bSMSIndex);
							tipInfoST.formatText("\n        已成功领取礼包，请注意保存，祝您游戏愉快。");
						} else {
							tipInfoST.formatText("\n        不满足领取条件，请再接再厉。");
						}
					} else if (iTotalSum >= 20) {
						// 20元游戏礼包
						if (bDrawGift[bRecordIndex] < 3){
							// This is reached only while bDrawGift[bRecordIndex] is below 3, which
							// caps how often the 20 gift can be drawn.
							getItemBySMS(bSMSIndex);
							bSMSShopIndex = 0;
							tipInfoST.formatText("\n        已成功领取礼包，请注意保存，祝您游戏愉快。");
						} else {
							tipInfoST.formatText("\n        已成功领取礼包，无法再次领取。");
						}
					} else {
						tipInfoST.formatText("\n        不满足领取条件，请再接再厉!");
					}
					// Gift results go straight to state 35, while paid items wait in state 34 for
					// the send result.
					bGameState = 35;
				}
			}
		} else if (Common.isKeyPressed(10, true)) {
			cancelSend();
		}
	}

	private void drawSMSWaiting(Graphics g) {
		// 画底框
		mainUIAS.drawFrame(g, 12, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		tipInfoST.draw(g, (SCREEN_WIDTH - 280) >> 1, 60);
	}

	private void drawSMSConfirm(Graphics g) {
		// 画底框
		mainUIAS.drawFrame(g, 12, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
		tipInfoST.draw(g, (SCREEN_WIDTH - 280) >> 1, 60);
	}

	/**
	 * OK, key 9 and key 10 run the same branch, so any of them closes the result screen.
	 */
	private void handlekey_SendConfirm() {
		if (Common.isUpPressed(true)) {
			tipInfoST.prePage();
		} else if (Common.isDownPressed(true)) {
			tipInfoST.nextPage();
		} else if ((Common.isOKPressed(true) || Common.isKeyPressed(9, true))) {
			// Opening the remaining stages hands control back to the script paused in initSMS
			// instead of returning to the previous state.
			if (bSMSIndex == 3 && isOpenAllStage) {
				if (script != null) {
					setScriptState((byte) 3);
				}
			} else {
				if (!isSendSuccessful) {
					cancelSend();
				} else if (bSMSIndex == 4) {
					exitEquipPreview();
				} else {
					returnPreState();
				}
			}
			// This runs after the state change above, so it sees the state that was returned to.
			if (bGameState == 31) {// 转向别的购买状态的快捷方式
				createSMSShopMenu();
			}
		} else if (Common.isKeyPressed(10, true)) {
			if (bSMSIndex == 3 && isOpenAllStage) {
				if (script != null) {
					setScriptState((byte) 3);
				}
			} else {
				if (!isSendSuccessful) {
					cancelSend();
				} else if (bSMSIndex == 4) {
					exitEquipPreview();
				} else {
					returnPreState();
				}
			}

			// This mirrors the check in the OK branch so both keys leave the same way.
			if (bGameState == 31) {// 转向别的购买状态的快捷方式
				createSMSShopMenu();
			}
		}
	}

}
