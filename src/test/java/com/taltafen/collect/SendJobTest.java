/*
 * Each test starts a stub FormServer on loopback that accepts the key "secret" and stores into a
 * temporary folder. It then keeps one form through the page's begin, write, commit and release
 * calls, and runs the job once. The tests read host.runJob's result as true where the form stays
 * for a retry (keystore failure, unreachable server) and false where the job is done with it
 * (sent, refused, changed copy). After that they check what the server stored and the parcel entry
 * that list reports.
 */
package com.taltafen.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.FormServer;

/** The send job (TaltafenSendJob with TaltafenVault and TaltafenUploader), from the page's begin. */
@RunWith(RobolectricTestRunner.class)
public class SendJobTest {

	@Rule
	public TemporaryFolder received = new TemporaryFolder();

	private TaltafenHost host;
	private FormServer server;

	@Before
	public void start() throws Exception {
		host = new TaltafenHost();
		// Port 0 picks a free port. A URL made with any key other than "secret" gets a 403 from
		// this server.
		server = FormServer.start(0, received.getRoot().toPath(), "secret");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** begin, write and commit form-1 with attachments f0.txt, f1.txt, ..., then release it as the page does. */
	private File keep(String keyUrl, JSONArray uploaded, String... attachments) throws Exception {
		// Each attachment is declared as f<i>.txt with its character count as size, which equals
		// its byte count for these ASCII strings. The copies are then written as a<i>, the ids
		// begin hands out. uploaded lists names the server is taken to hold already. The final
		// release lets go of the parcel so the job can take it.
		JSONArray files = new JSONArray();
		for (int i = 0; i < attachments.length; i++) {
			files.put(new JSONObject().put("name", "f" + i + ".txt").put("size", attachments[i].length()));
		}
		assertTrue(host.call("TaltafenSender", "begin", new JSONObject().put("key", "form-1").put("keyUrl", keyUrl)
				.put("xml", "<data><instanceID>uuid:1</instanceID></data>").put("files", files)
				.put("uploaded", uploaded)).getBoolean("success"));
		for (int i = 0; i < attachments.length; i++) {
			host.call("TaltafenSender", "write", new JSONObject().put("key", "form-1").put("file", "a" + i)
					.put("data", Base64.encodeToString(attachments[i].getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
		}
		assertTrue(host.call("TaltafenSender", "commit", new JSONObject().put("key", "form-1")).getBoolean("success"));
		host.call("TaltafenSender", "release", new JSONObject().put("key", "form-1"));
		return TaltafenParcels.folder(host.activity, "form-1");
	}

	private JSONObject parcel() throws Exception {
		return host.call("TaltafenSender", "list").getJSONObject("data").getJSONArray("parcels").getJSONObject(0);
	}

	private boolean noticed() {
		// Matches the start of the problem notification's text among what the host has recorded.
		return host.seen().stream().anyMatch(seen -> seen.startsWith("notification posted: 1 form could not be sent: "));
	}

	@Test
	public void sendsAFormWithItsAttachmentsInTheBackground() throws Exception {
		File folder = keep(server.url("secret"), new JSONArray(), "hello", "photo!");
		// The key part of the URL does not appear in meta.json.
		assertFalse(TaltafenParcels.readMeta(folder).getString("keyUrl").contains("secret"));

		assertFalse(host.runJob());

		// The server cleans the instanceID "uuid:1" into the folder name uuid_1, because ':'
		// becomes '_'.
		Path stored = received.getRoot().toPath().resolve("uuid_1");
		assertEquals("hello", new String(Files.readAllBytes(stored.resolve("f0.txt")), StandardCharsets.UTF_8));
		assertEquals("photo!", new String(Files.readAllBytes(stored.resolve("f1.txt")), StandardCharsets.UTF_8));
		assertTrue(stored.resolve("submission.xml").toFile().isFile());
		assertEquals(201, parcel().getJSONObject("sent").getInt("status"));
		// After a successful send the attachment copies are deleted, and only meta.json stays in
		// the folder.
		assertEquals(Arrays.asList("meta.json"), Arrays.asList(folder.list()));
	}

	@Test
	public void aKeystoreThatCannotBeUsedLeavesTheFormForARetry() throws Exception {
		keep(server.url("secret"), new JSONArray(), "hello");
		// Without this provider the job's keystore use fails, so nothing reaches the server and
		// the parcel stays ready for a later run.
		Security.removeProvider("AndroidKeyStore");

		assertTrue(host.runJob());

		JSONObject parcel = parcel();
		assertTrue(parcel.getBoolean("ready"));
		assertFalse(parcel.has("sent"));
		assertEquals(0, received.getRoot().list().length);
	}

	@Test
	public void aRefusalIsRecordedAndNoticed() throws Exception {
		keep(server.url("wrong"), new JSONArray(), "hello");

		assertFalse(host.runJob());

		JSONObject refused = parcel().getJSONObject("refused");
		assertEquals(403, refused.getInt("status"));
		assertEquals("This key does not give access to the form.", refused.getString("message"));
		assertTrue(noticed());
	}

	@Test
	public void aPassingFailureIsCountedRetriedAndNoticedAfterThreeTries() throws Exception {
		String url = server.url("secret");
		// The server is stopped before keep, so the URL points at nothing and every run fails with
		// a connection error.
		server.stop();
		keep(url, new JSONArray(), "hello");

		for (int run = 1; run <= TaltafenSendJob.REPORT_AFTER; run++) {
			assertTrue(host.runJob());
			assertEquals(run, parcel().getInt("attempts"));
			// attempts grows by one per run, and the notice is posted only on run REPORT_AFTER,
			// not before.
			assertEquals(run == TaltafenSendJob.REPORT_AFTER, noticed());
		}
		assertTrue(parcel().getString("lastError").startsWith("The form server could not be reached"));
	}

	@Test
	public void aCopyChangedAfterCommitIsNoLongerReady() throws Exception {
		File folder = keep(server.url("secret"), new JSONArray(), "hello");
		// Appending one byte makes a0 six bytes long against the five that were committed. The job
		// then marks the parcel not ready and does not ask for a retry.
		try (FileOutputStream out = new FileOutputStream(new File(folder, "a0"), true)) {
			out.write('!');
		}

		assertFalse(host.runJob());

		JSONObject parcel = parcel();
		assertFalse(parcel.getBoolean("ready"));
		assertFalse(parcel.has("sent"));
		assertNotNull(parcel.getString("lastError"));
	}

	@Test
	public void aResumedUploadSendsOnlyWhatTheServerLacks() throws Exception {
		// f0.txt is given as already uploaded, so only f1.txt and submission.xml are sent, and
		// afterwards the parcel's uploaded array holds two names.
		keep(server.url("secret"), new JSONArray().put("f0.txt"), "hello", "photo!");

		assertFalse(host.runJob());

		String[] stored = received.getRoot().toPath().resolve("uuid_1").toFile().list();
		Arrays.sort(stored);
		assertEquals(Arrays.asList("f1.txt", "submission.xml"), Arrays.asList(stored));
		assertEquals(2, parcel().getJSONArray("uploaded").length());
	}

	@Test
	public void aStoppedJobAbortsTheUploadAndAsksForARetry() throws Exception {
		// A backlog-1 socket that accepts the connection but never answers, so the job blocks
		// while waiting for the response.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			keep("http://127.0.0.1:" + silent.getLocalPort() + "/secret/submission", new JSONArray(), "hello");
			TaltafenSendJob job = Robolectric.buildService(TaltafenSendJob.class).create().get();

			// true means the job goes on working on its own thread after onStartJob returns.
			assertTrue(job.onStartJob(null));
			try (Socket upload = silent.accept()) {
				// Stop once the whole request is in, while the job waits for the answer.
				StringBuilder request = new StringBuilder();
				// Reads one byte at a time until the multipart body's closing "--\r\n", so the
				// whole request has arrived.
				while (!request.toString().endsWith("--\r\n")) {
					request.append((char) upload.getInputStream().read());
				}
				// Gives the job time to start waiting for the answer before it is stopped.
				Thread.sleep(200);
				assertTrue(job.onStopJob(null));
				// Polls for up to ten seconds for the job to report itself finished after the
				// stop.
				long until = System.currentTimeMillis() + 10_000;
				while (!Shadows.shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < until) {
					Thread.sleep(20);
				}
			}
			assertTrue(Shadows.shadowOf(job).getIsRescheduleNeeded());
			JSONObject parcel = parcel();
			// A stop is not counted as a failed try: attempts stays 0 and nothing is marked sent.
			assertEquals(0, parcel.getInt("attempts"));
			assertFalse(parcel.has("sent"));
		}
	}
}
