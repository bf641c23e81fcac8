/*
 * Each test starts a fresh Host on a record-title file that the test controls, then taps its way
 * to the main menu. After each step it checks the canvas's game state and private fields read by
 * reflection. Taps are screen pixels on the 533x320 display configured above; state 5 is the main
 * menu, and entries 0 to 5 lead to the states and actions checked below. After every test the host
 * ends the surface and the activity, and the title file is removed again so no test sees another's
 * records.
 */
package com.fenroto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** From launch to the main menu and each of its entries, driven by taps as a player would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-mdpi", shadows = ShadowGameSurfaceView.class)
public class MenuTest {
	/**
	 * Holds the titles of the record slots; the one test that writes it gives slot 0 a title and
	 * slot 1 an empty one.
	 */
	private static final File TITLES = new File(Host.DATA_DIR, "TheSoulOfTheSwordTitle");
	private Host host;

	@Before
	public void start() {
		// Deleted before the Host starts, so the game reads no titles left by an earlier test.
		TITLES.delete();
		host = new Host();
	}

	@After
	public void stop() {
		host.finish();
		TITLES.delete();
	}

	/**
	 * The field's type comes from the caller's cast, as in (byte) field("bOptionIndex").
	 */
	private <T> T field(String name) {
		return ReflectionHelpers.getField(host.canvas, name);
	}

	/**
	 * Reaches the player inside the activity's bgMusic; it is null until music has been started,
	 * as after declining sound at the prompt.
	 */
	private MediaPlayer music() {
		Object bgMusic = ReflectionHelpers.getField(host.activity, "bgMusic");
		return ReflectionHelpers.getField(bgMusic, "player");
	}

	/** Steps the main menu right to the entry and opens it. */
	private void open(int entry) {
		// At most six right taps, one per entry, stopping once the index matches, so any starting
		// entry reaches the target.
		for (int i = 0; i < 6 && (byte) field("bOptionIndex") != entry; i++) {
			host.tap(350, 217);
		}
		assertEquals(entry, (byte) field("bOptionIndex"));
		// The centre of the menu opens the selected entry.
		host.tap(266, 217);
	}

	@Test
	public void launchWithSoundPlaysTheIntroIntoTheMenu() {
		assertTrue(host.waitState(4, 8000));
		host.tap(196, 275);
		assertTrue((byte) field("optionData") > 0);
		assertTrue(music().isPlaying());
		assertTrue(host.waitState(-1, 2000));
		// The intro runs to its own end.
		assertTrue(host.waitState(5, 15000));
	}

	@Test
	public void mainMenuCyclesItsSixEntries() {
		host.toMainMenu(false);
		assertEquals(5, host.canvas.getGameState());
		assertNull(music());
		// A left step from entry 0 wraps to 5, and six right steps then come round to 5 again.
		host.tap(180, 217);
		assertEquals(5, (byte) field("bOptionIndex"));
		for (int i = 0; i < 6; i++) {
			host.tap(350, 217);
		}
		assertEquals(5, (byte) field("bOptionIndex"));
		// One more right step wraps to entry 0, the record slots, which open as state 7.
		host.tap(350, 217);
		host.tap(266, 217);
		assertEquals(7, host.canvas.getGameState());
	}

	@Test
	public void recordSlotsOpenAPopUpForAUsedSlotAndStartANewGameOnAnEmptyOne() throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(TITLES));
		// Slot 0 gets a title and slot 1 an empty one, so only slot 0 counts as used.
		out.writeUTF("竹林");
		out.writeUTF("");
		out.close();
		host.toMainMenu(false);
		open(0);
		assertEquals(7, host.canvas.getGameState());
		// Tapping the used slot 0 opens a pop-up instead of starting a game.
		host.tap(266, 120);
		assertTrue((boolean) field("isPopUpOption"));
		// Back closes the pop-up first, then the screen.
		host.tap(396, 265);
		assertFalse((boolean) field("isPopUpOption"));
		assertEquals(7, host.canvas.getGameState());
		host.tap(396, 265);
		assertEquals(5, host.canvas.getGameState());
		// A touch may fall between the frames of a sliding screen: each is tapped until it took.
		for (int i = 0; i < 4 && host.canvas.getGameState() != 7; i++) {
			host.tap(266, 217);
		}
		for (int i = 0; i < 4 && host.canvas.getGameState() == 7; i++) {
			// The second slot is the empty one, so tapping it starts a new game, reaching state 9.
			host.tap(266, 200);
		}
		assertTrue(host.waitState(9, 2000));
	}

	@Test
	public void settingsStepTheVolumeWithMusicAndTheAutoPotion() {
		// Sound declined at the prompt: raising the volume starts the music.
		host.toMainMenu(false);
		open(1);
		assertEquals(3, host.canvas.getGameState());
		// The right arrow raises optionData from 0 to 1 and starts the music that was declined at
		// the prompt.
		host.tap(356, 195);
		assertEquals(1, (byte) field("optionData"));
		assertTrue(music().isPlaying());
		host.tap(176, 195);
		assertEquals(0, (byte) field("optionData"));
		// A second left step at 0 leaves the volume at 0.
		host.tap(176, 195);
		assertEquals(0, (byte) field("optionData"));
		// Moves to the auto-potion row; its value steps by 10 per right tap and stops at 90
		// however many taps follow.
		host.tap(266, 225);
		byte potion = field("bRecoverPercent");
		host.tap(356, 195);
		assertEquals(potion + 10, (byte) field("bRecoverPercent"));
		for (int i = 0; i < 9; i++) {
			host.tap(356, 195);
		}
		assertEquals(90, (byte) field("bRecoverPercent"));
		host.tap(396, 265);
		assertEquals(5, host.canvas.getGameState());
	}

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() {
		host.toMainMenu(false);
		open(3);
		assertEquals(1, host.canvas.getGameState());
		assertNotNull(field("stHelpAbout"));
		// Help is left by the top-right corner, while about is left by the bottom-right back
		// button.
		host.tap(507, 26);
		assertEquals(5, host.canvas.getGameState());
		open(4);
		assertEquals(2, host.canvas.getGameState());
		host.tap(396, 265);
		assertEquals(5, host.canvas.getGameState());
	}

	@Test
	public void moreGamesAsksForTheGameCentreAndTheMenuStaysUsable() {
		host.toMainMenu(false);
		open(2);
		// The entry only raises isToURL, and the state stays at the main menu.
		assertTrue((boolean) field("isToURL"));
		assertEquals(5, host.canvas.getGameState());
		host.tap(350, 217);
		assertEquals(3, (byte) field("bOptionIndex"));
	}

	@Test
	public void exitEntryEndsTheGame() {
		host.toMainMenu(false);
		open(5);
		// Gives the exit time to run; Host.ExitGuard sets exited when the app calls System.exit.
		host.waitMs(300);
		assertTrue(Host.exited);
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void backKeyAsksToExitAndVolumeKeysStepTheMusic() {
		host.toMainMenu(false);
		AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
		int volume = 5;
		// A volume of 5 leaves room for one step down and one back up.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		host.key("VOLUME_DOWN");
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		host.key("VOLUME_UP");
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		host.key("BACK");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// isBack stays set while the exit dialog shows, and answering no clears it.
		assertTrue(JL01Activity.isBack);
		host.dialog(false);
		assertFalse(JL01Activity.isBack);
		// The paused game thread looks again within a second.
		host.waitMs(1100);
		host.tap(350, 217);
		// The menu still moves, from entry 0 to 1, after the dialog is dismissed.
		assertEquals(1, (byte) field("bOptionIndex"));
		host.key("BACK");
		// Yes ends the game through System.exit.
		host.dialog(true);
		assertTrue(Host.exited);
	}
}
