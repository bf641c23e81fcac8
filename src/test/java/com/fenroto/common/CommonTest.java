/*
 * Tests Common's key latches: a press made on another thread is seen once that thread is joined
 * and lasts until a consuming read, release and clearing drop latches, and out-of-range ids set
 * nothing.
 */
package com.fenroto.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Key latches: pressed on the UI thread, read and consumed on the game thread. */
public class CommonTest {
	@Before
	public void setUp() {
		Common.clearKeyStates();
	}

	@Test
	public void pressFromAnotherThreadStaysUntilConsumed() throws Exception {
		Thread ui = new Thread(new Runnable() {
			public void run() {
				Common.keyPressed(4);
			}
		});
		ui.start();
		ui.join();
		// Passing false reads without consuming, so key 4's press is still there for
		// isKeyPressed(4, true), which consumes it.
		assertTrue(Common.isOKPressed(false));
		assertTrue(Common.isKeyPressed(4, true));
		assertFalse(Common.isOKPressed(false));
	}

	@Test
	public void releaseAndClearDropLatches() {
		Common.keyPressed(9);
		Common.setKeyPressed(0);
		Common.keyReleased(9);
		assertFalse(Common.isKeyPressed(9, false));
		// Key 0, latched by setKeyPressed, is still down after key 9 is released.
		assertTrue(Common.isAnyKeyPressed());
		Common.clearKeyPressedStates();
		assertFalse(Common.isUpPressed(false));
		assertFalse(Common.isAnyKeyPressed());
	}

	@Test
	public void keyIdsOutOfRangeAreIgnored() {
		Common.keyPressed(-1);
		Common.keyPressed(99);
		assertFalse(Common.isAnyKeyPressed());
		assertFalse(Common.isKeyPressed(99, true));
	}
}
