/*
 * Tests the JavaScript bridge's sound and vibration calls under Robolectric. In each test a sound
 * list is set up from JSON, played, stopped and unloaded, and every call is expected to return an
 * empty string on success and an "Error: ..." string otherwise. Before each test the local server
 * is started or reused and its overrides and records are cleared, and a new shell and bridge are
 * launched. After the last test the server is stopped so its port is free. The shadow swaps in
 * DescriptorSoundPool, so sounds read from the app's assets get ids too.
 */
package com.syvino.android.sororitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Vibrator;

import java.io.IOException;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundsTest.DescriptorSoundPool.class)
public class SoundsTest {

	/**
	 * Robolectric's SoundPool loads only from paths: this one also loads a WAV from a descriptor,
	 * such as an asset's, and gives it the next sound id.
	 */
	@Implements(SoundPool.class)
	public static class DescriptorSoundPool extends ShadowSoundPool {
		/**
		 * Source of sound ids for this pool shadow: the first good load returns 1001 and the next
		 * returns 1002.
		 */
		int loaded = 1000;

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) throws IOException {
			// read only: the descriptor stays the caller's
			byte[] head = new byte[4];
			InputStream in = afd.createInputStream();
			int n = in.read(head);
			// Only a read of all four bytes that spell "RIFF" gets a new id. A shorter read or any
			// other header returns 0, which the caller sees as a failed load.
			return n == 4 && new String(head).equals("RIFF") ? ++loaded : 0;
		}
	}

	JSShell shell;
	JSShell.Bridge page;

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		// reset() drops every path that serve() replaced and every recorded AdShown campaign, so
		// no earlier test's answers leak into this one.
		StandInServer.start().reset();
		shell = Launch.shell();
		page = Launch.bridge(shell);
	}

	/**
	 * The pool shadow records playbacks by file path, so the tests rebuild the path of the
	 * downloaded copy: the shell's file-stream folder plus name.wav.
	 */
	String downloaded(String name) {
		return shell.getFileStreamPath(name + ".wav").getAbsolutePath();
	}

	@Test
	public void soundsComeFromTheServerAndPlayOnceOrLooping() {
		// The sound is downloaded from the server's sounds/ding.wav, and the file on disk is then
		// checked by its size.
		assertEquals("", page.setupSounds("[{\"soundID\":\"ding\",\"isBackgroundSound\":false,\"URI\":\"sounds/ding.wav\"}]"));
		assertTrue(shell.getFileStreamPath("ding.wav").length() > 44);
		ShadowSoundPool pool = shadowOf(shell.mSounds.soundPool);
		assertEquals("", page.playSound("ding", false));
		assertEquals("", page.playSound("ding", true));
		assertEquals("", page.playSound("ding", true));
		// All three plays count against the one path. The third play asks for looping, so its loop
		// is -1, SoundPool's value for repeat until stopped.
		assertEquals(3, pool.getPathPlaybacks(downloaded("ding")).size());
		assertEquals(-1, pool.getPathPlaybacks(downloaded("ding")).get(2).loop);
		assertEquals("", page.stopSound("ding"));
		// An empty id is expected to succeed, unlike an unknown name such as "nope", which reports
		// "sound not setup".
		assertEquals("", page.stopSound(""));
	}

	@Test
	public void withServerModeOffSoundsComeFromTheAppsAssets() {
		// The second argument turns server mode off, so each URI is ignored and loading goes
		// through the descriptor shadow. "ding" is expected to load and "none" to fail with its id
		// in the message.
		sounds local = new sounds(shell.mScriptRunner, false, null);
		assertEquals("", local.setupSounds(shell, "[{\"soundID\":\"ding\",\"isBackgroundSound\":true,\"URI\":\"ignored\"}]"));
		assertEquals("", local.playSound(shell, "ding", false));
		assertTrue(local.setupSounds(shell, "[{\"soundID\":\"none\",\"isBackgroundSound\":true,\"URI\":\"\"}]")
				.startsWith("Error: setupSound() -none"));
	}

	@Test
	public void unsetupUnloadsNamedSoundsSoTheyCanBeSetUpAgainAndAll() {
		String two = "[{\"soundID\":\"a\",\"isBackgroundSound\":false,\"URI\":\"sounds/ding.wav\"},"
				+ "{\"soundID\":\"b\",\"isBackgroundSound\":false,\"URI\":\"sounds/ding.wav\"}]";
		assertEquals("", page.setupSounds(two));
		// Unloading by a JSON array of ids deletes that sound's downloaded file, and afterwards
		// play reports it as not set up. Setting up the same list again works, null unloads them
		// all, and naming an id that is no longer there returns an error ending in that id.
		assertEquals("", page.unsetupSoundsJSON("[\"a\"]"));
		assertFalse(shell.getFileStreamPath("a.wav").exists());
		assertEquals("Error: sound not setup", page.playSound("a", false));
		assertEquals("", page.setupSounds(two));
		assertEquals("", page.playSound("a", false));
		assertEquals("", page.unsetupSoundsJSON(null));
		assertEquals("Error: sound not setup", page.playSound("b", false));
		assertEquals("Error: unsetupsounds() - sound not found - b : ", page.unsetupSoundsJSON("[\"b\"]"));
	}

	@Test
	public void errorsForUnknownSoundsBadJsonAndFailedDownloads() {
		assertEquals("Error: sound not setup", page.stopSound("nope"));
		// Bad JSON yields two messages joined together, each ending "] : ".
		assertEquals("Error: setupSounds - JSONException] : Error: setupSounds 3 - No sound info] : ", page.setupSounds("{"));
		// A 404 from the server is reported with its status and the sound id, and the sound stays
		// unusable.
		assertEquals("Error: setupSound() - get method status of 404 - x : ",
				page.setupSounds("[{\"soundID\":\"x\",\"isBackgroundSound\":false,\"URI\":\"sounds/missing.wav\"}]"));
		assertEquals("Error: sound not setup", page.playSound("x", false));
	}

	@Test
	public void vibratesShortOrLong() {
		Vibrator vibrator = (Vibrator) shell.getSystemService(Context.VIBRATOR_SERVICE);
		// true gives a 100 ms vibration and false gives 500 ms.
		assertEquals("", page.vibrate(true));
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		assertEquals("", page.vibrate(false));
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
	}
}
