package com.fenroto.client;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.SkillData;
import com.fenroto.common.Common;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {

    public static int SCREEN_WIDTH  = 533;
    public static int SCREEN_HEIGHT = 320;

    public static int FontHeight = Font.fontChinaH;
    public static Font font;
    private StyledText UIST;
    private Bitmap[] numImg;
    private boolean isDrawOnLeft;
    public boolean isAttackable;
    boolean isFree=false;
    boolean isOpenAllStage;
    private boolean isDX;

    static SkillData[] skillDatas;

    String sayName;
    private Bitmap npcHeadImg;
    public static String IMG_PATH = "/pic/";
    ActionSet talkAS;
    private Bitmap talkImg;
    StyledText talkST;
    private boolean isTalking;

    private int iTransactionValue;
    private int iTradeNum;
    private short sShopIndex;
    private short sEquipIndex;
    private boolean isPopUpOption;
    private short sItemIndex;
    private boolean isSale;
    private byte bPopUpOptionIndex;
    private int[] iSpecialPropPriceCoefficient;

    private Vector shopItems;
    private Vector saleVector;
    byte bShopType;
    Bag bag;

    private byte bGameState;
    private ActionSet menuAS;

    private byte bEntryIndex;
    Equip previewEquip;
    Bitmap equipIconImg;
    Bitmap skillIconImg;
    Bitmap[] iconBGImg;

    int iUIInfoX;
    int iUIInfoY;

    public Role role;

    public static final String[] COLORS = { "ffffff",
                                            "00ff00",
                                            "00ccff",
                                            "ff00ff",
                                            "f9a12f",
                                            "d70369"
                                           };

    private void handleKey_Shop() {
        if (!isPopUpOption) {
            if (Common.isLeftPressed(true)) {
                if (isSale) {
                    isSale = false;
                    getShopInfo();
                }
            } else if (Common.isRightPressed(true)) {
                if (!isSale) {
                    // A bShopType below 2 trades props from bag.propV. Higher values trade
                    // equipment, and saleVector lists what can be sold back.
                    if (bShopType < 2) {
                        if (bag.propV.size() > 0) {
                            isSale = true;
                            getPropInfo();
                        } else {
                            script_showMessage("无可出售物品", 0);
                        }
                    } else {
                        if (saleVector.size() > 0) {
                            isSale = true;
                            getEquipInfo();
                        } else {
                            script_showMessage("无可出售物品", 0);
                        }
                    }
                }
            } else if (Common.isUpPressed(true)) {
                if (!isSale) {
                    if (sShopIndex > 0) {
                        sShopIndex--;
                    } else {
                        // Moving up from the first entry wraps to the last one.
                        sShopIndex = (short) (shopItems.size() - 1);
                    }
                    getShopInfo();
                } else {
                    if (bShopType < 2) {
                        sItemIndex--;
                        if (sItemIndex < 0) {
                            sItemIndex = (short) (bag.propV.size() - 1);
                        }
                        getPropInfo();
                    } else {
                        sEquipIndex--;
                        if (sEquipIndex < 0) {
                            sEquipIndex = (short) (saleVector.size() - 1);
                        }
                        getEquipInfo();
                    }
                }
            } else if (Common.isDownPressed(true)) {
                if (!isSale) {
                    if (sShopIndex < shopItems.size() - 1) {
                        sShopIndex++;
                    } else {
                        sShopIndex = 0;
                    }
                    getShopInfo();
                } else {
                    if (bShopType < 2) {
                        if (sItemIndex < bag.propV.size() - 1) {
                            sItemIndex++;
                        } else {
                            sItemIndex = 0;
                        }
                        getPropInfo();
                    } else {
                        sEquipIndex++;
                        // Equipment index wraps to 0 once it reaches the list size.
                        if (sEquipIndex == saleVector.size()) {
                            sEquipIndex = 0;
                        }
                        getEquipInfo();
                    }
                }
            } else if (Common.isKeyPressed(9, true) ||
                       Common.isOKPressed(true)) {
                if (!isSale) {
                    // Confirm opens the popup with option 0 selected and prices a single unit.
                    isPopUpOption = true;
                    bPopUpOptionIndex = 0;

                    if (bShopType < 2) {
                        Prop tradeProp = (Prop) shopItems.elementAt(sShopIndex);
                        iTradeNum = 1;
                        iTransactionValue = tradeProp.data.iPurchasePrice;

                        // Props with bID 16 to 22 carry a surcharge that grows with each purchase.
                        // The coefficient array is indexed bID - 16 (0 to 6), so a coefficient of
                        // 3 adds 3 * 1000 = 3000 to the base price.
                        if (tradeProp.data.bID > 15 && tradeProp.data.bID < 23) {
                            iTransactionValue += iSpecialPropPriceCoefficient[tradeProp.data.bID - 16] * 1000;
                        }

                        // Shop type 0 charges double by shifting left once, so a base price of 500
                        // becomes 1000. The quantity handlers below reapply the same doubling
                        // after multiplying by iTradeNum.
                        if (bShopType == 0) {
                            iTransactionValue <<= 1;
                        }
                    } else {
                        Equip tradeEquip = (Equip) shopItems.elementAt(sShopIndex);
                        iTransactionValue = tradeEquip.data.iPurchasePrice;
                    }
                } else {
                    if (bShopType < 2) {
                        if (bag.propV.size() > 0) {
                            isPopUpOption = true;
                            bPopUpOptionIndex = 0;
                            iTradeNum = 1;

                            Prop tradeProp = (Prop) bag.propV.elementAt(sItemIndex);
                            iTransactionValue = tradeProp.data.iSellPrice;
                        }
                    } else {
                        if (saleVector.size() > 0) {
                            isPopUpOption = true;
                            bPopUpOptionIndex = 0;
                            Equip tradeProp = (Equip) saleVector.elementAt(sEquipIndex);
                            iTransactionValue = tradeProp.data.iSellPrice;
                        }
                    }
                }
            } else if (Common.isKeyPressed(10, true)) {
                // Leaving a type 0 shop goes to state 18 and keeps shop resources loaded. Other
                // types release them and return to state 12.
                isSale = false;
                isPopUpOption = false;
                UIST = null;
                if (bShopType != 0) {
                    releaseShopRes();
                    bGameState = 12;
                } else {
                    bGameState = 18;
                }
            } else if (Common.isKeyPressed(18, true)) {
                // Preview casts the shop entry to Equip and loads its resources onto the role's
                // image layer 4. bEntryIndex 1 makes the preview return to shop state 15.
                previewEquip = (Equip) shopItems.elementAt(sShopIndex);

                String[] temp = Tool.getStringArray(previewEquip.data.resStr, ',');
                role.reload(temp, 4);
                getPreviewInfo();
                bGameState = 14;
                bEntryIndex = 1;
            }
        } else {
            if (Common.isUpPressed(false)) {
                if (bShopType < 2) {
                    if (isSale) {
                        iTradeNum--;
                        Prop tradeProp = (Prop) bag.propV.elementAt(sItemIndex);
                        // Sell quantity cycles through 1 up to the size of the stack being sold.
                        if (iTradeNum < 1) {
                            iTradeNum = tradeProp.number;
                        }
                        iTransactionValue = (iTradeNum * tradeProp.data.iSellPrice);
                    } else {
                        Prop tradeProp = (Prop) shopItems.elementAt(sShopIndex);
                        // Only bID below 16 can change quantity. Special props stay at the
                        // quantity of 1 set when the popup opened.
                        if (tradeProp.data.bID < 16) {
                            iTradeNum--;
                            // Buy quantity cycles through 1 to 99 in both directions.
                            if (iTradeNum < 1) {
                                iTradeNum = 99;
                            }
                            iTransactionValue = (iTradeNum * tradeProp.data.iPurchasePrice);
                            if (bShopType == 0) {
                                iTransactionValue<<=1;
                            }
                        }
                    }
                }
            } else if (Common.isDownPressed(false)) {
                if (bShopType < 2) {
                    if (isSale) {
                        Prop tradeProp = (Prop) bag.propV.elementAt(sItemIndex);
                        iTradeNum++;
                        if (iTradeNum > tradeProp.number) {
                            iTradeNum = 1;
                        }
                        iTransactionValue = (iTradeNum * tradeProp.data.iSellPrice);
                    } else {
                        Prop tradeProp = (Prop) shopItems.elementAt(sShopIndex);
                        if (tradeProp.data.bID < 16) {
                            iTradeNum++;
                            if (iTradeNum > 99) {
                                iTradeNum = 1;
                            }
                            iTransactionValue = (iTradeNum * tradeProp.data.iPurchasePrice);
                            if (bShopType == 0) {
                                iTransactionValue<<=1;
                            }
                        }
                    }
                }
            } else if (Common.isLeftPressed(true)) {
                // The popup has two options. Left and right both toggle between 0 and 1.
                bPopUpOptionIndex = (byte) ((bPopUpOptionIndex == 0) ? 1 : 0);
            } else if (Common.isRightPressed(true)) {
                bPopUpOptionIndex = (byte) ((bPopUpOptionIndex != 0) ? 0 : 1);
            } else if (Common.isKeyPressed(9, true) ||
                       Common.isOKPressed(true)) {
                // Only option 0 performs the trade. The popup closes afterwards whichever option
                // was chosen.
                if (bPopUpOptionIndex == 0) {
                    if (isSale) {
                        if (bShopType < 2) {
                            Prop tradeProp = (Prop) bag.propV.elementAt(sItemIndex);
                            bag.deleteProp(tradeProp, iTradeNum);
                            getMoney(iTransactionValue);

                            // After a sale the list may have shrunk, so the index is pulled back
                            // to the new last entry. When the list empties it stays at 0, and
                            // confirming is blocked by the size checks when opening the popup.
                            if (sItemIndex > bag.propV.size() - 1 &&
                                sItemIndex > 0) {
                                sItemIndex = (short) (bag.propV.size() - 1);
                                getPropInfo();
                            }
                        } else {
                            // An equipment sale is always a single item. The price comes from the
                            // equip itself, not from iTransactionValue.
                            Equip equip = (Equip) saleVector.elementAt(sEquipIndex);
                            bag.deleteEquip(equip);

                            getMoney(equip.data.iSellPrice);
                            saleVector.removeElement(equip);

                            // Same clamp for the equipment list after the sold equip is removed.
                            if (sEquipIndex > saleVector.size() - 1 &&
                                sEquipIndex > 0) {
                                sEquipIndex =
                                        (short) (saleVector.size() - 1);
                                getEquipInfo();
                            }
                        }
                    } else {
                        if (bShopType < 2) {
                            Prop tradeProp = (Prop) shopItems.elementAt(sShopIndex);

                            // The check is strict, so money exactly equal to the price is not
                            // enough to buy.
                            if (bag.iMoney > iTransactionValue) {
                                // Purchases split three ways. bID 16 to 22 is added to the bag and
                                // used at once. Other bID of 11 or more, except 23, is used
                                // directly and never enters the bag. Everything else is stored in
                                // the bag with the chosen quantity.
                                if ( (tradeProp.data.bID >= 11 &&
                                      tradeProp.data.bID != 23)) {
                                    if (tradeProp.data.bID > 15 && tradeProp.data.bID < 23) {
                                        bag.addProp(tradeProp.data, 1);
                                        useProp(tradeProp);

                                        // Each surcharged purchase raises its coefficient by one,
                                        // up to 19, so the surcharge never exceeds 19 * 1000 =
                                        // 19000.
                                        if (iSpecialPropPriceCoefficient
                                            [tradeProp.data.bID - 16] < 19) {
                                            iSpecialPropPriceCoefficient
                                                    [tradeProp.data.bID -
                                                    16]++;
                                        }
                                        bag.iMoney -= iTransactionValue;
                                    } else {
                                        // Without a famulus, or at level 40 and above, only a
                                        // message is shown and no money is taken.
                                        if (role.famulus == null) {
                                            script_showMessage(
                                                    "获得剑灵后开启!",
                                                    0);
                                        } else {
                                            // famulus level cap
                                            if (role.famulus.
                                                sLevel < 40) {
                                                // A fresh Prop with the chosen quantity is used, so
                                                // the whole stack is consumed at once.
                                                Prop prop = new Prop(
                                                        tradeProp.
                                                        data,
                                                        iTradeNum);
                                                useProp(prop);
                                                bag.iMoney -= iTransactionValue;
                                            }
                                            else
                                            {
                                                script_showMessage("剑灵等级已达上限!", 0);
                                            }
                                        }
                                    }
                                } else {
                                    bag.addProp(tradeProp.data, iTradeNum);
                                    bag.iMoney -= iTransactionValue;
                                }
                            } else {
                            	if(isOpenAllStage || isDX)
                            	{
                            		script_showMessage("银两不足，可到商城购买", 0);
                            	}
                            	else
                            	{
                            		script_showMessage("银两不足！", 0);
                            	}
                            }
                        } else {
                            Equip equip = new Equip( ( (Equip) shopItems.
                                    elementAt(sShopIndex)).data, 0, false);
                            if (bag.iMoney > equip.data.iPurchasePrice) {
                                bag.iMoney -= equip.data.iPurchasePrice;
                                equip.skill = equip.getSkill();
                                bag.addEquip(equip);
                                saleVector.addElement(equip);
                            } else {
                            	if(isOpenAllStage || isDX)
                            	{
                            		script_showMessage("银两不足，可到商城购买", 0);
                            	}
                            	else
                            	{
                            		script_showMessage("银两不足！", 0);
                            	}
                            }
                        }
                    }
                }
                isPopUpOption = false;
            } else if (Common.isKeyPressed(10, true)) {
                isPopUpOption = false;
            }
        }
    }

    void drawEquipPreviewUI(Graphics g1) {
        int xx = SCREEN_WIDTH >> 1;
        // Vertical offset that centres a 240-pixel-high panel: (320 - 240) >> 1 = 40.
        int yy = (SCREEN_HEIGHT - 240) >> 1;
       
        menuAS.drawFrameCycle(g1, 34, Tool.countTimes,
                             SCREEN_WIDTH >> 1,
                            SCREEN_HEIGHT >> 1);
        
        g1.setColor(0x876757);

        int xx1 = xx - 73;
        yy += 43;
        
        g1.fillRect(xx1, yy, 107, 26);
        xx1 += 30;

        int yy1 = yy + 2;

        // Name colour comes from COLORS indexed by grade and is parsed as hex. A grade above 5
        // would fall outside the table.
        Tool.drawString(g1, previewEquip.data.name, xx1, yy1 + ((26-FontHeight) >>1),
                        Integer.parseInt(COLORS[previewEquip.data.bGrade], 16),
                        0);
        // The "+ level" suffix appears only for bID below 26 with a reinforcement level above 0.
        if (previewEquip.data.bID < 26 && previewEquip.bReinforcedLevel > 0) {
            Tool.drawString(g1, " + " +previewEquip.bReinforcedLevel,
                            xx1 + font.stringWidth(previewEquip.data.name),
                            yy1 + ((26-FontHeight)>>1), 0,
                            -1, -1);
        }

        Tool.drawClipImage(g1, iconBGImg[previewEquip.data.bGrade],
                           xx1 - 30, yy1-2, 0, 0, 26, 26);


        // The icon sheet uses 22-pixel cells. iconIDInfo[1] gives the column and iconIDInfo[0] the
        // row.
        Tool.drawClipImage(g1, equipIconImg,
                           xx1 - 28, yy1,
                           Integer.parseInt(previewEquip.data.iconIDInfo[1]) *
                           22,
                           Integer.parseInt(previewEquip.data.iconIDInfo[0]) *
                           22, 22, 22);

        // Stat values are drawn in a column 110 pixels right of centre. Rows start 42 pixels below
        // the panel top and are 24 pixels apart.
        xx1 = (SCREEN_WIDTH >> 1) + 110;

        int yy2 = (SCREEN_HEIGHT-240)>>1;
        yy2 = yy2 + 42;

        Tool.drawNumReturnWidth(g1, numImg[2], previewEquip.iFinalHP,
                                xx1, yy2, 4, 2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g1, numImg[2], previewEquip.iFinalAP,
                                xx1, yy2, 4, 2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g1, numImg[2],
                                previewEquip.iFinalDurability, xx1,
                                yy2, 4, 2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g1, numImg[2], previewEquip.iFinalDP,
                                xx1, yy2, 4, 2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g1, numImg[2],
                                previewEquip.iHitPoint, xx1, yy2, 4, 2,
                                -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g1, numImg[2],
                                previewEquip.iDodgePoint, xx1, yy2, 4,
                                2, -2);
        yy2 += 24;
        Tool.drawNumReturnWidth(g1, numImg[2],
                                previewEquip.iCriticalPoint, xx1, yy2,
                                4, 2, -2);

        xx1 = SCREEN_WIDTH >> 1;

        yy2 = SCREEN_HEIGHT >> 1;
        
		role.actionSet.drawFrameCycle(g1, 0, Tool.countTimes,
                                      xx1 - 120, yy2 + 30); 
        xx1 -= 67;
        yy2 += 53;
        
        if (previewEquip.data.bSkillIndex >= 0) {
            // icons 6 and 7 are stored swapped in the skill icon strip
            int iconIndex = (previewEquip.data.bSkillIndex - 5);
            if(iconIndex == 6)
            {
            	iconIndex = 7;
            }
            else if(iconIndex == 7)
            {
            	iconIndex = 6;
            }
            Tool.drawClipImage(g1, skillIconImg, xx1, yy2, iconIndex * 22, 0,22,22);
            Skill skill = new Skill(skillDatas[previewEquip.data.bSkillIndex],
                                    previewEquip.data.bLevel);
            // The full "name + level + 级" string is measured once to centre it in a 64-pixel box
            // placed 25 pixels after the icon. It is then drawn in three pieces so that the level
            // appears in red.
            String s = skill.name + skill.bLevel + "级";  
            Tool.drawString(g1, skill.name,
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1),
                            yy2 + ((24-FontHeight)>>1), 0, -1);
            Tool.drawString(g1, skill.bLevel + "",  
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1) +
                            font.stringWidth(skill.name),
                            yy2 + ((24-FontHeight)>>1), 0xff0000, -1);
            Tool.drawString(g1, "级",  
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1) +
                            font.stringWidth(skill.name + skill.bLevel),
                            yy2 + ((24-FontHeight)>>1), 0, -1);
        } else if (previewEquip.data.bSkillIndex == -1) {
            // A bSkillIndex of -1 means a random skill, shown by cycling through 17 icons with the
            // frame counter. Any other negative value means no skill.
            Tool.drawClipImage(g1, skillIconImg, xx1, yy2,
                               Tool.countTimes2 % 17 * 22, 0, 22, 22);
            String s = "随机技能";
            Tool.drawString(g1, s,
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1),
                            yy2 + ((24-FontHeight)>>1), 0, -1);
        } else {
            String s = "无技能";
            Tool.drawString(g1, s,
                            xx1 + 25 + ((64 - font.stringWidth(s)) >> 1),
                            yy2 + ((24-FontHeight)>>1), 0, -1);
        }

        if (UIST != null) {
            UIST.draw(g1, iUIInfoX, iUIInfoY);
        }

        drawMoney(g1);
    }


    void handleKey_Preview() {
        if (Common.isKeyPressed(9, true) ||
            Common.isOKPressed(true)) {
            // bEntryIndex 1 means the preview was opened from the shop. Both confirm and back
            // return there, restoring the weapon layer and the shop info.
            if (bEntryIndex == 1) {
                bEntryIndex = 0;
                previewEquip = null;

                // Image layer 4 holds the weapon. It is reloaded from weaponStr when the role can
                // attack and cleared otherwise, so the previewed equipment does not stay on the
                // role.
                if (isAttackable) {
                    role.reload(role.weaponStr, 4);
                } else {
                    role.actionSet.images[4] = null;
                }

                getShopInfo();
                bGameState = 15;
            } else {
            	// Outside the shop, confirm goes to initSMS(4) unless isFree is set, in which case
            	// it simply leaves the preview.
            	if( !isFree )
            	{
            		initSMS(4);
            	}
            	else
            	{
                    exitEquipPreview();
            	}
            }
        } else if (Common.isKeyPressed(10, true)) {
            if (bEntryIndex == 1) {
                bEntryIndex = 0;
                previewEquip = null;

                if (isAttackable) {
                    role.reload(role.weaponStr, 4);
                } else {
                    role.actionSet.images[4] = null;
                }

                getShopInfo();
                bGameState = 15;
            } else {
                exitEquipPreview();
            }
        }
    }

    /**
     * Sets script state 3 and restores the weapon layer. The game state returns to 31 when entry
     * index was 2, otherwise to 12. The equipment icon sheet is dropped and reloaded on the next
     * use.
     */
    void exitEquipPreview() {
        setScriptState((byte) 3);
        previewEquip = null;
        if (isAttackable) {
            role.reload(role.weaponStr, 4);
        } else {
            role.actionSet.images[4] = null;
        }
        if (bEntryIndex == 2) {
            bEntryIndex = 0;
            bGameState = 31;
        } else {
            bGameState = 12;
        }
        cleanUpUIAction();
        equipIconImg = null;
    }


	    void drawTalk(Graphics g) {
	        if (talkST != null) {
	            // The box is the text height plus 8 pixels and sits on the bottom edge of the
	            // screen.
	            int sh = talkST.getHeight()+8;
	            int sy = SCREEN_HEIGHT - sh;
	            int taww = talkImg.getWidth();
	            int tawh = talkImg.getHeight();
	            // The talk background is centred horizontally.
	            int sx = (SCREEN_WIDTH - taww) >> 1;
	            System.out.println("SCREEN_WIDTH = "+SCREEN_WIDTH+"-----------------");
	            g.setColor(0xffffffff);
	            if (npcHeadImg != null) {
	                if (isDrawOnLeft) {
						// Drawn with transform 2 when the speaker is on the left. The name and
						// head positions use mirrored coordinates: SCREEN_WIDTH - sx - 42 here
						// against sx + 42 on the right side.
						g.drawRegion(talkImg,0,0,taww,tawh,2,sx,SCREEN_HEIGHT-tawh,0);
	                    g.drawString(sayName,SCREEN_WIDTH-sx-42,SCREEN_HEIGHT-tawh+6,17);
	                    
	                    g.drawImage(npcHeadImg, sx, sy-8, 36);
	                } else {
	                    g.drawImage(talkImg, sx, SCREEN_HEIGHT, 36);
	                    g.drawString(sayName,sx+42,SCREEN_HEIGHT-tawh+6,17);
	                    
	                    g.drawImage(npcHeadImg, SCREEN_WIDTH-sx, sy-8, 40);
	                }
	            } else {
	                g.drawImage(talkImg, sx, SCREEN_HEIGHT,36);
	                g.drawString(sayName,sx+42,SCREEN_HEIGHT-tawh+6,17);
	            }

	            talkST.draw(g,sx+12,sy);
	        }
	        
	    }


    private Bitmap loadHeadImage(String name, String pathName) {
        String imgPath = null;

        // An explicit pathName takes precedence and gets ".p" appended. Otherwise a few fixed
        // speaker names map to f_00 to f_05.
        if (! (pathName == null || pathName.equals(""))) {
            imgPath = pathName + ".p";
        } else {
            if (name.equals("古小天")) {
                imgPath = "f_00.p";
            } else if (name.equals("灵儿")) {
                imgPath = "f_01.p";
            } else if (name.equals("秦天虎")) {
                imgPath = "f_02.p";
            } else if (name.equals("叶秋心")) {
                imgPath = "f_03.p";
            } else if (name.equals("楚山南")) {
                imgPath = "f_04.p";
            } else if(name.equals("天草")){
                imgPath= "f_05.p";
            }
        }

        Bitmap img = null;
        // An unknown name gives no path, and a load failure is only printed. Either way the result
        // is null, and drawTalk then draws no head.
        if (imgPath != null) {
            try {
                img = Tool.loadPImage(IMG_PATH + imgPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return img;
    }


    public void script_talk(String name, String text, String pathName,
    					                  boolean isLeft) {
        // Key states are cleared before the dialogue opens, so earlier presses do not act on it.
        Common.clearKeyStates();

        sayName = name;
        npcHeadImg = loadHeadImage(name, pathName);
       // Text wraps at half the screen width minus 30, which is 236 pixels at a width of 533.
       talkST = new StyledText(text, SCREEN_WIDTH/2-30, 2, font, Font.fontChinaH,
                        talkAS, 16);
        isDrawOnLeft = isLeft;
        isTalking = true;

        bGameState = 12;
        // The dialogue is shown in state 12 while the script interpreter is paused.
        script.pause();
    }

    public void setScriptState(byte state) {
        scriptState = state;
    }

    public byte getScriptState() {
        return scriptState;
    }

    private byte scriptState;
    Interpreter script;
}
