/*
 * Plays a script of page calls and host events against the app, through TaltafenHost, one JSON
 * line at a time. Each line either posts a plugin call or runs a host event. After each line it
 * prints any new reply and what the host saw since the last line.
 */
package com.taltafen.collect;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric and plays the JSON-lines file named by -Dcalls,
 * each line a page call ({"plugin", "method", "options"}) or a host event ({"host": "answer" |
 * "noApp" | "runJob" | "pause" | "destroy"}, see {@link TaltafenHost}). After every line it prints
 * the reply the page got and what the system saw.
 *
 * <p>mvn -B -q test -Dtest=TaltafenStart -Dcalls=src/start/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class TaltafenStart {

	/**
	 * Runs as a test only so that Robolectric can start the app; it asserts nothing.
	 */
	@Test
	public void play() throws Exception {
		TaltafenHost host = new TaltafenHost();
		System.out.println("started: " + host.activity.getClass().getSimpleName());
		// The file path comes from the calls system property; without it Paths.get fails before
		// any line runs.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			if (line.isBlank()) continue;
			System.out.println("> " + line);
			JSONObject step = new JSONObject(line);
			// Kept to compare by identity, so a reply counts as new only when the host stored
			// another object.
			JSONObject before = host.newest;
			// No host key means a page call; its options may be left out.
			switch (step.optString("host")) {
				case "":
					host.post(step.getString("plugin"), step.getString("method"), step.optJSONObject("options"));
					break;
				case "answer":
					host.answer(step);
					break;
				case "noApp":
					host.noApp();
					break;
				case "runJob":
					Boolean retry = host.runJob();
					System.out.println("  " + (retry == null ? "no send job pending to run"
							: "send job ran; retry asked for: " + retry));
					break;
				case "pause":
					host.pause();
					break;
				case "destroy":
					host.destroy();
					break;
				default:
					throw new IllegalArgumentException("Unknown host event: " + line);
			}
			List<String> seen = host.seen();
			// The newest reply may belong to an earlier call that an event released, not to this
			// line.
			if (host.newest != before) {
				JSONObject reply = host.newest;
				System.out.println("  reply: " + (!reply.optBoolean("success") ? "error " + reply.optJSONObject("error")
						: reply.has("data") ? reply.get("data") : "ok"));
			} else if (step.optString("host").isEmpty()) {
				System.out.println("  no reply yet: the call waits for the host's answer");
			}
			for (String saw : seen) {
				System.out.println("  " + saw);
			}
		}
	}
}
