package com.fenroto.client;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenroto.action.ActionSet;
import com.fenroto.common.Common;
import com.fenroto.common.Graphics;
import com.fenroto.common.Tool;
import com.fenroto.script.ScriptProcessor;

/**
 * Touch rectangles and draw points are fixed pixel values worked out from SCREEN_WIDTH and
 * SCREEN_HEIGHT; nothing here scales them to the real surface size.
 */
public class GameCanvas extends SurfaceView implements
SurfaceHolder.Callback,ScriptProcessor
{
    /**
     * initButtons reads these when it runs, so changing them afterwards does not move the keys
     * until the layout is built again.
     */
    public static int SCREEN_WIDTH = 533;
    public static int SCREEN_HEIGHT = 320;
    private int OPTION_WIDTH;
    private int OPTION_HEIGHT;
    public Role role;
	private ActionSet dirSet;
	private byte scriptState;
	private byte bPreState;
	
    /**
     * One row per key, {x, y, width, height}; the row index is the key number, so the fire key is
     * row 4 and curKey compares against it.
     */
    private final int[][]    DIR_KEY_POSITION;
    private int miniMapX;
    private int miniMapY;
    private int fireX;
    private int fireY;
    private int skillX;
    private int skillY;
    private int bengX;
    private int bengY;
    private int killX	;
    private int killY;
    private ActionSet killSet;
    private int menuButtonX;
    private int menuButtonY;
    private  int iMainMenuX;
    private int iMainMenuY;
    private Bitmap fireKey0,fireKey1;
    private Bitmap menuKey0,menuKey1;
    private Bitmap mapKey0,mapKey1;
    private Bitmap backKey0,backKey1;
    private Bitmap skillKey0,skillKey1;
    private Bitmap bengKey0,bengKey1;
    private Bitmap killKey;
    private int curKey;//touched key 
    private byte   bGameState;
    
    private int dirX;
	private int dirY;
	private int dirFrame;
    /*
     * Lays out the touch rectangles {x, y, width, height} of the on-screen keys
     * and the centre points the key images are drawn at.
     */
    private void initButtons() {
        // Every write uses i modulo the array length, so an array with fewer than 24 rows wraps
        // and later keys overwrite earlier rows instead of throwing.
        int i = 0;
        int w, h;
        
        // W is the width one key button.
        w = 50;
        h = 40;
        
        // Direction pad: up.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 26;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 3 * h - 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        i++;
        
        // Direction pad: down.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 26;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - h-1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        i++;
        
        // Direction pad: left.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 2 * h-1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        i++;
        
        // Direction pad: right.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 71;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 2 * h-1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        i++;
        
        // The pad is one image drawn at its centre: x = 26 + 70/2 = 61, y = 199 + 40*3/2 = 259,
        // the vertical middle of the left and right rows (239 + 20).
        dirX = DIR_KEY_POSITION[0][0] + DIR_KEY_POSITION[0][2]/2;
        dirY = DIR_KEY_POSITION[0][1] + DIR_KEY_POSITION[0][3]*3/2;
        
        
        // Fire key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - 1 - 70;
        // At 533x320 this gives x 462, y 254, so the image is centred at 497, 284.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 1- 60-5;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 60;
        fireX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2]/2;
        fireY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3]/2;
        i++;
        h = 40;
        // Skill key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - 1-1-70-h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT-1 - h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        // The +20 is half of h = 40, so it gives the centre only while these keys stay 40 square.
        skillX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 20;
        skillY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 20;
        i++;
        
        
        // Beng key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - 3 - 70-30;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT-2-60-h -5;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        bengX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 20;
        bengY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 20;
        i++;
        
        // Kill key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - h - 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT-3  - 60-h-5;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        killX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 20;
        killY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 20;
        i++;
        

        w = 50;
        h = 50;
        // Menu key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - w * 2 - 2;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        // The +25 is half of the 50 px key size set just above.
        menuButtonX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 25;
        menuButtonY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 25;
        i++;
        // Mini map key, also used as the back key.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = SCREEN_WIDTH - w - 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        miniMapX = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] + 25;
        miniMapY = DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] + 25;
        i++;
        h = 40;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = 140;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 120;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        i++;
        // (533 - 320) >> 1 = 106 centres a 320-wide band; y = 160 + 120 - 40 + 10 = 250.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 320) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT / 2 + 120 - h + 10;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 60;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 30;
        i++;
        // This row is placed from the previous row's x: 106 + 320 - 40 - 20 = 366.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = DIR_KEY_POSITION[i - 1][0] + 320 - h - 20;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT / 2 + 120 - h + 10;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 60;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 30;
        h = 50;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 240) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 100;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        i++;
        // 146 + 240 - 50 - 50 = 286, so this 100-wide key ends at 386, the right edge of the 240
        // band that starts at 146.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = ((SCREEN_WIDTH - 240) >> 1) + 240 - h - h;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT - 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 100;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        // Main menu option area and the arrows on both sides of it.
        iMainMenuX += 10;
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = iMainMenuX;
        // The touch area reaches 10 px above and below the option itself.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = iMainMenuY - 10;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = OPTION_WIDTH;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = OPTION_HEIGHT + 20;
        w = 70;
        i++;
        // The 70-wide arrows sit flush against the option area's left and right edges and reach 20
        // px above and below it.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = iMainMenuX - 70;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = iMainMenuY - 20;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = OPTION_HEIGHT + 40;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = iMainMenuX + OPTION_WIDTH;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = iMainMenuY - 20;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = OPTION_HEIGHT + 40;
        
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 320) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = 82;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 320;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 76;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 320) >> 1;
        // Two stacked 320x76 rows at y 82 and 162, with 4 px between them.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = 82 + 80;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 320;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 76;
        
        w = 80;
        h = 70;
        i++;
        // (533 - 100) >> 1 - 80 = 136 and (533 + 100) >> 1 = 316: two 80x70 keys with a 100 px gap
        // between them.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = ((SCREEN_WIDTH - 100) >> 1) - 80;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = ((SCREEN_WIDTH + 100) >> 1);
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = w;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = h;
        
        i++;
        // This row fills exactly that gap, x 216 to 316, and the next row starts where it ends, at
        // y 200.
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 100) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = SCREEN_HEIGHT >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 100;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 40;
        
        i++;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][0] = (SCREEN_WIDTH - 100) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][1] = (SCREEN_HEIGHT + 80) >> 1;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][2] = 100;
        DIR_KEY_POSITION[i % DIR_KEY_POSITION.length][3] = 50;
    }
    // draw the virtual key board 
    private void drawKey(Graphics g) {
    	 // In these states, and in states 1, 2 and 3 when coming from 5, the pad and fire key are
    	 // not drawn.
    	 if (bGameState == 0||bGameState == 9||bGameState == -1||bGameState ==4||
        		bGameState ==5||(bGameState ==7&&bPreState==5)) {
         }
		else if(bGameState == 1||bGameState ==2||
				(bGameState ==3&&bPreState==5)) {
        }else {
	        // dirSet and the key images come from loadKeyRes, so that has to run before the first
	        // draw. A negative dirFrame shows frame 0; otherwise the frame is shifted by one,
	        // which keeps frame 0 for the idle pad.
	        dirSet.drawFrame(g, dirFrame < 0 ? 0 : dirFrame+1, dirX, dirY);
	        // The pressed image shows for a touch on row 4 or for the OK key.
	        if (curKey!=4 && !Common.isOKPressed(false)) 
	        	g.drawImage(fireKey0, fireX, fireY, 3);
	        else g.drawImage(fireKey1, fireX, fireY, 3);
        }
        
        // These keys are drawn only in states 12, 17 and 18, and only while scriptState is 0.
        if ((bGameState == 12 ||bGameState==18||bGameState==17) && scriptState == 0) {
	        if (Common.isKeyPressed(18, false)) 
	            g.drawImage(skillKey1, skillX, skillY, 3);
	        else
	        	g.drawImage(skillKey0, skillX, skillY, 3);
	        
	        if (Common.isKeyPressed(20, false)) 
	            g.drawImage(bengKey1, bengX, bengY, 3);
	        else
	        	g.drawImage(bengKey0, bengX, bengY, 3);
	        
	        if (Common.isKeyPressed(14, false)) 
	            g.drawImage(mapKey1, miniMapX, miniMapY, 3);
	        else
	          	g.drawImage(mapKey0, miniMapX, miniMapY, 3);
	        
	        if (Common.isKeyPressed(9, false)) 
	            g.drawImage(menuKey1, menuButtonX, menuButtonY, 3);
	        else
	           	g.drawImage(menuKey0, menuButtonX, menuButtonY, 3);
	        
	        g.drawImage(killKey, killX, killY, 3);

	        // the kill key is animated once the role's EP is full
	        if(role.sEP == 2000)
	        	killSet.drawFrameCycle(g, 0, Tool.countTimes, killX, killY);
        }
        
        // This is drawn after the map key at the same centre, so in state 18, which both checks
        // accept, the back image covers the map key.
        if(bGameState !=12 && 
        		(bGameState ==36||bGameState ==2||bGameState ==11||bGameState ==1||bGameState==18||
        		bGameState ==7||bGameState == 27||bGameState==3||bGameState ==15||bGameState ==23
        		||bGameState ==22))
        	if (Common.isKeyPressed(10, false)) 
	            g.drawImage(backKey1, miniMapX, miniMapY, 3);
	        else
	        	g.drawImage(backKey0, miniMapX, miniMapY, 3);
        
    }
    
    /*		Loads the key images on first use		*/
    private void  loadKeyRes()
	{
		// Only fireKey0 is tested, so the whole set is loaded as one group the first time fireKey0
		// is still null.
		if(fireKey0==null){
			fireKey0 = Tool.loadPImage("key/c_02.p");
			fireKey1 = Tool.loadPImage("key/c_12.p");
			menuKey0 = Tool.loadPImage("key/c_06.p");
			menuKey1 = Tool.loadPImage("key/c_16.p");
			mapKey0 = Tool.loadPImage("key/c_07.p");
			mapKey1 = Tool.loadPImage("key/c_17.p");
			backKey0 = Tool.loadPImage("key/c_08.p");
			backKey1 = Tool.loadPImage("key/c_18.p");
			skillKey0 = Tool.loadPImage("key/c_03.p");
			skillKey1 = Tool.loadPImage("key/c_13.p");
			bengKey0 = Tool.loadPImage("key/c_04.p");
			bengKey1 = Tool.loadPImage("key/c_14.p");
			killKey = Tool.loadPImage("key/c_05.p");
			// The pad's frames are taken from two image sheets. killSet cycles with
			// Tool.countTimes in drawKey.
			dirSet = ActionSet.createActionSet("key/c_00.n",
					new Bitmap[]{Tool.loadPImage("key/c_00.p"),Tool.loadPImage("key/c_01.p")});
			killSet = ActionSet.createActionSet("key/c_15.n",
					new Bitmap[]{Tool.loadPImage("key/c_15.p")});
			
		}
	}
}
