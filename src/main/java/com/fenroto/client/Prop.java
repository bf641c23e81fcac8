/*
 * Pairs a prop's data with a count and formats its name inside a color tag picked by prop type.
 */
package com.fenroto.client;

import com.fenroto.client.data.PropData;

public class Prop
{
    public PropData data;
    public int number;
    
    public Prop(PropData dt,int num)
    {
        data=dt; number=num;
    }
    
    public String nameInfo()
    {
        return " <c=" + GameCanvas.COLORS[data.bType] + ">" + data.name + "</c>";  
    }
}
