/*
 * Public-field holder for an item's identity, text, prices and HP/MP values.
 */
package com.fenroto.client.data;

public class PropData {
	public byte bID;
	public byte bType;
	public String name;
	public String description;
	public String effectStr;
	public int iSellPrice;
	public int iPurchasePrice;
	public short sHPUp;
	public short sMPUp;

}
