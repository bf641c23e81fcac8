package com.fenroto.script;

/**
 * An operator token of an expression. Its code is what the evaluator switches on; 0 marks an
 * unknown operator.
 */
public class Symb {
	/**
	 * Position = code: 1 + - * / > < = >= <= <> ! & | ( ) at 15.
	 */
	private static final String[] TOKENS = { "", "+", "-", "*", "/", ">", "<", "=", ">=", "<=",
			"<>", "!", "&", "|", "(", ")" };
	private final byte val;

	public Symb(String token) {
		byte code = 0;
		for (byte i = 1; i < TOKENS.length; i++) {
			if (TOKENS[i].equals(token)) {
				code = i;
				break;
			}
		}
		val = code;
	}

	public byte getVal() {
		return val;
	}

	/**
	 * A comparison: > < = >= <= <>.
	 */
	public boolean isCompOp() {
		return val >= 5 && val <= 10;
	}

	/**
	 * A comparison or ! & |.
	 */
	public boolean isLogicOp() {
		return val >= 5 && val <= 13;
	}

	public String toString() {
		return TOKENS[val];
	}
}
