package com.taltafen.collect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends parcels (see {@link TaltafenParcels}) whether or not the page is around: sent by this job
 * over any connection or over Wi-Fi only, whichever the user last chose, or not by itself at all
 * under the "manual" policy.
 *
 * <p>Each parcel is worked on by one consumer at a time (a claim). Forms that could not be sent
 * after repeated attempts, or that the server refused, are reported in one notification.
 */
public class TaltafenSendJob extends JobService {

	/**
	 * Ids are fixed so every schedule(), cancel() and notification targets the same job and the
	 * same notice.
	 */
	static final String CHANNEL = "taltafen-sending";
	static final int NOTIFICATION_ID = 4109;
	static final int JOB_ID = 4108;
	/** Report a form as not sent once this many attempts have failed for a passing reason. */
	static final int REPORT_AFTER = 3;
	static final String PREFS = "taltafen-sender";

	/** Which network the job waits for: "always", "wifi" or "manual" (don't send by itself). */
	static String policy(Context context) {
		return prefs(context).getString("policy", "always");
	}

	static void setPolicy(Context context, String policy) {
		// Anything other than "wifi" or "manual", null included, is stored as "always".
		String clean = "wifi".equals(policy) || "manual".equals(policy) ? policy : "always";
		prefs(context).edit().putString("policy", clean).apply();
	}

	/**
	 * Schedule the job. Call-time rules:
	 * <ul>
	 *   <li>a job already in flight is NOT disturbed; the request is remembered and
	 *       {@link #onStartJob} asks again once the run has finished;</li>
	 *   <li>the "manual" policy or an empty queue cancels the pending job instead of scheduling
	 *       one;</li>
	 *   <li>the chosen network requirement is passed, so Wi-Fi-only is respected.</li>
	 * </ul>
	 */
	static void schedule(Context context, long delayMs) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		if (scheduler == null) {
			return;
		}
		// running is static, so a request from the page during a run is only recorded; the
		// worker's finally block schedules it with no delay.
		if (running) {
			again = true;
			// A run that ended since the check above may have read again already, so the
			// request is left to it only while it still runs.
			if (running) {
				return;
			}
		}
		String policy = policy(context);
		// An empty queue cancels rather than schedules, so no job waits on the network with
		// nothing to send.
		if ("manual".equals(policy) || TaltafenParcels.due(context).isEmpty()) {
			scheduler.cancel(JOB_ID);
			return;
		}
		// Scheduling under the same JOB_ID replaces a pending job, so repeated calls keep at most
		// one job waiting.
		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, TaltafenSendJob.class))
				.setRequiredNetworkType("wifi".equals(policy)
						? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
				.setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
				.setPersisted(true);
		// Zero or a negative delay adds no latency; the job waits only for the network.
		if (delayMs > 0) {
			builder.setMinimumLatency(delayMs);
		}
		try {
			scheduler.schedule(builder.build());
		} catch (RuntimeException ignored) {
			// A refused scheduling request is ignored.
		}
	}

	static void cancel(Context context) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		if (scheduler != null) {
			scheduler.cancel(JOB_ID);
		}
	}

	// Whether a run is in progress, and whether a schedule request came in during it.
	private static volatile boolean running;
	private static volatile boolean again;
	private volatile Thread worker;

	@Override
	public boolean onStartJob(JobParameters params) {
		// Returning false ends the job at once, with no reschedule.
		if ("manual".equals(policy(this))) {
			return false;
		}
		// Set before the thread starts so that schedule() calls made during the whole run are
		// deferred.
		running = true;
		again = false;
		worker = new Thread(() -> {
			boolean pending = false;
			try {
				pending = run(this);
			} finally {
				worker = null;
				// Cleared before schedule(this, 0) below, which would otherwise only set again and
				// return.
				running = false;
				// A request made during the run is scheduled afresh instead of retried with
				// backoff.
				boolean retry = again;
				again = false;
				// With a fresh request pending, backoff is not also asked for, so only the
				// immediate job follows.
				jobFinished(params, pending && !retry);
				if (retry) {
					schedule(this, 0);
				}
			}
		}, "taltafen-send");
		worker.start();
		// True keeps the job alive until the worker calls jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// The releases happen in run()'s own finally blocks, when the worker unwinds.
		Thread t = worker;
		if (t != null) {
			t.interrupt();
		}
		// Abort the upload in progress.
		TaltafenUploader.abort();
		// True asks the system to reschedule with the backoff criteria.
		return true;
	}

	/**
	 * One sending pass over every parcel due. Returns true when something is left to try again
	 * later.
	 */
	static boolean run(Context context) {
		boolean pending = false;
		int parked = 0;
		String lastError = "";
		for (JSONObject summary : TaltafenParcels.due(context)) {
			if (Thread.currentThread().isInterrupted()) {
				// Leave the rest for the next run.
				return true;
			}
			String key = summary.optString("key");
			// A refused claim means another consumer holds the parcel; pending makes this run ask
			// to be retried.
			if (!TaltafenParcels.claim(key)) {
				pending = true;
				continue;
			}
			File folder = TaltafenParcels.folder(context, key);
			try {
				JSONObject meta = TaltafenParcels.readMeta(folder);
				// Sent, uncommitted or unreadable parcels are skipped without asking for a retry;
				// finally still releases the claim.
				if (meta == null || meta.optJSONObject("sent") != null || !meta.optBoolean("ready")) {
					continue;
				}
				if (!TaltafenParcels.intact(folder, meta)) {
					// A damaged copy is no longer sendable until it is made again.
					meta.put("ready", false);
					meta.put("lastError", "The copy kept for sending in the background was damaged; it is made again.");
					TaltafenParcels.writeMeta(folder, meta);
					continue;
				}
				String keyUrl;
				try {
					keyUrl = TaltafenVault.open(context, meta.optString("keyUrl"));
				} catch (TaltafenVault.Unavailable e) {
					// The key cannot be opened right now: try again later.
					pending = true;
					continue;
				} catch (Exception e) {
					// Any other failure to open the key drops the parcel from this pass without
					// asking for a retry.
					continue;
				}
				TaltafenUploader.Outcome outcome = TaltafenUploader.send(keyUrl, folder, meta,
						uploaded -> {
							try {
								meta.put("uploaded", uploaded);
								TaltafenParcels.writeMeta(folder, meta);
							} catch (JSONException e) {
								throw new IOException(e);
							}
							// Sign of life, so the claim does not go stale between uploads.
							TaltafenParcels.touch(key);
						},
						() -> TaltafenParcels.touch(key));
				// An interrupt landing inside the upload must not read as a real refusal.
				if (!outcome.sent && Thread.currentThread().isInterrupted()) {
					return true;
				}
				// Checked before sent, so a damaged outcome is never recorded as sent.
				if (outcome.damaged) {
					meta.put("ready", false);
					meta.put("lastError", outcome.message);
					TaltafenParcels.writeMeta(folder, meta);
					continue;
				}
				if (outcome.sent) {
					JSONObject done = new JSONObject();
					done.put("status", outcome.status);
					done.put("garbled", outcome.garbled);
					done.put("at", System.currentTimeMillis());
					meta.put("sent", done);
					// After sending, only the metadata stays, so claim() can still tell the page
					// the form went out.
					meta.remove("keyUrl");
					TaltafenParcels.writeMeta(folder, meta);
					TaltafenParcels.dropPayload(folder);
					continue;
				}
				if (outcome.isTransient()) {
					// Leave it waiting, and report it after enough attempts.
					int tries = meta.optInt("attempts") + 1;
					meta.put("attempts", tries);
					meta.put("lastError", outcome.message);
					TaltafenParcels.writeMeta(folder, meta);
					if (tries >= REPORT_AFTER) {
						lastError = outcome.message;
						parked++;
					}
					pending = true;
					continue;
				}
				// A refusal does not set pending, so it alone never asks for a retry.
				JSONObject problem = new JSONObject();
				problem.put("status", outcome.status);
				problem.put("message", outcome.message);
				meta.put("refused", problem);
				TaltafenParcels.writeMeta(folder, meta);
				lastError = outcome.message;
				parked++;
			} catch (Exception e) {
				// Leave it for the next run.
				pending = true;
			} finally {
				// Runs on every continue and return inside the try, interrupted returns included.
				TaltafenParcels.release(key);
			}
		}
		if (parked > 0) {
			// One notice for all parked forms, showing only the last message; the fixed id
			// replaces any earlier notice.
			notifyProblem(context, parked, lastError);
		}
		return pending;
	}

	/** Tells the user that some forms could not be sent. */
	static void notifyProblem(Context context, int count, String detail) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (nm == null) {
			return;
		}
		if (nm.getNotificationChannel(CHANNEL) == null) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, "Sending forms",
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Shown when a finalized form could not be sent.");
			nm.createNotificationChannel(channel);
		}
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launch intent the notice has no tap action.
		PendingIntent pending = open == null ? null
				: PendingIntent.getActivity(context, 1, open,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		String title = count == 1 ? "1 form could not be sent" : count + " forms could not be sent";
		String text = (detail == null || detail.isEmpty() ? "" : detail + " ")
				+ "Open Taltafen Collect to see them; nothing was deleted.";
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_stat_send)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setAutoCancel(true)
				.setContentIntent(pending);
		try {
			// Thrown where notification permission is required and not granted.
			NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
		} catch (SecurityException ignored) {
			// Notification permission was not granted.
		}
	}

	static void clearNotice(Context context) {
		NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
	}

	/** Everything waiting to be sent, for the page to show. */
	static JSONArray describe(Context context) {
		JSONArray out = new JSONArray();
		for (JSONObject p : TaltafenParcels.all(context)) {
			JSONObject entry = new JSONObject();
			try {
				entry.put("key", p.optString("key"));
				entry.put("stamp", p.optLong("stamp"));
				entry.put("keyTag", p.optString("keyTag"));
				entry.put("ready", p.optBoolean("ready"));
				// Claimed right now (being worked on).
				entry.put("sending", TaltafenParcels.claimed(p.optString("key")));
				if (p.has("uploaded")) {
					entry.put("uploaded", p.optJSONArray("uploaded"));
				}
				if (p.has("sent")) {
					entry.put("sent", p.optJSONObject("sent"));
				}
				if (p.has("refused")) {
					entry.put("refused", p.optJSONObject("refused"));
				}
				if (p.has("lastError")) {
					entry.put("lastError", p.optString("lastError"));
				}
				entry.put("attempts", p.optInt("attempts"));
				out.put(entry);
			} catch (JSONException ignored) {
				// Skip one unreadable record instead of losing the whole list.
			}
		}
		return out;
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, MODE_PRIVATE);
	}
}
