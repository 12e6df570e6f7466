package com.taltafen.collect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * One foreground service for everything in this app that records.
 *
 * `START_STICKY` is not used: a restarted service would show a notice with
 * no recording behind it.
 */
public class TaltafenRecordingService extends Service {

	/**
	 * Notification id, shared by all recording plugins.
	 *
	 * One service posts one notification.
	 */
	static final int NOTIFICATION_ID = 4107;

	/** The notification channel. No sound, no badge: this is a promise of status, not an alert. */
	static final String CHANNEL = "taltafen-recording";

	/**
	 * LOCK guards running and wanted between the plugins' static calls and the service's own
	 * callbacks.
	 */
	private static final Object LOCK = new Object();

	/** The running service, so a second request does not start a second notice. */
	private static TaltafenRecordingService running = null;

	/** Whether someone is still recording. */
	private static boolean wanted = false;

	/**
	 * stopSelfResult(lastStart) stops only if no newer start has arrived since.
	 */
	private int lastStart = 0;

	/** Switch the foreground notice on. */
	static boolean begin(Context context) {
		synchronized (LOCK) {
			// This is set before running is checked, so a start already in flight sees it in
			// onStartCommand.
			wanted = true;
			if (running != null) return true;

			try {
				// The started service must then call startForeground itself,
				// within Android's deadline.
				ContextCompat.startForegroundService(
					context,
					new Intent(context, TaltafenRecordingService.class)
				);
			} catch (RuntimeException denied) {
				// Newer Android refuses such a start from the background;
				// the recording goes on without the notice.
				wanted = false;
				return false;
			}
			// This returns true before the service is in the foreground. Until onStartCommand
			// runs, end finds running null and only clears wanted, which onStartCommand then acts
			// on.
			return true;
		}
	}

	/** Switch the foreground notice off. */
	static void end(Context context) {
		synchronized (LOCK) {
			wanted = false;
			TaltafenRecordingService service = running;
			if (service == null) return;
			// running is cleared before leaving, so a later begin starts a fresh service.
			running = null;
			service.leave();
		}
	}

	private void leave() {
		// Remove the notice, then stop the service.
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		stopSelfResult(lastStart);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification is built outside the lock.
		Notification notice = notification(this);
		// The microphone service type, on the versions that know it.
		int type = 0;
		// R is API 30. Older versions get type 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
		}

		synchronized (LOCK) {
			lastStart = startId;

			try {
				// startForeground is called even when nobody still wants the notice, because a
				// service started with startForegroundService must reach the foreground before it
				// stops.
				ServiceCompat.startForeground(this, NOTIFICATION_ID, notice, type);
			} catch (RuntimeException denied) {
				// A missed deadline or a background-start restriction. The
				// recording goes on; only the notice is lost.
				if (running != this) stopSelfResult(startId);
				return START_NOT_STICKY;
			}

			if (wanted) {
				running = this;
			} else {
				// The recorders stopped while this start was in flight;
				// keeping a notice up for them would be a lie.
				if (running == this) running = null;
				leave();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		synchronized (LOCK) {
			// This clears the reference when the system stops the service by itself.
			if (running == this) running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	/** Build the notice, creating its channel first if needed. */
	static Notification notification(Context context) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// The channel is created once. IMPORTANCE_LOW makes no sound.
		if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
			NotificationChannel channel = new NotificationChannel(
				CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW
			);
			channel.setDescription("Shown while a form records audio.");
			channel.setShowBadge(false);
			manager.createNotificationChannel(channel);
		}

		// Tapping the notice opens the app rather than showing nothing at all.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
		PendingIntent opener = open == null ? null
			: PendingIntent.getActivity(
				context, 0, open,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
			);

		return new NotificationCompat.Builder(context, CHANNEL)
			.setSmallIcon(R.drawable.ic_stat_record)
			.setContentTitle("Taltafen Collect is recording")
			.setContentText("A form is recording audio. Open the app to stop it.")
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setContentIntent(opener)
			.build();
	}
}
