/*
 * Public-field holder for equipment identity, text, icon info, prices, skill index, durability and
 * stat bonuses, with no methods or validation.
 */
package com.fenroto.client.data;

public class EquipData {
	public byte bID;
	public byte bGrade;
	public byte bLevel;
	public String description;
	public String name;
	public String resStr;
	public String[] iconIDInfo;
	public int iSellPrice;
	public int iPurchasePrice;

	public byte bSkillIndex;
	public byte[] bAddtiveEffectType;

	public short sDurability;

	public short sAddHP;
	public short sAddAP;
	public short sAddHitP;
	public short sAddDP;
	public short sAddCriticalP;
	public short sAddDodgeP;
	public short[] sAddtiveEffectPoint;

}
