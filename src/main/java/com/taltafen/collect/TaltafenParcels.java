package com.taltafen.collect;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outbox's files: one folder per submission with its meta.json, and the
 * claims that keep two workers off the same submission.
 */
final class TaltafenParcels {

	/**
	 * Static helpers only; this class has no instances.
	 */
	private TaltafenParcels() {}

	/** The outbox's directory under internal storage. */
	static final String DIR = "taltafen-outbox";

	/** The owner name of a claim made by background work. */
	static final String JOB = "job";

	/**
	 * How long a claim lasts, unless it is touched again or released first.
	 *
	 * The lease is renewed by `touch` while work goes on, and `release` hands
	 * it back ahead of the expiry; a claim that has gone quiet for this long
	 * may be taken by someone else.
	 */
	static final long CLAIM_MS = 20 * 60 * 1000L;

	/** Submission ids against the time their lease was taken or renewed. */
	private static final Map<String, Long> CLAIMS = new ConcurrentHashMap<>();

	/** Who holds each claim, so a foreground view can tell our own lease from another page's. */
	private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();

	/** The outbox's root, whether or not anything has been saved yet. */
	static File root(Context context) {
		// getFilesDir is app-private internal storage.
		return new File(context.getFilesDir(), DIR);
	}

	/**
	 * A submission's directory name, from its id.
	 *
	 * The id is cleaned rather than trusted: it comes from a page, and a path built from it would let
	 * one harmless-looking string reach anywhere on the device that the app may write.
	 */
	static String safe(String id) {
		// For example, "form 1/x" becomes "form_1_x".
		String clean = id == null ? "" : id.replaceAll("[^A-Za-z0-9_.-]", "_");
		// "", "." and ".." would name the outbox itself or its parent, so they get a leading "_".
		return clean.matches("\\.*") ? "_" + clean : clean;
	}

	/** One submission's directory, whether or not it exists. */
	static File folder(Context context, String id) {
		return new File(root(context), safe(id));
	}

	/**
	 * Take the submission for one worker. Only one may hold a given id at a time.
	 *
	 * @param id the submission the caller is about to walk.
	 * @param owner who takes it; empty or null counts as "page".
	 * @return false when another worker holds it and this one must leave.
	 */
	static synchronized boolean claim(String id, String owner) {
		long now = System.currentTimeMillis();
		Long held = CLAIMS.get(id);
		// A claim younger than CLAIM_MS (1,200,000 ms) blocks. An older one is taken over, owner
		// and all. Taken at t, a second claim fails at t+19 min and succeeds at t+20 min.
		if (held != null && now - held < CLAIM_MS) return false;
		CLAIMS.put(id, now);
		// Null or empty is stored as "page", which releasePagesBut then treats as a page claim.
		OWNERS.put(id, owner == null || owner.isEmpty() ? "page" : owner);
		return true;
	}

	/** A claim for work that is its own, not a foreground view's. */
	static boolean claim(String id) {
		return claim(id, JOB);
	}

	/**
	 * Hand back what other pages hold, so our own claim is never met by a closed page's lease.
	 *
	 * @param owner the page telling us it is alive, so that it may keep its own runs.
	 * @return how many claims were handed back.
	 */
	static synchronized int releasePagesBut(String owner) {
		int freed = 0;
		// A copy is iterated, so removing entries does not disturb the loop.
		for (Map.Entry<String, String> held : new HashMap<>(OWNERS).entrySet()) {
			String who = held.getValue();
			// Any owner starting with "page" counts as a page, such as "page-2". "job" claims and
			// the caller's own are kept. A null owner frees every page claim.
			if (!who.startsWith("page") || who.equals(owner)) continue;
			CLAIMS.remove(held.getKey());
			OWNERS.remove(held.getKey());
			freed++;
		}
		return freed;
	}

	/**
	 * Renew the lease, if one is held.
	 *
	 * @param id the submission whose lease is being continued.
	 */
	static void touch(String id) {
		// This never creates a claim and does not check the owner. A claim still in the map renews
		// even past its expiry.
		CLAIMS.computeIfPresent(id, (key, held) -> System.currentTimeMillis());
	}

	/** Hand the submission back, ahead of its expiry, when its run has ended. */
	static synchronized void release(String id) {
		CLAIMS.remove(id);
		OWNERS.remove(id);
	}

	/**
	 * Hand the lease back, but only if the caller still holds it.
	 *
	 * Another worker may have taken the job since, and its lease is left alone.
	 *
	 * @param owner who the caller believes holds the lease; null releases whatever is held.
	 */
	static synchronized void release(String id, String owner) {
		String held = OWNERS.get(id);
		// A null owner, or no recorded owner, releases unconditionally.
		if (held == null || owner == null || held.equals(owner)) {
			release(id);
		}
	}

	/** Whether the submission is claimed and the claim has not run out. */
	static boolean claimed(String id) {
		Long held = CLAIMS.get(id);
		// Expired claims stay in the maps until overwritten or released. This reads them as free.
		return held != null && System.currentTimeMillis() - held < CLAIM_MS;
	}

	/**
	 * Whether `owner` still holds `id` under a lease that has not run out.
	 *
	 * Past the lease the answer is no, whatever the map still carries.
	 */
	static synchronized boolean holds(String id, String owner) {
		// A null owner never holds anything.
		return owner != null && claimed(id) && owner.equals(OWNERS.get(id));
	}

	/** Read meta.json. Null when it is missing or cannot be parsed. */
	static JSONObject readMeta(File folder) {
		File meta = new File(folder, "meta.json");
		// A missing file and an unparsable one both give null. Callers cannot tell them apart.
		if (!meta.isFile()) return null;
		try {
			return new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException caught) {
			return null;
		}
	}

	/** Write meta.json durably. */
	static synchronized void writeMeta(File folder, JSONObject meta) throws IOException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}

		// Write to a temporary name, then rename onto the real one.
		File temporary = new File(folder, "meta.json.tmp");
		try (FileOutputStream out = new FileOutputStream(temporary)) {
			out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
			// The bytes must be on storage before the rename, or a power cut
			// could leave an empty meta.json where the form used to be.
			out.getFD().sync();
		}
		File target = new File(folder, "meta.json");
		// renameTo may refuse to replace an existing file. Between the delete below and the second
		// rename, meta.json is absent, and readMeta returns null.
		if (!temporary.renameTo(target)) {
			// Where a rename will not replace an existing file, delete it first and try once more.
			target.delete();
			if (!temporary.renameTo(target))
				throw new IOException("Cannot write " + target);
		}
	}

	/** Force a file's bytes onto storage, before anything that must survive follows them. */
	static void sync(File file) throws IOException {
		// The file is opened in append mode so its contents are not truncated. Nothing is written;
		// only sync is wanted.
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.getFD().sync();
		}
	}

	/**
	 * Whether submission.xml is there and not empty, and every file meta.json lists is still
	 * present at its recorded size. Only lengths are checked, not contents.
	 */
	static boolean intact(File folder, JSONObject meta) {
		File submission = new File(folder, "submission.xml");
		// An empty submission.xml counts as not intact.
		if (!submission.isFile() || submission.length() == 0) return false;

		JSONArray files = meta.optJSONArray("files");
		// With no files array, only submission.xml is checked.
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject file = files.optJSONObject(i);
			if (file == null) return false;

			File part = new File(folder, file.optString("file"));
			// An entry without a file name fails the check.
			if (file.optString("file").isEmpty()) return false;
			if (!part.isFile()) return false;
			// A missing size reads as 0, so the listed file must then be empty.
			if (part.length() != file.optLong("size")) return false;
		}
		return true;
	}

	/** Every form in the outbox, whatever state it is in. */
	static List<JSONObject> all(Context context) {
		List<JSONObject> forms = new ArrayList<>();
		// listFiles gives null when the root does not exist yet, and the result is then an empty
		// list.
		File[] children = root(context).listFiles();
		if (children == null) return forms;

		for (File child : children) {
			if (!child.isDirectory()) continue;
			JSONObject meta = readMeta(child);
			// Folders without a readable meta.json are skipped silently.
			if (meta != null) forms.add(meta);
		}
		return forms;
	}

	/** Every form that is ready and has been neither sent nor refused. */
	static List<JSONObject> due(Context context) {
		List<JSONObject> forms = new ArrayList<>();
		for (JSONObject meta : all(context)) {
			// A missing "ready" reads as false.
			if (!meta.optBoolean("ready")) continue;
			if (meta.optJSONObject("sent") != null) continue;
			if (meta.optJSONObject("refused") != null) continue;
			forms.add(meta);
		}
		return forms;
	}

	/** Remove a file, or a directory and everything under it. A failed removal is not reported. */
	static void delete(File folder) {
		// If a child cannot be removed, the parent stays non-empty and its own delete fails too.
		if (folder == null || !folder.exists()) return;
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		//noinspection ResultOfMethodCallIgnored
		folder.delete();
	}

	/** Drop everything in a form's folder but meta.json. */
	static void dropPayload(File folder) {
		// A folder that does not exist leaves nothing to drop.
		File[] children = folder.listFiles();
		if (children == null) return;
		for (File child : children) {
			String name = child.getName();
			if (name.equals("meta.json")) continue;
			delete(child);
		}
	}

	/** The `name` of every part. */
	static JSONArray names(JSONArray parts) {
		JSONArray names = new JSONArray();
		for (int i = 0; i < parts.length(); i++) {
			JSONObject part = parts.optJSONObject(i);
			// Null entries are skipped, so the result may be shorter than parts. A missing name
			// gives "".
			if (part != null) names.put(part.optString("name"));
		}
		return names;
	}
}
