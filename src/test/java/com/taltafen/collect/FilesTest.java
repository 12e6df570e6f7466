/*
 * Tests the TaltafenFiles plugin through TaltafenHost: create opens the system's create-document
 * picker and returns the picked place's uri, write replaces or appends base64 data there, bad
 * input is refused by error code, and sweepCaptures deletes only old camera captures.
 */
package com.taltafen.collect;

import static com.taltafen.collect.TaltafenHost.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * A fresh app for each test.
	 */
	private final TaltafenHost host = new TaltafenHost();

	/** create, with the picker answering a place (or, with null, nothing picked). */
	private JSONObject pick(File place) throws Exception {
		// Waits on the picker until pick answers it.
		String created = host.post("TaltafenFiles", "create", new JSONObject().put("name", "forms.zip"));
		// Peeks without consuming, so answer can still take the same request.
		Intent picker = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
		assertEquals("forms.zip", picker.getStringExtra(Intent.EXTRA_TITLE));
		// A cancelled picker carries no data; a picked place is given as a file uri.
		host.answer(place == null ? new JSONObject().put("resultCode", Activity.RESULT_CANCELED)
				: new JSONObject().put("data", Uri.fromFile(place).toString()));
		return host.reply(created);
	}

	@Test
	public void writesIntoThePickedPlaceReplacingOrAppending() throws Exception {
		File place = new File(host.activity.getFilesDir(), "forms.zip");
		String uri = pick(place).getJSONObject("data").getString("uri");

		// The reply counts decoded bytes, not the base64 text's length.
		assertEquals(5, host.call("TaltafenFiles", "write", "uri", uri, "data", "aGVsbG8=").getJSONObject("data").getInt("written"));
		// With append, the second write lands after the first, and the file reads hello world.
		host.call("TaltafenFiles", "write", "uri", uri, "data", "IHdvcmxk", "append", true);
		assertEquals("hello world", new String(Files.readAllBytes(place.toPath()), StandardCharsets.UTF_8));
		// Without append the write replaces the content.
		host.call("TaltafenFiles", "write", "uri", uri, "data", "aGk=");
		assertEquals("hi", new String(Files.readAllBytes(place.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void refusals() throws Exception {
		// A cancelled picker rejects create with CANCELLED.
		assertEquals("CANCELLED", code(pick(null)));
		File place = new File(host.activity.getFilesDir(), "forms.zip");
		String uri = pick(place).getJSONObject("data").getString("uri");

		// Only a uri that create handed out may be written.
		assertEquals("UNKNOWN_FILE", code(host.call("TaltafenFiles", "write", "uri", uri + ".other", "data", "aGk=")));
		// A trailing character after the padding makes the data invalid.
		assertEquals("BAD_DATA", code(host.call("TaltafenFiles", "write", "uri", uri, "data", "aGk=a")));
	}

	@Test
	public void sweepCapturesRemovesOnlyOldCaptures() throws Exception {
		File pictures = host.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File old = new File(pictures, "JPEG_1.jpg");
		File fresh = new File(pictures, "JPEG_2.jpg");
		File other = new File(pictures, "other.jpg");
		for (File file : new File[] {old, fresh, other}) {
			Files.write(file.toPath(), new byte[7]);
		}
		// Two hours old, older than the one-hour cutoff passed below.
		long twoHoursAgo = System.currentTimeMillis() - 2 * 3_600_000L;
		// other.jpg is old too but must stay, so the sweep goes by the file's name as well as its
		// age.
		assertTrue(old.setLastModified(twoHoursAgo) && other.setLastModified(twoHoursAgo));

		JSONObject swept = host.call("TaltafenFiles", "sweepCaptures", "olderThanMs", 3_600_000).getJSONObject("data");

		// Only JPEG_1.jpg matches both tests; its 7 bytes are reported as freed.
		assertEquals(1, swept.getInt("removed"));
		assertEquals(7, swept.getLong("bytes"));
		assertFalse(old.exists());
		assertTrue(fresh.exists() && other.exists());
	}
}
