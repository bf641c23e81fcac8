/*
 * Describes one drawn frame with per-rectangle parallel arrays (image, rectangle ID, draw type,
 * colour, offset, size), a bounds rectangle that EffectSprite tests against the view, and arrays
 * of attack and body rectangles.
 */
package com.fenroto.action;

import com.fenroto.common.Rectangle;

public class FrameData {
    /** 矩形个数 **/
    public short rectNum;

    /** 图片ID **/
    public byte[] imgID = null;
    /** 矩形ID **/
    public short[] rectID = null;
    /** 绘制类型 **/
    public byte[] drawType = null;
    /** 颜色 **/
    public int[] color;
    /** 矩形位移 **/
    public short[] rectDX = null;
    public short[] rectDY = null;
    /** 矩形实际长宽 **/
    public short[] rectWidth = null;
    public short[] rectHeight = null;

    /** 画面边界范围 **/
    public Rectangle edgeRect = null;
    /** 攻击矩形 **/
    public Rectangle[] atkRect = null;
    /** 身体矩形（被攻击） **/
    public Rectangle[] bodyRect = null;

    /**
     * Sizes every per-rectangle array to rectCount and creates an empty edgeRect; atkRect and
     * bodyRect are left null here.
     */
    public FrameData(final short rectCount) {
        rectNum = rectCount;
        imgID = new byte[rectNum];
        rectID = new short[rectNum];
        drawType = new byte[rectNum];
        color = new int[rectNum];
        rectDX = new short[rectNum];
        rectDY = new short[rectNum];
        rectWidth = new short[rectNum];
        rectHeight = new short[rectNum];

        edgeRect = new Rectangle();
    }// FrameData()
}
