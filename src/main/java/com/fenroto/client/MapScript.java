/*
 * Pairs a map cell position with the script file name bound to it.
 */
package com.fenroto.client;

public class MapScript{
	public int cellX;
	public int cellY;
	public String scriptFile;
	
	public MapScript(int cx,int cy,String scriptFn){
		cellX=cx; cellY=cy; scriptFile=scriptFn;
	}
}
