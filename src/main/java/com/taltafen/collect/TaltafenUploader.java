/*
 * Sends one parcel's answers and attachments to a form server as multipart POSTs, one attachment
 * per request, and turns each answer into an Outcome. send checks the parcel, splits its files
 * into those the server already has (from meta's "uploaded" list) and those left, then calls post
 * once per file left. Each post builds every multipart part up front, sums their lengths for
 * fixed-length streaming, and streams files through copy. The static current field links a running
 * post to abort on another thread, and openRosaMessage reads the server's reply text.
 */
package com.taltafen.collect;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Sends one parcel (see {@link TaltafenParcels}) to the form server as OpenRosa form submissions:
 * the answers with one attachment a request, every request but the last marked incomplete, so a
 * broken upload resumes from what the server already has.
 */
final class TaltafenUploader {

	/**
	 * Static helpers only; this class has no instances.
	 */
	private TaltafenUploader() {}

	/** Hears the names of the attachments the server has, after each one it took. */
	interface Progress {
		/**
		 * Called after each attachment the server took, with the names of all it has so far;
		 * throwing here stops send with a not-sent outcome.
		 */
		void uploaded(JSONArray names) throws IOException;
	}

	/** How one parcel's sending ended. */
	static final class Outcome {
		/**
		 * True only when the server answered 2xx to the final request.
		 */
		final boolean sent;
		/**
		 * Set only when TaltafenParcels.intact rejects the parcel; such a parcel is never retried
		 * as is.
		 */
		final boolean damaged;
		/** Sent, but the server's answer was not an OpenRosa response. */
		final boolean garbled;
		/** The last HTTP status; 0 where there was no answer. */
		final int status;
		/**
		 * Text for the user; empty on a plain success.
		 */
		final String message;

		Outcome(boolean sent, boolean damaged, boolean garbled, int status, String message) {
			this.sent = sent;
			this.damaged = damaged;
			this.garbled = garbled;
			this.status = status;
			this.message = message;
		}

		/** Whether a later try may go through: no answer, a redirect, a timeout, too many requests, a server error. */
		boolean isTransient() {
			// A sent or damaged parcel is never transient. For example 503, 429 or 302 give true,
			// while 404 or 401 give false.
			return !sent && !damaged && (status == 0 || status == 408 || status == 429 || status >= 500
					|| (status >= 300 && status < 400));
		}
	}

	/**
	 * Milliseconds to wait for the connection to open.
	 */
	private static final int CONNECT_MS = 30_000;
	/**
	 * Milliseconds a single read of the answer may block; a stalled server fails with status 0,
	 * which counts as transient.
	 */
	private static final int READ_MS = 120_000;

	/** The request in progress, for {@link #abort}. */
	private static volatile HttpURLConnection current;

	/** Disconnect the request in progress, from any thread. */
	static void abort() {
		// Reads the volatile field once, so a post clearing it between the check and the call
		// cannot cause a null dereference.
		HttpURLConnection connection = current;
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Send a parcel to keyUrl.
	 *
	 * @param progress hears the names the server has after each attachment it took.
	 * @param alive runs now and then while bytes stream, so a long upload keeps its claim.
	 */
	static Outcome send(String keyUrl, File folder, JSONObject meta, Progress progress, Runnable alive) {
		// Checked before any network use, so a damaged copy never reaches the server.
		if (!TaltafenParcels.intact(folder, meta)) {
			return new Outcome(false, true, false, 0,
					"The copy kept for sending in the background was damaged; it must be made again.");
		}
		// Names already sent by an earlier, broken try; with no "uploaded" array the set stays
		// empty and everything is sent.
		Set<String> uploaded = new HashSet<>();
		JSONArray already = meta.optJSONArray("uploaded");
		for (int i = 0; already != null && i < already.length(); i++) {
			uploaded.add(already.optString(i));
		}
		// What the server has, and what is left for it, one attachment a request.
		JSONArray have = new JSONArray();
		// A file whose name is in the uploaded set lands in have; every other file lands in left,
		// in meta's order.
		List<JSONObject> left = new ArrayList<>();
		JSONArray files = meta.optJSONArray("files");
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject file = files.optJSONObject(i);
			if (uploaded.contains(file.optString("name"))) {
				have.put(file);
			} else {
				left.add(file);
			}
		}
		Outcome outcome = null;
		// At least one request, so a parcel with no attachments left still sends its answers. With
		// 3 files left there are 3 requests; only the last has i == requests - 1, so only it is
		// sent as complete.
		int requests = Math.max(1, left.size());
		for (int i = 0; i < requests; i++) {
			// Checked between requests only; abort is what cuts a request already in flight.
			if (Thread.currentThread().isInterrupted()) {
				return new Outcome(false, false, false, 0, "The upload was stopped.");
			}
			JSONObject file = left.isEmpty() ? null : left.get(i);
			outcome = post(keyUrl, folder, file, i < requests - 1, alive);
			// The failed file is not added to have, so a later try resumes from it.
			if (!outcome.sent) {
				return outcome;
			}
			if (file != null) {
				have.put(file);
				try {
					// have now holds the file just taken, so progress hears every name the server
					// has, not just the new one.
					progress.uploaded(TaltafenParcels.names(have));
				} catch (IOException e) {
					// Stops rather than send more whose record could not be kept.
					return new Outcome(false, false, false, 0, "The upload's progress could not be kept (" + e.getMessage() + ").");
				}
			}
		}
		// The last request's outcome; never null, since at least one request ran.
		return outcome;
	}

	/** One POST of the answers, with one attachment or none. */
	private static Outcome post(String keyUrl, File folder, JSONObject file, boolean incomplete, Runnable alive) {
		// A fresh random boundary per request, so it is unlikely to occur inside any part.
		String boundary = "taltafen-" + UUID.randomUUID();
		List<Object> parts = new ArrayList<>();
		// The answers part always comes first, under the field name OpenRosa expects, with the
		// parcel's submission.xml as its body.
		parts.add(head(boundary, "xml_submission_file", "submission.xml", "text/xml"));
		parts.add(new File(folder, "submission.xml"));
		if (file != null) {
			String name = file.optString("name");
			// Guessed from the name's extension; an unknown extension falls back to
			// application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(name);
			parts.add(head(boundary, name, name, type == null ? "application/octet-stream" : type));
			parts.add(new File(folder, file.optString("file")));
		}
		if (incomplete) {
			// A plain field with the value yes tells the server more parts of this submission will
			// follow.
			parts.add(head(boundary, "*isIncomplete*", null, null));
			parts.add("yes".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter, with the line break that ends the previous part's body.
		parts.add(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The sum of header bytes and file sizes must equal exactly what the loop below writes,
		// since fixed-length streaming is set from it.
		long length = 0;
		for (Object part : parts) {
			length += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(keyUrl).openConnection();
			// Published before connecting, so abort can disconnect even a request that is still
			// connecting or writing.
			current = connection;
			// Redirects are reported as transient failures instead of being followed.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(CONNECT_MS);
			connection.setReadTimeout(READ_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Streams the body with a known Content-Length, so large attachments are not held in
			// memory.
			connection.setFixedLengthStreamingMode(length);
			connection.setRequestProperty("X-OpenRosa-Version", "1.0");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = connection.getOutputStream()) {
				for (Object part : parts) {
					if (part instanceof File) {
						copy((File) part, out, alive);
					} else {
						out.write((byte[]) part);
					}
				}
			}
			int status = connection.getResponseCode();
			// Error statuses carry their body on the error stream, which may be null; an absent
			// body reads as zero bytes.
			InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String message = openRosaMessage(body == null ? new byte[0] : read(body));
			if (status >= 200 && status < 300) {
				// A 2xx whose body is not an OpenRosa response still counts as sent, but is
				// flagged garbled with an empty message.
				return new Outcome(true, false, message == null, status, message == null ? "" : message);
			}
			// Built only to reuse isTransient's rule on this status.
			Outcome failed = new Outcome(false, false, false, status, "");
			if (failed.isTransient()) {
				// Below 400 a transient status here can only be a 3xx, so it gets the redirect
				// text; 408, 429 and 5xx get the busy text.
				return new Outcome(false, false, false, status, status < 400
						? "The form server answered with a redirect (HTTP " + status + "), which is not followed."
						: "The form server could not take the form right now (HTTP " + status + ").");
			}
			// A permanent refusal uses the server's own message when it gave a non-empty one.
			return new Outcome(false, false, false, status, message != null && !message.isEmpty()
					? message : "The form server refused the form (HTTP " + status + ").");
		} catch (IOException | RuntimeException e) {
			// Covers timeouts, unreachable hosts, missing files and a disconnect from abort;
			// status 0 makes the outcome transient.
			return new Outcome(false, false, false, 0, "The form server could not be reached (" + e.getMessage() + ").");
		} finally {
			// Cleared first, so a late abort does not reach a finished connection.
			current = null;
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** A part's boundary and headers; a part without a filename is a plain field. */
	private static byte[] head(String boundary, String name, String filename, String type) {
		// For example, head(b, "*isIncomplete*", null, null) gives a line break, --b, then
		// Content-Disposition: form-data; name="*isIncomplete*", then a blank line.
		StringBuilder head = new StringBuilder();
		// The answers' part is the first, and has no line break before its boundary.
		if (!"xml_submission_file".equals(name)) {
			head.append("\r\n");
		}
		// The name is quoted so that a double quote or line break in an attachment's name cannot
		// end the header early.
		head.append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(quoted(name)).append('"');
		// A filename makes this a file part, which also gets its Content-Type line.
		if (filename != null) {
			head.append("; filename=\"").append(quoted(filename)).append("\"\r\nContent-Type: ").append(type);
		}
		// The blank line ends the part's headers; the body follows directly.
		return head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String quoted(String value) {
		// Double quotes become %22 and CR and LF are dropped, keeping the value on one header
		// line.
		return value.replace("\"", "%22").replace("\r", "").replace("\n", "");
	}

	private static void copy(File file, OutputStream out, Runnable alive) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(file)) {
			for (int read; (read = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, read);
				// Runs after every chunk of up to 64 KiB written.
				alive.run();
			}
		}
	}

	/**
	 * Reads the whole stream into memory and closes it, including when a read fails.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try (InputStream body = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = body.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toByteArray();
		}
	}

	/**
	 * The text of an OpenRosa response's first message: "" when it has none, null when the body
	 * is not an OpenRosa response.
	 */
	private static String openRosaMessage(byte[] body) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser detect it from the body.
			parser.setInput(new ByteArrayInputStream(body), null);
			// The root element must be OpenRosaResponse; an empty or non-XML body throws and
			// yields null.
			if (parser.nextTag() != XmlPullParser.START_TAG || !"OpenRosaResponse".equals(parser.getName())) {
				return null;
			}
			// The first message element anywhere in the document wins, however deeply nested.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "message".equals(parser.getName())) {
					return parser.nextText().trim();
				}
			}
			return "";
		} catch (Exception notXml) {
			return null;
		}
	}
}
