/*
 * Robolectric tests that drive the TaltafenIntents plugin through TaltafenHost calls from the page
 * side. Each test checks two things: the Intent the activity started, read through the activity's
 * shadow, and the JSON reply the page gets. A launch is posted rather than called, so its reply is
 * read with host.reply only after host.answer has supplied the other app's result.
 */
package com.taltafen.collect;

import static com.taltafen.collect.TaltafenHost.code;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

	private final TaltafenHost host = new TaltafenHost();

	@Test
	public void dialOpensTheDiallerWithTheNumber() throws Exception {
		// The number carries spaces on both sides.
		JSONObject dialled = host.call("TaltafenIntents", "dial", "number", " +44 20#1 ");

		assertEquals(true, dialled.getJSONObject("data").getBoolean("opened"));
		Intent dialler = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dialler.getAction());
		// The outer spaces are trimmed, while the inner space and the # stay in the
		// scheme-specific part instead of turning the # into a URI fragment.
		assertEquals("+44 20#1", dialler.getData().getSchemeSpecificPart());
	}

	@Test
	public void launchOpensAnotherAppAndHandsBackItsAnswer() throws Exception {
		// post gives back an id and does not wait, because a launch only answers once the started
		// app returns.
		String launched = host.post("TaltafenIntents", "launch", new JSONObject().put("action", "org.example.SCAN")
				.put("data", "content://org.example/forms/1").put("type", "text/plain").put("package", "org.example")
				.put("extras", new JSONObject().put("mode", "qr").put("count", 2).put("strict", true)));
		// The launch is started for a result, so it is read with peekNextStartedActivityForResult
		// rather than getNextStartedActivity.
		Intent started = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
		assertEquals("content://org.example/forms/1", started.getDataString());
		assertEquals("text/plain", started.getType());
		assertEquals("org.example", started.getPackage());
		assertEquals("qr", started.getStringExtra("mode"));
		assertEquals(2, started.getIntExtra("count", 0));
		assertEquals(true, started.getBooleanExtra("strict", false));

		// Simulates the other app finishing with RESULT_OK, a data URI and typed extras.
		host.answer(new JSONObject().put("resultCode", Activity.RESULT_OK).put("data", "content://org.example/scan/9")
				.put("extras", new JSONObject().put("code", "ABC").put("tries", 3)));

		JSONObject answer = host.reply(launched).getJSONObject("data");
		assertEquals(Activity.RESULT_OK, answer.getInt("resultCode"));
		assertEquals(true, answer.getBoolean("ok"));
		assertEquals("content://org.example/scan/9", answer.getString("data"));
		assertEquals("ABC", answer.getJSONObject("extras").getString("code"));
		// The int extra comes back as a JSON number, not as a string, so its type survives the
		// trip back.
		assertEquals(3, answer.getJSONObject("extras").get("tries"));
	}

	@Test
	public void refusals() throws Exception {
		// Two spaces count as no number, so the blank check runs before any app lookup.
		assertEquals("NO_NUMBER", code(host.call("TaltafenIntents", "dial", "number", "  ")));
		assertEquals("NO_ACTION", code(host.call("TaltafenIntents", "launch")));

		// From here on no activity resolves the intents, and both calls give NO_APP.
		host.noApp();

		assertEquals("NO_APP", code(host.call("TaltafenIntents", "dial", "number", "123")));
		assertEquals("NO_APP", code(host.call("TaltafenIntents", "launch", "action", "org.example.SCAN")));
	}
}
