/*
 * Tests Tool's splitting, width-based wrapping and bounded random numbers, and StyledText's
 * formatting, using a font whose stringWidth gives 10 px a character so that widths are easy to
 * count.
 */
package com.fenroto.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolTest {
	/** Every character 10 px wide. */
	private final Font font = new Font(null) {
		@Override
		public int stringWidth(String s) {
			return 10 * s.length();
		}
	};

	@Test
	public void splitKeepsEmptyTokens() {
		assertArrayEquals(new String[] { "a", "", "b" }, Tool.getStringArray("a;;b", ';'));
		assertArrayEquals(new String[] { "x", "" }, Tool.getStringArray("x,", ','));
		assertArrayEquals(new String[] { "" }, Tool.getStringArray("", ','));
		assertArrayEquals(new String[] { "one", "two" }, Tool.getStringArray("one\ntwo"));
	}

	@Test
	public void wrapBreaksAtWidthAndAtNewline() {
		// With 10 px a character and a 30 px line, abcdefg wraps as abc, def, g; the blank line
		// between the two newlines stays an empty entry before hi.
		assertArrayEquals(new String[] { "abc", "def", "g", "", "hi" },
				Tool.getStringArray("abcdefg\n\nhi", 30, font));
		// A character wider than the line still gets a line of its own.
		assertArrayEquals(new String[] { "a", "b" }, Tool.getStringArray("ab", 5, font));
	}

	@Test
	public void styledTextKeepsTheTextBeforeAnIconItCannotDraw() {
		StyledText text = new StyledText(200, 3, 20, font);
		text.formatText("abc<i=0>");
		assertTrue(text.content.elementAt(0).toString().contains("abc"));
	}

	@Test
	public void nextRndStaysInRangeAndReturnsMinForEmptyRange() {
		boolean[] seen = new boolean[4];
		for (int i = 0; i < 1000; i++) {
			int r = Tool.getNextRnd(3, 7);
			assertTrue(r >= 3 && r < 7);
			seen[r - 3] = true;
		}
		assertArrayEquals(new boolean[] { true, true, true, true }, seen);
		// An empty range, where max is not above min, returns min: 0 for (0, 0) and 5 for (5, 2).
		assertEquals(0, Tool.getNextRnd(0, 0));
		assertEquals(5, Tool.getNextRnd(5, 2));
	}
}
