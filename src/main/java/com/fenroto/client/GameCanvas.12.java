package com.fenroto.client;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.EquipData;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {

    public static int SCREEN_WIDTH = 533;
    public static int SCREEN_HEIGHT = 320;

    static EquipData[] equipDatas;
    private Bitmap moneyImg;
    private Bitmap[] numImg;
    static Bitmap signImg;
    private Bitmap arrowUpImg;
    private Bitmap attributeUpNumImg;
    public Bitmap uiBGImg;
    public Bitmap headImg;
    private Bitmap roleExpImg1;
    private Bitmap roleHPImg1;
    private Bitmap roleMPImg1;
    public static Font font;
    /**
     * These are copied from Font once, when the class is initialised.
     */
    public static int FontWidth = Font.fontChinaW;
    public static int FontHeight = Font.fontChinaH;
    /**
     * Horizontal shift added to the fixed x coordinates of the menu layout.
     */
    final int OFF_X;

    // Text colours (RGB hex), indexed by item grade or prop type
    public static final String[] COLORS = {"ffffff","00ff00","00ccff","ff00ff","f9a12f","d70369"};

    public Role role;
    Bag bag;

    private byte bMenuIndex;
    private byte bSystemIndex;
    private ActionSet menuAS;
    private StyledText UIST;
    int iUIInfoX;
    int iUIInfoY;

    private byte scrollInfoState;
    private byte bPopUpOptionIndex;
    private boolean isPopUpOption;
    private short sItemIndex;
    private Bitmap scrollSignImg;

    Bitmap[] iconBGImg;
    Bitmap skillIconImg;
    Bitmap propIconImg;
    Bitmap equipIconImg;
    private short sEquipIndex;

    private boolean isFeed;
    byte bFlashCounter;
    boolean isFeedTip;
    String[] feedTipInfo;
    boolean isFlashEffect;
    private boolean isFeedOver;
    private byte bFamulusFaceState;
    private Bitmap famulusExpImg;
    private Vector candidateEquipV;
    private int iExpIncrease;
    private boolean isSkillPreview;

    private boolean isBranchMission;
    private String mainMissionTitle;
    private String branchMissionTitle;
    private int[][] missionHortation;
    private byte bExpCoefficientBySMS;


    /**
     * Draws the menu page chosen by bMenuIndex (0 status, 1 equipment, 2 props, 3 famulus, 4
     * missions, 5 system). Coordinates are fixed for the default screen size, shifted by OFF_X.
     * After the switch, the common overlays are added.
     */
    private void drawGameMenu(Graphics g){
        int xx;
        int yy;
        int dis=20;
        int offX=75;
        switch (bMenuIndex){
            case 0: // role status
                // The skill page (frame 1) and its skills are drawn first. When not in preview,
                // the status frame (frame 0) and the stats are drawn over them.
                menuAS.drawFrame(g, bMenuIndex+1, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                showRoleSkill(g);
                if(!isSkillPreview){
                    menuAS.drawFrame(g, bMenuIndex, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                    Tool.drawClipImage(g, headImg, 117+OFF_X, 78, 0, 0, headImg.getWidth(), headImg.getHeight());

                    xx = 226+OFF_X;
                    yy = 86;
                    int legnth;
                    int signWidth;
                    // The filled width is the bar width scaled by HP over max HP. Multiplying
                    // before dividing keeps the precision. For example, a 100 px bar with 37 of
                    // 150 HP gives 3700/150 = 24 px. iFinalHP must be nonzero.
                    Tool.drawClipImage(g, roleHPImg1, xx, yy, 0, 0, roleHPImg1.getWidth()*role.iHP/role.iFinalHP, roleHPImg1.getHeight());
                    // The "cur/max" text is laid out right to left from xx+offX. The max is drawn
                    // first, then the sign to its left, then the current value to the left of
                    // that. Each x depends on the widths returned before it, so the order must
                    // stay.
                    legnth=Tool.drawNumReturnWidth(g, numImg[6], role.iFinalHP, xx+offX, yy+2, 4, 1, -1);
                    signWidth=Tool.drawSignReturnWidth(g, signImg, xx+offX-legnth, yy+2, 1, 0, 1);
                    Tool.drawNumReturnWidth(g, numImg[6], role.iHP, xx+offX-legnth-signWidth, yy+2, 4, 1, -1);

                    yy+=dis;
                    int durability,maxDurability;
                    // When integrated, durability comes from the famulus; otherwise it comes from
                    // the worn equipment.
                    if(role.isIntegrate){
                        durability=role.famulus.iCurDurability;
                    }else {
                        durability=role.equip.iCurDurability;
                    }
                    if(role.isIntegrate){
                        maxDurability=role.famulus.iFinalDurability;
                    }else {
                        maxDurability=role.equip.iFinalDurability;
                    }
                    // maxDurability must be nonzero, because it divides the bar width.
                    Tool.drawClipImage(g, roleMPImg1, xx, yy, 0, 0, roleMPImg1.getWidth()*durability/maxDurability, roleMPImg1.getHeight());
                    legnth=Tool.drawNumReturnWidth(g, numImg[6], maxDurability, xx+offX, yy+2, 4, 1, -1);
                    signWidth=Tool.drawSignReturnWidth(g, signImg, xx+offX-legnth, yy+2, 1, 0, 1);
                    Tool.drawNumReturnWidth(g, numImg[6], durability, xx+offX-legnth-signWidth, yy+2, 4, 1, -1);

                    yy+=22;
                    Tool.drawClipImage(g, roleExpImg1, xx, yy, 0, 0, roleExpImg1.getWidth()*role.iCurrentExp/role.iLevelUpExp, roleExpImg1.getHeight());
                    legnth=Tool.drawNumReturnWidth(g, numImg[6], role.iLevelUpExp, xx+offX, yy+2, 4, 1, -1);
                    signWidth=Tool.drawSignReturnWidth(g, signImg, xx+offX-legnth, yy+2, 1, 0, 1);
                    Tool.drawNumReturnWidth(g, numImg[6], role.iCurrentExp, xx+offX-legnth-signWidth, yy+2, 4, 1, -1);

                    // role.equip is read here even when integrated, so it must be non-null on this
                    // page.
                    int ap=role.iAP + role.equip.iFinalAP + role.iAPUpByProp;
                    if(role.isIntegrate){
                        ap=role.iAP + role.famulus.iFinalAP + role.iAPUpByProp;
                    }
                    xx=377+OFF_X;
                    yy=83;
                    Tool.drawNumReturnWidth(g, numImg[2], ap, xx, yy, 4, 2, -2);
                    Tool.drawNumReturnWidth(g, numImg[2], role.iFinalHitPoint, xx, yy+=24, 4, 2, -2);
                    Tool.drawNumReturnWidth(g, numImg[2], role.iFinalDodgePoint, xx, yy+=24, 4, 2, -2);
                    Tool.drawNumReturnWidth(g, numImg[2], role.iFinalDP, xx, yy+=24, 4, 2, -2);
                    Tool.drawNumReturnWidth(g, numImg[2], role.iFinalCriticalPoint, xx, yy+=24, 4, 2, -2);

                    xx=315+OFF_X;
                    yy=214;
                    int iconIndex;
                    if(role.isIntegrate){
                        if(role.famulus.skill!=null){
                            // Skill icons sit in a strip of 22 px cells starting at skill ID 5, so
                            // bID must be at least 5. Cells 6 and 7 are stored in swapped order.
                            // For example, bID 11 gives index 6, which is drawn from cell 7 at x =
                            // 154.
                            iconIndex = role.famulus.skill.data.bID-5;
                            if(iconIndex==6){
                                iconIndex=7;
                            }else if(iconIndex==7){
                                iconIndex=6;
                            }
                            Tool.drawClipImage(g, skillIconImg, xx, yy, 22*iconIndex, 0, 22, 22);
                            xx+=24;
                            // In Java, "-" binds tighter than ">>", so this is (65 - width) / 2,
                            // which centres the name in a 65 px slot. Only the name is shown for
                            // the famulus skill, with no level.
                            Tool.drawString(g, role.famulus.skill.name, xx+(65-font.stringWidth(role.famulus.skill.name)>>1), yy+(18-FontHeight>>1), 0, -1);
                        }
                    }else {
                        if(role.equip.skill!=null){
                            iconIndex = role.equip.skill.data.bID-5;
                            if(iconIndex==6){
                                iconIndex=7;
                            }else if(iconIndex==7){
                                iconIndex=6;
                            }
                            Tool.drawClipImage(g, skillIconImg, xx, yy, 22*iconIndex, 0, 22, 22);
                            xx+=24;
                            // str is the full "name + level + 级" text. It is used only to find the
                            // centred start x. The three pieces are then drawn separately, so the
                            // level can be red while the name and "级" stay black. Each piece is
                            // shifted by the width of the text before it.
                            String str = role.equip.skill.name+role.equip.skill.bLevel+"级";
                            Tool.drawString(g, role.equip.skill.name, xx+(65-font.stringWidth(str)>>1), yy+(18-FontHeight>>1), 0, -1);
                            Tool.drawString(g, role.equip.skill.bLevel+"", xx+(65-font.stringWidth(str)>>1)+font.stringWidth(role.equip.skill.name), yy+(18-FontHeight>>1), 0xff0000, -1);
                            Tool.drawString(g, "级", xx+(65-font.stringWidth(str)>>1)+font.stringWidth(role.equip.skill.name+role.equip.skill.bLevel), yy+(18-FontHeight>>1), 0, -1);
                        }
                    }
                    // Leaving the switch here lets scroll info and money be drawn. The preview
                    // path returns instead.
                    break;
                }
                // while the skill preview is shown, neither scroll info nor money is drawn
                return;
            case 1: // equipment
                menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                int i;

                drawScrollItem(g, scrollSignImg, 302+OFF_X, 87, 108, sEquipIndex, bag.equipV.size());

                g.setColor(0xc6, 0xb5, 0x8e);
                xx=188+OFF_X;
                yy=82;
                // The list shows 4 rows, 31 px apart, starting at y = 82. Past index 3 the
                // highlight stays pinned on the last row: 82 + 3 * 31 = 175.
                if(sEquipIndex<4){
                    g.fillRect(xx, (sEquipIndex)*31+yy, 107, 26);
                }else {
                    g.fillRect(xx, 175, 107, 26);
                }

                xx=220+OFF_X;
                for(i=0;i<bag.equipV.size();i++){
                    if(sEquipIndex<4){
                        if(i<4){
                            Equip equip = (Equip)bag.equipV.elementAt(i);
                            // bGrade selects both the text colour and the icon background, so it
                            // must be within 0..5.
                            Tool.drawString(g, equip.data.name, xx, yy+(26-FontHeight>>1)+i*31, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                            // The "+ level" suffix is shown only for IDs below 26 that have been
                            // reinforced at least once.
                            if(equip.data.bID<26 && equip.bReinforcedLevel>0){
                                Tool.drawString(g, " + "+equip.bReinforcedLevel, xx+font.stringWidth(equip.data.name), yy+(26-FontHeight>>1)+i*31, 0, -1, -1);
                            }
                            Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx-31, yy+i*31, 0, 0, 26, 26);
                            // iconIDInfo holds the row at index 0 and the column at index 1 of a
                            // 22 px icon grid. Both must parse as integers.
                            Tool.drawClipImage(g, equipIconImg, xx-29, yy+i*31, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                        }
                    }else {
                        // Once scrolled, the window shows items sEquipIndex-3 to sEquipIndex, on
                        // rows i - sEquipIndex + 3. For example, index 6 shows items 3 to 6 on
                        // rows 0 to 3.
                        if(i>sEquipIndex-4 && i<=sEquipIndex){
                            Equip equip = (Equip)bag.equipV.elementAt(i);
                            Tool.drawString(g, equip.data.name, xx, yy+(26-FontHeight>>1)+(i-sEquipIndex+4-1)*31, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                            if(equip.data.bID<26 && equip.bReinforcedLevel>0){
                                Tool.drawString(g, " + "+equip.bReinforcedLevel, xx+font.stringWidth(equip.data.name), yy+(26-FontHeight>>1)+(i-sEquipIndex+4-1)*31, 0, -1, -1);
                            }
                            Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx-31, yy+(i-sEquipIndex+4-1)*31, 0, 0, 26, 26);
                            Tool.drawClipImage(g, equipIconImg, xx-29, yy+(i-sEquipIndex+4-1)*31, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                        }
                    }
                }
                role.actionSet.drawFrameCycle(g, 0, Tool.countTimes, 140+OFF_X, 204);

                // This guard keeps elementAt from running on an empty bag. sEquipIndex must also
                // be less than the list size.
                if(bag.equipV.size()>0){
                    xx=380+OFF_X;
                    yy=80;
                    dis=24;
                    Equip choosedEquip;
                    choosedEquip =(Equip)bag.equipV.elementAt(sEquipIndex);
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalHP, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalAP, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalDurability, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalDP, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iHitPoint, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iDodgePoint, xx, yy, 4, 2, -2);
                    yy+=dis;
                    Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iCriticalPoint, xx, yy, 4, 2, -2);

                    xx=224+OFF_X;
                    yy=212;
                    if(choosedEquip.skill!=null){
                        int iconIndex = choosedEquip.skill.data.bID-5;
                        if(iconIndex==6){
                            iconIndex=7;
                        }else if(iconIndex==7){
                            iconIndex=6;
                        }
                        Tool.drawClipImage(g, skillIconImg, 198+OFF_X, 214, 22*iconIndex, 0, 22, 22);
                        String str = choosedEquip.skill.name+choosedEquip.skill.bLevel+"级";
                        Tool.drawString(g, choosedEquip.skill.name, xx+(64-font.stringWidth(str)>>1), yy+(24-FontHeight>>1), 0, -1);
                        Tool.drawString(g, choosedEquip.skill.bLevel+"", xx+(64-font.stringWidth(str)>>1)+font.stringWidth(choosedEquip.skill.name), yy+(24-FontHeight>>1), 0xff0000, -1);
                        Tool.drawString(g, "级", xx+(64-font.stringWidth(str)>>1)+font.stringWidth(choosedEquip.skill.name+choosedEquip.skill.bLevel), yy+(24-FontHeight>>1), 0, -1);
                    }else {
                        String str = "无技能";
                        Tool.drawString(g, str, xx+(64-font.stringWidth(str)>>1), yy+(24-FontHeight>>1), 0, -1);
                    }

                    // This marker is shown when the selected piece is the one currently worn.
                    if(role.equip.equals(choosedEquip)){
                        menuAS.drawFrame(g, 5, (SCREEN_WIDTH>>1) - 191, (SCREEN_HEIGHT>>1) + 35);
                    }
                    // This marker is shown when the selected piece has no durability left.
                    if(choosedEquip.iCurDurability==0){
                        menuAS.drawFrame(g, 6, (SCREEN_WIDTH>>1) - 200 + 9, (SCREEN_HEIGHT>>1) + 35);
                    }

                }

                break;
            case 2: // props
                menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);

                drawScrollItem(g, scrollSignImg, 322+OFF_X, 94, 140, sItemIndex, bag.propV.size());

                g.setColor(0xc6, 0xb5, 0x8e);
                xx=128+OFF_X;
                yy=88;
                dis=31;
                // The prop list shows 5 rows at a 31 px pitch. Past index 4 the highlight stays on
                // row 4, at yy + 124.
                if(sItemIndex<5){
                    g.fillRect(xx, yy+dis*sItemIndex, 187, 26);
                }else {
                    g.fillRect(xx, yy+dis*4, 187, 26);
                }

                xx=150+OFF_X;
                yy=91;
                for(i=0;i<bag.propV.size();i++){
                    Prop prop = (Prop)bag.propV.elementAt(i);
                    if(sItemIndex<5){
                        if(i<5){
                            // The name is centred in a 160 px slot. bType picks both the colour
                            // and the icon background, so it must be within 0..5.
                            Tool.drawString(g, prop.data.name, xx+(160-(font.stringWidth(prop.data.name))>>1), yy+(26-FontHeight>>1)+dis*i, Integer.parseInt(COLORS[prop.data.bType],16), 0);
                            Tool.drawClipImage(g, iconBGImg[prop.data.bType], xx-25, yy-2+dis*i, 0, 0, 26, 26);
                            // Prop icons are indexed by ID, except ID 23, which uses cell 8.
                            Tool.drawClipImage(g, propIconImg, xx-23, yy-2+dis*i, 22*(prop.data.bID==23?8:prop.data.bID), 0, 22, 22);
                            Tool.drawNumReturnWidth(g, numImg[6], prop.number, xx-8, yy+15+(dis*i), 2, 0, -1);
                        }
                    }else {
                        // Once scrolled, item i lands on row i - sItemIndex + 4, so the selected
                        // item is always the bottom row.
                        if(i>sItemIndex-5 && i<=sItemIndex){
                            Tool.drawString(g, prop.data.name, xx+(160-(font.stringWidth(prop.data.name))>>1), yy+(26-FontHeight>>1)+(i-sItemIndex+4)*dis, Integer.parseInt(COLORS[prop.data.bType],16), 0);
                            Tool.drawClipImage(g, iconBGImg[prop.data.bType], xx-25, yy-2+(i-sItemIndex+4)*dis, 0, 0, 26, 26);
                            Tool.drawClipImage(g, propIconImg, xx-23, yy+dis*(i-sItemIndex+4), 22*(prop.data.bID==23?8:prop.data.bID), 0, 22, 22);
                            Tool.drawNumReturnWidth(g, numImg[6], prop.number, xx-8, yy+15+(dis*(i-sItemIndex+4)), 2, 0, -1);
                        }
                    }
                }
                if(UIST!=null){
                    UIST.draw(g, iUIInfoX, iUIInfoY);
                }

                if(isPopUpOption){
                    // Pop-up option frames start at 15, one per option index.
                    menuAS.drawFrameCycle(g, 15+bPopUpOptionIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }
                break;
            case 3: // famulus
                menuAS.drawFrameCycle(g, 23, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                // Famulus face frames start at 24, offset by bFamulusFaceState.
                menuAS.drawFrameCycle(g, 24+bFamulusFaceState, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                xx=OFF_X+186;
                yy=35;
                dis=21;
                if(isFeed){
                    menuAS.drawFrameCycle(g, 6, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                    g.setColor(0xc6, 0xb5, 0x8e);
                    dis=31;
                    // The feed list uses 5 rows and pins the highlight at y 209 (35 + 50 + 4 *
                    // 31). sEquipIndex indexes candidateEquipV here, not the bag.
                    if(sEquipIndex<5){
                        g.fillRect(xx+104, yy+50+(sEquipIndex)*dis, 107, 26);
                    }else {
                        g.fillRect(xx+104, 209, 107, 26);
                    }
                    for(i=0;i<candidateEquipV.size();i++){
                        Equip equip = (Equip)candidateEquipV.elementAt(i);
                        if(sEquipIndex<5){
                            if(i<5){
                                Tool.drawString(g, equip.data.name, xx+132, 87+(26-FontHeight>>1)+i*dis, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                                if(equip.data.bID<26 && equip.bReinforcedLevel>0){
                                    Tool.drawString(g, " + "+equip.bReinforcedLevel, xx+132+font.stringWidth(equip.data.name), 87+(26-FontHeight>>1)+i*dis, 0, -1, -1);
                                }
                                Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx+105, 85+i*dis, 0, 0, 26, 26);
                                Tool.drawClipImage(g, equipIconImg, xx+107, 87+i*dis, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                            }
                        }else {
                            // In the scrolled state, item i is drawn on row i - sEquipIndex + 4.
                            if(i>sEquipIndex-5 && i<=sEquipIndex){
                                Tool.drawString(g, equip.data.name, xx+132, 87+(26-FontHeight>>1)+(i-sEquipIndex+5-1)*dis, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                                if(equip.data.bID<26 && equip.bReinforcedLevel>0){
                                    Tool.drawString(g, " + "+equip.bReinforcedLevel, xx+132+font.stringWidth(equip.data.name), 87+(26-FontHeight>>1)+(i-sEquipIndex+5-1)*dis, 0, -1, -1);
                                }
                                Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx+105, 85+(i-sEquipIndex+5-1)*dis, 0, 0, 26, 26);
                                Tool.drawClipImage(g, equipIconImg, xx+107, 87+(i-sEquipIndex+5-1)*dis, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                            }
                        }
                    }
                    drawScrollItem(g, scrollSignImg, 216+xx, 91, 139, sEquipIndex, candidateEquipV.size());
                }else {
                    menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                    if(!isFeedOver){
                        yy=92;
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalHP, xx+178, yy, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDurability, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalAP, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDP, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalHitPoint, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDodgePoint, xx+178, yy+=dis, 4, 2, 0);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalCriticalPoint, xx+178, yy+=dis, 4, 2, 0);
                    }else {
                        // Each gain is the current final value minus the value stored before
                        // feeding. Only positive gains get an arrow and a number.
                        int hpUp = role.famulus.iFinalHP-role.famulus.iPreMaxHP;
                        int durabilityUp = role.famulus.iFinalDurability-role.famulus.iPreMaxDurability;
                        int APUp = role.famulus.iFinalAP-role.famulus.iPreAP;
                        int DPUp = role.famulus.iFinalDP-role.famulus.iPreDP;
                        int hitUp = role.famulus.iFinalHitPoint-role.famulus.iPreHitPoint;
                        int dodgeUp = role.famulus.iFinalDodgePoint-role.famulus.iPreDodgePoint;
                        int criticalUp = role.famulus.iFinalCriticalPoint-role.famulus.iPreCriticalPoint;

                        yy=92;
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalHP, xx+155, yy, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDurability, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalAP, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDP, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalHitPoint, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalDodgePoint, xx+155, yy+=dis, 4, 2, -2);
                        Tool.drawNumReturnWidth(g, numImg[2], role.famulus.iFinalCriticalPoint, xx+155, yy+=dis, 4, 2, -2);

                        yy=92;
                        if(hpUp>0){
                            // countTimes2 % 2 moves the arrow up by 1 px on alternate ticks, which
                            // makes it bob.
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, hpUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(durabilityUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, durabilityUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(APUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, APUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(DPUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, DPUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(hitUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, hitUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(dodgeUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, dodgeUp, xx+206, yy, 4, 2, -2);
                        }
                        yy+=dis;
                        if(criticalUp>0){
                            Tool.drawImage(g, arrowUpImg, xx+175, yy-Tool.countTimes2%2, 0);
                            Tool.drawNumReturnWidth(g, attributeUpNumImg, criticalUp, xx+206, yy, 4, 2, -2);
                        }
                    }
                }

                //剩余经验值
                xx=(SCREEN_WIDTH-320>>1);
                Tool.drawNumReturnWidth(g, numImg[2], role.famulus.sLevel, xx+14+(famulusExpImg.getWidth()*2/3), 175, 3, 2, -2);
				// The fill is scaled like the other bars, so iLevelUpExp must be nonzero.
				Tool.drawClipImage(g, famulusExpImg, xx+19, 190, 0, 0, famulusExpImg.getWidth()*role.famulus.iCurrentExp/role.famulus.iLevelUpExp, famulusExpImg.getHeight());

                if(iExpIncrease>0){
                    // While experience is rising, frame 21 is drawn at the right end of the filled
                    // part of the bar.
                    menuAS.drawFrameCycle(g, 21, Tool.countTimes, xx+19+(famulusExpImg.getWidth()*role.famulus.iCurrentExp/role.famulus.iLevelUpExp), 200);
                }


                if(UIST!=null){
                    UIST.draw(g, iUIInfoX, iUIInfoY);
                }
                if(isFlashEffect){
                    // bFlashCounter - 1 is passed as the time argument, so the counter itself
                    // steps the flash animation.
                    menuAS.drawFrameCycle(g, 30, bFlashCounter-1, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }

                yy=SCREEN_HEIGHT-69;
                // The skill row starts 111 px right of the panel's left edge.
                xx+=111;
                if(role.famulus.skill!=null){
                    int iconIndex = role.famulus.skill.data.bID-5;
                    if(iconIndex==6){
                        iconIndex=7;
                    }else if(iconIndex==7){
                        iconIndex=6;
                    }
                    Tool.drawClipImage(g, skillIconImg, xx, yy, 22*iconIndex, 0, 22, 22);
                    String str = role.famulus.skill.name+role.famulus.skill.bLevel+"级";
                    Tool.drawString(g, role.famulus.skill.name, xx+24+(64-font.stringWidth(str)>>1), yy+(24-FontHeight>>1), 0, -1);
                    Tool.drawString(g, role.famulus.skill.bLevel+"", xx+24+(64-font.stringWidth(str)>>1)+font.stringWidth(role.famulus.skill.name), yy+(24-FontHeight>>1), 0xff0000, -1);
                    Tool.drawString(g, "级", xx+24+(64-font.stringWidth(str)>>1)+font.stringWidth(role.famulus.skill.name+ role.famulus.skill.bLevel), yy+(24-FontHeight>>1), 0, -1);
                }else {
                    String str = "无技能";
                    Tool.drawString(g, str, xx+24+(64-font.stringWidth(str)>>1), yy+(24-FontHeight>>1), 0, -1);
                }
                if(isFeedTip){
                    // The feed tip box is 300 by 120, centred horizontally, and starts at
                    // mid-screen height.
                    drawRoundRectBGByTile(g, uiBGImg, SCREEN_WIDTH-300>>1, SCREEN_HEIGHT>>1, uiBGImg.getHeight(), uiBGImg.getHeight(), 300, 120);
                    for(int i1 =0;i1<feedTipInfo.length;i1++){
                        Tool.drawString(g, feedTipInfo[i1], (SCREEN_WIDTH-320>>1)+14, (SCREEN_HEIGHT>>1) + 8 + FontHeight*i1, 0, -1);
                    }
                    // "否" sits at the box's left edge. "是" is placed so its one-character width
                    // ends at centre + 150, the box's right edge.
                    Tool.drawString(g, "否", (SCREEN_WIDTH-300>>1)+2, (SCREEN_HEIGHT+240>>1)-FontHeight-2, 0xff0000, -1);
                    Tool.drawString(g, "是", (SCREEN_WIDTH/2)+(150-FontWidth), (SCREEN_HEIGHT+240>>1)-FontHeight-2, 0xff0000, -1);
                }
                break;
            case 4: // missions
                if(!isBranchMission){
                    menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }else {
                    menuAS.drawFrameCycle(g, 7, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }
                xx=210+OFF_X;
                yy=212;
                // The row is 0 for the main mission and 1 for the branch mission. Column 0 is
                // experience, 1 is money, and 2 is an equipment data index. Experience is shown
                // multiplied by bExpCoefficientBySMS.
                if(missionHortation[isBranchMission?1:0][0]>0){
                    Tool.drawNumReturnWidth(g, numImg[0], missionHortation[isBranchMission?1:0][0]*bExpCoefficientBySMS, xx, yy, 3, 0, 0);
                }
                xx+=60;
                if(missionHortation[isBranchMission?1:0][1]>0){
                    // Only the right half of moneyImg is drawn.
                    Tool.drawClipImage(g, moneyImg, xx, yy, moneyImg.getWidth()>>1, 0, moneyImg.getWidth()>>1, moneyImg.getHeight());
                    Tool.drawNumReturnWidth(g, numImg[1], missionHortation[isBranchMission?1:0][1], xx+20, yy, 3, 0, 0);
                }
                xx-=80;
                yy+=13;
                // The test is ">= 0" because 0 is a valid equipment index. A negative value means
                // no equipment reward.
                if(missionHortation[isBranchMission?1:0][2]>=0){
                    // A new Equip is built on every draw just to read its data. The index must be
                    // within equipDatas.
                    Equip equip = new Equip(equipDatas[missionHortation[isBranchMission?1:0][2]], 0, true);
                    Tool.drawString(g, equip.data.name, xx+49, yy, Integer.parseInt(COLORS[equip.data.bGrade],16), 0);
                    Tool.drawClipImage(g, iconBGImg[equip.data.bGrade], xx, yy, 0, 0, 26, 26);
                    Tool.drawClipImage(g, equipIconImg, xx+2, yy, 22*Integer.parseInt(equip.data.iconIDInfo[1]), 22*Integer.parseInt(equip.data.iconIDInfo[0]), 22, 22);
                }
                xx=120+OFF_X;
                yy=72;
                if(mainMissionTitle!=null){
                    Tool.drawString(g, mainMissionTitle, xx+(180-font.stringWidth(mainMissionTitle)>>1), yy+(50-FontHeight>>1), 0, -1);
                }
                if(branchMissionTitle!=null){
                    Tool.drawString(g, branchMissionTitle, xx+(180-font.stringWidth(branchMissionTitle)>>1), 128+(50-FontHeight>>1), 0, -1);
                }
                if(UIST!=null){
                    UIST.draw(g, iUIInfoX, iUIInfoY);
                }
                break;
            case 5: // system
                if(bSystemIndex==0){
                    menuAS.drawFrameCycle(g, bMenuIndex, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }else {
                    // System sub-pages use frames starting at 8, because bSystemIndex 1 maps to
                    // frame 8.
                    menuAS.drawFrameCycle(g, bSystemIndex+7, Tool.countTimes, SCREEN_WIDTH>>1, SCREEN_HEIGHT>>1);
                }
                break;
        }

        // Scroll info is drawn after the page, so it overlays it.
        if(scrollInfoState>0){
            drawScrollInfo(g);
        }
        // Money is drawn on every page except the famulus page.
        if(bMenuIndex!=3){
            drawMoney(g);
        }
    }
}
