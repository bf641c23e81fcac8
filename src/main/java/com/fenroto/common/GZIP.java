package com.fenroto.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses the game's gzip-packed data: maps and scripts.
 */
public class GZIP {

	/**
	 * Returns the inflated bytes of a gzip stream, or null when data is null.
	 */
	public static byte[] inflate(byte[] data) throws IOException {
		if (data == null) {
			return null;
		}
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
