package com.fenroto.client;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

/**
 * 游戏画面
 */
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {
    public static int SCREEN_WIDTH = 533;
    public static int SCREEN_HEIGHT = 320;
    public static Font font;
    public static int FontHeight = Font.fontChinaH;
    byte bShopType;// 商店类型 小于2为道具商店，其余为兵器铺
    /**
     * Hex RGB strings indexed by item quality. bType and bGrade must be 0 to 5, or the lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] COLORS = {"ffffff", "00ff00", "00ccff", "ff00ff", "f9a12f", "d70369"};
    int iUIInfoX, iUIInfoY;// 信息界面左上角坐标
    Bitmap propIconImg;// 道具图标
    Bag bag;

    private ActionSet menuAS;
    private int iTradeNum;
    private int iTransactionValue;
    private Bitmap moneyImg;
    private Bitmap[] numImg;
    private Bitmap scrollSignImg;// 滚动条滑块
    private short sItemIndex;
    private byte scrollInfoState;// 滚动信息框状态
    private boolean isSale;
    private boolean isPopUpOption;
    private byte bPopUpOptionIndex;
    private short sShopIndex;
    private Bitmap arrowUpImg;
    private int[] iSpecialPropPriceCoefficient;
    private Vector shopItems;
    Bitmap equipIconImg;
    Bitmap[] iconBGImg;
    private Vector saleVector;
    private short sEquipIndex;
    private StyledText UIST;

    // 商店界面
    void drawShopUI(Graphics g) {
        if (!isSale) {
            menuAS.drawFrameCycle(g, 13, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
        } else {
            menuAS.drawFrameCycle(g, 14, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
        }
        // These offsets centre a 320 x 240 panel on the screen. Subtraction binds before the
        // shift, so a 533 x 320 screen gives offX 106 and offY 40.
        int offX = SCREEN_WIDTH - 320 >> 1;
        int offY = SCREEN_HEIGHT - 240 >> 1;
        g.setColor(198, 181, 142);
        if (!isSale) {
            // The highlight follows the cursor down the first five rows. After that it stays on
            // the bottom row while the list scrolls under it.
            if (sShopIndex < 5)
                g.fillRect(offX + 22, offY + 48 + sShopIndex * 31, 187, 26);
            else
                g.fillRect(offX + 22, offY + 48 + 4 * 31, 187, 26);
            // Below shop type 2 every element is cast to Prop, otherwise to Equip. An element of
            // the other type throws ClassCastException.
            for (int i = 0; i < shopItems.size(); i++) {
                if (bShopType < 2) { // 道具商店
                    Prop prop = (Prop) shopItems.elementAt(i);
                    // Prop icons sit in one strip of 22-pixel cells, with the column given by bID.
                    // bID 23 reuses the cell of column 8.
                    int price = prop.data.iPurchasePrice;
                    // 特殊道具按系数加价，上限20000
                    if (prop.data.bID > 15 && prop.data.bID < 23) {
                        // Only bID 16 to 22 get a surcharge, indexing the coefficient array 0 to
                        // 6. The coefficient times 1000 is added to the base price, and the sum is
                        // capped at 20000. For example, base 5000 with coefficient 3 gives 8000.
                        price += iSpecialPropPriceCoefficient[prop.data.bID - 16] * 1000;
                        if (price > 20000)
                            price = 20000;
                    }
                    // Doubling comes after the cap, so in shop type 0 a surcharged item can show
                    // up to 40000. The 8000 from the example above shows as 16000.
                    if (bShopType == 0)
                        price <<= 1;
                    // 绘制商品
                    if (sShopIndex < 5) {
                        // Rows scroll as a window of five. While the cursor is in the first five,
                        // only items 0 to 4 are drawn. Past that, the window ends at the cursor,
                        // so an item's row is i - index + 4. With sShopIndex 7, items 3 to 7 fill
                        // rows 0 to 4.
                        if (i < 5) {
                            // 名称
                            Tool.drawString(g, prop.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + i * 31,
                                    Integer.parseInt(COLORS[prop.data.bType], 16), 0);
                            // 价格
                            drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + i * 31, price, (byte) 1);
                            // 品质图标
                            Tool.drawClipImage(g, iconBGImg[prop.data.bType], offX + 23, offY + 48 + i * 31, 0, 0, 26, 26);
                            // 道具图标
                            Tool.drawClipImage(g, propIconImg,
                                    offX + 25, offY + 50 + i * 31,
                                    (prop.data.bID == 23 ? 8 : prop.data.bID) * 22,
                                    0, 22, 22);
                        }
                    } else if (i > sShopIndex - 5 && i <= sShopIndex) {
                        // 名称
                        Tool.drawString(g, prop.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + (i - sShopIndex + 5 - 1) * 31,
                                Integer.parseInt(COLORS[prop.data.bType], 16), 0);
                        // 价格
                        drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + (i - sShopIndex + 5 - 1) * 31, price, (byte) 1);
                        // 品质图标
                        Tool.drawClipImage(g, iconBGImg[prop.data.bType], offX + 23, offY + 48 + (i - sShopIndex + 5 - 1) * 31, 0, 0, 26, 26);
                        // 道具图标
                        Tool.drawClipImage(g, propIconImg,
                                offX + 25, offY + 50 + (i - sShopIndex + 5 - 1) * 31,
                                (prop.data.bID == 23 ? 8 : prop.data.bID) * 22,
                                0, 22, 22);
                    }
                } else { // 兵器铺
                    // The blinking frame is visible for 6 ticks out of every 10.
                    if (Tool.countTimes % 10 < 6)
                        menuAS.drawFrame(g, 2, (SCREEN_WIDTH >> 1) + 40, (SCREEN_HEIGHT >> 1) - 100);
                    // Equip icons come from a grid of 22-pixel cells, with iconIDInfo[1] giving
                    // the column and [0] the row. Both must parse as integers, or
                    // NumberFormatException is thrown.
                    Equip equip = (Equip) shopItems.elementAt(i);
                    // 绘制商品
                    if (sShopIndex < 5) {
                        if (i < 5) {
                            // 名称
                            Tool.drawString(g, equip.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + i * 31,
                                    Integer.parseInt(COLORS[equip.data.bGrade], 16), 0);
                            // 价格
                            drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + i * 31, equip.data.iPurchasePrice, (byte) 1);
                            // 品质图标
                            Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], offX + 23, offY + 48 + i * 31, 0, 0, 26, 26);
                            // 装备图标
                            Tool.drawClipImage(g, equipIconImg,
                                    offX + 25, offY + 50 + i * 31,
                                    Integer.parseInt(equip.data.iconIDInfo[1]) * 22,
                                    Integer.parseInt(equip.data.iconIDInfo[0]) * 22, 22, 22);
                        }
                    } else if (i > sShopIndex - 5 && i <= sShopIndex) {
                        // 名称
                        Tool.drawString(g, equip.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + (i - sShopIndex + 5 - 1) * 31,
                                Integer.parseInt(COLORS[equip.data.bGrade], 16), 0);
                        // 价格
                        drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + (i - sShopIndex + 5 - 1) * 31, equip.data.iPurchasePrice, (byte) 1);
                        // 品质图标
                        Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], offX + 23, offY + 48 + (i - sShopIndex + 5 - 1) * 31, 0, 0, 26, 26);
                        // 装备图标
                        Tool.drawClipImage(g, equipIconImg,
                                offX + 25, offY + 50 + (i - sShopIndex + 5 - 1) * 31,
                                Integer.parseInt(equip.data.iconIDInfo[1]) * 22,
                                Integer.parseInt(equip.data.iconIDInfo[0]) * 22, 22, 22);
                    }
                }
            }
            // 滚动条
            drawScrollItem(g, scrollSignImg,
                    offX + 216,
                    offY + 54,
                    139,
                    sShopIndex,
                    shopItems.size());
        } else { // 商店里卖出物品
            if (bShopType < 2) {// 卖出道具
                // The prop sale list reads straight from bag.propV and uses the same five-row
                // window, driven by sItemIndex. Quantities are drawn over each icon with
                // numImg[6].
                if (sItemIndex < 5)
                    g.fillRect(offX + 22, offY + 48 + sItemIndex * 31, 187, 26);
                else
                    g.fillRect(offX + 22, offY + 48 + 4 * 31, 187, 26);
                for (int i = 0; i < bag.propV.size(); i++) {
                    Prop prop = (Prop) bag.propV.elementAt(i);
                    // 绘制商品
                    if (sItemIndex < 5) {
                        if (i < 5) {
                            // 名称
                            Tool.drawString(g, prop.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + i * 31,
                                    Integer.parseInt(COLORS[prop.data.bType], 16), 0);
                            // 价格
                            drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + i * 31, prop.data.iSellPrice, (byte) 1);
                            // 品质图标
                            Tool.drawClipImage(g, iconBGImg[prop.data.bType], offX + 23, offY + 48 + i * 31, 0, 0, 26, 26);
                            // 道具图标
                            Tool.drawClipImage(g, propIconImg,
                                    offX + 25, offY + 50 + i * 31,
                                    (prop.data.bID == 23 ? 8 : prop.data.bID) * 22,
                                    0, 22, 22);
                            // 数量
                            Tool.drawNumReturnWidth(g, numImg[6], prop.number, offX + 40, offY + 50 + 15 + i * 31, 2, 0, -1);
                        }
                    } else if (i > sItemIndex - 5 && i <= sItemIndex) {
                        // 名称
                        Tool.drawString(g, prop.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + (i - sItemIndex + 5 - 1) * 31,
                                Integer.parseInt(COLORS[prop.data.bType], 16), 0);
                        // 价格
                        drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + (i - sItemIndex + 5 - 1) * 31, prop.data.iSellPrice, (byte) 1);
                        // 品质图标
                        Tool.drawClipImage(g, iconBGImg[prop.data.bType], offX + 23, offY + 48 + (i - sItemIndex + 5 - 1) * 31, 0, 0, 26, 26);
                        // 道具图标
                        Tool.drawClipImage(g, propIconImg,
                                offX + 25, offY + 50 + (i - sItemIndex + 5 - 1) * 31,
                                (prop.data.bID == 23 ? 8 : prop.data.bID) * 22,
                                0, 22, 22);
                        // 数量
                        Tool.drawNumReturnWidth(g, numImg[6], prop.number, offX + 40, offY + 50 + 15 + (i - sItemIndex + 5 - 1) * 31, 2, 0, -1);
                    }
                }
            } else { // 卖出装备
                // The equipment sale list uses the same five-row window, driven by sEquipIndex
                // over saleVector.
                if (sEquipIndex < 5)
                    g.fillRect(offX + 22, offY + 48 + sEquipIndex * 31, 187, 26);
                else
                    g.fillRect(offX + 22, offY + 48 + (5 + 4 - 5) * 31, 187, 26);
                for (int i = 0; i < saleVector.size(); i++) {
                    Equip equip = (Equip) saleVector.elementAt(i);
                    // 绘制商品
                    if (sEquipIndex < 5) {
                        if (i < 5) {
                            // 名称
                            Tool.drawString(g, equip.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + i * 31,
                                    Integer.parseInt(COLORS[equip.data.bGrade], 16), 0);
                            // 价格
                            drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + i * 31, equip.data.iSellPrice, (byte) 1);
                            // 品质图标
                            Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], offX + 23, offY + 48 + i * 31, 0, 0, 26, 26);
                            // 装备图标
                            Tool.drawClipImage(g, equipIconImg,
                                    offX + 25, offY + 50 + i * 31,
                                    Integer.parseInt(equip.data.iconIDInfo[1]) * 22,
                                    Integer.parseInt(equip.data.iconIDInfo[0]) * 22, 22, 22);
                        }
                    } else if (i > sEquipIndex - 5 && i <= sEquipIndex) {
                        // 名称
                        Tool.drawString(g, equip.data.name, offX + 52, offY + 50 + (26 - FontHeight >> 1) + (i - sEquipIndex + 5 - 1) * 31,
                                Integer.parseInt(COLORS[equip.data.bGrade], 16), 0);
                        // 价格
                        drawPrice(g, offX + 208, offY + 50 + (26 - FontHeight >> 1) + (i - sEquipIndex + 5 - 1) * 31, equip.data.iSellPrice, (byte) 1);
                        // 品质图标
                        Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], offX + 23, offY + 48 + (i - sEquipIndex + 5 - 1) * 31, 0, 0, 26, 26);
                        // 装备图标
                        Tool.drawClipImage(g, equipIconImg,
                                offX + 25, offY + 50 + (i - sEquipIndex + 5 - 1) * 31,
                                Integer.parseInt(equip.data.iconIDInfo[1]) * 22,
                                Integer.parseInt(equip.data.iconIDInfo[0]) * 22, 22, 22);
                    }
                }
            }
            // 滚动条
            drawScrollItem(g, scrollSignImg, offX + 216, offY + 54, 139,
                    bShopType < 2 ? sItemIndex : sEquipIndex,
                    bShopType < 2 ? bag.propV.size() : saleVector.size());
        }
        drawMoney(g);
        if (UIST != null)
            UIST.draw(g, iUIInfoX, iUIInfoY);
        // The popup is drawn after the list, money and info text, so it covers them. offY is
        // reused here as a fixed 20-pixel vertical shift for the popup contents.
        if (isPopUpOption) {
            offY = 20;
            // Option frames start at 17 when buying and 19 when selling, offset by
            // bPopUpOptionIndex. An index above 1 on the buy side therefore reaches the sale
            // frames.
            if (!isSale)
                menuAS.drawFrameCycle(g, 17 + bPopUpOptionIndex, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
            else
                menuAS.drawFrameCycle(g, 19 + bPopUpOptionIndex, Tool.countTimes, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1);
            if (bShopType < 2) {
                Prop prop = (Prop) shopItems.elementAt(sShopIndex);
                String str;
                // Props with bID below 16 let the player pick a quantity between two arrows.
                // Others are limited to one per purchase.
                if (prop.data.bID < 16) {
                    str = "数量：";
                    Tool.drawString(g, str, (SCREEN_WIDTH >> 1) - font.stringWidth(str),
                            75 + arrowUpImg.getHeight() + offY,
                            -1, 0);
                    Tool.drawString(g, "" + iTradeNum, (SCREEN_WIDTH >> 1) + 5,
                            75 + arrowUpImg.getHeight() + offY,
                            0, -1);
                    // Both arrows are centred over the quantity text. They move one pixel apart
                    // and back as countTimes2 alternates, the up arrow rising and the down arrow
                    // dropping.
                    Tool.drawImage(g, arrowUpImg, (SCREEN_WIDTH >> 1) + 5 + (font.stringWidth("" + iTradeNum) - arrowUpImg.getWidth() >> 1),
                            75 - Tool.countTimes2 % 2 + offY, 0);// 上箭头
                    Tool.drawImage(g, arrowUpImg,
                            (SCREEN_WIDTH >> 1) + 5 + (font.stringWidth("" + iTradeNum) - arrowUpImg.getWidth() >> 1),
                            (FontHeight + 75 + arrowUpImg.getHeight()) + Tool.countTimes2 % 2 + offY, 1);// 下箭头
                } else {
                    String msg = "每次限购1个，是否购买？";
                    Tool.drawString(g, msg, SCREEN_WIDTH - font.stringWidth(msg) >> 1,
                            75 + (arrowUpImg.getHeight() << 1) + offY,
                            -1, 0);
                }
                str = "总额：";
                Tool.drawString(g, str, (SCREEN_WIDTH >> 1) - font.stringWidth(str),
                        75 + (arrowUpImg.getHeight() << 1) + FontHeight + 3 + offY,
                        -1, 0);
                drawPrice(g, (SCREEN_WIDTH >> 1) + 5, 75 + (arrowUpImg.getHeight() << 1) + FontHeight + 3 + offY, iTransactionValue, (byte) 0);
            } else {
                String str = "是否购买武器？";
                Tool.drawString(g, str, SCREEN_WIDTH - font.stringWidth(str) >> 1,
                        75 + (arrowUpImg.getHeight() << 1) + offY,
                        -1, 0);
                str = "总额：";
                Tool.drawString(g, str, (SCREEN_WIDTH >> 1) - font.stringWidth(str),
                        75 + (arrowUpImg.getHeight() << 1) + FontHeight + 3 + offY,
                        -1, 0);
                drawPrice(g, (SCREEN_WIDTH >> 1) + 5, 75 + (arrowUpImg.getHeight() << 1) + FontHeight + 3 + offY, iTransactionValue, (byte) 0);
            }
        }
        // The scrolling info box is drawn last, so it stays on top of the shop and the popup.
        if (scrollInfoState > 0)
            drawScrollInfo(g);
    }

    /**
     * 绘制价格
     *
     * @param alignment 0-左对齐，1-右对齐
     */
    private void drawPrice(Graphics g, int x, int y, int iTransactionValue, byte alignment) {
        // Totals are kept in silver units, with 10000 silver to one gold. For example, 25300
        // splits into 2 gold and 5300 silver.
        int gold = iTransactionValue / 10000;
        int silver = iTransactionValue % 10000;
        // moneyImg holds two equal icons side by side, gold in the left half and silver in the
        // right. Each clip takes one half.
        int unitWidth = moneyImg.getWidth() >> 1;
        // Subtraction binds before the shift, so y grows by (FontHeight - digit height) / 2. This
        // centres the digits vertically in a text line.
        y += FontHeight - numImg[0].getHeight() >> 1;
        // Left alignment lays digits and icons out rightward from x. A total with no gold always
        // prints its silver part, so 0 shows as 0 silver. When gold is present, a zero silver part
        // is left out.
        if (alignment == 0) {
            if (gold > 0) {
                int goldNumWidth = Tool.drawNumReturnWidth(g, numImg[0], gold, x, y, 4, 0, -1);
                Tool.drawClipImage(g, moneyImg, x + goldNumWidth + 2, y, 0, 0, unitWidth, moneyImg.getHeight());// 绘制金
                if (silver > 0) {
                    int silverNumWidth = Tool.drawNumReturnWidth(g, numImg[1], silver, x + goldNumWidth + 4 + unitWidth, y, 4, 0, -1);
                    Tool.drawClipImage(g, moneyImg, x + goldNumWidth + silverNumWidth + 6 + unitWidth, y, unitWidth, 0, unitWidth, moneyImg.getHeight());// 绘制银
                }
            } else {
                int silverNumWidth = Tool.drawNumReturnWidth(g, numImg[1], silver, x, y, 4, 0, -1);
                Tool.drawClipImage(g, moneyImg, x + silverNumWidth + 2, y, unitWidth, 0, unitWidth, moneyImg.getHeight());// 绘制银
            }
        } else if (alignment == 1) {
            // Right alignment works leftward from x: silver icon, silver digits, then gold icon
            // and gold digits to their left. Here a total of 0 draws nothing, and a total under
            // 10000 draws no gold part.
            if (silver > 0) {
                Tool.drawClipImage(g, moneyImg, x - 2 - unitWidth, y, unitWidth, 0, unitWidth, moneyImg.getHeight());// 绘制银
                int silverNumWidth = Tool.drawNumReturnWidth(g, numImg[1], silver, x - 4 - unitWidth, y, 4, 1, -1);
                if (gold > 0) {
                    Tool.drawClipImage(g, moneyImg, x - silverNumWidth - 6 - (unitWidth << 1), y, 0, 0, unitWidth, moneyImg.getHeight());// 绘制金
                    Tool.drawNumReturnWidth(g, numImg[0], gold, x - silverNumWidth - 8 - (unitWidth << 1), y, 4, 1, -1);
                }
            } else if (gold > 0) {
                Tool.drawClipImage(g, moneyImg, x - 2 - unitWidth, y, 0, 0, unitWidth, moneyImg.getHeight());// 绘制金
                Tool.drawNumReturnWidth(g, numImg[0], gold, x - 4 - unitWidth, y, 4, 1, -1);
            }
        }
    }

}
