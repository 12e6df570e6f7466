/*
 * Stand-in for the form server, which cannot be had here: a small OpenRosa submission server on
 * 127.0.0.1, on the JDK's com.sun.net.httpserver. It accepts POSTs to /KEY/submission for its one
 * KEY, stores the parts of each under DIR/<the submission's instanceID>/, and answers from what
 * it received: 201 with an OpenRosa response naming what it stored, 400 without an
 * xml_submission_file part, 403 for another key.
 *
 * On its own: java stubs/FormServer.java PORT DIR KEY
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FormServer {

	private final HttpServer server;
	private final Path dir;
	private final String key;

	private FormServer(int port, Path dir, String key) throws IOException {
		this.dir = dir;
		this.key = key;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Serve on 127.0.0.1 at port (0 picks a free one), storing under dir, for the one key. */
	public static FormServer start(int port, Path dir, String key) throws IOException {
		return new FormServer(port, dir, key);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The address the app sends to: it carries the key. */
	public String url(String key) {
		return "http://127.0.0.1:" + port() + "/" + key + "/submission";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			// Every method but POST gets 404 here, HEAD included. An OpenRosa server answers a
			// HEAD on the submission URL with 204 before the POST.
			if (!"POST".equals(exchange.getRequestMethod()) || path.length != 3 || !"submission".equals(path[2])) {
				answer(exchange, 404, "Not found.");
				return;
			}
			if (!key.equals(path[1])) {
				answer(exchange, 403, "This key does not give access to the form.");
				return;
			}
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
					String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
			List<Part> parts = boundary.find()
					? parts(exchange.getRequestBody().readAllBytes(), boundary.group(1)) : new ArrayList<>();
			Part xml = parts.stream().filter(p -> "xml_submission_file".equals(p.name)).findFirst().orElse(null);
			if (xml == null) {
				answer(exchange, 400, "The submission has no xml_submission_file part.");
				return;
			}
			Matcher instance = Pattern.compile("<instanceID>([^<]+)</instanceID>")
					.matcher(new String(xml.body, StandardCharsets.UTF_8));
			Path folder = dir.resolve(clean(instance.find() ? instance.group(1) : "no-instance-id"));
			Files.createDirectories(folder);
			List<String> stored = new ArrayList<>();
			for (Part part : parts) {
				if (part.filename == null) continue;
				Files.write(folder.resolve(clean(part.filename)), part.body);
				stored.add(clean(part.filename));
			}
			answer(exchange, 201, "Stored " + String.join(", ", stored) + ".");
		} catch (RuntimeException | IOException e) {
			answer(exchange, 500, "The server failed: " + e);
		}
	}

	/** A name that stays inside its folder. */
	private static String clean(String name) {
		return name.replaceAll("[^A-Za-z0-9_.-]", "_").replaceAll("^\\.+", "_");
	}

	private static void answer(HttpExchange exchange, int status, String message) throws IOException {
		String nature = status == 201 ? "submit_success" : "error";
		byte[] body = ("<OpenRosaResponse xmlns=\"http://openrosa.org/http/response\"><message nature=\"" + nature
				+ "\">" + message.replace("&", "&amp;").replace("<", "&lt;") + "</message></OpenRosaResponse>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.getResponseHeaders().set("X-OpenRosa-Version", "1.0");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** One part of a multipart/form-data body. */
	private static final class Part {
		String name;
		String filename;
		byte[] body;
	}

	private static List<Part> parts(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			// "--" after a delimiter closes the body.
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int next = indexOf(body, delimiter, start);
			if (next < 0) break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > next) break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			Part part = new Part();
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			part.name = name.find() ? name.group(1) : "";
			part.filename = filename.find() ? filename.group(1) : null;
			// The CRLF before the next delimiter belongs to the delimiter.
			int end = Math.max(headersEnd + 4, next - 2);
			part.body = Arrays.copyOfRange(body, headersEnd + 4, end);
			parts.add(part);
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] body, byte[] what, int from) {
		outer:
		for (int i = from; i <= body.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (body[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	public static void main(String[] args) throws IOException {
		FormServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
		System.out.println("Form server on " + server.url(args[2]) + ", storing under " + args[1]);
	}
}
