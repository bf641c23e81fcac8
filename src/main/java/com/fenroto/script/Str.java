package com.fenroto.script;

/**
 * A string value of the script language.
 */
public class Str extends DataType {
	private final String val;

	public Str(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}

	public String getString() {
		return val;
	}
}
