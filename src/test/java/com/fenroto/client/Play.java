package com.fenroto.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game under Robolectric and performs the steps of -Dplay="STEPS" (or -Dplay=@FILE):
 * wait MS; tap X Y; hold X Y MS; key BACK|VOLUME_UP|VOLUME_DOWN; dialog yes|no; shot NAME.
 * Left out of the default test run; start it with mvn -q test -Dtest=Play -Dplay="...".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-mdpi", shadows = ShadowGameSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		String steps = System.getProperty("play", "wait 1500; shot logo");
		if (steps.startsWith("@")) {
			steps = new String(Files.readAllBytes(Paths.get(steps.substring(1))),
					StandardCharsets.UTF_8).replace('\n', ';');
		}
		Host host = new Host();
		try {
			host.play(steps);
		} finally {
			host.finish();
		}
	}
}
