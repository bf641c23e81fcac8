/*
 * Holds a skill with its level and saves it as two bytes, id then level; on load the id is looked
 * up in GameCanvas.skillDatas.
 */
package com.fenroto.client;

import com.fenroto.client.data.SkillData;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Skill
{
    public SkillData data;//技能数据
    public String name;//技能的名称
    public byte bLevel;//技能等级
    public byte bSkillType;
    public short sDamagePoint;
    
    public Skill(SkillData data)
    {
        this.data=data;
        name=data.name; 
        bLevel=1;
    }
    
    public Skill(SkillData data,int equipLevel)
    {
        this(data);
        
        // 等级由装备等级与技能阶级之差决定，限制在1到9之间
        int temp=(equipLevel-data.bRank)/10+1;        
        if(temp>9)
        {
            temp=9;
        }
        else if(temp<1)
        {
            temp=1;
        }
        bLevel=(byte)temp;
    }
    
    //获得技能信息
    public String getSkillInfo()
    {
    	String description = null;
        // Only type 0 returns a description; every other type returns null.
        if(bSkillType==0){
            description=data.description;
        }
        return description;

    }
    
    //存储技能的方法，注意此处的技能不包含类型
    public void saveSkill(DataOutputStream dos)
    {
        try
        {
            dos.writeByte(data.bID);
            dos.writeByte(bLevel);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
public static Skill readSkill(DataInputStream dis)
    {
        Skill skill=null;
        try
        {
            byte id=dis.readByte();
            byte level=dis.readByte();
            // The stored level replaces the default 1 without being recomputed. An id outside
            // skillDatas or a short stream is caught, and null is returned.
            skill=new Skill(GameCanvas.skillDatas[id]);
            skill.bLevel=level;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return skill;
    }


}
