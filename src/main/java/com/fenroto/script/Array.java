package com.fenroto.script;

/**
 * A 0-based array of script values with any number of dimensions, declared as name[d1][d2].
 */
public class Array extends DataType {
	private final int[] dims;
	private final Object[] values;

	public Array(int[] dims) {
		this.dims = dims.clone();
		int size = 1;
		for (int i = 0; i < dims.length; i++) {
			size *= dims[i];
		}
		values = new Object[size];
	}

	/**
	 * The size of the first dimension.
	 */
	public int getLength() {
		return dims.length == 0 ? 0 : dims[0];
	}

	public Object getValue(int index) {
		return getValue(new int[] { index });
	}

	public Object getValue(int[] pos) {
		return values[offset(pos)];
	}

	public void setValue(int[] pos, Object value) {
		values[offset(pos)] = value;
	}

	/**
	 * Row-major position of an element; missing trailing indexes read as 0.
	 */
	private int offset(int[] pos) {
		if (pos.length > dims.length) {
			throw new ArrayIndexOutOfBoundsException(Interpreter.STRS_ERR[Interpreter.ERR_ARR_OUT]);
		}
		int off = 0;
		for (int i = 0; i < dims.length; i++) {
			int p = i < pos.length ? pos[i] : 0;
			if (p < 0 || p >= dims[i]) {
				throw new ArrayIndexOutOfBoundsException(Interpreter.STRS_ERR[Interpreter.ERR_ARR_OUT]);
			}
			off = off * dims[i] + p;
		}
		return off;
	}

	public String getString() {
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values[i] == null ? "" : values[i].toString());
		}
		return sb.append(']').toString();
	}
}
