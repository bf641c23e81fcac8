package com.fenroto.client;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenroto.common.Common;
import com.fenroto.common.Font;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.map.GameMap;
import com.fenroto.script.Interpreter;
import com.fenroto.script.ScriptProcessor;
import java.util.Vector;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback,ScriptProcessor{
	
	public static int SCREEN_WIDTH=533,SCREEN_HEIGHT=320,MILLIS_PRE_UPDATE;
	private byte bGameState,bPreState;
	private int iScreenMoveToX,iScreenMoveToY,iScreenMoveVX,iScreenMoveVY;
	private int iScreenBackX,iScreenBackY;
	private int iScreenStayCounter,iScreenStayDuration;
	private Vector spriteOnLayer0=new Vector<>(5,2),spriteOnLayer1=new Vector<>(5,2);
	private Sprite[] sprsByScriptControl;
	private int[] movingSpriteDir,movingSpriteStep,movingSpriteTotalDistance,movingSpriteDistance;
	private boolean isScreenMoveWithRole,isTalking;
	private Sprite talkSprite;
	private int scrollInfoCount,infoBarCount;
	private String scrollInfo;
	private Vector scrollInfoV;
	private byte scrollInfoState;
	private StyledText UIST;
	Vector sprsByScriptControlV;
	Vector keyV;
	private Byte u,d,l,r,f;
	
	public static Font font;
	public static GameCanvas instance;
	public GameMap map;
	public Role role;
	public int iViewMapX,iViewMapY;
	public boolean isAttackable;
	boolean isCountByFrame,isLoadFinish,isRunning;
	Interpreter script;
	private boolean isDX;
	boolean isOpenAllStage;
	private boolean isMaximumPower;
	boolean isDurabilityNonLossForever;
	boolean isDurabilityNonLoss;
	int keyCode;
	
	
	public boolean isSpriteMoveable(Sprite mapElement,int vx, int vy) {
		// A zero displacement counts as not movable. Map bounds and the map's collision layer are
		// tested before any sprite.
		if (vx == 0 && vy == 0||isOutOfMap(mapElement,vx,vy)||!isUnBlocked(mapElement,vx,vy)) {
			// 不能穿越地图元素碰撞层
			return false;
		} else {
			int footX = mapElement.iMapX + vx;
			int footY = mapElement.iMapY + vy;
			// 把场景中所有的精灵纳入碰撞检测
			int i;
			for (i = 0; i < this.spriteOnLayer0.size(); i++) {
				Sprite me=(Sprite) this.spriteOnLayer0.elementAt(i);
				if(me==mapElement||me.isInvisible){
					continue;
				}
				// Only sprites of type 1 or 4 block movement; every other type, including items,
				// lets the mover pass through.
				if (me.bType == 1||me.bType==4) {
					// 移动不能穿越其它地图元素碰撞层
					if (me.curFrame.bodyRect != null) {
						// Each body rectangle of the blocker's current frame is offset by its map
						// position, so blocking follows the animation frame.
						for (int j = 0; j < me.curFrame.bodyRect.length; j++) {
							if (Tool.isRectIntersected(footX, footY,
									mapElement.iFootWidth, mapElement.iFootHeight,
									me.iMapX + me.curFrame.bodyRect[j].x,
									me.iMapY + me.curFrame.bodyRect[j].y,
									me.curFrame.bodyRect[j].width,
									me.curFrame.bodyRect[j].height)) {
								return false;
							}
						}
					}
					if (Tool
							.isRectIntersected(footX, footY, mapElement.iFootWidth,
									mapElement.iFootHeight, me.iMapX, me.iMapY,
									me.iFootWidth, me.iFootHeight)) {
						// 不能与其它精灵相撞
						return false;
					}
				}
			}
			for (i = 0; i < this.spriteOnLayer1.size(); i++) {
				Sprite me=(Sprite) this.spriteOnLayer1.elementAt(i);
				if(me==mapElement||me.isInvisible){
					continue;
				}
				if (me.bType == 1||me.bType==4) {
					// 移动不能穿越其它地图元素碰撞层
					if (me.curFrame.bodyRect != null) {
						for (int j = 0; j < me.curFrame.bodyRect.length; j++) {
							if (Tool.isRectIntersected(footX, footY,
									mapElement.iFootWidth, mapElement.iFootHeight,
									me.iMapX + me.curFrame.bodyRect[j].x,
									me.iMapY + me.curFrame.bodyRect[j].y,
									me.curFrame.bodyRect[j].width,
									me.curFrame.bodyRect[j].height)) {
								return false;
							}
						}
					}
					if (Tool
							.isRectIntersected(footX, footY, mapElement.iFootWidth,
									mapElement.iFootHeight, me.iMapX, me.iMapY,
									me.iFootWidth, me.iFootHeight)) {
						// 不能与其它精灵相撞
						return false;
					}
				}
				//如果撞到物品则取走
				if(me.bType==17&&!me.isDead&&mapElement.bType==0){
					// Pickup is tested against the role's current foot rectangle, not the target
					// position, and returning true here skips every sprite after the item in this
					// layer.
					if(Tool.isRectIntersected(this.role.iMapX,this.role.iMapY,this.role.iFootWidth,this.role.iFootHeight,me.iMapX,me.iMapY,me.iFootWidth,me.iFootHeight)){
						me.isDead=true;
						getItem(((NPCSprite) me).item);
						return true;
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Splits a move larger than the base size into base-sized steps so a fast sprite cannot jump
	 * over a blocker. Each step is checked and processed, and false is returned as soon as one
	 * step is blocked or told to stop.
	 */
	boolean moveSpriteByStep(Sprite spr,int baseWidth,int baseHeight){
		int Vx=spr.iCurVx;
		int Vy=spr.iCurVy;
		if (Math.abs(Vx) > Math.abs(baseWidth) || Math.abs(Vy) > Math.abs(baseHeight)) {
			int tempVx1=0,tempVy1=0,tempVx2=0,tempVy2=0,tempCount=0;
			int dir=spr.bCurDir;
			// Outside action 1 the split axis comes from facing, so only horizontal splitting
			// applies.
			if(spr.bActID!=1){
				if(spr.isFaceToTheRight){
					dir=1;
				}else{
					dir=0;
				}
			}
			switch(dir){
				case 0:
					tempVx1=baseWidth*(Vx/Math.abs(Vx));
					tempVy1=0;
					tempCount=Vx/tempVx1;
					// Java's remainder keeps the sign of Vx: Vx=-25, baseWidth=8 gives three steps
					// of -8 and a final -1, which adds up to -25.
					tempVx2=Vx%baseWidth;
					tempVy2=0;
					break;
				case 1:
					tempVx1=baseWidth*(Vx/Math.abs(Vx));
					tempVy1=0;
					tempCount=Vx/tempVx1;
					tempVx2=Vx%baseWidth;
					tempVy2=0;
					break;
				case 2:
					tempVx1=0;
					tempVy1=baseHeight*(Vy/Math.abs(Vy));
					tempCount=Vy/tempVy1;
					tempVx2=0;
					tempVy2=Vy%baseHeight;
					break;
				case 3:
					tempVx1=0;
					tempVy1=baseHeight*(Vy/Math.abs(Vy));
					tempCount=Vy/tempVy1;
					tempVx2=0;
					tempVy2=Vy%baseHeight;
					break;
			}
			for(int i=0;i<tempCount;i++){
				if(isSpriteMoveable(spr,tempVx1,tempVy1)){
					spr.move(tempVx1, tempVy1);
					if(!specialProcessingSpriteMove(spr)){
						return false;
					}
				}else{
					return false;
				}
			}
			if(tempVy2!=0||tempVx2!=0){
				if(isSpriteMoveable(spr,tempVx2,tempVy2)){
					spr.move(tempVx2,tempVy2);
					if(!specialProcessingSpriteMove(spr)){
						return false;
					}
				}else{
					return false;
				}
			}
			return true;
		}else{
			if (isSpriteMoveable(spr)) {
				spr.move(Vx, Vy);
				if(spr.bType==0){
					checkScript();
				}
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Returns whether stepping should go on. The role re-checks scripts and picks up items after
	 * every single step.
	 */
	private boolean specialProcessingSpriteMove(Sprite spr){
		boolean isContinueMove=true;
		if(spr.bType==0){
			this.checkScript();
			//如果跟掉落物发生碰撞
			for(int i = 0; i < this.spriteOnLayer1.size(); i++){
				Sprite me=(Sprite) this.spriteOnLayer1.elementAt(i);
				if(me.bType==17&&!me.isDead){
					if(Tool.isRectIntersected(this.role.iMapX,this.role.iMapY,this.role.iFootWidth,this.role.iFootHeight,me.iMapX,me.iMapY,me.iFootWidth,me.iFootHeight)){
						me.isDead=true;
						getItem(((NPCSprite) me).item);
						return isContinueMove;
					}
				}
			}
		}else if(spr instanceof Bullet){
			Bullet b=(Bullet)spr;
			isContinueMove=b.isContinueMoveAfterHitTarget();
		}else if(spr instanceof Enemy){
			// An enemy in action 9 that leaves the screen is switched to action 10 and pinned to
			// the screen edge on the side it faces.
			if(spr.bActID==9&&!spr.isInScreen(iViewMapX, iViewMapY, SCREEN_WIDTH, SCREEN_HEIGHT)){
				spr.act((byte)10);
				((Enemy)spr).showHurt();
				if(spr.bCurDir==0){
					spr.iMapX=GameCanvas.instance.iViewMapX+SCREEN_WIDTH-spr.iFootWidth;
				}else{
					spr.iMapX=GameCanvas.instance.iViewMapX;
				}
			}
		}
		return isContinueMove;
	}
	
	/**
	 * State 0 takes the next queued message, state 1 widens the bar, state 2 scrolls the text.
	 */
	private void cycleScrollInfo(){
		switch(this.scrollInfoState){
			case 0:
				if(this.scrollInfoV.size()>0){
					this.initScrollInfoBar((String)this.scrollInfoV.elementAt(0));
					this.scrollInfoV.removeElementAt(0);
				}
				break;
			case 1:
				// The bar opens in steps of 10 and then snaps to 63: 0, 10, ... 50, 60, then 63.
				if(this.infoBarCount<53){
					this.infoBarCount+=10;
				}else{
					this.infoBarCount=63;
					this.scrollInfoState=2;
				}
				break;
			case 2:
				this.scrollInfoCount+=6;
				// Scrolling ends once the text has moved its own width plus 118 pixels.
				if(this.scrollInfoCount>font.stringWidth(scrollInfo) + 126 - 8){
					this.scrollInfoCount=font.stringWidth(scrollInfo) + 126 - 8;
					this.scrollInfoState=0;
					this.scrollInfo=null;
				}
				break;
		}
	}
	
	void cycleScreenMove() {
		boolean bOver = false;
		// A map no wider than the screen finishes at once and moves in neither axis.
		if (this.map.sMapWidth <= SCREEN_WIDTH) {
			bOver = true;
		} else {
			if (this.iViewMapX < this.iScreenMoveToX) {
				this.iViewMapX += this.iScreenMoveVX;
				// Clamping to the target stops the view from overshooting when the speed does not
				// divide the distance.
				if (this.iViewMapX > this.iScreenMoveToX) {
					this.iViewMapX = this.iScreenMoveToX;
				}
			} else if (this.iViewMapX > this.iScreenMoveToX) {
				this.iViewMapX -= this.iScreenMoveVX;
				if (this.iViewMapX < this.iScreenMoveToX) {
					this.iViewMapX = this.iScreenMoveToX;
				}
			}
			if (this.iViewMapY < this.iScreenMoveToY) {
				this.iViewMapY += this.iScreenMoveVY;
				if (this.iViewMapY > this.iScreenMoveToY) {
					this.iViewMapY = this.iScreenMoveToY;
				}
			} else if (this.iViewMapY > this.iScreenMoveToY) {
				this.iViewMapY -= this.iScreenMoveVY;
				if (this.iViewMapY < this.iScreenMoveToY) {
					this.iViewMapY = this.iScreenMoveToY;
				}
			}
			if (this.iViewMapX == this.iScreenMoveToX
					&& this.iViewMapY == this.iScreenMoveToY) {
				bOver = true;
			}
		}
		this.map.setViewPosInMap(this.iViewMapX, this.iViewMapY);
		this.refreshSpriteInScreen();
		if (bOver) {
			// Keys are cleared so a key still held from before the move does not act in the
			// restored state.
			Common.clearKeyStates();
			this.bGameState = 12;
			this.setScriptState((byte)3);
		}
	}
	
	void cycleSceneStay() {
		// The stay is counted in frames or in milliseconds depending on isCountByFrame. It ends
		// only once the counter is strictly greater than the duration.
		if (this.isCountByFrame) {
			this.iScreenStayCounter++;
		} else {
			this.iScreenStayCounter += MILLIS_PRE_UPDATE;
		}
		this.refreshSpriteInScreen();
		if (this.iScreenStayCounter > this.iScreenStayDuration) {
			if(this.bPreState==9&&this.isLoadFinish){
				this.setGameState((byte)12);
			}else{
				this.returnPreState();
			}
			this.setScriptState((byte)3);
			Common.clearKeyStates();
		}
		if((this.bPreState==18||this.bPreState==27)&&this.UIST!=null){
			this.UIST.cycle();
		}
	}
	void cycleContorlledSpriteByScript(){
		// The index only advances when the sprite stays in the list. Removing an element shifts
		// the next sprite into slot i.
		for(int i=0;i<sprsByScriptControlV.size();){
			Sprite spr=(Sprite) sprsByScriptControlV.elementAt(i);
			spr.curAction=spr.actionSet.actionDatas[spr.iCurActionID];
			int frameNum=spr.curAction.frameNum;
			spr.curFrame=spr.actionSet.frameDatas[spr.curAction.frameID[spr.iCurFrameIndex]];
			if(spr.isSpriteAnimate&&spr.isDrawInScreenCenter){
				spr.iMapX = iViewMapX + ((SCREEN_WIDTH - spr.iFootWidth) >> 1);
				spr.iMapY = iViewMapY + ((SCREEN_HEIGHT - spr.iFootHeight) >> 1);
			}
			if(spr instanceof FightSprite){
				((FightSprite)spr).isCurAttack=spr.curAction.isAttack[spr.iCurFrameIndex];
				((FightSprite)spr).isCurBeAttack=spr.curAction.isBeAttack[spr.iCurFrameIndex];
			}
			if(spr.bActID==1&&spr.bCurDir>1){
				spr.iCurVx=0;
			}else{
				spr.iCurVx=spr.curAction.iVx[spr.iCurFrameIndex];
				spr.iCurVy=spr.curAction.iVy[spr.iCurFrameIndex];
			}
			if(spr.iDurationFrame>0){
				spr.iDurationFrame--;
				spr.iCurFrameIndex++;
				// At the end of the action the frame wraps to 0, or holds on the last frame when
				// isKeepFrame is set.
				if(spr.iCurFrameIndex==frameNum){
					if(!spr.isKeepFrame){
						spr.iCurFrameIndex=0;
					}else{
						spr.iCurFrameIndex=frameNum-1;
					}
				}
				if(spr instanceof Role){
					playSound();
				}
				i++;
			}else{
				if(!spr.isKeepFrame){
					spr.initAct();
				}
				spr.isSpriteAnimate = false;
				sprsByScriptControlV.removeElementAt(i);
			}
		}
	}
	
	void cycleScriptMovingSprite(){
		this.refreshSpriteInScreen();
		boolean bOver=true;
		for(int i=0;i<sprsByScriptControl.length;i++){
			if(sprsByScriptControl[i]!=null){
				if(movingSpriteStep[i]!=0){
					// A step that would pass the total is not taken; the distance is set to the
					// total and the sprite stops.
					if(movingSpriteDistance[i]<movingSpriteTotalDistance[i]-movingSpriteStep[i]){
						movingSpriteDistance[i]+=movingSpriteStep[i];
					}else{
						movingSpriteDistance[i]=movingSpriteTotalDistance[i];
					}
					if(movingSpriteDistance[i]>=movingSpriteTotalDistance[i]){
						sprsByScriptControl[i].act((byte)0);
					}else{
						sprsByScriptControl[i].act((byte)1);
						switch(movingSpriteDir[i]){
							case 0:
								sprsByScriptControl[i].move(-movingSpriteStep[i],0);
								break;
							case 1:
								sprsByScriptControl[i].move(movingSpriteStep[i],0);
								break;
							case 2:
								sprsByScriptControl[i].move(0,-movingSpriteStep[i]);
								break;
							case 3:
								sprsByScriptControl[i].move(0,movingSpriteStep[i]);
								break;
						}
						if(sprsByScriptControl[i]==role){
							if(this.isScreenMoveWithRole){
								this.moveScreen();
							}else{
								// With the screen not following, the centred view for the role's
								// position is kept, clamped to the map, for later use.
								iScreenBackX = this.role.iMapX - SCREEN_WIDTH / 2;
								if (iScreenBackX < 0) {
									iScreenBackX = 0;
								} else if (iScreenBackX > this.map.sMapWidth - SCREEN_WIDTH) {
									this.iScreenBackX = this.map.sMapWidth - SCREEN_WIDTH;
								}
								iScreenBackY = this.role.iMapY - SCREEN_HEIGHT / 2;
								if (iScreenBackY < 0) {
									iScreenBackY = 0;
								} else if (iScreenBackY > this.map.sMapHeight - SCREEN_HEIGHT) {
									this.iScreenBackY = this.map.sMapHeight - SCREEN_HEIGHT;
								}
							}
						}
						bOver=false;
					}
				}else{
					// With step 0 the distance is a frame countdown: the sprite plays its walk
					// action in place until it reaches 0.
					if(movingSpriteDistance[i]>0){
						movingSpriteDistance[i]--;
						sprsByScriptControl[i].act((byte)1);
						bOver=false;
					}else{
						sprsByScriptControl[i].act((byte)0);
					}
				}
			}
		}
		// The arrays are dropped only when every controlled sprite has finished.
		if(bOver){
			sprsByScriptControl=null;
			movingSpriteDir=null;
			movingSpriteStep=null;
			movingSpriteTotalDistance=null;
			movingSpriteDistance=null;
			this.bGameState=12;
			this.setScriptState((byte)3);
			Common.clearKeyStates();
		}
	}

	private void handleKey_Scene(){
		if(isTalking){
			handleKey_Talk();
		}else{
			if (role.isLocked||role.isDead()) {
				return;
			}
			isRunning=false;
			// Only one direction is taken per update, in the order up, down, left, right. keyV
			// holds just the latest key.
			if (Common.isUpPressed(true)) {
				isRunning=true;
				keyCode=0;
				keyV.removeAllElements();
				keyV.addElement(u);
			} else if (Common.isDownPressed(true)) {
				isRunning=true;
				keyCode=1;
				keyV.removeAllElements();
				keyV.addElement(d);
			} else if (Common.isLeftPressed(true)) {
				isRunning=true;
				keyCode=2;
				keyV.removeAllElements();
				keyV.addElement(l);
			} else if (Common.isRightPressed(true)) {
				isRunning=true;
				keyCode=3;
				keyV.removeAllElements();
				keyV.addElement(r);
			}
			if (Common.isOKPressed(true)) {
				keyCode=4;
				boolean isCallScript=false;
				if(role.bActState==0){
					talkSprite=this.getSpriteTalkTo();
					if(talkSprite!=null&&talkSprite.script!=null){
						Common.clearKeyStates();
						// Sprites of type 6, 7 or 8 turn to face the role, but only for left and
						// right.
						if(talkSprite.bType==7||talkSprite.bType==6||talkSprite.bType==8){
							switch(role.bCurDir){
								case 0:
									talkSprite.setDir((byte)1);
									break;
								case 1:
									talkSprite.setDir((byte)0);
									break;
							}
						}
						if (talkSprite.iMoveDistance > 0) {
							talkSprite.act((byte)0);
						}
						isCallScript=true;
						this.script_call(talkSprite.script, false);
					}
				}
				// OK queues an attack only when it did not start a script.
				if((!isCallScript)&&this.isAttackable){
					keyV.removeAllElements();
					keyV.addElement(f);
				}
			}
			if(this.isAttackable){
				if(Common.isKeyPressed(18,true)){
					if(role.bActState==0||role.bActState==2){
						role.useSkill();
					}
				}else if(Common.isKeyPressed(20,true)){
					if(role.bActState==0||role.bActState==2){
						this.breakSkill();
					}
				}else if(Common.isKeyPressed(11,true)){
					// The special attack needs sEP at exactly 2000, and durability unless one of
					// the no-loss flags is set.
					if(!role.isCriticalKill&&role.bActID!=22&&role.sEP==2000&&role.bActID!=26&&role.bActState!=1){
						if(this.isDurabilityNonLossForever||this.isDurabilityNonLoss||(role.isIntegrate&&role.famulus.iCurDurability>0)||(!role.isIntegrate&&role.equip.iCurDurability>0)){
							role.act((byte)22);
							if(!isMaximumPower)
								role.sEP=0;
						}else if(!role.isIntegrate){
							this.addDropInfo("\u6b66\u5668\u5df2\u635f\u574f\uff01");
						}else{
							this.addDropInfo("\u5251\u7075\u8010\u4e45\u4e0d\u8db3\uff01");
						}
					}
				}else if(Common.isKeyPressed(22,true)||Common.isKeyPressed(21,true)){
				}
			}
			if(Common.isKeyPressed(12,true)){
				if(role.bActState==0)
					integrate();
			}else if(Common.isKeyPressed(14,true)){
				loadMiniMap();
			}else if(Common.isKeyPressed(9,true)){
				createGameMenu();
			}else if(Common.isKeyPressed(10,true)&&(isOpenAllStage||isDX)){
				createSMSShopMenu();
			}
		}
	}
	
	void integrate(){
		if(!role.isIntegrate){
			if(this.role.famulus!=null){
				// Integrating costs 10% of final durability with integer division, and the current
				// value must be strictly greater: final 250 costs 25 and needs at least 26.
				if(isDurabilityNonLossForever||isDurabilityNonLoss||role.famulus.iCurDurability>role.famulus.iFinalDurability*10/100){
					if(!(isDurabilityNonLossForever||isDurabilityNonLoss))
						role.famulus.iCurDurability-=role.famulus.iFinalDurability*10/100;
					role.act((byte)26);
					role.famulus.act((byte)4);
				}else{
					this.addDropInfo("\u5251\u7075\u8010\u4e45\u4e0d\u8db3\uff01");
				}
			}
		}else{
			role.act((byte)26);
			role.sHoldPoint=49;
			role.famulus.act((byte)5);
			role.famulus.transfer();
		}
	}
	
	void breakSkill(){
		if(!role.isIntegrate){
			// Durability is checked on the weapon when not integrated and on the famulus when
			// integrated.
			if(isDurabilityNonLossForever||isDurabilityNonLoss||role.equip.iCurDurability>0){
				role.act((byte)11);
			}else{
				addDropInfo("\u6b66\u5668\u5df2\u635f\u574f\uff01");
			}
		}else{
			if(isDurabilityNonLossForever||isDurabilityNonLoss||role.famulus.iCurDurability>0){
				role.act((byte)11);
			}else{
				addDropInfo("\u5251\u7075\u8010\u4e45\u4e0d\u8db3\uff01");
			}
		}
	}
	
	void script_criticalKill(boolean isCriticalKillEnd){
		role.isUseCriticalKillByScript=true;
		role.isCriticalKillEnd=isCriticalKillEnd;
		role.act((byte)22);
		// The script is paused so it waits for the finishing critical kill.
		if (isCriticalKillEnd) {
			script.pause();
		}
	}
}
