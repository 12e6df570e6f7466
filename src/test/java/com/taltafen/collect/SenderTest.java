/*
 * Robolectric tests of the TaltafenSender calls the page makes. The first tests cover keeping a
 * form: begin hands out copy ids, write fills the copies, commit makes the parcel ready and
 * schedules TaltafenSendJob, and release lets go of it. Later tests cover claims between owners,
 * the refusal codes, and how the send policy shapes the pending JobScheduler job. The last one
 * covers the notification permission request and clearing the problem notice.
 */
package com.taltafen.collect;

import static com.taltafen.collect.TaltafenHost.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {

	private final TaltafenHost host = new TaltafenHost();

	/**
	 * Declares one file, photo.jpg, with the given size. owner is the name that holds the parcel
	 * after begin.
	 */
	private JSONObject begin(String key, String owner, int size) throws Exception {
		return host.call("TaltafenSender", "begin", "key", key, "owner", owner, "keyUrl", "https://forms.example/k/1",
				"xml", "<data/>", "files", new JSONArray().put(new JSONObject().put("name", "photo.jpg").put("size", size)));
	}

	/** A form begun, written and committed by the page, which then lets go of it. */
	private void ready() throws Exception {
		begin("form-1", "page", 2);
		host.call("TaltafenSender", "write", "key", "form-1", "file", "a0", "data", "aGk=");
		host.call("TaltafenSender", "commit", "key", "form-1");
		host.call("TaltafenSender", "release", "key", "form-1");
	}

	private JSONArray parcels() throws Exception {
		return host.call("TaltafenSender", "list").getJSONObject("data").getJSONArray("parcels");
	}

	private JobInfo pending() {
		return host.activity.getSystemService(JobScheduler.class).getPendingJob(TaltafenSendJob.JOB_ID);
	}

	@Test
	public void beginWriteAndCommitKeepAFormReadyAndScheduleTheJob() throws Exception {
		// begin answers with each declared file's copy id; the first one is "a0".
		assertEquals("a0", begin("form-1", "page", 5).getJSONObject("data").getJSONArray("files").getJSONObject(0).getString("file"));
		host.call("TaltafenSender", "write", "key", "form-1", "file", "a0", "data", "aGVs");
		// With append the second piece adds to the first, so aGVs then bG8= give the five bytes
		// "hello" that were declared. The parcel stays not ready until commit.
		host.call("TaltafenSender", "write", "key", "form-1", "file", "a0", "data", "bG8=", "append", true);
		assertFalse(parcels().getJSONObject(0).getBoolean("ready"));

		assertNull(code(host.call("TaltafenSender", "commit", "key", "form-1")));

		File folder = TaltafenParcels.folder(host.activity, "form-1");
		assertEquals("hello", new String(Files.readAllBytes(new File(folder, "a0").toPath()), StandardCharsets.UTF_8));
		JSONObject parcel = parcels().getJSONObject(0);
		assertTrue(parcel.getBoolean("ready"));
		assertTrue(parcel.getBoolean("sending"));
		// Commit schedules the job with FRONT_DELAY_MS as its minimum latency.
		assertEquals(TaltafenSenderPlugin.FRONT_DELAY_MS, pending().getMinLatencyMillis());
	}

	@Test
	public void refusals() throws Exception {
		// A begin carrying only a key lacks the rest of the parcel.
		assertEquals("BAD_PARCEL", code(host.call("TaltafenSender", "begin", "key", "form-1")));
		begin("form-1", "page", 2);
		// A second begin of the same key by another owner is refused while the first owner holds
		// the parcel.
		assertEquals("BUSY", code(begin("form-1", "page-2", 2)));
		// Only the copy ids that begin handed out are accepted, so a path such as ../meta.json is
		// refused.
		assertEquals("UNKNOWN_FILE", code(host.call("TaltafenSender", "write", "key", "form-1", "file", "../meta.json")));
		// Extra data after the base64 padding makes the whole write fail.
		assertEquals("BAD_DATA", code(host.call("TaltafenSender", "write", "key", "form-1", "file", "a0", "data", "aGk=a")));
		// The only write was refused, so the copy does not match its declared 2 bytes and commit
		// fails.
		assertEquals("WRITE_FAILED", code(host.call("TaltafenSender", "commit", "key", "form-1")));
		assertEquals("UNKNOWN", code(host.call("TaltafenSender", "commit", "key", "form-2")));
		// None of the refused calls added a parcel or removed the first one.
		assertEquals(1, parcels().length());
	}

	@Test
	public void claimsKeepOneWorkerAParcel() throws Exception {
		ready();
		assertTrue(host.call("TaltafenSender", "claim", "key", "form-1", "owner", "page-1").getJSONObject("data").getBoolean("claimed"));
		assertFalse(host.call("TaltafenSender", "claim", "key", "form-1", "owner", "page-2").getJSONObject("data").getBoolean("claimed"));
		host.call("TaltafenSender", "touch", "key", "form-1");
		// page-2 does not hold the claim, so this release changes nothing and the remove below is
		// still BUSY.
		host.call("TaltafenSender", "release", "key", "form-1", "owner", "page-2");
		assertEquals("BUSY", code(host.call("TaltafenSender", "remove", "key", "form-1")));

		// Called as page-2, releaseStale frees the one claim page-1 holds, which lets page-2 claim
		// next.
		assertEquals(1, host.call("TaltafenSender", "releaseStale", "owner", "page-2").getJSONObject("data").getInt("released"));
		assertTrue(host.call("TaltafenSender", "claim", "key", "form-1", "owner", "page-2").getJSONObject("data").getBoolean("claimed"));
		// With mine set, remove goes ahead because the caller holds the claim. The parcel is gone
		// once the claim is released.
		assertNull(code(host.call("TaltafenSender", "remove", "key", "form-1", "mine", true)));
		host.call("TaltafenSender", "release", "key", "form-1", "owner", "page-2");
		assertEquals(0, parcels().length());
	}

	@Test
	public void aMissingKeyOrOneOfDotsNamesOnlyItsOwnFolder() throws Exception {
		ready();
		// Neither a missing key nor ".." reaches form-1's folder, so its parcel survives both
		// removes.
		host.call("TaltafenSender", "remove");
		host.call("TaltafenSender", "remove", "key", "..");
		assertEquals(1, parcels().length());
	}

	@Test
	public void thePolicyDecidesWhetherAndHowTheJobWaits() throws Exception {
		ready();
		assertEquals("wifi", host.call("TaltafenSender", "setPolicy", "policy", "wifi").getJSONObject("data").getString("policy"));
		// wifi makes the job wait for an unmetered network.
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, pending().getNetworkType());
		host.call("TaltafenSender", "schedule", "delayMs", 5000);
		assertEquals(5000, pending().getMinLatencyMillis());

		host.call("TaltafenSender", "setPolicy", "policy", "manual");
		// manual keeps no job pending, and a pause does not schedule one either.
		assertNull(pending());
		host.pause();
		assertNull(pending());

		host.call("TaltafenSender", "setPolicy", "policy", "anything");
		// An unknown policy name falls back to any network, and a pause then schedules the job
		// with no delay.
		assertEquals(JobInfo.NETWORK_TYPE_ANY, pending().getNetworkType());
		host.pause();
		assertEquals(0, pending().getMinLatencyMillis());
	}

	@Test
	public void notificationsAskForThePermissionAndClearNoticeEndsTheNotice() throws Exception {
		// The permission request is posted, and host.answer decides the grant before the reply is
		// read.
		String asked = host.post("TaltafenSender", "notifications", new JSONObject());
		host.answer(new JSONObject().put("grant", false));
		assertFalse(host.reply(asked).getJSONObject("data").getBoolean("granted"));
		asked = host.post("TaltafenSender", "notifications", new JSONObject());
		host.answer(new JSONObject().put("grant", true));
		assertTrue(host.reply(asked).getJSONObject("data").getBoolean("granted"));

		TaltafenSendJob.notifyProblem(host.activity, 2, "");
		host.seen();
		host.call("TaltafenSender", "clearNotice");

		// clearNotice cancels the notice that notifyProblem posted for two forms, under the same
		// text.
		assertTrue(host.seen().stream().anyMatch(seen -> seen.startsWith("notification cancelled: 2 forms could not be sent")));
	}
}
