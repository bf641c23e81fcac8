/*
 * Sprite loading data; Sprite.loadRes reads its action and image file names.
 */
package com.fenroto.client.data;

public class SpriteBaseData {

	public byte bType;
	public short sortID;
	public String name;
	public String actionFile;
	public String[] imageFiles;
	public String[] imagePtFiles;
	
}
