package com.taltafen.collect;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Taltafen Intents — call a number, and reach another app.
 *
 * `tel:` and other custom schemes are answered by installed apps, not by a
 * web page, so the app fires the Intent itself.
 *
 * The dialler is only ever OPENED with the number in it. The person has to
 * press the button.
 */
@CapacitorPlugin(name = "TaltafenIntents")
public class TaltafenIntentsPlugin extends Plugin {

	/**
	 * Open the dialler with a number in it.
	 *
	 * Uses ACTION_DIAL, never ACTION_CALL, so no CALL_PHONE permission is
	 * needed.
	 *
	 * @param call carries `number`. It is encoded, so it cannot add anything
	 *             to the `tel:` uri beyond the number itself.
	 */
	@PluginMethod
	public void dial(PluginCall call) {
		// The number is trimmed, so one made only of spaces counts as missing.
		String number = call.getString("number", "").trim();
		if (number.isEmpty()) {
			call.reject("No phone number to call.", "NO_NUMBER");
			return;
		}

		// Uri.encode escapes everything but letters, digits and a few marks. For example, "+44 20"
		// becomes "tel:%2B44%2020", and a '#' or '?' stays part of the number.
		Intent dialler = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));

		try {
			// The OS gives no result for a dial, so the call waits for
			// nothing: the dialler coming up is the whole of it.
			getActivity().startActivity(dialler);
		} catch (ActivityNotFoundException missing) {
			// A tablet with no telephony stack.
			call.reject("This phone has no app to make calls.", "NO_APP");
			return;
		} catch (SecurityException refused) {
			// A work profile can forbid placing calls outright.
			call.reject("This phone does not let Taltafen Collect open the dialler.", "REFUSED");
			return;
		}

		// Only that the dialler came up is known, not that a call was placed.
		JSObject answer = new JSObject();
		answer.put("opened", true);
		call.resolve(answer);
	}

	/**
	 * Open any other app with an Intent, and wait for it to answer.
	 *
	 * The extras Bundle comes back as a JSON object: booleans and numbers as
	 * themselves, arrays of strings as arrays, and everything else as its
	 * text.
	 *
	 * Rejects with `NO_APP` when nothing on the phone can handle the action.
	 *
	 * @param call carries `action`, and optionally `data`, `type`, `package`,
	 *             and `extras`.
	 */
	@PluginMethod
	public void launch(PluginCall call) {
		String action = call.getString("action", "").trim();
		if (action.isEmpty()) {
			call.reject("No intent to launch.", "NO_ACTION");
			return;
		}

		Intent intent = new Intent(action);

		String data = call.getString("data");
		String type = call.getString("type");
		// setData clears the type and setType clears the data, so both together must go through
		// setDataAndType.
		if (data != null && type != null) {
			intent.setDataAndType(Uri.parse(data), type);
		} else if (data != null) {
			intent.setData(Uri.parse(data));
		} else if (type != null) {
			intent.setType(type);
		}

		// A package restricts which app may answer.
		String target = call.getString("package");
		// An empty package is ignored, and any app may answer.
		if (target != null && !target.isEmpty()) {
			intent.setPackage(target);
		}

		// Booleans and numbers keep their type; anything else is passed as text.
		JSObject extras = call.getObject("extras", new JSObject());
		Iterator<String> keys = extras.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// JSON null is skipped. Nested objects and arrays arrive as their JSON text.
			Object value = extras.opt(key);
			if (value instanceof Boolean) {
				intent.putExtra(key, (Boolean) value);
			} else if (value instanceof Integer) {
				intent.putExtra(key, (Integer) value);
			} else if (value instanceof Long) {
				intent.putExtra(key, (Long) value);
			} else if (value instanceof Double) {
				intent.putExtra(key, (Double) value);
			} else if (value != null && value != JSONObject.NULL) {
				intent.putExtra(key, String.valueOf(value));
			}
		}

		try {
			// ActivityNotFoundException is thrown here, synchronously, when nothing handles the
			// action. The call is never left waiting.
			startActivityForResult(call, intent, "afterLaunch");
		} catch (ActivityNotFoundException missing) {
			call.reject("No app on this phone can do " + action + ". Install the app the form needs.", "NO_APP");
		} catch (SecurityException refused) {
			call.reject("This phone does not let Taltafen Collect open " + action + ".", "REFUSED");
		}
	}

	@ActivityCallback
	private void afterLaunch(PluginCall call, ActivityResult result) {
		// There is nothing to answer when no saved call comes back.
		if (call == null) return;

		JSObject answer = new JSObject();
		answer.put("resultCode", result.getResultCode());
		// A cancelled or failed result still resolves. The page reads ok and resultCode.
		answer.put("ok", result.getResultCode() == Activity.RESULT_OK);

		// Everything the other app chose to hand back, as plain values only.
		JSObject bundle = new JSObject();
		Intent reply = result.getData();
		if (reply != null) {
			try {
				Bundle returned = reply.getExtras();
				if (returned != null) {
					for (String key : returned.keySet()) {
						// Bundle.get is deprecated but returns a value of any type, which the
						// checks below sort.
						Object value = returned.get(key);
						if (value == null) continue;

						// Typed values of the scalar kinds pass through as
						// themselves so the page can read them as it expects.
						if (value instanceof Boolean || value instanceof Integer
							|| value instanceof Long || value instanceof Double
							|| value instanceof Float) {
							bundle.put(key, value);
						} else if (value instanceof String[]) {
							bundle.put(key, new JSONArray(Arrays.asList((String[]) value)));
						} else {
							// Anything else is passed on as its text.
							bundle.put(key, String.valueOf(value));
						}
					}
				}
				// The reply's data uri is returned beside the extras, when there is one.
				if (reply.getData() != null) {
					answer.put("data", reply.getData().toString());
				}
			} catch (RuntimeException unreadable) {
				// Bundles are read lazily; a corrupt parcel from another app
				// must not take this plugin's reply down with it.
				call.reject("The other app returned an answer Taltafen Collect cannot read.", "BAD_RESULT");
				return;
			}
		}
		// extras is always present, and is an empty object when the other app sent nothing back.
		answer.put("extras", bundle);
		call.resolve(answer);
	}
}
