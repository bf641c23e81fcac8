package com.fenroto.client;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenroto.client.data.SkillData;
import com.fenroto.common.Tool;
import com.fenroto.map.GameMap;
import com.fenroto.script.ScriptProcessor;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback, ScriptProcessor {

    public int iViewMapX, iViewMapY;
    public GameMap map;
    public Role role;
    public static int SCREEN_WIDTH = 533;
    public static int SCREEN_HEIGHT = 320;

    /**
     * 背景绘制的x坐标
     */
    int iBGImgX1, iBGImgX2;

    private boolean isScreenStay;
    /**
     * The screen margin kept behind the role in the direction it faces.
     */
    final int DISTANCE;
    /**
     * 背包
     */
    Bag bag;
    Prop medicine;
    static SkillData[] skillDatas;
    /**
     * The percentage threshold for automatic use. At 0 nothing triggers while HP and durability
     * are not negative.
     */
    byte bRecoverPercent;
    int iHPDecrement;
    private byte bExpCoefficientBySMS;
    private static final int[] value = {8, 4, 2, 1};
    /**
     * 使用物品
     */
    void useProp(Prop prop) {
        StringBuffer sb = new StringBuffer();
        switch (prop.data.bID) {
            case 0:
            case 1:
            case 2:
            case 3: {
                int recoverHP = prop.data.sHPUp;
                // There is no return here. With HP already full, the clamp below drives recoverHP
                // to 0, so the item is kept and no scroll text is added.
                if (role.iHP == role.iFinalHP) {
                    script_showMessage("无须使用该物品", 0);
                }
                role.iHP += recoverHP;
                if (role.iHP > role.iFinalHP) {
                    // Reports only what was actually restored. E.g. iFinalHP 1000, iHP 900, sHPUp
                    // 300 gives iHP 1200, then recoverHP = 300 + 1000 - 1200 = 100.
                    recoverHP = (short) (recoverHP + role.iFinalHP - role.iHP);
                    role.iHP = role.iFinalHP;
                }
                if (recoverHP > 0) {
                    sb.append("使用了" + prop.data.name + ",");
                    sb.append("气血值恢复了" + recoverHP + "点");
                    bag.deleteProp(prop, 1);
                }
                // This runs even when nothing was restored.
                if (iHPDecrement > 0) {
                    iHPDecrement = 0;
                }
            }
            break;
            case 4:
            case 5:
            case 6:
            case 7: {
                int recoverMP = prop.data.sMPUp;
                // When integrated, durability items act on the famulus instead of the equipped
                // weapon.
                if (role.isIntegrate) {
                    if (role.famulus.iCurDurability == 0) {
                        script_showMessage("武器已损坏，无法使用该物品", 0);
                        return;
                    } else {
                        if (role.famulus.iCurDurability == role.famulus.iFinalDurability) {
                            script_showMessage("无须使用该物品", 0);
                            return;
                        }
                        role.famulus.iCurDurability += recoverMP;
                        if (role.famulus.iCurDurability > role.famulus.iFinalDurability) {
                            // This is the same clamp as for HP, reporting only the durability
                            // actually added.
                            recoverMP = (short) (recoverMP - (role.famulus.iCurDurability - role.famulus.iFinalDurability));
                            role.famulus.iCurDurability = role.famulus.iFinalDurability;
                        }
                        if (recoverMP > 0) {
                            sb.append("使用了" + prop.data.name + ",");
                            sb.append("武器耐久度恢复了" + recoverMP + "点");
                            bag.deleteProp(prop, 1);
                        }
                    }
                } else {
                    if (role.equip.iCurDurability == role.equip.iFinalDurability) {
                        script_showMessage("无须使用该物品", 0);
                        return;
                    } else {
                        role.equip.iCurDurability += recoverMP;
                        if (role.equip.iCurDurability > role.equip.iFinalDurability) {
                            recoverMP = (short) (recoverMP - (role.equip.iCurDurability - role.equip.iFinalDurability));
                            role.equip.iCurDurability = role.equip.iFinalDurability;
                        }
                        if (recoverMP > 0) {
                            sb.append("使用了" + prop.data.name + ",");
                            sb.append("武器耐久度恢复了" + recoverMP + "点");
                            bag.deleteProp(prop, 1);
                        }
                    }
                }
            }
            break;
            case 8: {
                if (role.isIntegrate) {
                    if (role.famulus.skill != null) {
                        // Skill level is capped at 9.
                        if (role.famulus.skill.bLevel < 9) {
                            role.famulus.skill.bLevel++;
                            sb.append("使用了" + prop.data.name + ",");
                            sb.append("剑灵的技能等级提升了1级！");
                            bag.deleteProp(prop, 1);
                        } else {
                            script_showMessage("剑灵技能等级已达上限", 0);
                        }
                    } else {
                        script_showMessage("剑灵技能等级已达上限", 0);
                    }
                } else {
                    if (role.equip.skill != null) {
                        if (role.equip.skill.bLevel < 9) {
                            role.equip.skill.bLevel++;
                            sb.append("使用了" + prop.data.name + ",");
                            sb.append("当前装备的武器技能等级提升了1级！");
                            bag.deleteProp(prop, 1);
                        } else {
                            script_showMessage("主角技能等级已达上限", 0);
                        }
                    } else {
                        script_showMessage("剑灵技能等级已达上限", 0);
                    }
                }
            }
            break;
            case 9:
                if (role.bActID == 3) {
                    sb.append("使用了" + prop.data.name + ",");
                    role.reLive();
                    sb.append("气血完全恢复！");
                    bag.deleteProp(prop, 1);
                } else {
                    script_showMessage("无须复活!", 0);
                }
                break;
            case 10: {
                if (role.isIntegrate) {
                    role.famulus.iCurDurability = role.famulus.iFinalDurability;
                    sb.append("使用了" + prop.data.name + ",");
                    sb.append("剑灵耐久恢复如初！");
                    bag.deleteProp(prop, 1);
                } else {
                    role.equip.iCurDurability = role.equip.iFinalDurability;
                    sb.append("使用了" + prop.data.name + ",");
                    sb.append("武器耐久恢复如初！");
                    bag.deleteProp(prop, 1);
                }
            }
            break;
            case 11:
            case 12:
            case 13:
                // Experience always goes to role.famulus, whatever isIntegrate is.
                sb.append("剑灵获得");
                // effectStr needs at least two comma fields, and the second must parse as an int
                // or parseInt throws.
                String[] temp = Tool.getStringArray(prop.data.effectStr, ',');
                // The local int value hides the static value array inside this method. The
                // experience is the second comma field × stack count × bExpCoefficientBySMS, and
                // the whole stack is removed. E.g. a field of 50, 3 items and a coefficient of 2
                // give 300.
                int value = Integer.parseInt(temp[1]) * prop.number * bExpCoefficientBySMS;
                sb.append(value);
                sb.append("点经验");
                role.famulus.addExp(value);
                bag.deleteProp(prop, prop.number);
                break;
            case 14:
            case 15:
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                // temp and value were declared in case 11 and stay in scope for the rest of the
                // switch, so later cases only assign them.
                value = Integer.parseInt(temp[1]) * prop.number;
                sb.append(value);
                script_addMoney(value, true);
                bag.deleteProp(prop, prop.number);
                break;
            case 16: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.levelUp(value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 17: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iHPUpByProp += value;
                // Derived stats are recomputed only after the per-prop bonus is raised.
                role.updateAttribute(false);
                sb.append("气血上限永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 18: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iAPUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础攻击永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 19: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iDPUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础防御永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 20: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iHitPointUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础命中永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 21: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iDodgePointUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础闪避永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 22: {
                temp = Tool.getStringArray(prop.data.effectStr, ',');
                value = Integer.parseInt(temp[1]);
                role.iCriticalPointUpByProp += value;
                role.updateAttribute(false);
                sb.append("基础暴击永久提升" + value);
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            case 23: {
                sb.append("使用了" + prop.data.name + ",");
                if (role.isIntegrate) {
                    // skillDatas must hold an entry at every index getNextRnd(5, 22) can return.
                    role.famulus.skill = new Skill(skillDatas[Tool.getNextRnd(5, 22)]);
                    sb.append("剑灵获取了一个新技能！");
                } else {
                    role.equip.skill = new Skill(skillDatas[Tool.getNextRnd(5, 22)]);
                    sb.append("当前装备的武器获取了一个新技能！");
                }
                // This runs after the new skill is assigned so the role picks it up.
                role.updateSkill();
                bag.deleteProp(prop.data.bID, 1);
            }
            break;
            default:
                break;
        }
        // Paths that returned early report through script_showMessage instead.
        if (sb.toString().length() > 0)
            addScrollInfo(sb.toString());
    }
    /**
     * 自动使用药品
     */
    protected void autoUseMedicament() {
        // This is cleared on every call so an earlier choice is never carried over.
        medicine = null;
        // A weapon at zero durability is served only by item 10, which restores durability in
        // full.
        if (role.equip.iCurDurability == 0) {
            for (int i = 0; i < bag.propV.size(); i++) {
                Object obj = bag.propV.elementAt(i);
                if (obj instanceof Prop) {
                    Prop prop = (Prop) obj;
                    if (prop.data.bID == 10) {
                        medicine = prop;
                        break;
                    }
                }
            }
        } else if (role.equip.iCurDurability < bRecoverPercent * role.equip.iFinalDurability / 100) {
            // The gap between full and current durability picks the tier. The threshold above uses
            // integer division: 30% of 5000 is 1500.
            int temp = role.equip.iFinalDurability - role.equip.iCurDurability;
            // Slots run from the largest item (7) to the smallest (4). Each slot keeps the first
            // matching item in the bag.
            Prop[] medicines = new Prop[4];
            for (int i = 0; i < bag.propV.size(); i++) {
                Object obj = bag.propV.elementAt(i);
                if (obj instanceof Prop) {
                    Prop prop = (Prop) obj;
                    if (medicines[0] == null && prop.data.bID == 7) {
                        medicines[0] = prop;
                    }
                    if (medicines[1] == null && prop.data.bID == 6) {
                        medicines[1] = prop;
                    }
                    if (medicines[2] == null && prop.data.bID == 5) {
                        medicines[2] = prop;
                    }
                    if (medicines[3] == null && prop.data.bID == 4) {
                        medicines[3] = prop;
                    }
                }
            }

            if (temp >= 2000) {
                if (medicines[0] != null)
                    medicine = medicines[0];
            } else if (temp >= 800) {
                if (medicines[1] != null)
                    medicine = medicines[1];
            } else if (temp >= 300) {
                if (medicines[2] != null)
                    medicine = medicines[2];
            } else {
                if (medicines[3] != null)
                    medicine = medicines[3];
            }
            // If the preferred tier is absent, the first filled slot is taken, which is the
            // largest item available.
            if (medicine == null) {
                for (int i = 0; i < medicines.length; i++) {
                    if (medicines[i] != null) {
                        medicine = medicines[i];
                        break;
                    }
                }
            }
        }
        // This runs after the durability choice and overwrites medicine, so a low-HP item wins
        // when both are low. Both durability branches above read role.equip only, whatever
        // isIntegrate is.
        if (!role.isDead() && role.iHP < bRecoverPercent * role.iFinalHP / 100) {
            int offHP = role.iFinalHP - role.iHP;
            Prop[] medicines = new Prop[4];
            for (int i = 0; i < bag.propV.size(); i++) {
                Object obj = bag.propV.elementAt(i);
                if (obj instanceof Prop) {
                    Prop prop = (Prop) obj;
                    if (medicines[0] == null && prop.data.bID == 3) {
                        medicines[0] = prop;
                    }
                    if (medicines[1] == null && prop.data.bID == 2) {
                        medicines[1] = prop;
                    }
                    if (medicines[2] == null && prop.data.bID == 1) {
                        medicines[2] = prop;
                    }
                    if (medicines[3] == null && prop.data.bID == 0) {
                        medicines[3] = prop;
                    }
                }
            }
            // HP tiers: a gap of 5000 or more prefers item 3, 2000 prefers 2, 1000 prefers 1, and
            // anything lower prefers 0.
            if (offHP >= 5000) {
                if (medicines[0] != null)
                    medicine = medicines[0];
            } else if (offHP >= 2000) {
                if (medicines[1] != null)
                    medicine = medicines[1];
            } else if (offHP >= 1000) {
                if (medicines[2] != null)
                    medicine = medicines[2];
            } else {
                if (medicines[3] != null)
                    medicine = medicines[3];
            }
            if (medicine == null) {
                for (int i = 0; i < medicines.length; i++) {
                    if (medicines[i] != null) {
                        medicine = medicines[i];
                        break;
                    }
                }
            }
        }
        if (medicine != null) {
            // Only the choice is made here. The item is left in medicine and is neither used nor
            // removed by this method.
            role.famulus.act((byte) 3);
        }
    }

    /**
     * 移动屏幕的显示位置
     */
    private void moveScreen() {
        // While isScreenStay is set, the view is not moved at all.
        if (map != null && role != null && role.actionSet != null && !isScreenStay) {

            // Shift binds looser than minus, so this is (width - SCREEN_WIDTH) >> 1. It is
            // negative for a narrow map, which centres it: a width of 400 gives -67.
            if (map.sMapWidth < SCREEN_WIDTH) {
                //地图宽度小于屏幕宽度
                iViewMapX = map.sMapWidth - SCREEN_WIDTH >> 1;
                iBGImgX1 = 0;
            } else {
                //计算屏幕的显示区间
                if (!role.isFaceToTheRight) {
                    //朝左走
                    if (iViewMapX >= role.iMapX + (role.actionSet.footWidth >> 1) - (SCREEN_WIDTH - DISTANCE) + 12) {
                        // Facing left, the target keeps the foot centre DISTANCE pixels from the
                        // right edge. The view pans 12 px per call and snaps once within 12.
                        iViewMapX -= 12;
                    } else {
                        iViewMapX = role.iMapX + (role.actionSet.footWidth >> 1) - (SCREEN_WIDTH - DISTANCE);
                    }
                } else {
                    if (iViewMapX <= role.iMapX + (role.actionSet.footWidth >> 1) - DISTANCE - 12) {
                        // Facing right, the foot centre is kept DISTANCE pixels from the left
                        // edge.
                        iViewMapX += 12;
                    } else {
                        iViewMapX = role.iMapX + (role.actionSet.footWidth >> 1) - DISTANCE;
                    }
                }

                // Clamping after the pan keeps the view inside the map even when the target lies
                // beyond an edge.
                if (iViewMapX < 0) {
                    iViewMapX = 0;
                } else if (iViewMapX > map.sMapWidth - SCREEN_WIDTH) {
                    iViewMapX = map.sMapWidth - SCREEN_WIDTH;
                }
                // Parallax: the background scrolls at 2/3 of the map speed and wraps every 2 *
                // SCREEN_WIDTH. The two copies always sit SCREEN_WIDTH apart and swap order past
                // the midpoint. E.g. iViewMapX 900 gives 600 % 1066 = 600, so X1 = 466 and X2 =
                // -67.
                int bgOffX = (iViewMapX << 1) / 3 % (SCREEN_WIDTH << 1);
                if (bgOffX <= SCREEN_WIDTH) {
                    iBGImgX1 = -bgOffX;
                } else {
                    iBGImgX1 = (SCREEN_WIDTH << 1) - bgOffX;
                }
                iBGImgX2 = SCREEN_WIDTH - bgOffX;
            }

            // The role is held at 4/5 of the screen height: (320 << 2) / 5 = 256 px below the top.
            if (map.sMapHeight < SCREEN_HEIGHT) {
                //地图高度小于屏幕高度
                iViewMapY = map.sMapHeight - SCREEN_HEIGHT >> 1;
            } else {
                //计算屏幕的显示区间
                iViewMapY = role.iMapY - (SCREEN_HEIGHT << 2) / 5;
                if (iViewMapY < 0) {
                    iViewMapY = 0;
                } else if (iViewMapY > map.sMapHeight - SCREEN_HEIGHT) {
                    iViewMapY = map.sMapHeight - SCREEN_HEIGHT;
                }
            }

            // The map receives the view position only after both axes are clamped.
            map.setViewPosInMap(iViewMapX, iViewMapY);
        }
    }

    /**
     * 判断地图精灵和真实地图块是否发生重叠
     */
    private boolean isUnBlocked(Sprite mapElement, int vx, int vy) {
        // Zero velocity reports blocked before isCheckMapBlock is consulted.
        if (vx == 0 && vy == 0) {
            return false;
        }
//全部使用基准点下一秒的绝对坐标来判断地图元素是否会(与地图阻挡块)发生位置的重叠
        int footX = mapElement.iMapX + vx;
        int footY = mapElement.iMapY + vy;
        // Sprites that skip block checks pass whenever they move.
        if (!mapElement.isCheckMapBlock)
            return true;

        //检测脚底矩形覆盖的所有地图格子
        int msx = footX / map.sCellWidth;
        int msy = footY / map.sCellHeight;
        int mex = (mapElement.iFootWidth + footX) / map.sCellWidth;
        int mey = (mapElement.iFootHeight + footY) / map.sCellHeight;

        for (int i = msx; i <= mex; i++) {
            for (int j = msy; j <= mey; j++) {
                if (!map.canBlockPass(i, j))
                    return false;
            }
        }
        return true;
    }
    /**
     * This tests the foot rectangle at absolute x and the current y, with no zero-velocity
     * shortcut.
     */
    protected boolean isUnBlocked(Sprite mapElement, int x) {
        int footX = x;
        int footY = mapElement.iMapY;
        if (!mapElement.isCheckMapBlock)
            return true;
        //检测脚底矩形覆盖的所有地图格子
        int msx = footX / map.sCellWidth;
        int msy = footY / map.sCellHeight;
        int mex = (mapElement.iFootWidth + footX) / map.sCellWidth;
        int mey = (mapElement.iFootHeight + footY) / map.sCellHeight;
        for (int i = msx; i <= mex; i++) {
            for (int j = msy; j <= mey; j++) {
                if (!map.canBlockPass(i, j))
                    return false;
            }
        }
        return true;
    }
    /**
     * 判断是否越界
     */
    protected boolean isOutOfMap(Sprite mapElement, int vx, int vy) {
        boolean outOfMap = true;
//全部使用基准点下一秒的绝对坐标来判断
        int footX = mapElement.iMapX + vx;
        int footY = mapElement.iMapY + vy;
        // Needs a non-null curFrame, whose edgeRect.y offsets the top from the foot.
        int headY = footY + mapElement.curFrame.edgeRect.y;
        // Touching an edge counts as out. Sprites of bType 15 are also marked dead as a side
        // effect.
        if (footX <= 0 || headY <= 0 || footX + mapElement.iFootWidth >= map.sMapWidth || footY + mapElement.iFootHeight >= map.sMapHeight) {
            if (mapElement.bType == 15) {
                mapElement.isDead = true;
            }
        } else {
            outOfMap = false;
        }
        return outOfMap;
    }

    /**
     * Horizontal only, and it changes nothing on the sprite.
     */
    protected boolean isOutOfMap(Sprite mapElement, int x) {
        int footX = x;
        if (footX <= 0 || footX + mapElement.iFootWidth >= map.sMapWidth) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 判断角色在移动后是否会撞到地图
     */
    boolean isSpriteMoveable(Sprite mapElement) {
        return isSpriteMoveable(mapElement, mapElement.iCurVx, mapElement.iCurVy);
    }
}
