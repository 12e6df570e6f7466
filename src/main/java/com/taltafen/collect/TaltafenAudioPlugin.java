package com.taltafen.collect;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Taltafen Audio — record one part of one form at a time, a microphone per
 * part.
 *
 * ## Why this plugin hands back a path
 *
 * A finished recording is not JavaScript's to hold. `stop` leaves the m4a
 * in the app's cache and returns where. Nothing crosses the bridge as bytes.
 *
 * ## Why a foreground service
 *
 * The shared `TaltafenRecordingService` is switched on for the life of a
 * recording, so a locked screen does not end a capture. It announces the
 * recording and lets Android keep the microphone.
 */
@CapacitorPlugin(
	name = "TaltafenAudio",
	permissions = {
		@Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = TaltafenAudioPlugin.MIC)
	}
)
public class TaltafenAudioPlugin extends Plugin {

	static final String MIC = "microphone";

	/** Active recorders, keyed by the part's id. */
	private final Map<String, MediaRecorder> recorders = new HashMap<>();
	/** Where each active recording is being written to. */
	private final Map<String, File> files = new HashMap<>();
	/** Whether THIS plugin holds the foreground service open. */
	private boolean serviceOn = false;

	// ---- Permission, asked for only at the moment of recording ----

	/**
	 * Begin a recording, asking for the microphone on the spot.
	 *
	 * @param call carries the part's `id`.
	 */
	@PluginMethod
	public void start(PluginCall call) {
		// The microphone is asked for only when a recording starts. Until it is granted, the call
		// is parked and comes back in afterPermission.
		if (getPermissionState(MIC) != PermissionState.GRANTED) {
			requestPermissionForAlias(MIC, call, "afterPermission");
			return;
		}
		begin(call);
	}

	@PermissionCallback
	private void afterPermission(PluginCall call) {
		// The user may have refused, so the state is checked again. The PERMISSION_DENIED code
		// lets the page tell a refusal from a failed start.
		if (getPermissionState(MIC) != PermissionState.GRANTED) {
			call.reject("Microphone permission is off for Taltafen Collect.", "PERMISSION_DENIED");
			return;
		}
		begin(call);
	}

	// ---- Recording ----

	/** Where recordings are written, in the app's cache. */
	private File folder() {
		return new File(getContext().getCacheDir(), "audio-audits");
	}

	/**
	 * Start the microphone for a part.
	 *
	 * `MediaRecorder` is created once per recording and handed its own
	 * output file up front.
	 */
	private synchronized void begin(PluginCall call) {
		// A call without an id uses "audio", so two such calls share one slot and the second is
		// rejected as already recording.
		String id = call.getString("id", "audio");

		if (recorders.containsKey(id)) {
			call.reject("Already recording " + id);
			return;
		}

		File directory = folder();
		// The folder is checked first because mkdirs returns false for a folder that already
		// exists.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			call.reject("Cannot create the recording folder.");
			return;
		}

		// The service is asked for before the recorder is built. Every failure below releases it,
		// and because this id is not yet in recorders, that ends the service when no other part is
		// recording.
		keepForeground();

		// The id is reduced to safe characters and given a millisecond suffix, so "q/1" becomes
		// "q_1-<millis>.m4a" and a second take never overwrites the first.
		File file = new File(directory, id.replaceAll("[^A-Za-z0-9_.-]", "_")
			+ "-" + System.currentTimeMillis() + ".m4a");

		// From API 31 the recorder takes a Context. Older versions only have the deprecated
		// constructor.
		@SuppressWarnings("deprecation")
		MediaRecorder recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? new MediaRecorder(getContext())
			: new MediaRecorder();

		// MediaRecorder enforces this order: source, then format, then encoder and settings, then
		// output, prepare and start. A setter out of order throws IllegalStateException.
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Mono, 44.1 kHz, 64 kbit/s.
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(44100);
			recorder.setAudioEncodingBitRate(64_000);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception caught) {
			// Nothing was stored in the maps yet, so the recorder, the file and the service are
			// the only things to undo.
			recorder.release();
			file.delete();
			releaseForeground();
			call.reject("The recording could not start: " +
				(caught.getMessage() == null ? "the microphone is in use by another app" : caught.getMessage()));
			return;
		}

		recorders.put(id, recorder);
		files.put(id, file);

		JSObject result = new JSObject();
		result.put("id", id);
		// False when Android refused the service. The recording still runs, without the notice.
		result.put("foreground", serviceOn);
		call.resolve(result);
	}

	/**
	 * Stop a part's recording, return its path, and close the foreground
	 * service if nothing else is still recording.
	 *
	 * Rejects rather than resolving `{}` when there is nothing to stop, so
	 * the caller can tell a part that was idle from a recording that ended.
	 */
	@PluginMethod
	public synchronized void stop(PluginCall call) {
		String id = call.getString("id", "audio");

		// Both entries are removed before stopping, so releaseForeground sees this recorder gone
		// and the last stop ends the service.
		MediaRecorder recorder = recorders.remove(id);
		File file = files.remove(id);

		if (recorder == null || file == null) {
			// This also ends a service left on with no recorder behind it.
			releaseForeground();
			call.reject("Not recording " + id);
			return;
		}

		boolean wrote = true;
		try {
			recorder.stop();
		} catch (RuntimeException caught) {
			// Thrown when no data was ever captured, for example when stop
			// is called immediately, so the empty file is deleted.
			wrote = false;
			file.delete();
		} finally {
			recorder.release();
			releaseForeground();
		}

		JSObject result = new JSObject();
		if (!wrote) {
			// Resolved with a null path, not rejected, because a recording did run. Only an idle
			// part rejects.
			result.put("path", (Object) null);
			call.resolve(result);
			return;
		}

		result.put("path", file.getAbsolutePath());
		// Size in bytes, read after stop has finished the file.
		result.put("size", file.length());
		call.resolve(result);
	}

	/**
	 * Stop every recording, delete what they wrote, and release the
	 * microphone.
	 *
	 * Never rejects.
	 */
	@PluginMethod
	public void stopAll(PluginCall call) {
		// True: files are deleted here. The activity's destroy passes false and keeps them.
		int stopped = stopEverything(true);
		JSObject result = new JSObject();
		result.put("stopped", stopped);
		call.resolve(result);
	}

	/**
	 * Which parts are recording right now.
	 *
	 * After a process restart the recorders are gone, and the web layer sees
	 * that from this call by an empty list.
	 */
	@PluginMethod
	public synchronized void active(PluginCall call) {
		JSObject result = new JSObject();
		// HashMap keys come in no fixed order.
		result.put("ids", new JSONArray(recorders.keySet()));
		result.put("foreground", serviceOn);
		call.resolve(result);
	}

	/**
	 * Delete a recording the caller decided not to keep.
	 *
	 * Only files inside this plugin's own folder are deleted. A path outside
	 * it resolves without touching anything: the caller does not get to
	 * delete arbitrary files by passing a string.
	 */
	@PluginMethod
	public void discard(PluginCall call) {
		String path = call.getString("path");
		File folder = folder();

		if (path != null) {
			try {
				// Resolved first, so "../" cannot lead out of the folder.
				File target = new File(path).getCanonicalFile();
				// The separator is appended so that a sibling such as "audio-audits-old" does not
				// match the prefix, and the folder itself is never deleted. The call resolves
				// whether or not anything was removed.
				if (target.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					target.delete();
				}
			} catch (IOException ignored) {
				// A path that cannot be resolved is left alone.
			}
		}

		call.resolve();
	}

	// ---- Teardown ----

	/**
	 * Stop every recording. Runs for `stopAll` and on the activity's destroy,
	 * because a recorder left running keeps the microphone open until the
	 * process dies.
	 */
	private synchronized int stopEverything(boolean deleteFiles) {
		int stopped = 0;

		// The map is not changed inside the loop. It is cleared afterwards, and only then is the
		// service released, since releaseForeground needs it empty.
		for (Map.Entry<String, MediaRecorder> entry : recorders.entrySet()) {
			try {
				entry.getValue().stop();
			} catch (RuntimeException ignored) {
				// Nothing was captured, or it was already stopped.
			}
			// Released even when stop threw. Otherwise the microphone would stay held.
			entry.getValue().release();

			File file = files.get(entry.getKey());
			if (deleteFiles && file != null) {
				file.delete();
			}
			stopped++;
		}

		recorders.clear();
		files.clear();
		releaseForeground();
		return stopped;
	}

	/**
	 * Tell the shared foreground service that recording has started.
	 *
	 * Only the first recording does this; the microphone is either on or off,
	 * however many recorders are running.
	 */
	private void keepForeground() {
		// If the service was refused, serviceOn stays false and the next recording tries again.
		if (serviceOn) return;
		serviceOn = TaltafenRecordingService.begin(getContext());
	}

	/**
	 * Tell the shared service this plugin no longer needs it.
	 *
	 * Another part may still be recording, and then the service stays. The last
	 * one out turns the notice off.
	 */
	private void releaseForeground() {
		if (!serviceOn || !recorders.isEmpty()) return;
		TaltafenRecordingService.end(getContext());
		serviceOn = false;
	}

	@Override
	protected void handleOnDestroy() {
		// False: recordings on disk survive the activity's destroy.
		stopEverything(false);
	}
}
