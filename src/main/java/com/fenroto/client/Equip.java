/*
 * Models one piece of equipment built from an EquipData template: its base stats, a reinforcement
 * level that scales them, and an optional skill. The constructor copies the template stats, then
 * updateAttribute derives the iReinforce* bonuses and iFinal* totals from the level; reinforce()
 * changes the level and recomputes. Current durability is kept proportional to final durability
 * whenever the totals change. The equip round-trips through saveEquipData and readEquipData in a
 * fixed field order.
 */
package com.fenroto.client;

import com.fenroto.client.data.EquipData;
import com.fenroto.client.data.SkillData;
import com.fenroto.common.Tool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Equip {

    /**
     * Set in init to a tenth of the template's purchase price, e.g. price 250 gives 25.
     */
    public int iReinforceMoney = 0; //强化费用
    public int iReinforceAP;
    public int iReinforceDP;
    public int iReinforceDurability;
    public int iReinforceHP;

    public int iHP;
    public int iDurability;
    public int iAP;
    public int iDP;
    public int iHitPoint;
    public int iCriticalPoint;
    public int iDodgePoint;

    public byte bReinforcedLevel;


    /**
     * Totals of base stat plus reinforcement bonus, rebuilt by updateAttribute; these are the
     * values shown and fed to Famulus when eaten.
     */
    public int iFinalDurability;
    public int iFinalAP;
    public int iFinalDP;
    public int iFinalHP;

    public int iCurDurability;//当前耐久度

    public byte[] bOdds;
    EquipData data;
    Skill skill;
    boolean isReinforceSuccess;

    public Equip(EquipData data, int reinforceLevel, boolean isCreateSkill) {
        super();
        this.data = data;
        init(reinforceLevel);
        if (isCreateSkill)
            skill = getSkill();
    }

    /**
     * Every bOdds entry starts at 100; the updateAttribute(true) call sets current durability to
     * full rather than scaling an old value.
     */
    void init(int reinforceLevel) {
        iReinforceMoney = data.iPurchasePrice * 10 / 100;
        bOdds = new byte[9];
        for (int i = 0; i < bOdds.length; i++) {
            bOdds[i] = 100;
        }

        iAP = data.sAddAP;
        iDP = data.sAddDP;
        iHP = data.sAddHP;
        iDurability = data.sDurability;

        iHitPoint = data.sAddHitP;
        iDodgePoint = data.sAddDodgeP;
        iCriticalPoint = data.sAddCriticalP;
        bReinforcedLevel = (byte) reinforceLevel;
        updateAttribute(true);
    }

    /**
     * A non-negative bSkillIndex picks a fixed skill; -1 picks uniformly among the candidate
     * skills whose bRank does not exceed the equip level; any other index, or an empty candidate
     * list, gives null.
     */
    Skill getSkill() {
        Skill skill = null;
        if (data.bSkillIndex >= 0) {
            skill = new Skill(GameCanvas.skillDatas[data.bSkillIndex], data.bLevel);
        } else if (data.bSkillIndex == -1) {
            Vector skillDataV = new Vector();
            for (int i = 5; i < GameCanvas.skillDatas.length - 3; i++) {
                if (GameCanvas.skillDatas[i].bRank <= data.bLevel) {
                    skillDataV.addElement(GameCanvas.skillDatas[i]);
                }
            }
            if (skillDataV.size() > 0) {
                int rnd = Tool.getNextRnd(0, skillDataV.size());
                SkillData skillData = (SkillData) skillDataV.elementAt(rnd);
                skill = new Skill(skillData, data.bLevel);

            }
            return skill;
        }
        return skill;
    }


    public String nameInfo() {
        return " <c=" + GameCanvas.COLORS[data.bGrade] + ">" + data.name + "</c>";
    }


    public String getDescription() {
        StringBuffer sb = new StringBuffer(data.description);
        sb.append("\n装备后");

        if (iFinalAP > 0) {
            sb.append("攻击增加" + iFinalAP);
        }
        if (iFinalDP > 0) {
            sb.append("防御增加" + iFinalDP);
        }


        if (iFinalHP > 0) {
            sb.append(",气血增加" + iFinalHP);
        }
        if (iFinalDurability > 0) {
            sb.append(",耐久增加" + iFinalDurability);
        }
        // Dodge, hit and critical are shown divided by 100, so 250 prints as 2.
        if (iDodgePoint > 0) {
            sb.append(",闪避增加" + iDodgePoint / 100);
        }
        if (iHitPoint > 0) {
            sb.append(",命中增加" + iHitPoint / 100);
        }
        if (iCriticalPoint > 0) {
            sb.append(",暴击增加" + iCriticalPoint / 100);
        }
        return sb.toString();
    }


    /**
     * Snapshot of the totals taken at the start of reinforce, so the before and after values can
     * be compared.
     */
    public int iPreMaxHP;
    public int iPreDurability;
    public int iPreAP;
    public int iPreDP;

    public void reinforce() {
        iPreMaxHP = iFinalHP;
        iPreDurability = iFinalDurability;
        iPreAP = iFinalAP;
        iPreDP = iFinalDP;


        // On success the skill gains a level when the equip reaches level 5 or 9, capped at 9; on
        // failure level 8 drops straight to 6 and other levels drop by one.
        if (Tool.getNextRnd(0, 100) < 100) {
            bReinforcedLevel++;
            if (skill != null && (bReinforcedLevel == 5 || bReinforcedLevel == 9) && skill.bLevel < 9)
                skill.bLevel++;
            isReinforceSuccess = true;
        } else {
            if (bReinforcedLevel == 8)
                bReinforcedLevel -= 2;
            else
                bReinforcedLevel--;
            isReinforceSuccess = false;
        }

        updateAttribute(false);
    }

    public void reinforceLevelDown() {
    }

    public void reinforcedlevelUp() {

    }

    /**
     * Below level 9 each bonus is level times 10 percent of the base, e.g. level 3 with AP 40
     * gives 40*30/100 = 12 and a final AP of 52; at 9 or above the bonus equals the base, doubling
     * it.
     */
    void updateAttribute(boolean isInit) {
        if (bReinforcedLevel < 9) {
            iReinforceHP = (iHP * (bReinforcedLevel * 10)) / 100;

            iReinforceDurability = (iDurability * (bReinforcedLevel * 10)) / 100;
            iReinforceAP = (iAP * (bReinforcedLevel * 10)) / 100;
            iReinforceDP = (iDP * (bReinforcedLevel * 10)) / 100;
        } else {
            iReinforceHP = iHP;
            iReinforceDurability = iDurability;
            iReinforceAP = iAP;
            iReinforceDP = iDP;
        }
        int oldCurDurability = iCurDurability;
        int oldFinalDurability = iFinalDurability;
        iFinalHP = iHP + iReinforceHP;
        iFinalDurability = iDurability + iReinforceDurability;
        iFinalAP = iAP + iReinforceAP;
        iFinalDP = iDP + iReinforceDP;

        // Keeps the same fraction of durability, e.g. 50 of 100 becomes 60 when the final rises to
        // 120; this needs a nonzero old final, which init's first pass supplies.
        if (!isInit)
            iCurDurability = iFinalDurability * oldCurDurability / oldFinalDurability;
        else
            iCurDurability = iFinalDurability;
    }


    /**
     * Reads the layout written by saveEquipData; the skill is never rolled here and comes only
     * from the stream. An exception is printed and the result is null, or the partly read equip if
     * it was already built.
     */
    static Equip readEquipData(DataInputStream dis) {
        Equip equip = null;
        try {
            byte id = dis.readByte();
            byte reinforcedLevel = dis.readByte();
            equip = new Equip(GameCanvas.equipDatas[id], reinforcedLevel, false);
            // Recomputes from the constructed totals, then the saved current durability overwrites
            // the scaled value.
            equip.updateAttribute(false);
            equip.iCurDurability = dis.readInt();
            if (dis.readBoolean())
                equip.skill = Skill.readSkill(dis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return equip;
    }

    void saveEquipData(DataOutputStream dos) {
        try {
            dos.writeByte(data.bID);
            dos.writeByte(bReinforcedLevel);
            dos.writeInt(iCurDurability);
            if (skill != null) {
                dos.writeBoolean(true);
                skill.saveSkill(dos);
            } else {
                dos.writeBoolean(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
