/*
 * Public-field holder for a level range and per-attribute values, each value with an upgrade
 * counterpart; it has no methods and no checks.
 */
package com.fenroto.client.data;

public class AttributeData {
	public byte bLowerLimitLevel;
	public byte bUpperLimitLevel;
	public byte bBeinjuredCoefficient;

	public int iHP;
	public int iUpgradeHP;
	public short sAP;
	public short sUpgradeAP;
	public short sHitPoint;
	public short sUpgradeHit;
	public short sDP;
	public short sUpgradeDP;
	public int sCriticalPoint;
	public short sUpgradeCritical;
	public short sDodgePoint;
	public short sUpgradeDodge;
	public short sDurability;
	public short sUpgradeDurability;

}
