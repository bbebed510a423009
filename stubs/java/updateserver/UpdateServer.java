package updateserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's update and feedback server, which is not rebuilt here. It serves the
 * files of one folder on 127.0.0.1 (with Content-Length, and Range so that a download resumes),
 * and answers the feedback dialog:
 * <ul>
 * <li>a path ending in question_getquestion: {"success":true,"message":"a,b"} from the lines of
 * the folder's questions.txt ({"success":false} without it);</li>
 * <li>a multipart POST to a path ending in question_submit: its fields go to
 * feedback/&lt;n&gt;/fields.txt of the folder and its file beside them, answered with
 * {"success":"true"}.</li>
 * </ul>
 */
public class UpdateServer {
	private static final Pattern NAME = Pattern.compile("(?:^|[ ;])name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final File folder;
	private final HttpServer server;

	/** Starts serving at once; port 0 takes a free port. */
	public UpdateServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.endsWith("/question_getquestion")) {
				questions(exchange);
			} else if (path.endsWith("/question_submit")) {
				submit(exchange);
			} else {
				serve(exchange, new File(folder, path));
			}
		} catch (IOException e) {
			// the client went away before the answer was written
		} finally {
			exchange.close();
		}
	}

	private void serve(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			reply(exchange, 404, "not found");
			return;
		}
		long length = file.length();
		long start = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			// Only the start of the Range is read: bytes=5000-9999 is still answered from 5000 to
			// the file's end, where HTTP would send 5000 through 9999 alone.
			start = Long.parseLong(range.substring(6, range.indexOf('-')));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
			exchange.sendResponseHeaders(206, length - start);
		} else {
			exchange.sendResponseHeaders(200, length);
		}
		try (InputStream in = new FileInputStream(file)) {
			in.skip(start);
			in.transferTo(exchange.getResponseBody());
		}
	}

	private void questions(HttpExchange exchange) throws IOException {
		File file = new File(folder, "questions.txt");
		if (!file.isFile()) {
			reply(exchange, 200, "{\"success\":false,\"message\":\"\"}");
			return;
		}
		List<String> lines = Files.readAllLines(file.toPath(), UTF_8);
		lines.removeIf(String::isBlank);
		String message = String.join(",", lines).replace("\\", "\\\\").replace("\"", "\\\"");
		reply(exchange, 200, "{\"success\":true,\"message\":\"" + message + "\"}");
	}

	private void submit(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
		int n = 1;
		while (new File(folder, "feedback/" + n).exists()) {
			n++;
		}
		File dir = new File(folder, "feedback/" + n);
		dir.mkdirs();
		Properties fields = new Properties();
		for (String part : body.split(Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
			Matcher fileName = FILE_NAME.matcher(headers);
			Matcher name = NAME.matcher(headers);
			if (fileName.find()) {
				Files.write(new File(dir, new File(fileName.group(1)).getName()).toPath(), content);
			} else if (name.find()) {
				fields.setProperty(name.group(1), new String(content, UTF_8));
			}
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "fields.txt")), UTF_8)) {
			fields.store(writer, null);
		}
		reply(exchange, 200, "{\"success\":\"true\"}");
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
