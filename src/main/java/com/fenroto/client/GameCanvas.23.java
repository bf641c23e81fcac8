package com.fenroto.client;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenroto.client.data.EquipData;
import com.fenroto.client.data.PropData;
import com.fenroto.common.Font;
import com.fenroto.common.Tool;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

/**
 * 实现整个逻辑的核心类
 */
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {

    //游戏一些必须的静态数据
    static EquipData[] equipDatas;
    static PropData[] propDatas;
    // 触屏操作相关变量
	public static int touchX, touchY;

    public static int SCREEN_WIDTH = 533;
    public static int FontHeight = Font.fontChinaH;

	// 按下的方向键，-1 表示没有按下方向键
	private int dirFrame;

	private byte bPreState;

	private byte bSMSIndex, bPopUpOptionIndex;

	private byte bGameSetState;
    /**
     * 游戏界面状态
     */
	private byte bGameState;

	private byte bItemSum;
	private int iTotalSum;
	private boolean isPopUpOption;// 是否弹出选项对话框
	private int optionWidth;
	private int YYY;

	// 装备预览
	Equip previewEquip;

    private byte bRecordIndex;

	// 道具购买列表中选中的哪一行
	private byte bSMSShopIndex;

    public Role role;
    //背包，用于包含背包中装备和道具
    Bag bag;
    Interpreter script;

	boolean isDurabilityNonLoss;// 耐久度不丢失
	boolean isDurabilityNonLossForever;//耐久度永久不丢失
	private boolean isMaximumPower;// 内力和体力恢复到最大值
	boolean isOpenAllStage;//开启所有关卡

	private byte bExpCoefficientBySMS;
	private int iGoldBySMS;
	private int iGoldUnsaved;
	/**
	 * Rows are x, y, width and height, in the order Tool.isPointInsideRect takes them, as the
	 * popup check passes x, y, optionWidth, h; indices 0 to 23 are read.
	 */
	private Vector unsavedEquipV;
	/**
	 * Indexed by bRecordIndex; the gift grants write 1, 2 or 3 here.
	 */
	private byte[] bDrawGift;

    //在触摸屏手机上的点选按键定位
    private final int[][] DIR_KEY_POSITION;

	/**
	 * 短信购买成功后发放对应的道具或效果
	 */
    public void getItemBySMS(int smsIndex){
		switch(smsIndex){
			case 0:
				// Action 3 is handled by reviving with wudi(100); otherwise only HP is refilled.
				if(role.bActID == 3){
					role.reLive();
					role.wudi(100);
				}else{
					role.iHP = role.iFinalHP;
				}
				isDurabilityNonLoss = true;
				isMaximumPower = true;
				role.sEP = 2000;
				// Durability is refilled on the famulus when integrated, otherwise on the equip.
				if(role.isIntegrate){
					role.famulus.iCurDurability = role.famulus.iFinalDurability;
				}else{
					role.equip.iCurDurability = role.equip.iFinalDurability;
				}
				break;
			case 1:
				// The skill is set before the equip goes into the bag and the unsaved list, so
				// both hold it.
				previewEquip.skill = previewEquip.getSkill();
				bag.addEquip(previewEquip);
				unsavedEquipV.addElement(previewEquip);
				saveUnsavedSMSItem();
				break;
			case 2:
				bExpCoefficientBySMS++;
				// Once the coefficient passes 3, the shop selection goes back to the first row.
				if(bExpCoefficientBySMS > 3){
					bSMSShopIndex = 0;
				}
				break;
			case 3:
				isOpenAllStage = true;
				break;
			case 4:
				// The grant uses the current value before it is raised: 10 gives 100000 gold, and
				// the next grant uses 12.
				bag.iMoney += iGoldBySMS * 10000;
				// Kept apart from bag.iMoney so saveUnsavedSMSItem can save it.
				iGoldUnsaved += iGoldBySMS * 10000;
				saveUnsavedSMSItem();
				if(iGoldBySMS < 30){
					iGoldBySMS += 2;
				}else{
					iGoldBySMS = 30;
				}
				break;
			case 5:
				bDrawGift[bRecordIndex] = 1;
				bag.iMoney += 50000;
				bag.addProp(propDatas[3], 20);
				bag.addProp(propDatas[7], 20);
				bag.addProp(propDatas[16], 3);
				bag.addProp(propDatas[17], 3);
				bag.addProp(propDatas[18], 3);
				bag.addEquip(new Equip(equipDatas[27], 0, true));
				break;
			case 6:
				bDrawGift[bRecordIndex] = 2;
				bag.iMoney += 150000;
				bag.addEquip(new Equip(equipDatas[29], 0, true));
				bag.addProp(propDatas[9], 2);
				bag.addProp(propDatas[10], 5);
				bag.addProp(propDatas[17], 2);
				bag.addProp(propDatas[18], 2);
				bag.addProp(propDatas[19], 2);
				bag.addProp(propDatas[20], 2);
				bag.addProp(propDatas[21], 2);
				bag.addProp(propDatas[22], 2);
				break;
			case 7:
				bDrawGift[bRecordIndex] = 3;
				bag.iMoney += 350000;
				isDurabilityNonLossForever = true;
				bSMSShopIndex--;
				break;
			default:
				break;
		}
		iTotalSum += bItemSum;
		saveSMSRecord();
    }

	/**
	 * Cancelling index 2 while role.bActID is 3 ends the game instead of returning to the previous
	 * screen.
	 */
	void cancelSend(){
		if(bSMSIndex == 2){
			if(role.bActID == 3){
				script_gameEnd();
			}else{
				returnPreState();
			}
		}else{
			returnPreState();
			// Cancelling index 3 clears the all-stage flag after returning, and moves the script
			// to state 3 only when a script exists.
			if(bSMSIndex == 3){
				isOpenAllStage = false;
				if(script != null){
					setScriptState((byte)3);
				}
			}
		}
	}

	private String[] getSMS(int money) {

		String[] sms = { "", "" };

		return sms;
	}

	public void setQQSMS(int id, int type, int totalPrice){
		
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// Stored first because tranlateKeyCode reads these static fields rather than the event.
		touchX = (int) event.getX();
		touchY = (int) event.getY();
		int keyCode;
		
		// Cleared on every event, so a direction stays marked only when this event hits one.
		dirFrame = -1;
        switch (event.getAction()){
        	case MotionEvent.ACTION_DOWN:
        			keyCode = tranlateKeyCode(true);
        			keyPressed(keyCode);
        		return true;
        	case MotionEvent.ACTION_UP:
        			keyCode = tranlateKeyCode(false);
        			keyReleased(keyCode);
        		return true;
        	case MotionEvent.ACTION_MOVE:
        		// 只有该界面支持按住方向键滑动
        		if(bGameState == 12){
        			keyCode = tranlateKeyCode(true);
        			if(keyCode < 4){
        				keyPressed(keyCode);
        			}
        		}
        		break;
        	default:
        		break;
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Later matches overwrite earlier ones unless a direction returns first; a miss gives -1.
     */
    private int tranlateKeyCode(boolean isPress){
	    	int keyCode = -1;
			 if(bGameState == 3){

				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[20][0], DIR_KEY_POSITION[20][1], DIR_KEY_POSITION[20][2], DIR_KEY_POSITION[20][3])){

					keyCode = 2;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[21][0], DIR_KEY_POSITION[21][1], DIR_KEY_POSITION[21][2], DIR_KEY_POSITION[21][3])){
					
					keyCode = 3;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[22][0], DIR_KEY_POSITION[22][1], DIR_KEY_POSITION[22][2], DIR_KEY_POSITION[22][3])){
					
					// Rectangles 22 and 23 only change bGameSetState on press and leave the key
					// code as it is.
					if(isPress){
						bGameSetState = 0;
					}
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[23][0], DIR_KEY_POSITION[23][1], DIR_KEY_POSITION[23][2], DIR_KEY_POSITION[23][3])){

					if(isPress){
						bGameSetState = 1;
					}
				}
				// Checked separately from 20 to 23, so a hit here replaces their code.
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[11][0], DIR_KEY_POSITION[11][1], DIR_KEY_POSITION[11][2], DIR_KEY_POSITION[11][3])){
					
					keyCode = 9;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[12][0], DIR_KEY_POSITION[12][1], DIR_KEY_POSITION[12][2], DIR_KEY_POSITION[12][3])){
					
					keyCode = 10;
				}
				// Directions are only tappable here when the previous state is 18; they return at
				// once and set dirFrame.
				if(bPreState == 18){
					if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[0][0], DIR_KEY_POSITION[0][1], DIR_KEY_POSITION[0][2], DIR_KEY_POSITION[0][3])){
						keyCode = 0;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[1][0], DIR_KEY_POSITION[1][1], DIR_KEY_POSITION[1][2], DIR_KEY_POSITION[1][3])){
						keyCode = 1;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[2][0], DIR_KEY_POSITION[2][1], DIR_KEY_POSITION[2][2], DIR_KEY_POSITION[2][3])){
						keyCode = 2;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[3][0], DIR_KEY_POSITION[3][1], DIR_KEY_POSITION[3][2], DIR_KEY_POSITION[3][3])){
						keyCode = 3;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[4][0], DIR_KEY_POSITION[4][1], DIR_KEY_POSITION[4][2], DIR_KEY_POSITION[4][3])){
						keyCode = 4;
					}
				}
			}else if(bGameState == 4){
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[13][0], DIR_KEY_POSITION[13][1], DIR_KEY_POSITION[13][2], DIR_KEY_POSITION[13][3])){
					
					keyCode = 9;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[14][0], DIR_KEY_POSITION[14][1], DIR_KEY_POSITION[14][2], DIR_KEY_POSITION[14][3])){
					
					if(bGameState == 4){
						keyCode = 10;
					}
				}
			}else if(bGameState == 5){
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[15][0], DIR_KEY_POSITION[15][1], DIR_KEY_POSITION[15][2], DIR_KEY_POSITION[15][3])){
					
					keyCode = 4;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[16][0], DIR_KEY_POSITION[16][1], DIR_KEY_POSITION[16][2], DIR_KEY_POSITION[16][3])){
					
					keyCode = 2;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[17][0], DIR_KEY_POSITION[17][1], DIR_KEY_POSITION[17][2], DIR_KEY_POSITION[17][3])){
					
					keyCode = 3;
				}
			}else if(bGameState == 7){
				if(!isPopUpOption){
					if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[18][0], DIR_KEY_POSITION[18][1], DIR_KEY_POSITION[18][2], DIR_KEY_POSITION[18][3])){
	
						// Selecting a record acts only on press, so the release gives -1.
						if(isPress){
							keyCode = 4;
							bRecordIndex = 0;
						}
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[19][0], DIR_KEY_POSITION[19][1], DIR_KEY_POSITION[19][2], DIR_KEY_POSITION[19][3])){

						if(isPress){
							keyCode = 4;
							bRecordIndex = 1;
						}
					}
				}else{
					// 弹出的两行选项
					int h = FontHeight + 6;
					int x = (SCREEN_WIDTH-optionWidth)>>1;
					int y = YYY ;
					if(Tool.isPointInsideRect(touchX, touchY, x, y, optionWidth, h)){
						// Tapping the selected row gives 4 to confirm it; tapping the other row
						// gives 0 or 1 to move the selection onto it.
						if(bPopUpOptionIndex == 0){
							keyCode = 4;
						}else{
							keyCode = 0;
						}
					}else if(Tool.isPointInsideRect(touchX, touchY, x, y+h, optionWidth, h)){
						if(bPopUpOptionIndex == 0){
							keyCode = 1;
						}else{
							keyCode = 4;
						}
					}
				}
				

				// Runs even while the popup is open and replaces any row code when hit.
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[11][0], DIR_KEY_POSITION[11][1], DIR_KEY_POSITION[11][2], DIR_KEY_POSITION[11][3])){
					
					keyCode = 9;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[12][0], DIR_KEY_POSITION[12][1], DIR_KEY_POSITION[12][2], DIR_KEY_POSITION[12][3])){

					keyCode = 10;
				}
				if(bPreState == 18){
					if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[0][0], DIR_KEY_POSITION[0][1], DIR_KEY_POSITION[0][2], DIR_KEY_POSITION[0][3])){
						keyCode = 0;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[1][0], DIR_KEY_POSITION[1][1], DIR_KEY_POSITION[1][2], DIR_KEY_POSITION[1][3])){
						keyCode = 1;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[2][0], DIR_KEY_POSITION[2][1], DIR_KEY_POSITION[2][2], DIR_KEY_POSITION[2][3])){
						keyCode = 2;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[3][0], DIR_KEY_POSITION[3][1], DIR_KEY_POSITION[3][2], DIR_KEY_POSITION[3][3])){
						keyCode = 3;
						dirFrame = keyCode;
						return keyCode;
					}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[4][0], DIR_KEY_POSITION[4][1], DIR_KEY_POSITION[4][2], DIR_KEY_POSITION[4][3])){
						keyCode = 4;
					}
				}
			}else {
				
				// In every other state the first rectangle hit decides the code.
				if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[0][0], DIR_KEY_POSITION[0][1], DIR_KEY_POSITION[0][2], DIR_KEY_POSITION[0][3])){
					keyCode = 0;
					dirFrame = keyCode;
					return keyCode;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[1][0], DIR_KEY_POSITION[1][1], DIR_KEY_POSITION[1][2], DIR_KEY_POSITION[1][3])){
					keyCode = 1;
					dirFrame = keyCode;
					return keyCode;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[2][0], DIR_KEY_POSITION[2][1], DIR_KEY_POSITION[2][2], DIR_KEY_POSITION[2][3])){
					keyCode = 2;
					dirFrame = keyCode;
					return keyCode;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[3][0], DIR_KEY_POSITION[3][1], DIR_KEY_POSITION[3][2], DIR_KEY_POSITION[3][3])){
					keyCode = 3;
					dirFrame = keyCode;
					return keyCode;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[4][0], DIR_KEY_POSITION[4][1], DIR_KEY_POSITION[4][2], DIR_KEY_POSITION[4][3])){
					keyCode = 4;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[5][0], DIR_KEY_POSITION[5][1], DIR_KEY_POSITION[5][2], DIR_KEY_POSITION[5][3])){
					keyCode = 18;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[6][0], DIR_KEY_POSITION[6][1], DIR_KEY_POSITION[6][2], DIR_KEY_POSITION[6][3])){
					keyCode = 20;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[7][0], DIR_KEY_POSITION[7][1], DIR_KEY_POSITION[7][2], DIR_KEY_POSITION[7][3])){
					keyCode = 11;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[8][0], DIR_KEY_POSITION[8][1], DIR_KEY_POSITION[8][2], DIR_KEY_POSITION[8][3])){
					keyCode = 9;
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[9][0], DIR_KEY_POSITION[9][1], DIR_KEY_POSITION[9][2], DIR_KEY_POSITION[9][3])){
					
					// The same rectangle gives 14 in states 12 and 36 and 10 elsewhere.
					if(bGameState != 12 && bGameState != 36){
						keyCode = 10;
					}else{
						keyCode = 14;
					}
					
				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[10][0], DIR_KEY_POSITION[10][1], DIR_KEY_POSITION[10][2], DIR_KEY_POSITION[10][3])){
					
					// Rectangle 10 counts only in state 12, and 11 and 12 are ignored there.
					if(bGameState == 12){
						keyCode = 12;
					}

				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[11][0], DIR_KEY_POSITION[11][1], DIR_KEY_POSITION[11][2], DIR_KEY_POSITION[11][3])){
					
					if(bGameState != 12){
						keyCode = 9;
					}

				}else if(Tool.isPointInsideRect(touchX, touchY, DIR_KEY_POSITION[12][0], DIR_KEY_POSITION[12][1], DIR_KEY_POSITION[12][2], DIR_KEY_POSITION[12][3])){

					if(bGameState != 12){
						keyCode = 10;
					}
				}

			}
		

    	return keyCode;
    }
    
}
