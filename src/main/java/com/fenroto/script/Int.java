package com.fenroto.script;

/**
 * A 32-bit integer value of the script language.
 */
public class Int extends DataType {
	private final int val;

	public Int(int val) {
		this.val = val;
	}

	/**
	 * Parses a decimal literal.
	 */
	public Int(String s) {
		this(Integer.parseInt(s.trim()));
	}

	public int getVal() {
		return val;
	}

	public String getString() {
		return String.valueOf(val);
	}
}
