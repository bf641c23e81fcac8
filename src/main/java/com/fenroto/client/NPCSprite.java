/*
 * Drives one map sprite: either an NPC animated from loaded action data, or a dropped prop or gold
 * item with no action resources. cycle advances the face animation and then either steps action
 * frames or runs the drop item's timed life. That life is a rise-and-fall toss, then homing toward
 * GameCanvas.instance.role until pickup. Changing action or frame goes through getCurActionData,
 * so curAction, curFrame and the velocity stay in step. draw and isInScreen use the same
 * map-to-screen offsets and mirror the frame bounds when facing right.
 */
package com.fenroto.client;

import com.fenroto.client.data.SpriteBaseData;
import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;

public class NPCSprite extends Sprite{
	public int iPateId = -1;
    private byte bMoveSpeed;
    int iShowTimeCount;
    Object item;
    private byte bDropSpeed;
    private byte bMaxDropSpeed;
    byte bDropDir;
    boolean isDrop;
    boolean isDropOver;
    /* 主要记录npc的方向
	 * 0:面向左
	 * 1 :面向右
	 * 2.3 上下方向
	 */
	public byte bInitDir;
	SpriteBaseData data;

    // 掉落物品（道具或金币）的构造器
    public NPCSprite(int id,byte type,int mx,int my,byte moveSpeed,byte dropSpeed,int showTime,byte dropDir,Object item){		                
		// Dropped items ignore map blocking and sit on layer 2. bDropSpeed is used up by the toss,
		// while bMaxDropSpeed keeps the starting value for the fall.
		isCheckMapBlock=false;
		
		ID=id;
		bType=type;
		iLayerIndex=2;
		
		iMapX=mx;
		iMapY=my;
		
		iShowTimeCount=showTime;
		this.item=item;
		
		bMoveSpeed=moveSpeed;
		bDropSpeed=dropSpeed;
		bMaxDropSpeed=dropSpeed;
		bDropDir=dropDir;
	}
	
	// 根据NPC数据创建带动作资源的精灵
	public NPCSprite(int id,SpriteBaseData npcData,int mx,int my){		
		// actionSet is read right after loadRes, so the first action and the foot size come from
		// the loaded resources; initAct then starts the stand action.
		isCheckMapBlock=true;
		ID=id;
		initData(npcData,mx,my);
		loadRes(npcData);
		curAction=actionSet.actionDatas[0];
		
		iFootWidth=actionSet.footWidth;
		iFootHeight=actionSet.footHeight;
		
		initAct();
	}
	
	public void initData(SpriteBaseData npcData,int mx,int my){
		data=npcData;
		bType=npcData.bType;
		iSortID=data.sortID;
		iMapX=mx;
		iMapY=my;
		iBornMapX=mx;
		iBornMapY=my;
	}
	
	/**
	 * Once freed, actionSet is null, so draw skips the sprite unless it is a drop item.
	 */
	public void freeSprite(){
		if(actionSet!=null){
			actionSet.releasImg();
			actionSet=null;
		}
	}
	
	public void initAct(){
		iCurFrameIndex=0;
		bActID=ACT_STAND;
		bActState=STATE_NORMAL;
		getCurActionData();
	}
	
	public void move(){
		iMapX+=iCurVx;
		iMapY+=iCurVy;
	}
	
	public void move(int vx,int vy){
		iMapX+=vx;
		iMapY+=vy;
	}
	
	/**
	 * bPreDir remembers the last horizontal direction (values below 2), so turning up or down
	 * keeps the sprite facing the way it last faced sideways.
	 */
	public void setDir(byte dir){
		if(bCurDir<2){
			bPreDir=bCurDir;
		}
		bCurDir=dir;
		if(bCurDir<2){
			isFaceToTheRight=bCurDir==DIR_RIGHT;
		}
		else{
			isFaceToTheRight=bPreDir==DIR_RIGHT;
		}
	}
	public void setInitDir(byte dir){
		bInitDir=dir;
	}
	
	public void setPateId(int id){
		iPateId = id;
	}
	public void getCurActionData(){
		iCurActionID=bActID;
		getCurData();
		getCurVxVy();
	}
	/**
	 * Exceptions are printed and swallowed; if the frame lookup fails, curFrame keeps its previous
	 * value.
	 */
	public void getCurData(){		
		try{
		curAction=actionSet.actionDatas[iCurActionID];
		curFrame=actionSet.frameDatas[curAction.frameID[iCurFrameIndex]];
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Running up or down moves straight by iMoveSpeed. Otherwise the frame's iVx is negated when
	 * facing right and kept when facing left: iVx 3 gives vx -3 facing right and 3 facing left. vy
	 * is taken from iVy as is.
	 */
	public void getCurVxVy(){
		if(bCurDir==DIR_UP&&bActID==ACT_RUN){
			iCurVx=0;
			iCurVy=-iMoveSpeed;
		}
		else if(bCurDir==DIR_DOWN&&bActID==ACT_RUN){
			iCurVx=0;
			iCurVy=iMoveSpeed;
		}
		else{
			iCurVx=-curAction.iVx[iCurFrameIndex]*(isFaceToTheRight?1:-1);
	    	iCurVy=curAction.iVy[iCurFrameIndex];
		}
	}
	//循环动作
    public void cycleAction(){
    	// Frames advance only while isSpriteAnimate is false, and isKeepFrame refreshes the same
    	// frame. At the last frame, a drop equip switches from stand to run once and then loops
    	// run. Normal stand and run loop from frame 0, and any other action falls back to stand
    	// through initAct.
    	if(!isSpriteAnimate){
    		if(isKeepFrame){
    			getCurData();
    		}
    		else if(iCurFrameIndex<curAction.frameNum-1){
    			iCurFrameIndex++;
    			getCurActionData();
    		}
    		else if(bType==TYPE_DROP_EQUIP){
    			if(bActID==ACT_STAND){
    				bActID=ACT_RUN;
    				iCurFrameIndex = 0;
    				getCurActionData();
    			}else{
    				iCurFrameIndex=0;
    				getCurActionData();
    			}
    		}
    		else{//不断循环走动画
    			if(bActState==STATE_NORMAL){
    				iCurFrameIndex=0;
    				getCurActionData();
    			}
    			else{
    				initAct();
    			}
    		}
    	}
    }
    
    public void cycle(){
    	if(!isInvisible){
    		//刷新脸谱动画，并判断脸谱动画是否播放完毕
    		if(iFaceDuration>0){
    			if(iFaceFrameIndex<iFaceDuration){
    				iFaceFrameIndex++;
    			}
    			else{
    				iFaceFrameIndex=0;
    				iFaceDuration=0;
    			}
    		}
    		
    		// iShowTimeCount drops by one per cycle. While it is 260 or more the toss runs, below
    		// 260 the item homes in on the role, and at 0 it dies unpicked.
    		if(bType==TYPE_DROP_ITEM){
    			if(iShowTimeCount>0){
    				if(iShowTimeCount<260){
    					// 向角色移动，到达后被拾取
    					boolean isMoveOnX=false;
    					boolean isMoveOnY=false;
    					// Each axis steps by bMoveSpeed toward the role until it lies inside a
    					// band. The band runs from the role position minus the speed to the role
    					// position plus the foot size plus the speed. Pickup needs both axes
    					// settled in the same cycle.
    					if(iMapX<=GameCanvas.instance.role.iMapX-bMoveSpeed){
    						iMapX+=bMoveSpeed;
    					}
    					else if(iMapX>GameCanvas.instance.role.iMapX+GameCanvas.instance.role.iFootWidth+bMoveSpeed){
    						iMapX-=bMoveSpeed;
    					}
    					else{
    						isMoveOnX=true;
    					}
    					
    					if(iMapY<=GameCanvas.instance.role.iMapY-bMoveSpeed){
    						iMapY+=bMoveSpeed;
    					}
    					else if(iMapY>GameCanvas.instance.role.iMapY+GameCanvas.instance.role.iFootHeight+bMoveSpeed){
    						iMapY-=bMoveSpeed;
    					}
    					else{
    						isMoveOnY=true;
    					}
    					if(isMoveOnX&&isMoveOnY){
    						isDead=true;
    						GameCanvas.instance.getItem(item);
    					}
    				}
    				else{
    					// 掉落动画：先上升再下落，同时横向偏移
    					if(!isDropOver){
	    					if(!isDrop){
	    						// With dropSpeed 8, the rise steps are 8, 6, 4, 2, a lift of 20;
	    						// speed reaches 0 and isDrop flips. The fall steps are 2, 4, 6, 8,
	    						// a drop of 20; then 8 exceeds max minus 2 and isDropOver ends the
	    						// toss. The map-edge checks only skip a step that would cross an
	    						// edge.
	    						if(bDropSpeed>1){
	        						if(iMapY>=bDropSpeed){
	        							iMapY-=bDropSpeed;
	        						}
	        						bDropSpeed-=2;
	        					}
	        					else{
	        						isDrop=true;
	        					}
	    					}else{
	    						if(bDropSpeed<=bMaxDropSpeed-2){
	    							bDropSpeed+=2;
	    							if(iMapY<=GameCanvas.instance.map.sMapHeight-bDropSpeed){
		    							iMapY+=bDropSpeed;
		    						}
	    						}else{
	    							isDropOver=true;
	    						}
	    	
	    					}
	    					// A horizontal drift of 2 per cycle runs through both phases until
	    					// isDropOver and stops short of the map edges.
	    					if(bDropDir==DIR_LEFT){
	    						if(iMapX>1){
	    							iMapX-=2;
	    						}
	    					}else if(bDropDir==DIR_RIGHT){
	    						if(iMapX<GameCanvas.instance.map.sMapWidth-1){
	    							iMapX+=2;
	    						}
	    					}
	    				}
    				}
    				iShowTimeCount--;
    			}
    			else{
    				isDead=true;
    			}
    		}
    		else{
    			cycleAction();
    		}
    	}
    }
    
    /**
     * Repeating the current action is ignored, so its frame is not reset. Stand and run are normal
     * looping states; anything else becomes STATE_OTHER and returns to stand when it finishes in
     * cycleAction.
     */
    public void act(byte act){
    	if(bActID!=act){
    		bActID=act;
    		iCurFrameIndex=0;
    		if(bActID==ACT_STAND||bActID==ACT_RUN){
    			bActState=STATE_NORMAL;
    		}
    		else{
    			bActState=STATE_OTHER;
    		}
    		getCurActionData();
    	}
    }

    public void draw(Graphics g,int viewMapX,int viewMapY,int dx,int dy){
    	if(actionSet!=null){
			int drawX=iMapX-viewMapX+dx;
			int drawY=iMapY-viewMapY+dy;
        	try {
        		actionSet.drawFrame(g, curFrame, drawX, drawY, isFaceToTheRight);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("NPCID="+ID);
			}
			if(iFaceDuration>0){
				// Subtraction binds tighter than >>, so the face icon is centred on the foot
				// width. It is raised twice the face foot height above the frame's top edge.
				int bx=drawX+(iFootWidth-GameCanvas.faceAS.footWidth>>1);
				int by=curFrame.edgeRect.y+drawY-(GameCanvas.faceAS.footHeight<<1);
				GameCanvas.faceAS.drawFrameCycle(g, iFaceIndex, iFaceFrameIndex, bx, by);
			} else if(iSignIndex>=0){
				// A quest marker (script x76) loops that face action in the same place until it
				// is set back to -1.
				GameCanvas.faceAS.drawFrameCycle(g, iSignIndex, Tool.countTimes, drawX+(iFootWidth-GameCanvas.faceAS.footWidth>>1), curFrame.edgeRect.y+drawY-(GameCanvas.faceAS.footHeight<<1));
			}
		}
		else if(bType==TYPE_DROP_ITEM){
			int drawX=iMapX-viewMapX+dx;
			int drawY=iMapY-viewMapY+dy;
			if(item instanceof Prop){
    			Prop prop=(Prop)item;
				Tool.drawClipImage(g, GameCanvas.instance.iconBGImg[prop.data.bType],drawX-2, drawY-2, 0,0, GameCanvas.ICON_BG_WIDTH, GameCanvas.ICON_BG_HEIGHT);
    			Tool.drawRegion(g, GameCanvas.instance.propIconImg, prop.data.bID*GameCanvas.ICON_WIDTH, 0, GameCanvas.ICON_WIDTH, GameCanvas.ICON_HEIGHT, 0, drawX, drawY);
    		}
    		else{
				// Any item that is not a Prop is drawn as the whole gold image.
				Tool.drawRegion(g, GameCanvas.instance.goldImg, 0, 0, GameCanvas.instance.goldImg.getWidth(), 
						GameCanvas.instance.goldImg.getHeight(), 0, drawX, drawY);
    		}
		}
    }
    
    @Override
	public boolean isInScreen(int viewMapX,int viewMapY,int viewWidth,int viewHeight){
    	boolean isIn;
    	// Drop items test an icon-sized box at their map position.
    	if(bType==TYPE_DROP_ITEM){
    		isIn=Tool.isRectIntersected(iMapX,iMapY,GameCanvas.ICON_WIDTH,GameCanvas.ICON_HEIGHT,viewMapX,viewMapY,viewWidth,viewHeight);
    	}
    	else{
    		int x=curFrame.edgeRect.x;
    		if(isFaceToTheRight){
    			// Facing right mirrors the frame bounds about the foot width: edge x -5, width 40
    			// and foot 20 give x -15.
    			x=-curFrame.edgeRect.x-curFrame.edgeRect.width+iFootWidth;
    		}
    		isIn=Tool.isRectIntersected(iMapX+x,iMapY+curFrame.edgeRect.y,curFrame.edgeRect.width,curFrame.edgeRect.height,viewMapX,viewMapY,viewWidth,viewHeight);
    	}
		return isIn;
    }
    
    /**
     * Turns toward the point only when the horizontal distance from the foot centre exceeds the
     * vertical one. Mostly vertical offsets, or an equal x, leave the direction unchanged.
     */
    public void setDir(int mx,int my){
    	int fcx=iMapX+(iFootWidth>>1);
    	int fcy=iMapY+(iFootHeight>>1);
		if(fcx>mx){
			if(Math.abs(mx-fcx)>Math.abs(my-fcy)){
				setDir(DIR_LEFT);
			}
		}
		else{
			if(Math.abs(mx-fcx)>Math.abs(my-fcy)){
				setDir(DIR_RIGHT);
			}
		}
	}
}
