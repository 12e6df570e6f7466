package com.taltafen.collect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Taltafen Files — write the backup archive where somebody can find it.
 *
 * A zip of unsent forms and their photos is the one file the user needs if
 * the app or the phone dies. This hands it to the system's own picker: the
 * phone's Files, an SD card, Drive, Downloads — wherever the user actually
 * keeps things.
 *
 * The picker is another app's activity, so `create` rides on
 * `startActivityForResult` and gets its answer through `@ActivityCallback`.
 */
@CapacitorPlugin(name = "TaltafenFiles")
public class TaltafenFilesPlugin extends Plugin {

	/**
	 * Ask where to save a file, and hand back a handle for that place.
	 *
	 * Rejects with CANCELLED when nothing was picked.
	 *
	 * @param call `name` is what Files suggests; `mime` is the type.
	 */
	@PluginMethod
	public void create(PluginCall call) {
		String name = call.getString("name", "taltafen-forms.zip");
		String mime = call.getString("mime", "application/zip");

		Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		picker.addCategory(Intent.CATEGORY_OPENABLE);
		picker.setType(mime);
		picker.putExtra(Intent.EXTRA_TITLE, name);

		// The answer arrives in afterCreate. This string must match that method's name.
		startActivityForResult(call, picker, "afterCreate");
	}

	@ActivityCallback
	private void afterCreate(PluginCall call, ActivityResult result) {
		// There is nothing to answer when no saved call comes back.
		if (call == null) return;

		Intent data = result.getData();
		if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
			call.reject("Not saved.", "CANCELLED");
			return;
		}

		String uri = data.getData().toString();
		// Only uris kept here are accepted by write. The set lives in memory, so a uri picked
		// before this plugin instance existed is refused with UNKNOWN_FILE.
		created.add(uri);

		JSObject answer = new JSObject();
		answer.put("uri", uri);
		call.resolve(answer);
	}

	/**
	 * Write the archive to a place the user picked.
	 *
	 * Rejects on a write that failed, which is the only way the file might
	 * never land; swallowing the failure would show the user a completed
	 * backup. Rejects with UNKNOWN_FILE for an `uri` that no `create` picked:
	 * the caller supplies that string, so nothing is opened until it is known
	 * to be one we handed out.
	 *
	 * @param call `uri` names the place; `data` is the file, base64; `append`
	 *             adds to it instead of replacing it.
	 */
	@PluginMethod
	public void write(PluginCall call) {
		String uri = call.getString("uri");
		String data = call.getString("data", "");
		// getBoolean can return null. Boolean.TRUE.equals reads null as false.
		boolean append = Boolean.TRUE.equals(call.getBoolean("append", false));

		if (uri == null || !created.contains(uri)) {
			call.reject("Choose where to save the file first.", "UNKNOWN_FILE");
			return;
		}

		byte[] bytes;
		try {
			// Empty data decodes to zero bytes. Without append, that truncates the file to empty.
			bytes = Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException bad) {
			call.reject("The file's contents were damaged on the way.", "BAD_DATA");
			return;
		}

		// "wt" truncates, so a shorter archive written over a longer one leaves no stale bytes at
		// the end. "wa" adds to the end instead.
		try (OutputStream out = getContext().getContentResolver()
				.openOutputStream(Uri.parse(uri), append ? "wa" : "wt")) {
			// A provider may return null rather than throw.
			if (out == null) {
				call.reject("The chosen place cannot be written to.", "NOT_WRITABLE");
				return;
			}
			out.write(bytes);
			out.flush();
		} catch (Exception caught) {
			call.reject("Could not write the file: " + caught.getMessage(), "WRITE_FAILED");
			return;
		}

		JSObject answer = new JSObject();
		answer.put("written", bytes.length);
		call.resolve(answer);
	}

	/** Uris this session's picker returned, so an uri from the page itself is never used. */
	private final Set<String> created = new HashSet<>();

	/**
	 * Reclaim the camera captures left in the app's pictures folder.
	 *
	 * @param call carries `olderThanMs`, how long a file must sit untouched
	 *             first; 0 or less removes every capture.
	 */
	@PluginMethod
	public void sweepCaptures(PluginCall call) {
		long ageMs = call.getData().optLong("olderThanMs", 0L);
		// A negative age is treated as 0, which removes every capture.
		ageMs = Math.max(0L, ageMs);

		// For example, olderThanMs 3,600,000 keeps captures modified within the last hour.
		long cutoff = System.currentTimeMillis() - ageMs;
		File pictures = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File[] possible = pictures == null ? null : pictures.listFiles();

		int removed = 0;
		long freed = 0L;
		if (possible != null) {
			for (File file : possible) {
				// Only camera captures are removed; a file of any other name
				// is left alone.
				if (!file.isFile()
					|| !file.getName().matches("JPEG_.*\\.jpg")
					|| (ageMs > 0 && file.lastModified() > cutoff)) continue;

				// The length is read before deleting, since a deleted file reports 0. Files that
				// fail to delete are not counted.
				long size = file.length();
				if (file.delete()) {
					removed++;
					freed += size;
				}
			}
		}

		JSObject answer = new JSObject();
		answer.put("removed", removed);
		answer.put("bytes", freed);
		call.resolve(answer);
	}
}
