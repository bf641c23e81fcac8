/*
 * Wraps an Android Canvas, one shared Paint and a Font behind an anchor-based API for text,
 * images, lines and rectangles. Colours set here live on that Paint and persist for later text and
 * shape calls, while bitmaps are drawn without it. Each setClip saves canvas state and needs a
 * matching restore.
 */
package com.fenroto.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/** for draw 
 * 1.Canvas:clipRect
 * 2.Matrix:setRotate
 * **/
public class Graphics implements Transfer{
	
	/**
	 * Anchor bits; the combined anchors are their sums, e.g. LT = TOP 16 + LEFT 4 = 20 and HV =
	 * HCENTER 1 + VCENTER 2 = 3.
	 */
	public static final int BASELINE=64;
	public static final int BOTTOM=32;
	public static final int TOP=16;
	public static final int HV=3; //水平中分，垂直中分
	public static final int LT=20;
	public static final int HT=17;
	public static final int RT=24;
	public static final int LB=36;
	public static final int HB=33;
	public static final int RB=40;
	public static final int LEFT=4;
	public static final int RIGHT=8;
	public static final int VCENTER=2;
	public static final int HCENTER=1;

	/**
	 * Last rectangle passed to setClip; restore does not reset these, so the getters keep
	 * reporting it after the canvas clip is popped.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	
	Canvas canvas;
	Paint paint;
	Font font;
	private static Graphics graphics;
	/* new Graphics */	
	public Graphics(Canvas canvas,Paint paint,Font font){
		this.canvas=canvas;
		this.paint=paint;
		this.font=font;
	}
	public void setClip(int x, int y, int width, int height){
		clipX=x;
		clipY=y;
		clipWidth=width;
		clipHeight=height;
		// Saving first lets restore undo this clip; clipRect only narrows, so nested calls
		// intersect with the outer clip.
		canvas.save();
		canvas.clipRect(x, y, x+width, y+height);
	}
	public void restore(){
		canvas.restore();
	}
	public int getColor(){
		return paint.getColor();
	}
	public void setColor(int red,int green, int blue){
		// Packs the channels over an opaque alpha, e.g. (255,128,0) gives 0xffff8000; each channel
		// is expected in 0..255.
		paint.setColor(0xff000000+(red<<16)+(green<<8)+blue);
	}
	public void setColor(int RGB){
		// Treats the value as 0xRRGGBB and forces full alpha, e.g. 0x00ff00 becomes 0xff00ff00; an
		// all-ones value passes through as opaque white.
		if (RGB==0)
			paint.setColor(0xff000000);
		else if (RGB==0xffffffff)
			paint.setColor(0xffffffff);
		else
			paint.setColor(0xff000000+RGB);
	}
	public Font getFont(){
		return font;
	}
	public void setFont(Font font){
		this.font=font;
	}
	public int getClipX(){
		return clipX;
	}
	public int getClipY(){
		return clipY;
	}
	public int getClipWidth(){
		return clipWidth;
	}
	public int getClipHeight(){
		return clipHeight;
	}
	public void drawLine(int x1,int y1,int x2,int y2){
		canvas.drawLine(x1, y1, x2, y2, paint);
	}
	public void fillRect(int x,int y,int width,int height){
		canvas.drawRect(x, y, x+width, y+height, paint);
	}
	public void drawRect(int x,int y,int width,int height){
		canvas.drawLine(x, y, x+width, y, paint);
		canvas.drawLine(x+width, y, x+width, y+height, paint);
		canvas.drawLine(x, y+height, x+width, y+height, paint);
		canvas.drawLine(x, y, x, y+height, paint);
	}
	public void drawString(String str, int x,int y,int anchor){
		//测量字符宽度
		int strW=font.stringWidth(str);
		// drawText puts y on the baseline, so top anchors push the baseline down by the font
		// height less 3, and bottom anchors use y as the baseline. Example: HT with a
		// 40-pixel-wide string at x=100 starts at x=80. Anchors not listed draw nothing.
		int strH=Font.fontChinaH-3;
		int strT=strW>>1;
		switch (anchor){
		case LT:
		case 0:
			canvas.drawText(str, x, y+strH, paint);
			break;
		case HT:
			canvas.drawText(str, x-strT, y+strH, paint);
			break;
		case RT:
			canvas.drawText(str, x-strW, y+strH,paint);
			break;
		case LB:
			canvas.drawText(str, x, y, paint);
			break;
		case HB :
			canvas.drawText(str, x-strT, y, paint);
			break;
		case RB :
			canvas.drawText(str, x-strW, y,paint);
			break;
		}
	}
	public void drawString(String str, int x,int y,int anchor,int backcolor){
		// The colour stays on the shared Paint after this call, and the text itself is drawn in
		// it.
		setColor(backcolor);
		drawString(str, x, y, anchor);
	}
	public void drawSubstring(String scrStr,int offset,int len,int x,int y,int anchor){
		String str=scrStr.substring(offset,offset+len);
		drawString(str, x, y, anchor);
	}
	public void drawChar(char character,int x,int y,int anchor){
		String str=String.valueOf(character);
		drawString(str, x, y, anchor);
	}
	public void drawImage(Bitmap bitmap,int x,int y,int anchor){
		int imgW=bitmap.getWidth();
		int imgH=bitmap.getHeight();
		int imgT=imgW>>1;
		int imgHT=imgH>>1;
		// HV centres on both axes, e.g. a 64x32 bitmap at (100,100) is drawn from (68,84); anchors
		// not listed draw nothing.
		switch(anchor){
		case LT:
		case 0:canvas.drawBitmap(bitmap,x,y,null);
		break;
		case HT:canvas.drawBitmap(bitmap,x-imgT,y,null);
		break;
		case HB:canvas.drawBitmap(bitmap,x-imgT,y-imgH,null);
		break;
		case HV:canvas.drawBitmap(bitmap,x-imgT,y-imgHT,null);
		break;
		case RT:canvas.drawBitmap(bitmap,x-imgW,y,null);
		break;
		case LB:canvas.drawBitmap(bitmap,x,y-imgH,null);
		break;
		case RB:canvas.drawBitmap(bitmap,x-imgW,y-imgH,null);
		}
	}
	
	public void drawRegion(Bitmap srcImg,int x_src,int y_src,int width,int height,int transform,int x_dest,int y_dest,int anchor){
		if(width<=0||height<=0)
			return;
		if(transform==0){
			drawImgRegion(srcImg, x_dest, y_dest, x_src, y_src, width, height);
		}else{
			Matrix mMatrix=new Matrix();
			Matrix mirror=new Matrix();
			// horizontal mirror
			float[] maValues=new float[]{-1,0,0,0,1,0,0,0,1};
			mirror.setValues(maValues);
			// Mirrored cases mirror first and then rotate, through preConcat (at 180 the order
			// makes no difference). Transform codes not
			// listed keep the identity matrix and copy the region unchanged. At 90 and 270 the
			// result has width and height swapped.
			switch(transform){
			case 5:mMatrix.setRotate(90);break;
			case 3:mMatrix.setRotate(180);break;
			case 6:mMatrix.setRotate(270);break;
			case 2:mMatrix.postConcat(mirror);break;
			case 7:
				mMatrix.setRotate(90);
				mMatrix.preConcat(mirror);
				break;
			case 1:
				mMatrix.setRotate(180);
				mMatrix.postConcat(mirror);
				break;
			case 4:
				mMatrix.setRotate(270);
				mMatrix.preConcat(mirror);
				break;
			}
			// The transform is baked into a new filtered bitmap, so the matrix is then reused as a
			// plain translation that puts its top-left at the destination.
			Bitmap bitmap=Bitmap.createBitmap(srcImg, x_src, y_src, width, height, mMatrix, true);
			mMatrix.setTranslate(x_dest, y_dest);
			canvas.drawBitmap(bitmap,mMatrix,null);
		}
	}
	public void drawImgRegion(Bitmap bitmap,int destX,int destY,int srcX,int srcY,int width,int height){
		// Clips to the destination rectangle and shifts the whole bitmap so source point
		// (srcX,srcY) lands on (destX,destY); e.g. a 16-wide region at source (32,0) drawn at
		// (100,50) draws the bitmap from (68,50), clipped to x 100..116.
		canvas.save();
		canvas.clipRect(destX, destY, destX+width, destY+height);
		canvas.drawBitmap(bitmap, destX-srcX, destY-srcY,null);
		canvas.restore();
	}
	
	public void drawRGB(int[] rgbData,int offset,int scanlength,int x,int y,int width,int height,boolean processAlpha){
		// A new bitmap is built on each call; ARGB_8888 keeps the alpha of rgbData and RGB_565
		// drops it. setPixels reads width pixels per row from offset, stepping scanlength per row.
		Bitmap b=Bitmap.createBitmap(width, height, processAlpha?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
		b.setPixels(rgbData, offset, scanlength, 0, 0, width, height);
		canvas.drawBitmap(b,x,y,null);
	}
	@Override
	public void drawImage(Bitmap bitmap, Matrix matrix) {
		canvas.drawBitmap(bitmap, matrix, null);
	}

}
