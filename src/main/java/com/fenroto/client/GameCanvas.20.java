package com.fenroto.client;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenroto.client.data.AttributeData;
import com.fenroto.client.data.EnemyData;
import com.fenroto.client.data.EquipData;
import com.fenroto.client.data.PropData;
import com.fenroto.client.data.SpriteBaseData;
import com.fenroto.common.Common;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.map.GameMap;
import com.fenroto.script.ScriptProcessor;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Screen canvas that also owns the static item, enemy and companion tables loaded below and the
 * per-map sprite lists.
 */
public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {

    static EquipData[] equipDatas;
    static PropData[] propDatas;
    static AttributeData[] famulusDatas;
    static EnemyData[] enemyDatas;
    static AttributeData[] enemyAttributes;
    
    private boolean isMaximumPower;
    private boolean isDropItem;

    public boolean isAttackable;
    public boolean isDrawBossHpBar;
    boolean isDurabilityNonLoss;
    boolean isExpRoom;
    boolean isDropVertical;
    

    private Vector spriteInStage = new Vector(80, 10);
    private Vector spriteBelowLayer0 = new Vector(5, 2);
	private Vector spriteOnLayer0 = new Vector(5, 2);
	private Vector spriteOnLayer1 = new Vector(5, 2);
	private Vector spriteOnLayer2 = new Vector(5, 2);
	public Vector enemyInScreen = new Vector(10, 5);
	public Vector bulletInScreen = new Vector(20, 5);
	public Vector effectV = new Vector(10, 2);
	public Vector fightElement = new Vector(10, 2);
	private Vector mapScripts;
	Vector sprsByScriptControlV;
	Vector fsBaseDataV;
    
    private StyledText dropInfo[];
    private int dropInfoCount[][];
	private int DROP_INFO_TIME;
 
    public GameMap map;
    
    Bag bag;
	public Role role;

    public static int SCREEN_WIDTH = 533;
    /**
     * Reads companion attribute records. Each record is seven UTF strings in a fixed order. The
     * first holds "low,high" level limits. Each later one holds "base" or "base,upgrade", with a
     * missing upgrade stored as 0.
     */
    private void readFamulusAttribute(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int famulusAttLength = dis.readInt();
        famulusDatas = new AttributeData[famulusAttLength];
        for (int i = 0; i < famulusAttLength; i++) {
            famulusDatas[i] = new AttributeData();
            String[] tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].bLowerLimitLevel = Byte.parseByte(tempStr[0]);
            famulusDatas[i].bUpperLimitLevel = Byte.parseByte(tempStr[1]);
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sDurability = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeDurability = Short
                        .parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeDurability = 0;
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].iHP = Integer.parseInt(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].iUpgradeHP = Integer.parseInt(tempStr[1]);
            } else {
                famulusDatas[i].iUpgradeHP = 0;
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sAP = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeAP = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeAP = 0;
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sDP = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeDP = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeDP = 0;
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sHitPoint = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeHit = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeHit = 0;
            }
           
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sDodgePoint = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeDodge = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeDodge = 0;
            }
           
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            famulusDatas[i].sCriticalPoint = Short.parseShort(tempStr[0]);
            if (tempStr.length > 1) {
                famulusDatas[i].sUpgradeCritical = Short.parseShort(tempStr[1]);
            } else {
                famulusDatas[i].sUpgradeCritical = 0;
            }
        }
        
        dis.close();
        is.close();
    }

    /**
     * Reads enemy records in the stream's field order, so reordering any read shifts every later
     * field. fsBaseDataV must already hold the sprite base data, because names and image files are
     * copied from it here.
     */
    private void readEnemyData(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int enemyLength = dis.readInt();
        enemyDatas = new EnemyData[enemyLength];
        for (int i = 0; i < enemyLength; i++) {
            enemyDatas[i] = new EnemyData();
            
            enemyDatas[i].sortID = dis.readShort();
            
            enemyDatas[i].sHoldPoint = dis.readShort();
            enemyDatas[i].sHPCoefficient = dis.readShort();
            enemyDatas[i].sAPCoefficient = dis.readShort();
            
            // Hit and dodge are stored as single bytes in the record, unlike the short fields
            // around them.
            enemyDatas[i].sHitPoint = dis.readByte();
            enemyDatas[i].sDodgePoint = dis.readByte();
            
            enemyDatas[i].sKen = dis.readShort();
            
            // Attack entries are ';'-separated, each "range0,range1,range2,odds,type". An empty
            // entry keeps its slot but leaves zeros in all three arrays.
            String[] tempStr = Tool.getStringArray(dis.readUTF(), ';');
            enemyDatas[i].sAttackRange = new short[tempStr.length][3];
            enemyDatas[i].bAttackOdds = new byte[tempStr.length];
            enemyDatas[i].bAttackType = new byte[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	if(tempStr[j].length() > 0) {
            		String[] sTem = Tool.getStringArray(tempStr[j], ',');
            		enemyDatas[i].sAttackRange[j][0] = Short.parseShort(sTem[0]);
            		enemyDatas[i].sAttackRange[j][1] = Short.parseShort(sTem[1]);
            		enemyDatas[i].sAttackRange[j][2] = Short.parseShort(sTem[2]);
            		enemyDatas[i].bAttackOdds[j] = Byte.parseByte(sTem[3]);
            		enemyDatas[i].bAttackType[j] = Byte.parseByte(sTem[4]);
            	}
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyDatas[i].sDamageCoefficient = new short[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	enemyDatas[i].sDamageCoefficient[j] = Short.parseShort(tempStr[j]);
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyDatas[i].sDestroyedHoldPoint = new short[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	enemyDatas[i].sDestroyedHoldPoint[j] = Short.parseShort(tempStr[j]);
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyDatas[i].sAttackInterval = new short[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	enemyDatas[i].sAttackInterval[j] = Short.parseShort(tempStr[j]);
            }
            
            enemyDatas[i].sExpCoefficient = dis.readShort();
            enemyDatas[i].sDropMoneyCoefficient = dis.readShort();
            
            // Drop entries are "odds,index". The index is read only when odds is above 0, so an
            // entry with zero or empty odds needs no index and keeps index 0.
            tempStr = Tool.getStringArray(dis.readUTF(), ';');
        	enemyDatas[i].bDropedEquipOdds = new byte[tempStr.length];
        	enemyDatas[i].bDropedEquipIndex = new byte[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	if(tempStr[j].length() > 0) {
            		String sTem[] = Tool.getStringArray(tempStr[j], ',');
            		enemyDatas[i].bDropedEquipOdds[j] = Byte.parseByte(sTem[0]);
            		if(enemyDatas[i].bDropedEquipOdds[j] > 0) {
            			enemyDatas[i].bDropedEquipIndex[j] = Byte.parseByte(sTem[1]);
            		}
            	}
            }
            
            tempStr = Tool.getStringArray(dis.readUTF(), ';');
        	enemyDatas[i].bDropedItemOdds = new byte[tempStr.length];
        	enemyDatas[i].bDropedItemIndex = new byte[tempStr.length];
            for(int j = 0; j < tempStr.length; j++) {
            	if(tempStr[j].length() > 0) {
            		String sTem[] = Tool.getStringArray(tempStr[j], ',');
            		enemyDatas[i].bDropedItemOdds[j] = Byte.parseByte(sTem[0]);
            		if(enemyDatas[i].bDropedItemOdds[j] > 0) {
            			enemyDatas[i].bDropedItemIndex[j] = Byte.parseByte(sTem[1]);
            		}
            	}
            }
           
            // take over the sprite base data with the same sort id and drop it from the pending list
            for(int j = 0; j < fsBaseDataV.size(); j++) {
            	// Each base record is removed once it is claimed, so no two enemies share one. An
            	// enemy with no matching sortID keeps no name or image files.
            	SpriteBaseData sprBD = (SpriteBaseData)fsBaseDataV.elementAt(j);
            	if(sprBD.sortID == enemyDatas[i].sortID) {
            		enemyDatas[i].name = sprBD.name;
                	enemyDatas[i].actionFile = sprBD.actionFile;
                	enemyDatas[i].imageFiles = sprBD.imageFiles;
                	enemyDatas[i].imagePtFiles = sprBD.imagePtFiles;
                	enemyDatas[i].bType = sprBD.bType;
                	fsBaseDataV.removeElementAt(j);
                	break;
            	}
            }
        }
        dis.close();
        is.close();
    }

    /**
     * Unlike the companion reader, a missing upgrade value is not written, so it keeps whatever a
     * new AttributeData holds.
     */
    private void readEnemyAttribute(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int enemyLength = dis.readInt();
        enemyAttributes = new AttributeData[enemyLength];
        for (int i = 0; i < enemyLength; i++) {
            enemyAttributes[i] = new AttributeData();
            String[] tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].iHP = Integer.parseInt(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].iUpgradeHP = Integer.parseInt(tempStr[1]);
            }
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].sAP = Short.parseShort(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].sUpgradeAP = Short.parseShort(tempStr[1]);
            }
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].sDP = Short.parseShort(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].sUpgradeDP = Short.parseShort(tempStr[1]);
            }
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].sHitPoint = Short.parseShort(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].sUpgradeHit = Short.parseShort(tempStr[1]);
            }
            tempStr = Tool.getStringArray(dis.readUTF(), ',');
            enemyAttributes[i].sDodgePoint = Short.parseShort(tempStr[0]);
            if(tempStr.length > 1) {
            	enemyAttributes[i].sUpgradeDodge = Short.parseShort(tempStr[1]);
            }
            enemyAttributes[i].bBeinjuredCoefficient = dis.readByte();
        }
        dis.close();
        is.close();
    }

    private void readEquipMentData(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int equipmentLength = dis.readInt();
        equipDatas = new EquipData[equipmentLength];
        for (int i = 0; i < equipmentLength; i++) {
        	equipDatas[i] = new EquipData();
            equipDatas[i].bID = dis.readByte();
            equipDatas[i].name = dis.readUTF();
            equipDatas[i].bGrade = dis.readByte();
            equipDatas[i].description = dis.readUTF();
            equipDatas[i].resStr = dis.readUTF();
            equipDatas[i].bLevel = dis.readByte();
            equipDatas[i].bSkillIndex = dis.readByte();
            equipDatas[i].sDurability = dis.readShort();
            equipDatas[i].sAddHP = dis.readShort();
            equipDatas[i].sAddAP = dis.readShort();
            equipDatas[i].sAddDP = dis.readShort();
            equipDatas[i].sAddHitP = dis.readShort();
            equipDatas[i].sAddDodgeP = dis.readShort();
            equipDatas[i].sAddCriticalP = dis.readShort();
            equipDatas[i].iPurchasePrice = dis.readInt();
            equipDatas[i].iSellPrice = dis.readInt();
            
            // Effects are "type" or "type,point" entries separated by ';'. An empty entry or a
            // missing point leaves zeros.
            String[] addtiveEffectStr = Tool.getStringArray(dis.readUTF(), ';');
            equipDatas[i].bAddtiveEffectType = new byte[addtiveEffectStr.length];
            equipDatas[i].sAddtiveEffectPoint = new short[addtiveEffectStr.length];
            for(int j = 0; j < addtiveEffectStr.length; j++) {
            	if(addtiveEffectStr[j].length() > 0) {
            		String[] sTem = Tool.getStringArray(addtiveEffectStr[j], ',');
            		equipDatas[i].bAddtiveEffectType[j] = Byte.parseByte(sTem[0]);
            		if(sTem.length > 1) {
            			equipDatas[i].sAddtiveEffectPoint[j] = Short.parseShort(sTem[1]);
            		}
            	}
            }
            
            equipDatas[i].iconIDInfo = Tool.getStringArray(dis.readUTF(), ',');
        }
        dis.close();
        is.close();
    }

    private void readPropData(String resourcePath) throws Exception {
        InputStream is = Tool.getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        int length = dis.readInt();
        propDatas = new PropData[length];
        
        for (int i = 0; i < length; i++) {
        	propDatas[i] = new PropData();
        	propDatas[i].bID = dis.readByte();
        	propDatas[i].name = dis.readUTF();
        	propDatas[i].description = dis.readUTF();
        	propDatas[i].iPurchasePrice = dis.readInt();
        	propDatas[i].iSellPrice = dis.readInt();
        	propDatas[i].sHPUp = dis.readShort();
        	propDatas[i].sMPUp = dis.readShort();
        	propDatas[i].effectStr = dis.readUTF();
        	propDatas[i].bType = dis.readByte();
        }
        dis.close();
        is.close();
    }
    
    
    /**
     * Resets per-map state. Sprites are freed before spriteInStage is emptied, and the resource
     * cache is cleared before the role and companion reload, so they are not left holding cleared
     * resources. The role is always the first stage sprite. isExpRoom, isDropVertical and
     * isDropItem keep their values.
     */
    private void initMapElement() throws Exception {
    	
    	mapScripts.removeAllElements();
	    spriteBelowLayer0.removeAllElements();
	    spriteOnLayer0.removeAllElements();
	    spriteOnLayer1.removeAllElements();
	    spriteOnLayer2.removeAllElements();
	    enemyInScreen.removeAllElements();
	    bulletInScreen.removeAllElements();
	    effectV.removeAllElements();
	    sprsByScriptControlV.removeAllElements();
	    fightElement.removeAllElements();
	    
        for(int i = 0; i < spriteInStage.size(); i++) {
	    	Sprite me = (Sprite)spriteInStage.elementAt(i);
	    	if(me != null) {
	    		me.freeSprite();
	    	}
        }
        
    	Common.clearResCache.clear();

    	spriteInStage.removeAllElements();

    	role.loadRes();
    	role.clear();
    	this.addMapElement(role);
    	if(role.famulus != null) {
    		role.famulus.loadRes();
    		this.addMapElement(role.famulus);
    	}
    	isAttackable = true;
    	isDrawBossHpBar = false;
    	isDurabilityNonLoss = false;
    	isMaximumPower = false;
    	
    }
    
    public void addFightElement(Sprite me) {
		fightElement.addElement(me);
	}
    
    public void addMapElement(Sprite me) {
   		spriteInStage.addElement(me);
    }

    public void addDropInfo(String str) {
    	if(str == null || str.length() <= 0)
    		return;

    	// Runs from slot 1 down to slot 0, so slot 1 moves to 2 before slot 0 overwrites slot 1.
    	// Only slots with time left move. Swapping instead of copying hands the displaced
    	// StyledText back for reuse, so dropInfo needs at least three entries.
    	for(int i = 1; i >= 0; i--) {
    		if(dropInfoCount[1][i] > 0) {
    			StyledText stTem = dropInfo[i + 1];
    			dropInfo[i + 1] = dropInfo[i];
    			dropInfo[i] = stTem;
    			dropInfoCount[0][i + 1] = dropInfoCount[0][i];
    			dropInfoCount[1][i + 1] = dropInfoCount[1][i];
    		}
    	}
    	dropInfo[0].formatText(str);
    	// Row 0 of dropInfoCount tracks the horizontal position, starting at the screen width. Row
    	// 1 tracks the remaining display time.
    	dropInfoCount[0][0] = SCREEN_WIDTH;
    	dropInfoCount[1][0] = DROP_INFO_TIME;
    }
    
    public int dropMoney(Enemy e) {
    	// "*20/20" cancels out, giving level + 20, capped at 100. For example, level 30 gives 50,
    	// and a coefficient of 120 turns that into 60.
    	int money = (e.sLevel + 20) * 20 / 20;
    	if(money > 100) money = 100;
    	money = (money * e.enemyData.sDropMoneyCoefficient) / 100;
    	// Jitter of about ±5%. Integer division makes it 0 when money is below 20, so small sums
    	// never vary.
    	money += Tool.getNextRnd(-(money * 5) / 100, money * 5 / 100);
    	// Overrides everything above when the role is more than 9 levels above the enemy.
    	if(role.sLevel > e.sLevel + 9) money = 10;
    	
    	return money;
    } 
    
    void dropItem(Enemy e) {
    	if(isDropItem) {
        	Vector dropItemV = new Vector(9);

    		// The money roll succeeds below 40, or below 80 in an exp room.
    		if(Tool.getNextRnd(0, 100) < (isExpRoom ? 80 : 40)) {
    			dropItemV.addElement(new Integer(dropMoney(e)));
    		}
    		
    		// Gear drops only when the enemy is less than 10 levels below the role. Exp rooms
    		// double each drop odds value.
    		if(e.sLevel > role.sLevel - 10) {
    			for(int i = 0; i < e.enemyData.bDropedEquipOdds.length; i++) {
    				if(Tool.getNextRnd(0, 100) < (isExpRoom ? e.enemyData.bDropedEquipOdds[i] << 1 : e.enemyData.bDropedEquipOdds[i])) {
    					Equip equip = new Equip(equipDatas[e.enemyData.bDropedEquipIndex[i]], 0, true);
    					dropItemV.addElement(equip);
    					// At most one equipment drop, the first entry that succeeds. Props, by
    					// contrast, can all drop.
    					break;
    				}
    			}
    			
    			for(int i = 0; i < e.enemyData.bDropedItemOdds.length; i++) {
    				if(Tool.getNextRnd(0, 100) < (isExpRoom ? e.enemyData.bDropedItemOdds[i] << 1 : e.enemyData.bDropedItemOdds[i])) {
    					Prop prop = new Prop(propDatas[e.enemyData.bDropedItemIndex[i]], 1);
    					dropItemV.addElement(prop);
    				}
    			}	
    		}

    		int num = dropItemV.size();
    		int rNum = 0;
    		
    		if(num > 0) {
    			if(num == 1) {
    				Object obj = dropItemV.elementAt(0);

    				NPCSprite spr2;
    				if(obj instanceof Equip) {
    					SpriteBaseData equipData = new SpriteBaseData();
    					equipData.bType = 17;
    					equipData.actionFile = "z_weapondrop";
    					String[] temp = Tool.getStringArray(((Equip)obj).data.resStr, ',');

    					equipData.imageFiles = new String[2];
    					equipData.imageFiles[0] = temp[0];
    					equipData.imageFiles[1] = "i_00";
    					equipData.imagePtFiles = new String[2];
    					if(temp.length > 1 && temp[1] != null) {
    						equipData.imagePtFiles[0] = temp[1];
    					} else {
    						equipData.imagePtFiles[0] = "0";
    					}
    					equipData.imagePtFiles[1] = "0";

    					// With a single drop, num is 1, so the id is -101.
    					spr2 = new NPCSprite(-100 - num, equipData, e.iMapX, e.iMapY);
						spr2.item = obj;
    				} else {
    					// (iFootWidth - 22) >> 1 centres a 22-wide box on the enemy's footprint.
    					// For example, a width of 40 gives an offset of 9.
    					spr2 = new NPCSprite(-100 - num, (byte)13, e.iMapX + ((e.iFootWidth - 22) >> 1), e.iMapY + ((e.iFootHeight - 22) >> 1), (byte)15, (byte)10, 300, isDropVertical ? (byte)2 : (byte)Tool.getNextRnd(0, 2), obj);
    				}
    				spr2.iLayerIndex = 2;
    				addMapElement(spr2);
    				
    			} else {
    				// Cells 0..8 of a 3x3 grid. Each one is taken once at random, so no two drops
    				// share a cell.
    				Vector v = new Vector(9);
    				for(int i = 0; i < 9; i++) {
    					v.addElement(new Integer(i));
    				}
    				
    				for(int i = 0; i < 9; i++) {
    					// pick a random free cell of the 3x3 grid around the enemy
    					rNum = Tool.getNextRnd(0, v.size());
    					Integer itg = (Integer)v.elementAt(rNum);
    					v.removeElementAt(rNum);
    					
    					// Column is cell % 3 - 1 and row is cell / 3 - 1, spaced 30 apart. Cell 0
    					// is offset by (-30,-30), cell 4 sits on the centre, and cell 8 is offset
    					// by (+30,+30). The clamping below keeps drops at least 15 inside the map
    					// edges.
    					int posX = e.iMapX + ((e.iFootWidth - 22) >> 1) + ((itg.intValue() % 3 - 1) * 30);
    					int posY = e.iMapY + ((e.iFootHeight - 22) >> 1) + ((itg.intValue() / 3 - 1) * 30);
    					if(posX < 15)  posX = 15;
    					if(posX > map.sMapWidth-15)  posX = map.sMapWidth-15;
    					if(posY < 15)  posY = 15;
    					if(posY > map.sMapHeight-15)  posY = map.sMapHeight-15;
    					
    					num--;
    					// Drops are taken from the end of the list, and each id is -100 minus the
    					// element's index.
    					Object obj = dropItemV.elementAt(num);
    					
    					NPCSprite spr2;
    					if(obj instanceof Equip) {
    						SpriteBaseData equipData = new SpriteBaseData();
    						equipData.bType = 17;
    						equipData.actionFile = "z_weapondrop";
    						String[] temp = Tool.getStringArray(((Equip)obj).data.resStr, ',');
    						equipData.imageFiles = new String[2];
    						equipData.imageFiles[0] = temp[0];
    						equipData.imageFiles[1] = "i_00";
    						equipData.imagePtFiles = new String[2];

    						if(temp.length > 1 && temp[1] != null) {
        						equipData.imagePtFiles[0] = temp[1];
        					} else {
        						equipData.imagePtFiles[0] = "0";
        					}
    						equipData.imagePtFiles[1] = "0";
    						spr2 = new NPCSprite(-100 - num, equipData, e.iMapX, e.iMapY);
    						spr2.item = obj;
    					} else {
    						spr2 = new NPCSprite(-100 - num, (byte)13, posX, posY, (byte)15, (byte)10, 300, isDropVertical ? (byte)2 : (byte)Tool.getNextRnd(0, 2), obj);
    					}
    					spr2.iLayerIndex = 2;
    					addMapElement(spr2);
    					if(num <=0) break;
    				}
    			}
    		}
    	}
    }
    
    public void getMoney(int num) {
    	bag.iMoney += num;
    }

}
