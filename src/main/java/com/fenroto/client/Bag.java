/*
 * Keeps the player's money, stackable items and equipment, and converts them to and from a byte
 * stream. Items are Prop stacks in propV, each holding one PropData and capped at MAX. Equipment
 * is held as Equip entries in equipV. readBagData reads exactly the layout saveBagData writes:
 * money, stack count, an ID byte and count byte per stack, equipment count, then each Equip's own
 * record.
 */
package com.fenroto.client;

import com.fenroto.client.data.EquipData;
import com.fenroto.client.data.PropData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Bag {
    /** 背包现有金钱 */
    public int iMoney = 0;
    /** 金钱转换系数 */
    public final short sMoneyChangeCofficient = 10000;
    /** 背包格子数 */
    public int cellCount = 40;
    /** 道具的最大个数 */
    public int MAX = 99;
    /** 各种道具 */
    public Vector propV;
    /** 各种装备 */
    public Vector equipV;

    /**
     * 构造函数
     */

    public Bag() {
        propV = new Vector();
        equipV = new Vector();
    }// Bag()

    /**
     * 添加道具
     * 
     * @param pdata
     *            PropData
     * @param number
     *            int
     * @return boolean
     */
    public boolean addProp(PropData pdata, int number) {
        // Fills existing stacks with the same bID first, then appends new stacks. Example with MAX
        // 99: a stack of 90 plus 20 fails 90 <= 79, so the stack becomes 99 and temp 11, which is
        // appended as a new stack. Returns false only when nothing is left to add, such as number
        // 0 with no matching stack.
        int temp = number;

        for (int i = 0; i < propV.size(); i++) {
            if (propV.elementAt(i) instanceof Prop
                    && ((Prop) propV.elementAt(i)).data.bID == pdata.bID) {
                if (((Prop) propV.elementAt(i)).number <= MAX - temp) {
                    ((Prop) propV.elementAt(i)).number += temp;
                    return true;
                } else {
                    temp = ((Prop) propV.elementAt(i)).number + temp - MAX;
                    ((Prop) propV.elementAt(i)).number = MAX;
                }
            }
        }

        // Example: 250 left over appends 99 and 99 here, then the last 52 below.
        while (temp > MAX) {
            propV.addElement(new Prop(pdata, MAX));
            temp -= MAX;
        }
        if (temp > 0) {
            propV.addElement(new Prop(pdata, temp));
            return true;
        }

        return false;
    }

    /**
     * 删除道具
     * 
     * @param p
     *            Prop
     */
    public void deleteProp(Prop p) {
        propV.removeElement(p);
    }

    /**
     * 删除道具
     * 
     * @param p
     *            Prop
     * @param number
     *            int
     */
    public void deleteProp(Prop p, int number) {
        // The stack is removed once its count reaches zero or below, so removing more than it
        // holds leaves no negative stack in the bag.
        p.number -= number;
        if (p.number <= 0)
            propV.removeElement(p);
    }

    /**
     * 删除道具
     * 
     * @param propID
     *            int
     * @param number
     *            int
     */
    public void deleteProp(int propID, int number) {
        // Takes number items of propID from the front: a stack smaller than what remains is
        // consumed and removed, and the first stack that covers the rest is reduced, and removed
        // if it reaches zero.
        int temp = number;

        // The for loop is rerun because removing stack i shifts the next stack into slot i, which
        // i++ then skips. Example: stacks 5 and 99, take 20: the 5 is removed (temp 15), the loop
        // ends, and the rescan takes the 99 down to 84.
        while (temp > 0) {
            for (int i = 0; i < propV.size(); i++) {
                if (propV.elementAt(i) instanceof Prop
                        && ((Prop) propV.elementAt(i)).data.bID == propID) {
                    if (((Prop) propV.elementAt(i)).number >= temp) {
                        ((Prop) propV.elementAt(i)).number -= temp;
                        temp = 0;
                        if (((Prop) propV.elementAt(i)).number == 0) {
                            propV.removeElement(propV.elementAt(i));
                        }
                        break;
                    } else {
                        temp -= ((Prop) propV.elementAt(i)).number;
                        propV.removeElement(propV.elementAt(i));
                    }
                }
            }

        }
    }

    /**
     * 删除道具
     * 
     * @param propID
     *            int
     */
    public void deletePropByPropID(int propID) {
        // Takes one item from the first stack with this ID and removes that stack when it empties;
        // every element checked is cast to Prop.
        for (int i = 0; i < propV.size(); i++) {
            Object temp = propV.elementAt(i);
            if (((Prop) temp).data.bID == propID) {
                ((Prop) temp).number -= 1;
                if (((Prop) temp).number <= 0)
                    propV.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * 添加装备
     * 
     * @param p
     *            Equip
     * @return boolean
     */
    public boolean addEquip(Equip p) {
        // A null equipment is rejected with false; duplicates are not checked.
        if (p != null) {
            equipV.addElement(p);
            return true;
        }
        return false;
    }

    /**
     * 删除装备
     * 
     * @param p
     *            Equip
     */
    public void deleteEquip(Equip p) {
        equipV.removeElement(p);
    }

    /**
     * 删除装备
     * 
     * @param e
     *            EquipData
     */
    public void deleteEquip(EquipData e) {
        // Removes only the first equipment whose data bID matches, not every copy.
        for (int i = 0; i < equipV.size(); i++) {
            Object temp = equipV.elementAt(i);
            if (temp instanceof Equip && ((Equip) temp).data.bID == e.bID) {
                equipV.removeElementAt(i);
                break;
            }
        }
    }

    public void deleteItem(int index) {
        equipV.removeElementAt(index);
    }

    /**
     * Searches only equipV and returns the first element whose data equals the argument, or null.
     */
    public Object getItem(Object data)// Prop /EquipData
    {
        Object temp = null;
        for (int i = 0; i < equipV.size(); i++) {
            temp = equipV.elementAt(i);
            if (temp instanceof Prop && ((Prop) temp).data.equals(data))
                return temp;
            if (temp instanceof Equip && ((Equip) temp).data.equals(data))
                return temp;
        }
        return null;

    }

    /**
     * 通过数据流获得背包数据
     */
    public static Bag readBagData(DataInputStream dis) {
        Bag b = new Bag();
        try {
            b.iMoney = dis.readInt();
            int num = dis.readInt();
            for (int i = 0; i < num; i++) {
                // Each stack is an ID byte, used as an index into GameCanvas.propDatas, followed
                // by a count byte.
                byte ID = dis.readByte();
                byte number = dis.readByte();
                Prop p = new Prop(GameCanvas.propDatas[ID], number);
                b.propV.addElement(p);
            }

            num = dis.readInt();
            for (int i = 0; i < num; i++) {
                Equip e = Equip.readEquipData(dis);
                b.equipV.addElement(e);
            }

        } catch (Exception ex) {
            // On any read failure the error is printed and the bag read so far is returned, never
            // null.
            ex.printStackTrace();
        }
        return b;
    }// readBagData()

    /**
     * 将背包数据写入数据流
     */
    public void saveBagData(DataOutputStream dos) {
        try {
            dos.writeInt(iMoney);
            Prop p = null;
            dos.writeInt(propV.size());
            for (int i = 0; i < propV.size(); i++) {
                p = (Prop) (propV.elementAt(i));
                dos.writeByte(p.data.bID);
                // Counts are written as single bytes; addProp keeps stacks at MAX, 99, or below.
                dos.writeByte(p.number);
            }
            Equip e = null;
            dos.writeInt(equipV.size());
            for (int i = 0; i < equipV.size(); i++) {
                e = (Equip) (equipV.elementAt(i));
                e.saveEquipData(dos);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }// saveBagData()

}
