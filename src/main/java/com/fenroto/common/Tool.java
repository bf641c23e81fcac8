package com.fenroto.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Shared helpers: resources, random numbers, error reports.
 */
public class Tool {
	private static final Random random = new Random();

	/**
	 * Opens a game data file on the class path. Paths are taken from its root, with or without
	 * a leading "/"; returns null when the file is absent.
	 */
	public static InputStream getResourceAsStream(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return Tool.class.getResourceAsStream(path);
	}

	/**
	 * Reads a stream to its end and closes it; null for a null stream.
	 */
	public static byte[] getBytesFromInput(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * A random number from min (inclusive) to max (exclusive); min when max <= min.
	 */
	public static int getNextRnd(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + random.nextInt(max - min);
	}

	public static void reportException(Exception e) {
		e.printStackTrace();
	}
}
