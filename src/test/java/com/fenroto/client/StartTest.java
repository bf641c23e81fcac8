/*
 * Launches the game through Host under a 533x320 landscape mdpi configuration, and checks that the
 * canvas Host made is the static instance and that the state goes from 0 to 4 with a screen
 * posted.
 */
package com.fenroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The program starts as its host starts it: activity, canvas, game thread, logo, sound prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-mdpi", shadows = ShadowGameSurfaceView.class)
public class StartTest {
	private Host host;

	@Before
	public void start() {
		host = new Host();
	}

	@After
	public void stop() {
		host.finish();
	}

	@Test
	public void opensOnTheLogoThenAsksForSound() {
		assertSame(host.canvas, GameCanvas.instance);
		// At mdpi one dp is one pixel, so the w533dp qualifier gives a width of 533 pixels.
		assertEquals(533, GameCanvas.SCREEN_WIDTH);
		host.waitMs(300);
		assertEquals(0, host.canvas.getGameState());
		// Polling every 100 ms for up to 6 s lets the change away from state 0 come at any frame
		// without a timing failure.
		long end = System.currentTimeMillis() + 6000;
		while (host.canvas.getGameState() == 0 && System.currentTimeMillis() < end) {
			host.waitMs(100);
		}
		assertEquals(4, host.canvas.getGameState());
		assertTrue(host.screenPosted());
	}
}
