package com.taltafen.collect;

import android.Manifest;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page-facing half of the offline queue: it writes the parcel and, once committed, schedules
 * the background job that sends it.
 *
 * <p>Claim protocol: only one consumer works on a parcel at a time. The page takes it through
 * {@link #claim} (refused while it is claimed by someone else), and the background job takes it
 * for its pass.
 */
@CapacitorPlugin(
		name = "TaltafenSender",
		permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class TaltafenSenderPlugin extends Plugin {

	/** Delay before the background job tries to send what the page has committed. */
	static final long FRONT_DELAY_MS = 60_000;
	/** Slack kept above the parcel size. */
	static final long SPACE_MARGIN = 64L * 1024 * 1024;

	// Null for a missing or empty key; callers reject on null.
	private File folderFor(PluginCall call) {
		String key = call.getString("key");
		if (key == null || key.isEmpty()) {
			return null;
		}
		return TaltafenParcels.folder(getContext(), key);
	}

	/** Create the parcel for a form and claim it for the calling page. */
	@PluginMethod
	public void begin(PluginCall call) {
		String key = call.getString("key");
		String keyUrl = call.getString("keyUrl");
		String xml = call.getString("xml");
		if (key == null || keyUrl == null || xml == null) {
			call.reject("A form to send needs its key, server key and answers.", "BAD_PARCEL");
			return;
		}
		File folder = TaltafenParcels.folder(getContext(), key);
		String owner = call.getString("owner", "page");
		// The owner that already holds the claim may call begin again; any other owner gets BUSY.
		// The claim stays held after begin returns.
		if (!TaltafenParcels.holds(key, owner) && !TaltafenParcels.claim(key, owner)) {
			call.reject("This form is being sent right now.", "BUSY");
			return;
		}
		// Start from an empty folder.
		TaltafenParcels.delete(folder);
		byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
		JSONArray requested = call.getArray("files", new JSArray());
		// Check the room before copying anything.
		long needed = xmlBytes.length + SPACE_MARGIN;
		for (int i = 0; i < requested.length(); i++) {
			JSONObject f = requested.optJSONObject(i);
			if (f != null) {
				needed += Math.max(0, f.optLong("size"));
			}
		}
		if (getContext().getFilesDir().getUsableSpace() < needed) {
			call.reject("Not enough free space on the phone to keep a copy of this form for sending in the background; it is sent while the app is open.", "NO_SPACE");
			return;
		}
		try {
			// The folder was just deleted, so false means it could not be created.
			if (!folder.mkdirs()) {
				throw new IOException("Cannot create the folder for the form.");
			}
			try (FileOutputStream out = new FileOutputStream(new File(folder, "submission.xml"))) {
				out.write(xmlBytes);
			}
			JSONArray files = new JSONArray();
			JSArray created = new JSArray();
			for (int i = 0; i < requested.length(); i++) {
				// Unlike the space count, an entry that is not an object fails the whole call and
				// removes the folder.
				JSONObject spec = requested.getJSONObject(i);
				JSONObject entry = new JSONObject();
				entry.put("name", spec.optString("name"));
				// Attachments are stored under positional names a0, a1, …; write() accepts only
				// names of this shape.
				entry.put("file", "a" + i);
				entry.put("size", spec.optLong("size"));
				files.put(entry);
				JSObject createdFile = new JSObject();
				createdFile.put("name", spec.optString("name"));
				createdFile.put("file", "a" + i);
				created.put(createdFile);
				// Empty placeholder, so write() finds the file before its first chunk.
				new File(folder, "a" + i).createNewFile();
			}
			JSONObject meta = new JSONObject();
			meta.put("key", key);
			meta.put("stamp", call.getData().optLong("stamp", 0L));
			meta.put("title", call.getString("title", ""));
			meta.put("instanceId", call.getString("instanceId", ""));
			// Stored sealed; the job opens it through TaltafenVault before sending.
			meta.put("keyUrl", TaltafenVault.seal(getContext(), keyUrl));
			meta.put("keyTag", call.getString("keyTag", ""));
			meta.put("files", files);
			meta.put("uploaded", call.getArray("uploaded", new JSArray()));
			// Not sendable until commit() is called.
			meta.put("ready", false);
			TaltafenParcels.writeMeta(folder, meta);
			JSObject ret = new JSObject();
			ret.put("files", created);
			call.resolve(ret);
		} catch (Exception e) {
			TaltafenParcels.delete(folder);
			call.reject("The form could not be kept for sending in the background: " + e.getMessage(), "WRITE_FAILED");
		}
	}

	/** Write one attachment's bytes into the parcel (the page calls this file by file). */
	@PluginMethod
	public void write(PluginCall call) {
		File folder = folderFor(call);
		String name = call.getString("file", "");
		// The pattern plus the isFile check limits writes to files begin() created.
		if (folder == null || !name.matches("a\\d+") || !new File(folder, name).isFile()) {
			call.reject("No such form file.", "UNKNOWN_FILE");
			return;
		}
		byte[] bytes;
		try {
			bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			call.reject("The file's contents were damaged on the way.", "BAD_DATA");
			return;
		}
		// Without append the file is truncated, so the first chunk is sent with append false and
		// later ones with append true.
		boolean append = Boolean.TRUE.equals(call.getBoolean("append", false));
		try (FileOutputStream out = new FileOutputStream(new File(folder, name), append)) {
			out.write(bytes);
		} catch (IOException e) {
			call.reject("Could not write the form's file: " + e.getMessage(), "WRITE_FAILED");
			return;
		}
		call.resolve();
	}

	/** Check and sync the parcel, make it sendable and schedule the background job. */
	@PluginMethod
	public void commit(PluginCall call) {
		File folder = folderFor(call);
		JSONObject meta = folder == null ? null : TaltafenParcels.readMeta(folder);
		if (meta == null) {
			call.reject("No such form.", "UNKNOWN");
			return;
		}
		try {
			File submission = new File(folder, "submission.xml");
			// An empty answers file counts as not written.
			if (submission.length() == 0) {
				throw new IOException("The answers were not written.");
			}
			// Synced before ready is set, so ready is written only after every file has been
			// synced.
			TaltafenParcels.sync(submission);
			// Every attachment must have exactly the size the page announced.
			JSONArray files = meta.optJSONArray("files");
			for (int i = 0; files != null && i < files.length(); i++) {
				JSONObject spec = files.getJSONObject(i);
				File part = new File(folder, spec.optString("file"));
				// A file longer or shorter than announced is rejected.
				if (part.length() != spec.optLong("size")) {
					throw new IOException(spec.optString("name") + " was not written whole.");
				}
				TaltafenParcels.sync(part);
			}
			meta.put("ready", true);
			TaltafenParcels.writeMeta(folder, meta);
		} catch (Exception e) {
			call.reject("The form could not be kept for sending in the background: " + e.getMessage(), "WRITE_FAILED");
			return;
		}
		// Scheduled only after a successful commit.
		TaltafenSendJob.schedule(getContext(), FRONT_DELAY_MS);
		call.resolve();
	}

	/** The on-disk queue, for the page to show. */
	@PluginMethod
	public void list(PluginCall call) {
		JSObject ret = new JSObject();
		ret.put("parcels", TaltafenSendJob.describe(getContext()));
		call.resolve(ret);
	}

	/**
	 * Claim a parcel for the page. Also returns its stamp and what was already uploaded, or that
	 * it was already sent.
	 */
	@PluginMethod
	public void claim(PluginCall call) {
		String key = call.getString("key", "");
		JSONObject meta = TaltafenParcels.readMeta(TaltafenParcels.folder(getContext(), key));
		JSObject ret = new JSObject();
		if (meta != null) {
			ret.put("stamp", meta.optLong("stamp"));
			JSONArray uploaded = meta.optJSONArray("uploaded");
			if (uploaded != null) {
				ret.put("uploaded", uploaded);
			}
		}
		JSONObject done = meta == null ? null : meta.optJSONObject("sent");
		if (done != null) {
			// Already sent in the background: no claim is taken.
			ret.put("claimed", false);
			ret.put("sent", done);
		} else {
			// False when another owner holds the claim. Without metadata the claim is still
			// attempted.
			ret.put("claimed", TaltafenParcels.claim(key, call.getString("owner", "page")));
		}
		call.resolve(ret);
	}

	/** Release the page claims of every owner but this one. */
	@PluginMethod
	public void releaseStale(PluginCall call) {
		JSObject ret = new JSObject();
		ret.put("released", TaltafenParcels.releasePagesBut(call.getString("owner", "")));
		call.resolve(ret);
	}

	/** Sign of life from a page still sending, so its claim does not go stale. */
	@PluginMethod
	public void touch(PluginCall call) {
		TaltafenParcels.touch(call.getString("key", ""));
		call.resolve();
	}

	/** Let go of a claim (see {@link TaltafenParcels#release}). */
	@PluginMethod
	public void release(PluginCall call) {
		TaltafenParcels.release(call.getString("key", ""), call.getString("owner"));
		call.resolve();
	}

	/** Remove a copy of a form. */
	@PluginMethod
	public void remove(PluginCall call) {
		String key = call.getString("key", "");
		// mine true skips the claim check.
		if (TaltafenParcels.claimed(key) && !Boolean.TRUE.equals(call.getBoolean("mine", false))) {
			// Someone else is working on it right now.
			call.reject("This form is being sent right now.", "BUSY");
			return;
		}
		TaltafenParcels.delete(TaltafenParcels.folder(getContext(), key));
		call.resolve();
	}

	@PluginMethod
	public void setPolicy(PluginCall call) {
		TaltafenSendJob.setPolicy(getContext(), call.getString("policy", "always"));
		// "manual" cancels the pending job; an automatic policy schedules one.
		if ("manual".equals(TaltafenSendJob.policy(getContext()))) {
			TaltafenSendJob.cancel(getContext());
		} else {
			TaltafenSendJob.schedule(getContext(), FRONT_DELAY_MS);
		}
		JSObject ret = new JSObject();
		ret.put("policy", TaltafenSendJob.policy(getContext()));
		call.resolve(ret);
	}

	/** The page asking for a background pass. */
	@PluginMethod
	public void schedule(PluginCall call) {
		// A negative delay becomes 0.
		TaltafenSendJob.schedule(getContext(), Math.max(0, call.getData().optLong("delayMs", FRONT_DELAY_MS)));
		call.resolve();
	}

	/** Ask for notification permission where it is needed (Android 13 and later). */
	@PluginMethod
	public void notifications(PluginCall call) {
		// Before Android 13 there is no runtime permission to ask for, so it is reported as
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED) {
			JSObject ret = new JSObject();
			ret.put("granted", true);
			call.resolve(ret);
			return;
		}
		requestPermissionForAlias("notifications", call, "afterNotifications");
	}

	@PermissionCallback
	private void afterNotifications(PluginCall call) {
		JSObject ret = new JSObject();
		ret.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
		call.resolve(ret);
	}

	/** Clear the "N forms could not be sent" notice. */
	@PluginMethod
	public void clearNotice(PluginCall call) {
		TaltafenSendJob.clearNotice(getContext());
		call.resolve();
	}

	/** Leaving the screen: send what is waiting without delay. */
	@Override
	protected void handleOnPause() {
		// Replaces a pending delayed job with one that waits only for the network.
		TaltafenSendJob.schedule(getContext(), 0);
	}

	@Override
	protected void handleOnDestroy() {
		TaltafenSendJob.schedule(getContext(), 0);
	}
}
