/*
 * Extends SpriteBaseData with enemy combat, drop and attack fields, several of them arrays; this
 * class has no methods, so nothing here checks that related arrays have matching lengths.
 */
package com.fenroto.client.data;

public class EnemyData extends SpriteBaseData {

	public boolean isCheckHit;
	public byte bStepSize;
	public byte[] bAttackType;

	public short sHPCoefficient;
	public short sAPCoefficient;
	public short sKen;
	public short sHitPoint;
	public short sDodgePoint;
	public short sExpCoefficient;
	public short sDropMoneyCoefficient;

	public byte[] bDropedItemIndex;
	public byte[] bDropedItemOdds;
	public byte[] bDropedEquipIndex;
	public byte[] bDropedEquipOdds;
	public byte[] bAttackOdds;
	public short sHoldPoint;
	public short[] sDamageCoefficient;
	public short[] sDestroyedHoldPoint;
	public short[] sAttackInterval;
	public short[][] sAttackRange;

}
