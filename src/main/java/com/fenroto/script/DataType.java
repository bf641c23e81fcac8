package com.fenroto.script;

/**
 * Base of the script's value types: Int, Str, Bool and Array.
 */
public abstract class DataType {

	/**
	 * The value as text, as concatenation and printing show it.
	 */
	public abstract String getString();

	public String toString() {
		return getString();
	}
}
