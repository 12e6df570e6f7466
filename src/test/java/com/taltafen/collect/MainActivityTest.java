/*
 * A smoke test: a fresh TaltafenHost with its activity under Robolectric answers a TaltafenSender
 * list call with success and an empty parcels array.
 */
package com.taltafen.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsAndTheBridgeAnswersThePage() throws Exception {
		JSONObject reply = new TaltafenHost().call("TaltafenSender", "list");

		assertTrue(reply.getBoolean("success"));
		assertEquals(0, reply.getJSONObject("data").getJSONArray("parcels").length());
	}
}
