package com.fenroto.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.client.data.AttributeData;
import com.fenroto.client.data.EquipData;
import com.fenroto.common.Common;
import com.fenroto.common.Font;
import com.fenroto.common.Graphics;
import com.fenroto.common.StyledText;
import com.fenroto.common.Tool;
import com.fenroto.map.GameMap;
import com.fenroto.script.ScriptProcessor;
import com.ty.jl.R;
import java.util.Vector;

public class GameCanvas extends SurfaceView implements ScriptProcessor, SurfaceHolder.Callback{
	static EquipData[] equipDatas;
	static AttributeData roleData;
	private static byte optionData;
	
	/**游戏屏幕的宽度*/
	public static int SCREEN_WIDTH = 533;
	/**游戏屏幕的高度*/
	public static int SCREEN_HEIGHT = 320;	
	public static Font font;
	
	/**游戏当前的状态*/
	private byte bGameState;
	/**上一个游戏状态*/
	private byte bPreState;	
	private byte bOptionIndex;
	private byte bSystemIndex;
	private byte scrollInfoState;
	boolean isDurabilityToZero;
	byte bEffectCounter;
	private byte bCriticalCounter;
	private byte bCriticalDuration;
	
	int iPointerX;
	int iPointerY;
	byte bTurtorialState; 
	public int iViewMapX;
	public int iViewMapY;
	int iHPDecrement;
	
	/**加载进程分段计数*/
	private int iLoadingCounter;
	private int iLoadOverCounter;
	private int infoBarCount;
	private int scrollInfoCount;
	private int iScreenMoveTimes;
	private int iScreenMoveTotalTime;
	/**x轴上的移动速度*/
	private int iScreenMoveVX;
	/**y轴上的移动速度*/
	private int iScreenMoveVY;	
	
	/**主角是否在跑动*/
	boolean isRunning;
	public boolean isToURL;
	boolean isScreenMoving;
	boolean isLoadFinish;
	boolean isTimeIn;
	private boolean isDropItem;
	public boolean isAttackable;
	public boolean isDrawBossHpBar;
	public boolean isKeyLocked;

	private boolean isTalking;
	
	/**按键是否已松开*/	
	boolean isUpReleased;
	boolean isDownReleased;
	boolean isLeftReleased;
	boolean isRightReleased;
	boolean isOKReleased;

	public GameMap map;
	public Role role;
	Vector taskV;
	Bag bag;
	ActionSet sceneUIAS;
	StyledText tipST;
	
	private MyThread thread;//线程
	private Graphics g;

	private Paint paint;
	/**加载时显示的图片*/
	private Bitmap loadingImgs[];
	private ActionSet loadingAS;
	private String scrollInfo;
	private StyledText UIST;
	
	private DataAccess access;
	private String currentBGMusic;
	private Vector scrollInfoV;
	/**主角按住的键*/
	Vector keyV;
	private String[] loadString;
	private StyledText message;
	boolean isOpenSound;
	private Bitmap roleHPImg;
	private int[][] missionHortation;
	private String branchMissionTitle;
	private String branchMissionInfo;
	private StyledText[] dropInfo;
	private int[][] dropInfoCount;
	public static int FontWidth=Font.fontChinaW;
	public static int FontHeight=Font.fontChinaH;
	private int iGoldUnsaved;
	private int dirFrame;

	private void initAndroid(){
        if(paint==null){
        	paint=new Paint();
        	paint.setTextSize(18);
        }
        if(font==null){
        	font=Font.getFont(paint);
        }
        if(access==null){
        	access=new DataAccess();
        }		
        // Re-read after the font exists, since the static initialisers took these values at class
        // load.
        FontWidth=Font.fontChinaW;
        FontHeight=Font.fontChinaH;//中文字的高度
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The wrapper is created on the first draw and reused afterwards.
		if(g==null){
			g=new Graphics(canvas,paint,font);
		}
		canvas.save();
		draw(g);
		canvas.restore();
	}
	
	//游戏Canvas调用
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {	
			  // Without focus the view receives no key events.
			  this.setFocusable(true);
	          this.setFocusableInTouchMode(true);
	}
	//游戏Canvas调用
	public void surfaceCreated(SurfaceHolder holder) {
		thread = new MyThread(getHolder()); 
        thread.setFlag(true); 
        thread.start(); 
        // Music is not started in states 4 and 0.
        if(bGameState!=4&&bGameState!=0)
		  playMusic();
        System.out.println("surfaceCreated-------------------------------");
	}
	//游戏Canvas调用
	public void surfaceDestroyed(SurfaceHolder holder) {
		// join is retried until it returns without interruption, so the thread has stopped before
		// the surface is gone.
		boolean retry = true;  
        thread.setFlag(false);  
        while (retry) {  
            try {  
            	thread.join();
                retry = false;  
            } catch (InterruptedException e) {}  
        }  
        System.out.println("surfaceDestroyed-------------------------------");
	}
	
	/**
	 * While keys are locked, presses are dropped but releases are still processed.
	 */
	protected void keyPressed(int keyCode) {
		if(!isKeyLocked)
		   Common.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {	
		
		// Any single release clears every pressed state and marks all five keys released.
		// handleKeyReleased then drops all of them from keyV.
		Common.clearKeyPressedStates();
		Common.keyReleased(keyCode);
		isUpReleased=true;
		isDownReleased=true;
		isLeftReleased=true;
		isRightReleased=true;
		isOKReleased=true;
		dirFrame=-1;
	}

	protected void pointerPressed(int x, int y) {
		if(!isKeyLocked){
		  iPointerX = x;
		  iPointerY = y;
		}
	}

	/**
	 * -1 on both axes means no pointer is down.
	 */
	protected void pointerReleased(int x, int y) {
		iPointerX = -1;
		iPointerY = -1;
	}
        
	public void draw(Graphics g) {
		// The screen is cleared to black every frame. Overlay states draw the main menu behind
		// them when bPreState is 5, and the scene otherwise.
		g.setColor(0);
		g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);	
		switch(bGameState) {	
		case -1:
			drawCG(g);
			break;
		case 0:
			drawLogo(g);
			break;
        case 1:
        case 2:
        	if(bPreState==5)
        		drawMainMenu(g);
        	else
        		drawScene(g);
        	drawHelp(g);
        	break;
        case 3:
        	if(bPreState==5)
        		drawMainMenu(g);
        	else
        		drawScene(g);
        	drawGameSet(g);
        	break;
        case 4:
        	drawStartMusic(g);
        	break;
        case 5:
        	drawMainMenu(g);
        	break;
        case 7:
        	if(bPreState==5)
        		drawMainMenu(g);
        	else
        		drawScene(g);
            drawRecord(g);
            break;
        case 9:
        	drawLoading(g);
        	break;
        case 11:	
        case 12:
        case 13:
        case 20:
        case 22:	
        case 37:
        	drawScene(g);
        	if(bGameState==11)
        		drawChoice(g);
        	else if(bGameState==22)
        		drawGameOver(g);
        	else if(bGameState==37)
        		drawReturnValidate(g);
        	if(isTalking)
        	   drawTalk(g);
        	break;
        case 14:
        	drawScene(g);
        	drawEquipPreviewUI(g);
        	break;
        case 15:
        	drawScene(g);
        	drawShopUI(g);
	 		break;
        case 16:
        	drawNotify(g);
        	break;
        case 17:
        	if(bPreState==18)
        	{
        		drawScene(g);
        		drawGameMenu(g);
        	}
        	else if(bPreState==27)
        	{
        		drawScene(g);
        		drawReinforceUI(g);
        	}
        	else if(bPreState==28)
        	{
        		drawGameMap(g);
        	}
        	else if(bPreState==15)
        	{
        		drawScene(g);
        		drawShopUI(g);
        	}
        	else
        		drawScene(g);
        	drawMessage(g);
            break;
        case 18:
        	drawScene(g);
        	drawGameMenu(g);
            break;
        case 19:
        	if(bPreState==18)
        		drawGameMenu(g);
        	else if(bPreState==27)
            	drawReinforceUI(g);
        	else 
        		drawScene(g);
       		break;
        case 24:
        	drawMessageOnBlackScreen(g);
        	break;
        case 25:     //二次确认
        	drawExitValidate(g);
        	break;
        case 26:
        	drawMoreInfo(g);
        	break;
        case 27:
        	drawScene(g);
        	drawReinforceUI(g);
	 		break;
        case 28:
        	drawGameMap(g);
        	break;
        case 30:
        	drawWarning(g);
        	break;
        case 31:
        	drawScene(g);
        	drawSMSShop(g);
        	break;
        case 32:
        	drawScene(g);
        	drawSMSInfo(g);
        	break;
        case 34:
        	drawScene(g);
        	drawSMSWaiting(g);
        	break;
        case 35:
        	drawScene(g);
        	drawSMSConfirm(g);
        	break;
        case 36:
        	drawMiniMap(g);
        	break;
		}
		// Virtual keys are drawn on top of every state. The tip is drawn last, and only in
		// tutorial state 2.
		drawKey(g);//画虚拟键盘
		if(bTurtorialState==2)
			drawTip(g);
	}

	//游戏Canvas调用
	public void cycle() {
		// The durability effect advances one frame per cycle up to the frame count of action 2.
		// While it plays in state 12, the rest of the cycle is skipped.
		if(isDurabilityToZero){
			if(bEffectCounter<sceneUIAS.actionDatas[2].frameNum)
				bEffectCounter++;
			else
				isDurabilityToZero=false;
			if(getGameState()==12)
				return;
		}			
		// The counter runs up to the duration, then both are reset to 0, which ends the critical
		// effect.
		if(bCriticalDuration>0){
			if(bCriticalCounter<bCriticalDuration)
				bCriticalCounter++;
			else
			{
				bCriticalDuration=0;
				bCriticalCounter=0;
			}
		}
		if(iHPDecrement>0){
			// Bar drain speed is twice the HP per pixel of the HP bar image. For example, iFinalHP
			// 1000 on a 100 px wide image drains 10<<1 = 20 HP per cycle.
			int velocity=(role.iFinalHP/roleHPImg.getWidth())<<1;
			if(iHPDecrement>=velocity)
				iHPDecrement-=velocity;
			else
				iHPDecrement=0;
		}
		if(bTurtorialState==2 && tipST!=null){
			tipST.cycle();
		}
		switch(bGameState) {
		case -1:
			cycleCG();
	    	break;
		case 0:
			cycleLogo();	
	        break;
        case 1:
        case 2:
        	cycleHelp();
	        break;	        
    	case 4:
		    cycleStartMusic();
			break;
   	    case 5:
   	    	cycleMainMenu();
	  	    break;
		case 9:
			cycleLoad();
			break;
		case 11:
			cycleChoice();
			break;
		case 12:
			// While talking, scene logic is paused and only the sprites on screen are refreshed.
			if(!isTalking)
			{
				cycleScene();
			}
			else
				refreshSpriteInScreen();
			break;
		case 13:
			cycleScreenMove();
			break;
		case 14:
		case 15:
		case 27:
			if(UIST!=null)
				UIST.cycle();
			break;
		case 17:
			cycleMessage();
			break;			
		case 18:
			cycleGameMenu();
			break;
		case 19:
	        cycleSceneStay();
	        break;
		case 20:
			cycleScriptMovingSprite();
			break;
		case 22:
			cycleGameOver();
			break;
		case 24:
			cycleBlackScreenMessage();
			break;
		case 34:
			// A nonzero isSucceed means a reply has arrived. It is reset to 0 so the reply is
			// handled once.
			if(GameCenterEvent.isSucceed!=0)
			{
				smsSendOver();
				GameCenterEvent.isSucceed=0;
			}
			break;
		}
		cycleVibrate();
		cycleScrollInfo();
		cycleDropInfo();
		cycleScreenMoveByScript();
		cycleContorlledSpriteByScript();
		cycleStageInfo();
	}

	public void handleKeyPressed() {
		if(Common.isAnyKeyPressed())
		{    
			// A false response cancels the tutorial state and swallows the key press.
			if(isFalseResponse()){
				bTurtorialState=0;
				Common.clearKeyPressedStates();
				return ;
			}
			switch(bGameState) {//处理按键事件
			case -1:
				handleKey_CG();
				break;
			case 1:
			case 2:
				handleKey_Help();
				break;
			case 3:
				handleKey_GameSet();
				break;
			case 4:
				handleKey_StartMusic();
				break;
			case 5:
				handleKey_MainMenu();
	        	break;
			case 7:
				handleKey_ReadRecord();
				break;
			case 11:
				handleKey_Choice();
	    	    break;
			case 12:
				handleKey_Scene();
				break;
			case 14:
				handleKey_Preview();
				break;
			case 15:
				handleKey_Shop();
				break;
			case 17:
				handleKey_Message();
				break;
			case 18:
				handleKey_GameMenu();
				break;
			case 22:
				handleKey_GameOver();
				break;
			case 24:
				handleKey_BlackScreenMessage();
				break;
			case 25:
				if(Common.isKeyPressed(9,true))
				{
					bGameState=26;
				}
				// Both keys are checked in turn, so key 10 is still tested after key 9 has moved
				// to state 26.
				if(Common.isKeyPressed(10,true)){
					bOptionIndex=0;
					bGameState=5;
				}
				break;
			case 26:
				if(Common.isKeyPressed(9,true))
				{		
					// isToURL is set before exit so the exit path can read it.
					isToURL=true;
					exit();
				}
				if(Common.isKeyPressed(10,true))
				{
					exit();	
				}
				break;
			case 27:
				handleKey_Reinforce();
				break;
			case 28:
				handleKey_map();
				break;
			case 31:
				handleKey_SMSShop();
				break;
			case 32:
				handlekey_SMSInfo();
				break;
			case 35:
				handlekey_SendConfirm();
				break;
			case 36:
				handleKey_MiniMap();
				break;
			case 37:
				if(Common.isKeyPressed(9,true))
				{
					bSystemIndex=0;
					// Game resources are freed before the main menu resources are loaded.
					releaseGameRes();
					loadMainMenuRes();
				}
				if(Common.isKeyPressed(10,true))
				{
					returnPreState();
				}
				break;
			}
			// A key press while the tutorial tip is shown dismisses it and clears the pressed keys
			// after dispatch.
			if(bTurtorialState==2)
			{
				bTurtorialState=0;
				Common.clearKeyPressedStates();
			}
		}
	}
	public void handleKeyReleased() {
		if(bGameState==12)
		{
			if(isUpReleased)
			{
				isUpReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==0){
						keyV.removeElementAt(i);
					}	
				}
			}
			if(isDownReleased)
			{
				isDownReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==1){
						keyV.removeElementAt(i);
					}	
				}
			}
			if(isLeftReleased)
			{
				isLeftReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==2){
						keyV.removeElementAt(i);
					}	
				}
			}
			if(isRightReleased)
			{
				isRightReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==3){
						keyV.removeElementAt(i);
					}	
				}
			}
			if(isOKReleased)
			{
				isOKReleased=false;
				for(int i=0;i<keyV.size();i++){
					byte keyPoint=((Byte)keyV.elementAt(i)).byteValue();	
					if(keyPoint==4){
						keyV.removeElementAt(i);
					}	
				}
			}
			isRunning=false;
			// isRunning is set only when the last element of keyV is below 4, meaning the most
			// recent held key is a direction. An empty keyV leaves it false.
			for(int i=0;i<keyV.size();i++){
				byte keyPoint=((Byte)keyV.lastElement()).byteValue();
				if(keyPoint<4){
					isRunning=true;
					break;
				}
			}		
			// Once no direction is held, act 1 falls back to act 0.
			if(!isRunning&&role.bActID==1)
			{
				role.act((byte)0);
			}
		}	
	}

	public static void clearUpMemory( Graphics g) {
	}
	public void playMusic(){
		// Sound plays only when it is switched on and optionData is above 0. currentBGMusic must
		// be set before this is called. A name that matches no entry leaves id at 0.
		if(isOpenSound&&optionData>0){
			int id=0;
			if(currentBGMusic.equals("/cover.mid"))
				id=R.raw.cover;
			else if(currentBGMusic.equals("/alone.mid"))
				id=R.raw.alone;
			else if(currentBGMusic.equals("/0.mid"))
				id=R.raw.zero;
			else if(currentBGMusic.equals("/1.mid"))
				id=R.raw.one;
			else if(currentBGMusic.equals("/2.mid"))
				id=R.raw.two;
			else if(currentBGMusic.equals("/3.mid"))
				id=R.raw.two;
			else if(currentBGMusic.equals("/4.mid"))
				id=R.raw.four;
			else if(currentBGMusic.equals("/5.mid"))
				id=R.raw.two;
			JL01Activity.activity.playBgMusic(id);
		}
	}
	void playSound(int soundIndex){
		if(isOpenSound&&optionData>0){
			JL01Activity.activity.palyEffSound(soundIndex,1);
		}
	}
	void playSound(){
		switch(role.bActID)
		{
		case 7:
		case 8:
		case 9:
		case 10:
			// Acts 7 to 10 play sound 0 only on frame 0, once per pass of the animation.
			if(role.iCurFrameIndex==0)
				playSound(0);
			break;
		}
	}
	private void startLoading(){
		// Map resources are released before leaving state 28. The state is set directly, so
		// bPreState is left unchanged.
		if(bGameState==28){
			releaseGameMapRes();
		}
		bGameState=9;
		isLoadFinish=false;
		iLoadingCounter=0;
		iLoadOverCounter=2;

        // The last image of the loading action is replaced with a randomly chosen loading picture.
        loadingAS.images[loadingAS.images.length-1]=loadingImgs[Tool.getNextRnd(0, 4)];
        (new LoadingCycle(this.getHolder())).start();
        message=new StyledText(loadString[Tool.getNextRnd(0, loadString.length)],SCREEN_WIDTH-30,100,FontHeight/3,0,font);
        message.setLineCenter();
	}
	
	/**
	 * Loading starts first so the table reads in startGame run behind the loading screen. The bag,
	 * role and starting equipment must exist before start.s runs.
	 */
	private void newGame() {
    	startLoading();	
    	startGame();    	
		bag=new Bag();
		bag.iMoney+=iGoldUnsaved;
		initRole((short) 1);
		bag.addEquip(new Equip(equipDatas[0],0,true));
		role.updateEquipment(((Equip)bag.equipV.elementAt(0)));
		script_call("start.s", false);
	}
	private void startGame(){
	    try
		{
	    	readRoleAttribute("/role.tbd");
	    	readFamulusAttribute("/ego.tbd");
		    readSpriteBaseData("/action/sprite.tbd");
		    readEnemyAttribute("/enemybase.tbd");
		    readEnemyData("/enemy.tbd");
		    readEquipMentData("/equip.tbd");
		    readPropData("/item.tbd");
		    readSkillData("/skill.tbd");
		    initDatas();//初始化游戏数据
		    releaseMainMenuRes();
    	    loadGameRes();			
    	    readRecordNames("TheSoulOfTheSwordTitle");
		} catch(Exception e) {
			e.printStackTrace();
			Tool.reportException(e);
		}
	}
	private void exit() {
		JL01Activity.activity.exitGame();
	}
      
	/**游戏开始前初始化相关数据*/
	private void initDatas() {
		// Rows 0 and 1 hold x positions and countdowns for the three drop lines.
		for(int i=0;i<3;i++){
			dropInfoCount[0][i]=0;
			dropInfoCount[1][i]=0;
		}
		isTimeIn=false;
		scrollInfoV.removeAllElements();
		
		isAttackable=false;
		isDrawBossHpBar=false;
		isDropItem=true;
		taskV=new Vector(5);
		bTurtorialState=0;
		branchMissionTitle="";
		branchMissionInfo="";
		for(int i=0;i<missionHortation.length;i++){
			for(int j=0;j<missionHortation[i].length;j++){
				// -1 marks an empty reward slot.
				missionHortation[i][j]=-1;
			}
		}
	}
	
	public byte getGameState() {
		return bGameState;
	}
    /**
     * Only one level is kept. bPreState stays as it was, so a second call changes nothing.
     */
    public void returnPreState(){
    	bGameState=bPreState;
    }
	/**普通状态下设置游戏当前的状态*/
	public void setGameState(byte state) {
		if(bGameState!=state){
			bPreState = bGameState;
			bGameState = state;
 		}
	}	
    
	private void initRole(short level) {
		role=new Role(roleData,level);
		role.initData();
		addMapElement(role);
	}
	private void setRoleLevel(int level) {	
		role.sLevel=(short)level;
		role.initData();
		role.updateAttribute(true);
	}
	
	void addScrollInfo(String scrollInfo){
		//若bar未初始化,直接初始化;
		//若已初始化且info与当前不同,加入队列
		if(this.scrollInfo==null)
			initScrollInfoBar(scrollInfo);
		else if(!this.scrollInfo.equals(scrollInfo))
			scrollInfoV.addElement(scrollInfo);
	}

	private void initScrollInfoBar(String scrollInfo) {
		scrollInfoState=1;
		infoBarCount=0;
		scrollInfoCount=0;
		this.scrollInfo=new String(scrollInfo);
	}
	
	void cycleScreenMoveByScript() {
		if(isScreenMoving)
		{
			// The view moves by the velocity once per cycle for iScreenMoveTotalTime cycles. For
			// example, VX 4 over 10 cycles moves 40 px.
			if(iScreenMoveTimes<iScreenMoveTotalTime)
			{
				iScreenMoveTimes++;
				iViewMapX+=iScreenMoveVX;
		 		iViewMapY+=iScreenMoveVY;
		 		map.setViewPosInMap(iViewMapX,iViewMapY);
			}
			else
				isScreenMoving=false;
		}
	}
	void cycleDropInfo(){
		for(int i=0;i<3;i++){
			if(dropInfo[i]!=null)
			{
				// Row 0 of dropInfoCount is the x position and row 1 is a countdown. With a 533 px
				// screen and text 100 px wide, the text slides left 10 px per cycle while x >=
				// 440. It is then pinned at 430, and row 1 counts down to 0.
				if(dropInfoCount[0][i]>=SCREEN_WIDTH-dropInfo[i].getWidth()+7)
					dropInfoCount[0][i]-=10;
				else{
					dropInfoCount[0][i]=SCREEN_WIDTH-dropInfo[i].getWidth()-3;
					if(dropInfoCount[1][i]>0)
						dropInfoCount[1][i]--;
				}
			}
		}
	}
	
	void setCriticalEffect(int duration){
		// The cast to byte keeps only durations up to 127.
		bCriticalDuration=(byte)duration;
		setVibrate(4, Tool.getNextRnd(0, 1));
		playSound(1);
	}
	void setReducedHP(int reducedHP){
		iHPDecrement=reducedHP;
	}
}
