package com.fenroto.common;

/**
 * A plain box. In action sets it is relative to the top-left of the sprite's foot box.
 */
public class Rectangle {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle() {
	}
}
