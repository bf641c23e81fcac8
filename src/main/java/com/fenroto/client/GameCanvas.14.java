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
import com.fenroto.common.Tool;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////////////////
//////////                     [MAIN GAME CANVAS]                   //////////////
//////////////////////////////////////////////////////////////////////////////////
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor{

	static EquipData[] equipDatas;
	public static Font font;
	static PropData[] propDatas;
	public static int SCREEN_WIDTH=533;
	public static int SCREEN_HEIGHT=320;
	public static int FontHeight=Font.fontChinaH; 
	public static final String[] COLORS={"ffffff","00ff00","00ccff","ff00ff","f9a12f","d70369"};
	private Bitmap arrowUpImg;
	private Bitmap attributeUpNumImg;
	private byte bGameState;
	private byte bPopUpOptionIndex;
	byte bShopType;
	Bag bag;
	private Vector candidateItemV;
	private Equip equipForReinforce;
	Bitmap equipIconImg;
	Bitmap[] iconBGImg;
	boolean isFree;
	private boolean isPopUpOption;
	private boolean isReinforceOver;
	private ActionSet menuAS;
	private Bitmap moneyImg; 
	private Bitmap[] numImg;
	Equip previewEquip;
	public Role role;
	private short sEquipIndex;
	private short sItemIndex;
	private short sReinforceItemIndex;
	private short sShopIndex;
	private Vector saleVector;
	Interpreter script;
	private Bitmap scrollSignImg;
	private Vector shopItems;
	Bitmap skillIconImg;
	public Bitmap uiBGImg;
	private boolean isDX;
	boolean isOpenAllStage;

	void drawOption(Graphics g,String strs[],int optionWidth,int optionHeight){
		// Centres the option block. For example, with the default width 533 and optionWidth 200,
		// x=166.
		int x=(GameCanvas.SCREEN_WIDTH-optionWidth)>>1;
		int y=(GameCanvas.SCREEN_HEIGHT-(strs.length*optionHeight))>>1;
		drawOption(g,strs,optionWidth,optionHeight,x,y,bPopUpOptionIndex,0xff6c00,-1,0);
	}
	
	private void drawOption(Graphics g,String strs[],int optionWidth,int optionHeight,int x,int y,int selectIndex,int choosedColor,int fColor,int bgColor){
		for (int i = 0; i < strs.length; i++) {
			drawRoundRectBGByTile(g,uiBGImg,x,y-2+i*optionHeight,uiBGImg.getHeight(),uiBGImg.getHeight(),optionWidth,optionHeight);
			// >> binds looser than + and -, so this is (optionWidth-textWidth)>>1. For example, a
			// box 200 wide with text 80 wide gives an offset of 60.
			Tool.drawString(g,strs[i],x+(optionWidth-font.stringWidth(strs[i])>>1),(optionHeight-Font.fontChinaH>>1)+i*optionHeight+y,selectIndex==i?choosedColor:fColor,bgColor);
		}
	}


    //显示一个equip
	private void initEquipPreview(int equipID,int reinForceLevel,boolean isFree){
		previewEquip=new Equip(equipDatas[equipID],reinForceLevel,false);
		
		
		loadUIAction();
		String temp[]=Tool.getStringArray(previewEquip.data.resStr, ',');
		role.reload(temp, 4);
		getPreviewInfo();
		// The icon sheet is loaded lazily, and the release methods set it to null so it is loaded
		// again next time.
		if(equipIconImg==null){
			equipIconImg=Tool.loadPImage("/pic/weapon.p");
		}
		
		bGameState=14;
		this.isFree=isFree;
     
		// The script stays paused while the preview is shown.
		script.pause();
	}

//强化相关
	void initReinforce() {
		candidateItemV=new Vector(bag.equipV.size());
	    for (int i = 0; i < bag.equipV.size(); i++) {
			Equip equip = (Equip) bag.equipV.elementAt(i);
			// Only equips with bID below 26 and a level under the cap of 9 can be reinforced.
			if(equip.data.bID<26&&equip.bReinforcedLevel<9){
			candidateItemV.addElement(equip);
			}
		}
	    if(candidateItemV.size()>0){
	    	loadUIAction();
	    	if(equipIconImg==null){
				equipIconImg=Tool.loadPImage("/pic/weapon.p");
			}
	    sReinforceItemIndex=0;
		bGameState=27;
	    }else{
            showMessage("无可强化的武器!", 0, (byte)1);		
	    }
	}
	void releaseReinforceRes(){
		cleanUpUIAction();
		equipIconImg=null;
	}

	void drawReinforceUI(Graphics g) {
		int offx=SCREEN_WIDTH>>1;
		int offY=(SCREEN_HEIGHT-240)>>1;
		int BUILD_Y=31;
		
		menuAS.drawFrameCycle(g, 31,Tool.countTimes,offx,SCREEN_HEIGHT>>1);
		//滚动条
		drawScrollItem(g,scrollSignImg,offx+36,offY+48,108,sReinforceItemIndex,candidateItemV.size());
		
		//选中项背景
		g.setColor(198,181,142);
		// The list column starts 84 pixels into a 320-wide panel centred on the screen, so with
		// width 533 it starts at 190.
		offx=(SCREEN_WIDTH-320>>1)+84;
		offY+=42;
		// Keeps the highlight on the cursor row, which stops at the fourth row (index 3) while the
		// list scrolls under it.
		if(sReinforceItemIndex<4){
			g.fillRect(offx,offY+sReinforceItemIndex*BUILD_Y,107,26);
		}else{
			g.fillRect(offx,offY+3*BUILD_Y,107,26);
		}
		if(candidateItemV.size()>0){
		for (int i = 0; i < candidateItemV.size(); i++) {
			if(sReinforceItemIndex<4){
			if(i<4){
			Equip equip=(Equip) candidateItemV.elementAt(i);
			// bGrade indexes COLORS, so it must be 0 to 5, and the hex string is parsed as an RGB
			// value.
			Tool.drawString(g,equip.data.name,offx+30,(26-FontHeight>>1)+offY+i*BUILD_Y,Integer.parseInt(COLORS[equip.data.bGrade], 16),0);
			if(equip.data.bID<26&&equip.bReinforcedLevel>0){                                                                                                 
			Tool.drawString(g," + "+equip.bReinforcedLevel,offx+32+font.stringWidth(equip.data.name),(26-FontHeight>>1)+offY+i*BUILD_Y,0,-1,-1);
			}
			
			Tool.drawClipImage(g,iconBGImg[equip.data.bGrade],offx,offY+i*BUILD_Y,0,0,26,26);
			// The icon sheet uses 22-pixel cells, with iconIDInfo[1] as column and [0] as row. For
			// example, "2","3" gives source x=66, y=44.
			Tool.drawClipImage(g,equipIconImg,offx+2,offY+i*BUILD_Y,Integer.parseInt(equip.data.iconIDInfo[1]) * 22,Integer.parseInt(equip.data.iconIDInfo[0]) * 22,22,22);
			}
			}else{
				// Once the cursor is past the fourth row, only the four items ending at the cursor
				// are drawn, and item i goes in row i-index+3. For example, with index 6, items 3
				// to 6 are drawn and item 6 sits in the last row.
				if(i>sReinforceItemIndex-4&&i<=sReinforceItemIndex){
			Equip equip=(Equip) candidateItemV.elementAt(i);
		    Tool.drawString(g,equip.data.name,offx+30,(26-FontHeight>>1)+offY+(i-sReinforceItemIndex+4-1)*BUILD_Y,Integer.parseInt(COLORS[equip.data.bGrade], 16),0);
		    if(equip.data.bID<26&&equip.bReinforcedLevel>0){
		    Tool.drawString(g," + "+equip.bReinforcedLevel,offx+32+font.stringWidth(equip.data.name),(26-FontHeight>>1)+offY+(i-sReinforceItemIndex+4-1)*BUILD_Y,0,-1,-1);
		    }
		    Tool.drawClipImage(g,iconBGImg[equip.data.bGrade],offx,offY+(i-sReinforceItemIndex+4-1)*BUILD_Y,0,0,26,26);
		    Tool.drawClipImage(g,equipIconImg,offx+2,offY+(i-sReinforceItemIndex+4-1)*BUILD_Y,Integer.parseInt(equip.data.iconIDInfo[1]) * 22,Integer.parseInt(equip.data.iconIDInfo[0]) * 22,22,22);
				}
		    }
		}
		
		
		offx=SCREEN_WIDTH-320>>1;
		role.actionSet.drawFrameCycle(g, 0,Tool.countTimes,offx+30,210);


		offx=(SCREEN_WIDTH>>1)+110;
		BUILD_Y=24;
		// elementAt would throw on an empty list; initReinforce only sets state 27 when at least
		// one candidate exists.
		Equip choosedEquip=(Equip) candidateItemV.elementAt(sReinforceItemIndex);
		if(!isReinforceOver){
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalHP, offx, offY, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalAP, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalDurability, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iFinalDP, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iHitPoint, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iDodgePoint, offx, offY+=BUILD_Y, 4, 2, -2);
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iCriticalPoint, offx, offY+=BUILD_Y, 4, 2, -2);
		}else{
		// Each delta is matched to the row it is drawn on below: HP, AP, durability, then DP, the
		// same order as the plain view above.
		int deltaHp=choosedEquip.iFinalHP-choosedEquip.iPreMaxHP;	
		int deltaDP=choosedEquip.iFinalDurability-choosedEquip.iPreDurability;	
		int deltaAP=choosedEquip.iFinalAP-choosedEquip.iPreAP;	
		int deltaDuraP=choosedEquip.iFinalDP-choosedEquip.iPreDP;	
		if(deltaHp>0){
		// countTimes2%2 lifts the arrow by one pixel on alternate ticks.
		Tool.drawImage(g, arrowUpImg, offx,offY-(Tool.countTimes2%2), 0);	
		Tool.drawNumReturnWidth(g,attributeUpNumImg, deltaHp, offx+18, offY, 4, 0, -2);
		}
		Tool.drawNumReturnWidth(g,numImg[2],choosedEquip.iFinalHP, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		if(deltaAP>0){
		Tool.drawImage(g, arrowUpImg, offx,offY-(Tool.countTimes2%2), 0);	
		Tool.drawNumReturnWidth(g,attributeUpNumImg, deltaAP, offx+18, offY, 4, 0, -2);
		}
		Tool.drawNumReturnWidth(g,numImg[2],choosedEquip.iFinalAP, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		if(deltaDP>0){
		Tool.drawImage(g, arrowUpImg, offx,offY-(Tool.countTimes2%2), 0);	
		Tool.drawNumReturnWidth(g,attributeUpNumImg, deltaDP, offx+18, offY, 4, 0, -2);
		}
		Tool.drawNumReturnWidth(g,numImg[2],choosedEquip.iFinalDurability, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		if(deltaDuraP>0){
		Tool.drawImage(g, arrowUpImg, offx,offY-(Tool.countTimes2%2), 0);	
		Tool.drawNumReturnWidth(g,attributeUpNumImg, deltaDuraP, offx+18, offY, 4, 0, -2);
		}
		Tool.drawNumReturnWidth(g,numImg[2],choosedEquip.iFinalDP, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iHitPoint, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iDodgePoint, offx-14, offY, 4, 2, -2);
		offY+=BUILD_Y;
		Tool.drawNumReturnWidth(g, numImg[2], choosedEquip.iCriticalPoint, offx-14, offY, 4, 2, -2);
		}
		//招数描述
		offx=SCREEN_WIDTH>>1;
		offY=SCREEN_HEIGHT>>1;
		offx-=68;
        offY+=52;
		
		int offX=offx-127;
        int offYT=offY-256;
        if (choosedEquip.skill != null) {
        	int iconIndex=choosedEquip.skill.data.bID-5;
			// Skill icon column is bID-5, except that columns 6 and 7 are swapped. For example,
			// bID 11 draws column 7.
			if(iconIndex==6){
				iconIndex=7;
			}else if(iconIndex==7){
				iconIndex=6;
			}
			Tool.drawClipImage(g, skillIconImg,
					offX+127, offYT+258	,iconIndex* 22, 0,22, 22);
			
			// str is only measured, so the name, the red level and the "级" suffix are drawn
			// centred as one string.
			String str=choosedEquip.skill.name+choosedEquip.skill.bLevel+"级";
			Tool.drawString(g, choosedEquip.skill.name,
			offX+152 + (64 - font.stringWidth(str) >> 1), offYT + 265 + (24 - FontHeight >> 1)-11,0, -1);
			Tool.drawString(g,""+choosedEquip.skill.bLevel,
					offX+152 + (64 - font.stringWidth(str) >> 1) +font.stringWidth(choosedEquip.skill.name), offYT + 265 + (24 - FontHeight >> 1)-11,0xff0000, -1);		
			Tool.drawString(g, "级",
					offX+152 + (64 - font.stringWidth(str) >> 1) +font.stringWidth(choosedEquip.skill.name+choosedEquip.skill.bLevel), offYT + 265 + (24 - FontHeight >> 1)-11,0, -1);		
				
		}else{
			String str = "无技能";
			Tool.drawString(g, str, offX + 152 + (64 - font.stringWidth(str) >> 1) , offYT + 265 + (24 - FontHeight >> 1)-11, 0,-1);
		}
        offX = SCREEN_WIDTH-320>>1;
		offY = SCREEN_HEIGHT-240>>1;
		//已装备和已耗尽的显示
		if(role.equip==choosedEquip){
			menuAS.drawFrame(g,5,(SCREEN_WIDTH>>1)-191,(SCREEN_HEIGHT>>1)+35);
		}

		// Drawn at the same spot as the equipped mark, so a worn-out equip shows this frame on
		// top.
		if(choosedEquip.iCurDurability==0){
			menuAS.drawFrame(g,6,(SCREEN_WIDTH>>1)-191,(SCREEN_HEIGHT>>1)+35);
		}

		}
		
		if(isPopUpOption){
			int wordOffsetY=30;
			menuAS.drawFrameCycle(g,bPopUpOptionIndex+32,Tool.countTimes,SCREEN_WIDTH>>1,SCREEN_HEIGHT>>1);
			String str="强化费用：";
			// Centres the cost line by adding half the money icon width to the text width before
			// halving.
			int offx2=(SCREEN_WIDTH-font.stringWidth(str+equipForReinforce.iReinforceMoney)-(moneyImg.getWidth()>>1)>>1);
			Tool.drawString(g,str,offx2,110,0,-1);
			drawPrice(g,offx2+font.stringWidth(str),110,equipForReinforce.iReinforceMoney,(byte)0);
			str="成功率：";
			// Odds are indexed by the level before reinforcing. Level 9 is refused before this
			// popup opens, so the index stays below 9.
			str+=+equipForReinforce.bOdds[equipForReinforce.bReinforcedLevel]+"%";
			Tool.drawString(g,str,(SCREEN_WIDTH-font.stringWidth(str)>>1),wordOffsetY+FontHeight+85,0,-1);
		}
		drawMoney(g);
	}
	private void handleKey_Reinforce(){

		if(Common.isUpPressed(true)){
			if(!isPopUpOption){
				if (sReinforceItemIndex >0) {
					
					--sReinforceItemIndex;
				}else{
					// Up on the first item wraps to the last. The size check keeps the index from
					// becoming -1.
					if(candidateItemV.size()>0){
					sReinforceItemIndex=(short)(candidateItemV.size()-1);
					}
				}
			}
		}else if(Common.isDownPressed(true)){
			if(!isPopUpOption){
				// Down on the last item wraps back to the first.
				if (sReinforceItemIndex < candidateItemV.size()-1) {
					++sReinforceItemIndex;
				}else{
					sReinforceItemIndex = 0;
				}
			}		
		}else if(Common.isLeftPressed(true)){
			if(isPopUpOption){
				// The popup has only two options, so left and right both toggle between 0 and 1.
				bPopUpOptionIndex=(byte)(bPopUpOptionIndex==0?1:0);
			}			
		}else if(Common.isRightPressed(true)){
			if(isPopUpOption){
				bPopUpOptionIndex=(byte)(bPopUpOptionIndex==0?1:0);
			}
		}else if(Common.isKeyPressed(9,true) || Common.isOKPressed(true)){
                   if(!isPopUpOption){
                	   equipForReinforce=(Equip)(candidateItemV.elementAt(sReinforceItemIndex));
                	   if(equipForReinforce.bReinforcedLevel==9){
                			script_showMessage("强化等级已达上限！", 0);
                		}else{
				if(bag.iMoney>=equipForReinforce.iReinforceMoney){
					isPopUpOption=true;
					bPopUpOptionIndex=0;
				}else{
					if(isOpenAllStage||isDX){
						script_showMessage("银两不足，可到商城购买。", 0);
					}else{
					script_showMessage("银两不足" ,0);
					}
				}
                		}
                   }else{
                       // Money is taken only when reinforce() reports success. On failure the
                       // message shows the level as reinforce() left it.
                       if(bPopUpOptionIndex==0){
                			equipForReinforce.reinforce();
                    	    if(equipForReinforce.isReinforceSuccess){
                    	    	bag.iMoney-=equipForReinforce.iReinforceMoney;
                    	    	isReinforceOver=true;
                    	    	script_showMessage("强化成功！",0);
                    	    }else{
                    		    script_showMessage("强化失败！强化等级降为“+"+equipForReinforce.bReinforcedLevel+"”", 0);
                    	    }
                       }
                         // The popup closes whichever option was chosen.
                         isPopUpOption=false;
                   }				
		}else if(Common.isKeyPressed(10,true)){
			if(isPopUpOption){
				isPopUpOption=false;
			}else{
					// Back releases the icon sheet and UI actions before returning to state 12.
					releaseReinforceRes();
					bGameState = 12;
			}	
		}
		}

	void initShop(int index){
		shopItems=new Vector(30);
		// Shop types 0 and 1 list props and type 2 lists equips. Any other index leaves shopItems
		// empty.
		if(index<2){
	    for (int i = 0; i < propDatas.length; i++) {
	    	// Props with bID 14 and 15 are never sold.
	    	if(propDatas[i].bID!=14&&propDatas[i].bID!=15){
	    		//随从达到40级后不再出售11、12、13号道具
	    			if(!((role.famulus!=null)
	    					&&(role.famulus.sLevel==40)&&
	    					 (propDatas[i].bID==11||
	    					  propDatas[i].bID==12||
	    					  propDatas[i].bID==13))){
	    		shopItems.addElement(new Prop(propDatas[i],1));
	    			}
	    	}
		}
	    sItemIndex=0;
		}else if(index==2){
			saleVector=new Vector(30);
			for (int i = 0; i < equipDatas.length; i++) {
				// Only equips below grade 3 that the role's level already allows are sold.
				if(equipDatas[i].bGrade<3&&equipDatas[i].bLevel<=role.sLevel){
					Equip equip=new Equip(equipDatas[i],0,false);
				shopItems.addElement(equip);
				}
			}
			for (int i = 0; i < bag.equipV.size(); i++) {
				Equip e=(Equip) bag.equipV.elementAt(i);
				// The equip the role is wearing cannot be put up for sale.
				if(e!=role.equip){
				saleVector.addElement(e);
				}
			}
			sItemIndex=0;
			sEquipIndex=0;
		}
	
		bShopType=(byte)index;
		loadUIAction();
		if(equipIconImg==null){
			equipIconImg=Tool.loadPImage("/pic/weapon.p");
		}
		isPopUpOption=false;
		sShopIndex=0;
		getShopInfo();
		setGameState((byte)15);
        
	}

	void releaseShopRes(){
		
		cleanUpUIAction();
		equipIconImg=null;
	}

	
}
