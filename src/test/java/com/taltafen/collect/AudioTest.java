/*
 * Tests the TaltafenAudio plugin through TaltafenHost: the permission prompt, the recording
 * notification, start and stop per id, stopAll, discard limited to the recordings folder, and what
 * happens when the activity is destroyed. The recorder writes nothing here, so record writes bytes
 * into the file the plugin holds for an id.
 */
package com.taltafen.collect;

import static com.taltafen.collect.TaltafenHost.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	/**
	 * JUnit makes a new test object per test, so each test starts a fresh app.
	 */
	private final TaltafenHost host = new TaltafenHost();

	/** What the microphone writes into a part's recording; Robolectric's recorder writes nothing. */
	private File record(String id, int bytes) throws Exception {
		// Reaches the plugin's private files map by reflection; the id must already have been
		// started, or the map lookup gives null.
		Object plugin = host.activity.getBridge().getPlugin("TaltafenAudio").getInstance();
		File file = ReflectionHelpers.<Map<String, File>>getField(plugin, "files").get(id);
		// Writes the given number of zero bytes, which stop then reports as the size.
		Files.write(file.toPath(), new byte[bytes]);
		return file;
	}

	private File folder() {
		// The cache subfolder discard may delete in.
		return new File(host.activity.getCacheDir(), "audio-audits");
	}

	@Test
	public void startAsksForTheMicrophoneRecordsWithANoticeAndStopGivesTheFile() throws Exception {
		String started = host.post("TaltafenAudio", "start", new JSONObject().put("id", "q1"));
		// The start call waits on the permission dialog until this grant releases it.
		host.answer(new JSONObject().put("grant", true));
		assertTrue(host.reply(started).getJSONObject("data").getBoolean("foreground"));
		assertTrue(host.seen().contains("notification posted: Taltafen Collect is recording: "
				+ "A form is recording audio. Open the app to stop it."));
		// A second start for a running id is refused with that id in the error.
		assertEquals("Already recording q1", code(host.call("TaltafenAudio", "start", "id", "q1")));
		File file = record("q1", 300);

		JSONObject stopped = host.call("TaltafenAudio", "stop", "id", "q1").getJSONObject("data");

		assertEquals(file.getAbsolutePath(), stopped.getString("path"));
		assertEquals(300, stopped.getLong("size"));
		// Stopping the last recording removes the recording notification.
		assertTrue(host.seen().stream().anyMatch(seen -> seen.startsWith("notification cancelled: Taltafen Collect is recording")));
	}

	@Test
	public void refusals() throws Exception {
		String started = host.post("TaltafenAudio", "start", new JSONObject().put("id", "q1"));
		// Denying the microphone rejects the waiting start.
		host.answer(new JSONObject().put("grant", false));
		assertEquals("PERMISSION_DENIED", code(host.reply(started)));

		assertEquals("Not recording q1", code(host.call("TaltafenAudio", "stop", "id", "q1")));
	}

	@Test
	public void stopAllStopsEveryPartDeletesItsFileAndCounts() throws Exception {
		// Granted beforehand, so start replies without a dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		host.call("TaltafenAudio", "start", "id", "q1");
		host.call("TaltafenAudio", "start", "id", "q2");
		File one = record("q1", 10);
		File two = record("q2", 10);
		JSONObject active = host.call("TaltafenAudio", "active").getJSONObject("data");
		assertEquals(2, active.getJSONArray("ids").length());
		assertTrue(active.getBoolean("foreground"));

		assertEquals(2, host.call("TaltafenAudio", "stopAll").getJSONObject("data").getInt("stopped"));

		// stopAll deletes the recordings' files, unlike stop, which hands its file back.
		assertFalse(one.exists() || two.exists());
		active = host.call("TaltafenAudio", "active").getJSONObject("data");
		assertEquals(0, active.getJSONArray("ids").length());
		assertFalse(active.getBoolean("foreground"));
	}

	@Test
	public void discardDeletesOnlyInsideTheRecordingsFolder() throws Exception {
		// mkdirs is true only if the folder did not exist yet.
		assertTrue(folder().mkdirs());
		File inside = new File(folder(), "q1-1.m4a");
		File outside = new File(host.activity.getCacheDir(), "q1-2.m4a");
		assertTrue(inside.createNewFile() && outside.createNewFile());

		assertNull(code(host.call("TaltafenAudio", "discard", "path", inside.getPath())));
		// A path that climbs out of the folder through .. is answered without an error, yet the
		// file it names stays.
		assertNull(code(host.call("TaltafenAudio", "discard", "path", folder() + "/../q1-2.m4a")));

		assertFalse(inside.exists());
		assertTrue(outside.exists());
	}

	@Test
	public void destroyingTheActivityStopsTheRecordersAndKeepsTheFiles() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		host.call("TaltafenAudio", "start", "id", "q1");
		File file = record("q1", 10);
		// Clears earlier events, so only what destroy causes is looked at.
		host.seen();

		host.destroy();

		// The file survives destroy, even though its recording was stopped.
		assertTrue(file.exists());
		assertTrue(host.seen().stream().anyMatch(seen -> seen.startsWith("notification cancelled: Taltafen Collect is recording")));
	}
}
