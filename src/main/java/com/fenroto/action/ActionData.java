/*
 * Describes one animation action as parallel arrays indexed by frame: the frame to show, velocity
 * components, attack and hittable flags, and attack kind; the constructor sizes every array to the
 * frame count.
 */
package com.fenroto.action;

public class ActionData {
    /** 帧节点总数 **/
    public short frameNum;
    /** 各帧帧ID **/
    public short[] frameID = null;

    /** 速度 **/
    public short[] iVx = null;
    public short[] iVy = null;

    /** 攻击判定 **/
    public boolean[] isAttack;
    /** 被攻击判定 **/
    public boolean[] isBeAttack;
    /** 攻击种类 **/
    public byte[] bAttackType;

    public ActionData(final short frameCount) {
        frameNum = frameCount;
        frameID = new short[frameNum];
        iVx = new short[frameNum];
        iVy = new short[frameNum];
        isAttack = new boolean[frameNum];
        isBeAttack = new boolean[frameNum];
        bAttackType = new byte[frameNum];
    }// ActionData()
}
