package com.taltafen.collect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.MessageHandler;

import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStandIn;

/**
 * The host's part, as a phone would play it, for the start and the tests: it launches MainActivity,
 * posts the page's calls into Capacitor's bridge as the page's Capacitor script does, answers the
 * activities the app starts for a result, starts the services the app asks for, runs the pending
 * send job, and pauses or destroys the activity. Runs inside Robolectric.
 */
public final class TaltafenHost {

	/**
	 * Prefix of every script the bridge evaluates to hand a reply to the page; the JSON reply
	 * follows it, and a closing parenthesis ends it.
	 */
	private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	private final MessageHandler bridge;
	/**
	 * Last callback id used; ids are 1, 2, 3 and so on, unique for this host.
	 */
	private int callbacks;
	/**
	 * Compared by identity, so each evaluated script is kept only once.
	 */
	private String lastScript;
	/** Replies the page got, by callback id. */
	private final Map<String, JSONObject> replies = new HashMap<>();
	/** The newest reply the page got. */
	public JSONObject newest;
	/** What the system saw since the last look. */
	private final List<String> seen = new ArrayList<>();
	/** Notifications on show, by id: "title: text". */
	private final Map<Integer, String> shown = new HashMap<>();
	/**
	 * Services started and not yet stopped; startServices destroys each one once it stops itself.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/**
	 * Grows with each started service, as the start id a phone would pass.
	 */
	private int startId;

	public TaltafenHost() {
		// The device's Keystore and the installed WebView, which Robolectric lacks.
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStoreStandIn());
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "131.0.6778.200";
		ShadowWebView.setCurrentWebViewPackage(webView);
		// setup runs the activity through create, start and resume, so the bridge exists right
		// after.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The interface the page's script posts messages to; post calls it directly.
		bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
		idle();
	}

	/** Post a page call as the page's Capacitor script does; returns its callback id. */
	public String post(String plugin, String method, JSONObject options) throws JSONException {
		// Pre-increment, so the first call gets id "1".
		String id = String.valueOf(++callbacks);
		JSONObject call = new JSONObject().put("callbackId", id).put("pluginId", plugin)
				.put("methodName", method).put("options", options == null ? new JSONObject() : options);
		bridge.postMessage(call.toString());
		// Runs the call through to its reply, if it can get one without the host's help.
		idle();
		return id;
	}

	/** A page call and the reply it got ({success, data} or {success, error}), or null while it waits. */
	public JSONObject call(String plugin, String method, JSONObject options) throws JSONException {
		// Null when the call waits, for example on a permission dialog, until answer runs.
		return reply(post(plugin, method, options));
	}

	/** A page call with its options given as name, value pairs. */
	public JSONObject call(String plugin, String method, Object... options) throws JSONException {
		JSONObject json = new JSONObject();
		// Reads pairs, so an odd trailing argument is ignored. For example, ("id", "q1") becomes
		// {"id":"q1"}.
		for (int i = 0; i + 1 < options.length; i += 2) {
			json.put((String) options[i], options[i + 1]);
		}
		return call(plugin, method, json);
	}

	/** A reply's error code, or null for a success. */
	public static String code(JSONObject reply) {
		JSONObject error = reply.optJSONObject("error");
		// Prefers the error's code and falls back to its message, so a rejection without a code
		// still compares as text.
		return error == null ? null : error.optString("code", error.optString("message"));
	}

	public JSONObject reply(String callbackId) {
		// Idles first, so a reply produced by work still queued is there to read.
		idle();
		return replies.get(callbackId);
	}

	/** Run every looper until nothing is left, keeping each reply the bridge sends the page. */
	public void idle() {
		// Repeats until a whole pass finds nothing to run, since work on one looper can post to
		// another or start a service.
		boolean ran = true;
		while (ran) {
			ran = false;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// The main looper is skipped here and run task by task below.
				if (looper == Looper.getMainLooper()) continue;
				ShadowLooper shadow = shadowOf(looper);
				if (!shadow.isIdle()) {
					shadow.idle();
					ran = true;
				}
			}
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			while (!main.isIdle()) {
				// One task at a time, because the WebView shadow keeps only the last evaluated
				// script; checking after each task keeps replies from being overwritten.
				main.runOneTask();
				keepReply();
				ran = true;
			}
			keepReply();
			// A started service may post more work, so it counts as progress.
			ran |= startServices();
		}
	}

	private void keepReply() {
		// After destroy the bridge is gone and there is nothing to read.
		if (activity.getBridge() == null) return;
		String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
		// Identity, not equality: two identical replies are two distinct script strings, and both
		// are kept.
		if (script == null || script == lastScript || !script.startsWith(FROM_NATIVE)) return;
		lastScript = script;
		try {
			// Drops the prefix and the final ")" to leave the JSON; text that is not JSON is
			// skipped.
			JSONObject reply = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
			replies.put(reply.optString("callbackId"), reply);
			newest = reply;
		} catch (JSONException ignored) {
			// Not a reply the page could read either.
		}
	}

	/** Start the services the app asked for, as a phone does; end the ones that stopped themselves. */
	private boolean startServices() {
		boolean started = false;
		Intent intent;
		// Drains every start request the app made since the last pass.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Each service is created, then given one start command with the next start id.
				services.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
				seen.add("service started: " + intent.getComponent().getShortClassName());
				started = true;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		for (Iterator<ServiceController<? extends Service>> it = services.iterator(); it.hasNext(); ) {
			ServiceController<? extends Service> service = it.next();
			// Services that called stopSelf are destroyed, as the system would after that.
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				it.remove();
			}
		}
		return started;
	}

	/**
	 * Answer the newest activity the app started for a result: a permission dialog with
	 * {"grant": true|false}, any other with {"resultCode", "data", "extras"}.
	 */
	public void answer(JSONObject answer) throws JSONException {
		ShadowActivity shadow = shadowOf(activity);
		// Takes the oldest result request not yet answered, and consumes it.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (started == null) {
			seen.add("no activity waits for an answer");
			return;
		}
		// The permission names extra tells a permission dialog from any other activity.
		String[] permissions = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		Intent data = new Intent();
		// With no resultCode given, the answer counts as RESULT_OK.
		int resultCode = answer.optInt("resultCode", Activity.RESULT_OK);
		if (permissions != null) {
			boolean grant = answer.optBoolean("grant");
			int[] results = new int[permissions.length];
			for (int i = 0; i < permissions.length; i++) {
				// One answer covers every permission in the dialog: all granted or all denied.
				results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			if (grant) {
				// The application's permission state is updated too, so later checks agree with
				// the dialog.
				shadowOf(app).grantPermissions(permissions);
			} else {
				shadowOf(app).denyPermissions(permissions);
			}
			data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions);
			data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		} else {
			if (answer.has("data")) {
				data.setData(Uri.parse(answer.getString("data")));
			}
			JSONObject extras = answer.optJSONObject("extras");
			// Booleans and integers keep their type as extras; any other value is sent as its
			// string.
			for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
				String key = keys.next();
				Object value = extras.get(key);
				if (value instanceof Boolean) data.putExtra(key, (Boolean) value);
				else if (value instanceof Integer) data.putExtra(key, (Integer) value);
				else data.putExtra(key, String.valueOf(value));
			}
		}
		// Data is delivered only when the answer carried data, extras or a permission result;
		// otherwise the result carries no intent.
		shadow.receiveResult(started.intent, resultCode, answer.has("data") || answer.has("extras")
				|| permissions != null ? data : null);
		idle();
	}

	/** From now on no app answers an action the app starts, so starting one fails. */
	public void noApp() {
		// Robolectric then checks that an activity exists for each start, and fails the start when
		// none does.
		shadowOf(app).checkActivities(true);
	}

	/**
	 * Run the pending send job as the system would: onStartJob, then wait until the job finishes;
	 * a finished job that asks for a retry is put back. Returns whether it asked for a retry, or null
	 * when no job was pending.
	 */
	public Boolean runJob() throws InterruptedException {
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		// Only the job under TaltafenSendJob.JOB_ID is considered.
		JobInfo job = scheduler.getPendingJob(TaltafenSendJob.JOB_ID);
		if (job == null) return null;
		// Cancelled first so it is not pending while it runs; it comes back only when a retry is
		// asked for.
		scheduler.cancel(job.getId());
		TaltafenSendJob service = Robolectric.buildService(TaltafenSendJob.class).create().get();
		JobParameters params = new JobParameters(null, null, job.getId(), new PersistableBundle(), new Bundle(),
				null, 0, false, false, false, null, null, null);
		// False means the job finished at once, so there is nothing to wait for.
		boolean working = service.onStartJob(params);
		// Waits in real time, up to two minutes, because the job works on its own thread.
		long until = System.currentTimeMillis() + 120_000;
		while (working && !shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		// A job that finished right away never asks for a retry here.
		boolean retry = working && shadowOf(service).getIsRescheduleNeeded();
		if (retry) {
			scheduler.schedule(job);
		}
		idle();
		return retry;
	}

	public void pause() {
		controller.pause();
		idle();
	}

	public void destroy() {
		// Goes through pause and stop before destroy, as the system does.
		controller.pause().stop().destroy();
		idle();
	}

	/** What the system saw since the last look: started activities and services, notifications, the send job. */
	public List<String> seen() {
		// Idles first, so work still queued is reflected.
		idle();
		Intent started;
		// Drains the activities started without a result since the last look.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			seen.add("activity started: " + started.toUri(0));
		}
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Map<Integer, String> now = new HashMap<>();
		for (StatusBarNotification notice : manager.getActiveNotifications()) {
			Bundle extras = notice.getNotification().extras;
			// Recorded as "title: text", the form the tests match against.
			now.put(notice.getId(), extras.getCharSequence(NotificationCompat.EXTRA_TITLE) + ": "
					+ extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
		}
		for (Map.Entry<Integer, String> notice : now.entrySet()) {
			// A notification counts as posted when its id is new or its text changed since the
			// last look.
			if (!notice.getValue().equals(shown.get(notice.getKey()))) seen.add("notification posted: " + notice.getValue());
		}
		for (Map.Entry<Integer, String> notice : shown.entrySet()) {
			// Reported as cancelled when its id is gone from the active list.
			if (!now.containsKey(notice.getKey())) seen.add("notification cancelled: " + notice.getValue());
		}
		shown.clear();
		shown.putAll(now);
		JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(TaltafenSendJob.JOB_ID);
		// The pending job is reported every time, so each look shows whether sending is still
		// scheduled and how.
		seen.add(job == null ? "send job pending: none" : "send job pending: network "
				+ (job.getNetworkType() == JobInfo.NETWORK_TYPE_UNMETERED ? "unmetered" : "any")
				+ ", delay " + job.getMinLatencyMillis() + " ms");
		// Handed back as a copy and cleared, so each event is reported once.
		List<String> out = new ArrayList<>(seen);
		seen.clear();
		return out;
	}
}
