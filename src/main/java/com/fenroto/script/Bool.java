package com.fenroto.script;

/**
 * A boolean value of the script language; its literals are true and false.
 */
public class Bool extends DataType {
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private final boolean val;

	public Bool(boolean val) {
		this.val = val;
	}

	public Bool(String s) {
		this(TRUE.equalsIgnoreCase(s.trim()));
	}

	public static boolean isBool(String s) {
		return TRUE.equalsIgnoreCase(s) || FALSE.equalsIgnoreCase(s);
	}

	public boolean getVal() {
		return val;
	}

	public String getString() {
		return val ? TRUE : FALSE;
	}
}
