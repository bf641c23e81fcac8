/*
 * Public-field holder for a skill's identity, rank, text strings and MP and hold-point values.
 */
package com.fenroto.client.data;

public class SkillData {
	public byte bID;
	public byte bRank;
	public short sCD;
	public String name;
	public String description;

	public String[] damageStr;
	public String[] amendStr;
	public short sReducedMP;
	public short sDestroyPointForHold;
	public short sUpgradeReducedMP;
}
