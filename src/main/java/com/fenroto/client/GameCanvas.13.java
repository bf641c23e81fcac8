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
import java.util.Vector;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {
	public static Font font;

	public static int SCREEN_WIDTH = 533;

	public static int SCREEN_HEIGHT = 320;

	byte bExitCounter;
	byte bFlashCounter;

	private Bitmap moneyImg;
	private Bitmap[] numImg;

	private short sEquipIndex;
	private boolean isSkillPreview;
	private byte bSkillPreviewIndex;
	private byte bMiscellaneousType;

	public Role role;

	Bag bag;
	private short sItemIndex;
	private byte bMenuIndex;

	String[] feedTipInfo;
	private byte bSystemIndex;
	private ActionSet menuAS;
	private byte bPopUpOptionIndex;
	private boolean isPopUpOption;
	private boolean isFeed;
	private byte bFamulusFaceState;
	private boolean isFeedOver;
	private StyledText UIST;
	int iUIInfoHeight;
	int iUIInfoWidth;
	// -------------喂食信息-----------//
	int iLevelUpExp;
	private int iExpIncrease;
	int iTotalIncreaseExp;
	private Vector candidateEquipV;
	boolean isFeedTip;
	/** 上一次喂食前的等级 */
	short sLevelBeforeFeed;

	private String currentBGMusic;
	boolean isFromMainMenu;
	private byte bGameSetState;
	private boolean isDX;

	boolean isExitGameMenu;
	private boolean isBranchMission;
	private String helpStr;

	private StyledText stHelpAbout;

	boolean isFlashEffect;

	/**
	 * Multiplies every fed exp gain; at 0 feeding grants no exp.
	 */
	private byte bExpCoefficientBySMS;// 短信购买经验系数
	boolean isOpenAllStage;
	final int OFF_X;
	private final int menuHeight;

	private void drawMoney(Graphics g) {
		int xx = OFF_X + 264;
		int yy = 258;
		// Money is drawn as two groups, iMoney / 10000 and iMoney % 10000. Example: 123456 shows
		// 12 and 3456, each followed by one half of moneyImg.
		Tool.drawNumReturnWidth(g, numImg[0], bag.iMoney / 10000, xx, yy, 6, 1, -1);
		Tool.drawNumReturnWidth(g, numImg[1], bag.iMoney % 10000, xx + 50, yy, 6, 1, -1);
		Tool.drawClipImage(g, moneyImg, xx + 2, yy, 0, 0, moneyImg.getWidth() >> 1, moneyImg.getHeight());
		Tool.drawClipImage(g, moneyImg, xx + 52, yy, moneyImg.getWidth() >> 1, 0, moneyImg.getWidth() >> 1, moneyImg.getHeight());
	}

	private void showRoleSkill(Graphics g) {
		int bActionID = 0;
		int xx = OFF_X + 155;
		bMiscellaneousType = -1;

		// Index below 0 shows idle; 0..8 map to actions 12..20 (39..47 integrated); 9..16 share
		// action 21 (48) with misc type 1 for 9..11, 2 for 12..14, 0 for 15..16. Above 16 stays
		// idle with no misc type.
		if (role.bSkillIndex < 0) {
			if (role.isIntegrate) {
				bActionID = 27;
			} else {
				bActionID = 0;
			}
		} else if (role.bSkillIndex < 9) {
			if (role.isIntegrate) {
				bActionID = role.bSkillIndex + 39;
			} else {
				bActionID = role.bSkillIndex + 12;
			}
		} else if (role.bSkillIndex < 17) {
			if (role.isIntegrate) {
				bActionID = 48;
			} else {
				bActionID = 21;
			}

			if (role.bSkillIndex < 12) {
				bMiscellaneousType = 1;
			} else if (role.bSkillIndex < 15) {
				bMiscellaneousType = 2;
			} else {
				bMiscellaneousType = 0;
			}
		}

		if (!isSkillPreview) {
			if (role.isIntegrate) {
				role.actionSet.drawFrameCycle(g, 27, Tool.countTimes, xx, 233, true);
			} else {
				role.actionSet.drawFrameCycle(g, 0, Tool.countTimes, xx, 233, true);
			}

			menuAS.drawFrame(g, 2, (SCREEN_WIDTH >> 1) - 70, (SCREEN_HEIGHT >> 1) - 60);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Misc skills play the idle frame plus a misc effect once the preview passes the frame
			// count of action 21, with the effect frame counted from that point.
			if ((bMiscellaneousType >= 0) && (bSkillPreviewIndex >= role.actionSet.actionDatas[21].frameNum)) {
				role.actionSet.drawFrameCycle(g, 0, Tool.countTimes, xx, 233, true);
				role.miscellaneousAS.drawFrameCycle(g, bMiscellaneousType, bSkillPreviewIndex - role.actionSet.actionDatas[21].frameNum, xx, 233);
			} else {
				// Integrated actions are the plain ones shifted by 27, so actID uses the plain
				// numbering for both.
				int actID = bActionID;
				if (role.isIntegrate) {
					actID -= 27;
				}
				// Effect layer 1 is drawn before the role so it sits behind it; layer 0 is drawn
				// after, in front.
				switch (actID) {
					case 12:
					case 14:
					case 16:
					case 21:
						if (role.skillAS != null) {
							role.skillAS.drawFrameCycle(g, 1, bSkillPreviewIndex, xx, 233, true);
						}
						break;
					default:
						break;
				}
				role.actionSet.drawFrameCycle(g, bActionID, bSkillPreviewIndex, xx, 233, true);
				switch (actID) {
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 21:
						if (role.skillAS != null) {
							role.skillAS.drawFrameCycle(g, 0, bSkillPreviewIndex, xx, 233, true);
						}
						break;
					default:
						break;
				}
			}

		}
	}

	void handleKey_GameMenu() {
		if (!isExitGameMenu) {
			// While fed exp is pending, only key 10 is handled, and it applies all of it at once.
			if (iExpIncrease > 0) {
				if (Common.isKeyPressed(10, true)) {
					// This local hides the field of the same name; the field keeps the level saved
					// by feed, which feedOver compares against.
					short sLevelBeforeFeed = role.famulus.sLevel;
					role.famulus.addExp(iExpIncrease);
					iExpIncrease = 0;
					if (role.famulus.sLevel > sLevelBeforeFeed) {
						isFlashEffect = true;
						bFlashCounter = 0;
						feedOver();
					}
				}
			} else if (isPopUpOption) {
				if (Common.isLeftPressed(true)) {
					bPopUpOptionIndex = 0;
				} else if (Common.isRightPressed(true)) {
					bPopUpOptionIndex = 1;
				} else if (Common.isOKPressed(true) || Common.isKeyPressed(9, true)) {
					Prop prop = (Prop) bag.propV.elementAt(sItemIndex);
					if (bPopUpOptionIndex == 0) {
						useProp(prop);
						// Removing the prop may shrink the list, so the cursor is pulled back to
						// the new last entry when the list is not empty.
						if ((bag.propV.size() > 0) && (sItemIndex >= bag.propV.size())) {
							sItemIndex = (short) (bag.propV.size() - 1);
							getPropInfo();
						} else {
							getPropInfo();
						}
					} else {
						bag.deleteProp(prop);
						if ((bag.propV.size() > 0) && (sItemIndex >= bag.propV.size())) {
							sItemIndex = (short) (bag.propV.size() - 1);
							getPropInfo();
						} else {
							getPropInfo();
						}
					}

					isPopUpOption = false;
				} else if (Common.isKeyPressed(10, true)) {
					isPopUpOption = false;
				}
			} else if (Common.isLeftPressed(true)) {
				// Tabs 0..5 wrap around. Tab 3 is skipped without a famulus, in the direction of
				// travel, and entering a tab resets its state.
				bMenuIndex--;
				if (bMenuIndex < 0) {
					bMenuIndex = 5;
				}
				if ((role.famulus == null) && (bMenuIndex == 3)) {
					bMenuIndex = 2;
				}
				switch (bMenuIndex) {
					case 1:
						UIST = null;
						sEquipIndex = 0;
						break;
					case 2:
						sItemIndex = 0;
						getPropInfo();

						break;
					case 3:
						isFeed = false;
						isFeedOver = false;
						isFeedTip = false;
						getFamulusInfo(0);
						break;
					case 4:
						getMissionInfo();
						break;
					default:
						UIST = null;
						break;
				}
			} else if (Common.isRightPressed(true)) {
				bMenuIndex++;
				if (bMenuIndex > 5) {
					bMenuIndex = 0;
				}
				if ((role.famulus == null) && (bMenuIndex == 3)) {
					bMenuIndex = 4;
				}
				switch (bMenuIndex) {
					case 1:
						UIST = null;
						sEquipIndex = 0;
						break;
					case 2:
						sItemIndex = 0;
						getPropInfo();
						break;
					case 3:
						isFeedOver = false;
						isFeed = false;
						isFeedTip = false;
						getFamulusInfo(0);
						break;
					case 4:
						getMissionInfo();
						break;
					default:
						UIST = null;
						break;
				}
			} else if (Common.isUpPressed(true)) {
				switch (bMenuIndex) {
					case 1:
						if (sEquipIndex > 0) {
							sEquipIndex--;
						} else {
							// Wraps to the last entry.
							sEquipIndex = (short) (bag.equipV.size() - 1);
						}
						break;
					case 2:
						if (sItemIndex > 0) {
							sItemIndex--;
						} else {
							if (bag.propV.size() > 0) {
								sItemIndex = (short) (bag.propV.size() - 1);
							}
						}
						getPropInfo();
						break;
					case 3:
						if (isFeed) {
							if (sEquipIndex > 0) {
								sEquipIndex--;
							} else {
								sEquipIndex = (short) (candidateEquipV.size() - 1);
							}
						}
						break;
					case 4:
						isBranchMission = false;
						getMissionInfo();
						break;
					case 5:
						bSystemIndex--;
						if (bSystemIndex < 0) {
							bSystemIndex = 5;
						}
						break;
					default:
						break;
				}
			} else if (Common.isDownPressed(true)) {
				switch (bMenuIndex) {
					case 1:
						if (sEquipIndex < (bag.equipV.size() - 1)) {
							sEquipIndex++;
						} else {
							sEquipIndex = 0;
						}
						break;
					case 2:
						if (sItemIndex < (bag.propV.size() - 1)) {
							sItemIndex++;
						} else {
							sItemIndex = 0;
						}
						getPropInfo();
						break;
					case 3:
						if (isFeed) {
							if (sEquipIndex < (candidateEquipV.size() - 1)) {
								sEquipIndex++;
							} else {
								sEquipIndex = 0;
							}
						}
						break;
					case 4:
						isBranchMission = true;
						getMissionInfo();
						break;
					case 5:
						bSystemIndex++;
						if (bSystemIndex > 5) {
							bSystemIndex = 0;
						}
						break;
					default:
						break;
				}
			} else if (Common.isOKPressed(true)) {
				switch (bMenuIndex) {
					case 1:
						role.updateEquipment((Equip) bag.equipV.elementAt(sEquipIndex));
						break;
					case 2:
						if (bag.propV.size() > 0) {
							isPopUpOption = true;
							bPopUpOptionIndex = 0;
						}
						break;
					case 3:
						if (!isFeed) {
							getCandidateEquip();
						} else {
							Equip equip = (Equip) candidateEquipV.elementAt(sEquipIndex);
							if (!isFeedTip) {
								if (equip.skill != null) {
									if (role.famulus.skill != null) {
										// Same skill ID at an equal or lower level feeds directly;
										// any other skill asks first whether to replace the
										// famulus skill.
										if ((equip.skill.data.bID == role.famulus.skill.data.bID) && (equip.skill.bLevel <= role.famulus.skill.bLevel)) {
											feed(equip);
										} else {
											isFeedTip = true;
											feedTipInfo = Tool.getStringArray("是否继承技能" + equip.skill.name + equip.skill.bLevel + "级?\n继承技能将替换灵剑现有的技能");
										}
									} else {
										// A famulus without a skill takes the equipment's skill
										// outright and starts its cooldown in slot 0 from zero.
										role.famulus.skill = equip.skill;
										role.sCycleTime[0] = role.famulus.skill.data.sCD;
										role.sCDCount[0] = 0;
										feed(equip);
									}
								} else {
									feed(equip);
								}
							}
						}
						break;
					case 5:
						switch (bSystemIndex) {
							case 0:
								// Entry 0 opens only when all stages are open or isDX is set.
								if (isOpenAllStage || isDX) {
									createSMSShopMenu();
								} else {
									script_showMessage("尚未开启！", 0);
								}
								break;
							case 1:
								initShop(0);
								break;
							case 2:
								setGameState((byte) 7);
								isFromMainMenu = false;
								break;
							case 3:
								bGameSetState = 0;
								setGameState((byte) 3);
								break;
							case 4:
								stHelpAbout = new StyledText(helpStr, 280, menuHeight - 40, Font.fontChinaH / 10, Font.fontChinaH, GameCanvas.font);
								setGameState((byte) 1);
								break;
							case 5:
								releaseGameRes();
								loadMainMenuRes();
								// Only the OK path switches the music back to the cover track; key
								// 9 leaves it unchanged.
								currentBGMusic = "/cover.mid";
								playMusic();
								break;
							default:
								break;
						}

						break;
					default:
						break;
				}
			} else if (Common.isKeyPressed(9, true)) {
				switch (bMenuIndex) {
					case 1:
						role.updateEquipment((Equip) bag.equipV.elementAt(sEquipIndex));
						break;
					case 2:
						if (bag.propV.size() > 0) {
							isPopUpOption = true;
							bPopUpOptionIndex = 0;
						}
						break;
					case 3:
						if (!isFeed) {
							getCandidateEquip();
						} else {
							Equip equip = (Equip) candidateEquipV.elementAt(sEquipIndex);
							if (!isFeedTip) {
								if (equip.skill != null) {
									if (role.famulus.skill != null) {
										if ((equip.skill.data.bID == role.famulus.skill.data.bID) && (equip.skill.bLevel <= role.famulus.skill.bLevel)) {
											feed(equip);
										} else {
											isFeedTip = true;
											feedTipInfo = Tool.getStringArray("是否继承技能" + equip.skill.name + equip.skill.bLevel + "级?\n继承技能将替换灵剑现有的技能");
										}
									} else {
										role.famulus.skill = equip.skill;
										role.sCycleTime[0] = role.famulus.skill.data.sCD;
										role.sCDCount[0] = 0;
										feed(equip);
									}
								} else {
									feed(equip);
								}
							} else {
								isFeedTip = false;
								feed(equip);
							}
						}
						break;
					case 5:
						switch (bSystemIndex) {
							case 0:
								if (isOpenAllStage || isDX) {
									createSMSShopMenu();
								} else {
									script_showMessage("尚未开启！", 0);
								}
								break;
							case 1:
								initShop(0);
								break;
							case 2:
								setGameState((byte) 7);
								isFromMainMenu = false;
								break;
							case 3:
								bGameSetState = 0;
								setGameState((byte) 3);
								break;
							case 4:
								stHelpAbout = new StyledText(helpStr, 280, menuHeight - 40, Font.fontChinaH / 10, Font.fontChinaH, GameCanvas.font);
								setGameState((byte) 1);
								break;
							case 5:
								releaseGameRes();
								loadMainMenuRes();
								break;
							default:
								break;
						}

						break;
					default:
						break;
				}
			} else if (Common.isKeyPressed(10, true)) {

				if (!isFeed) {
					// Leaving from the famulus tab starts a 20-tick exit countdown instead of
					// closing at once.
					if (bMenuIndex == 3) {
						getFamulusInfo(3);
						bExitCounter = 20;
						isExitGameMenu = true;
					} else {
						closeGameMenu();
					}
				} else {
					if (bMenuIndex == 3) {
						if (!isFeedTip) {
							isFeed = false;
							getFamulusInfo(2);
						} else {
							Equip equip = (Equip) candidateEquipV.elementAt(sEquipIndex);
							role.famulus.skill = equip.skill;

							role.updateSkill();
							feed(equip);
							isFeedTip = false;
						}

					} else {
						closeGameMenu();
					}
				}

			} else if (Common.isKeyPressed(18, true)) {
				// Skill preview starts only from tab 0, from its first frame.
				if ((bMenuIndex == 0) && !isSkillPreview) {
					isSkillPreview = true;
					bSkillPreviewIndex = 0;
				}
			}
		}

	}

	/**
	 * 喂装备给灵剑
	 */
	private void feed(Equip equip) {
		isFeed = false;
		UIST = null;
		bFamulusFaceState = 4;

		// Snapshot the level, level-up exp and final stats before updateAttributeByEatEquip
		// changes them, so feedOver and the UI can compare before and after.
		sLevelBeforeFeed = role.famulus.sLevel;
		iLevelUpExp = role.famulus.iLevelUpExp;
		role.famulus.iPreMaxHP = role.famulus.iFinalHP;
		role.famulus.iPreMaxDurability = role.famulus.iFinalDurability;
		role.famulus.iPreAP = role.famulus.iFinalAP;
		role.famulus.iPreDP = role.famulus.iFinalDP;
		role.famulus.iPreHitPoint = role.famulus.iFinalHitPoint;
		role.famulus.iPreDodgePoint = role.famulus.iFinalDodgePoint;
		role.famulus.iPreCriticalPoint = role.famulus.iFinalCriticalPoint;
		// 40 is the famulus' maximum level
		if (role.famulus.sLevel < 40) {
			// Base exp is level * ((r + 1) + (r / 9) * 2) * 5 with r the reinforce level; above
			// 10000 it becomes level * 10000, otherwise it is multiplied by level again. Example:
			// level 10, r 9 gives 10 * 12 * 5 = 600, then 6000, then times the SMS coefficient.
			iExpIncrease = equip.data.bLevel * (((equip.bReinforcedLevel + 1) + (equip.bReinforcedLevel / 9) * 2) * 5);
			if (iExpIncrease > 10000) {
				iExpIncrease = equip.data.bLevel * 10000;
			} else {
				iExpIncrease *= equip.data.bLevel;
			}
			iExpIncrease *= bExpCoefficientBySMS;
			iTotalIncreaseExp = iExpIncrease;
		} else {
			iExpIncrease = 0;
			iTotalIncreaseExp = 0;
			feedOver();
		}

		role.famulus.updateAttributeByEatEquip(equip);

		// Deleted last, after the equipment's data has been read.
		bag.deleteEquip(equip);
	}

	private void feedOver() {
		String str;
		isFeedOver = true;
		if (role.famulus.sLevel == 40) {
			str = "虽然我已经恢复到最强状态了，不过享用一下武器也是不错的感觉哦~谢谢你啦。";
		} else if (iTotalIncreaseExp < ((iLevelUpExp * 5) / 100)) {
			bFamulusFaceState = 3;
			int rnd = Tool.getNextRnd(0, 3);
			if (rnd == 0) {
				str = "不行哦~这样的武器对我帮助不大。";
			} else if (rnd == 1) {
				str = "提升很微弱，还是给我别的武器吧。";
			} else {
				str = "几乎没有成长，下次能给我更好的武器么？";
			}
		} else if (iTotalIncreaseExp < ((iLevelUpExp * 10) / 100)) {
			bFamulusFaceState = 1;
			if (Tool.getNextRnd(0, 2) == 0) {
				str = "灵气有点少，不过有些成长。";
			} else {
				str = "成长了一些，下次还会更多吧？";
			}
		} else if (iTotalIncreaseExp < ((iLevelUpExp * 20) / 100)) {
			bFamulusFaceState = 0;
			if (Tool.getNextRnd(0, 2) == 0) {
				str = "成长了很多~多亏你啦~";
			} else {
				str = "提高了不少能力，这样很快就能帮到你了。";
			}
		} else {
			bFamulusFaceState = 5;
			if (role.famulus.sLevel > sLevelBeforeFeed) {
				str = "升级了~能力大幅提高，这下应该可以帮到你了。";
			} else {
				if (Tool.getNextRnd(0, 2) == 0) {
					str = "灵气十分充足~再给我来一份吧~";
				} else {
					str = "吃到好东西了~能力大幅提高！";
				}
			}
		}
		UIST = new StyledText(str, iUIInfoWidth, iUIInfoHeight, Font.fontChinaH / 10, Font.fontChinaH, GameCanvas.font);
	}

	public void drawScrollItem(Graphics g, Bitmap scrollItemImg, int x, int y, int height, int curLineIndex,
			int totalLineNum) {
		int h;
		int offY = 0;
		h = scrollItemImg.getWidth();
		h = scrollItemImg.getHeight();
		if (totalLineNum > 1) {
			offY = (height - h) * curLineIndex / (totalLineNum - 1);
		}
		g.drawImage(scrollItemImg, x, y + offY, 0);
	}

}
