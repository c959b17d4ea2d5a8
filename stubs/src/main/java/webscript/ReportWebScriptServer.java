// Stands in for the report web script that 005_mail's EmailPresenter posts bug reports and
// enhancement requests to (the secure preference POST_URL; no such server exists here): a local
// HTTP server that accepts the multipart/form-data post, keeps each field as <field>.txt and the
// Base64 "File" field decoded under its "FileName" in a new folder per report, and answers "OK".
package webscript;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ReportWebScriptServer implements Closeable {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";\\s]+)\"?");
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)\"?", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	/**
	 * Serves on localhost only; port 0 takes a free port. Each report lands in a new sub-folder of
	 * p_Folder, named by its arrival number.
	 */
	public static ReportWebScriptServer start(int p_Port, File p_Folder) throws IOException {
		return new ReportWebScriptServer(p_Port, p_Folder);
	}

	/**
	 * Usage: [--port N] [--folder DIR] [--point SECURE_STORAGE_FILE NODE ...]. --point writes this
	 * server's address as POST_URL under /NODE/ in an Equinox secure storage file (a properties file),
	 * the store the mail plug-in reads POST_URL from.
	 */
	public static void main(String[] p_Args) throws IOException {
		int port = 8765;
		File folder = new File("reports");
		Map<File, String> points = new LinkedHashMap<>();
		for (int i = 0; i < p_Args.length; i++) {
			switch (p_Args[i]) {
				case "--port": port = Integer.parseInt(p_Args[++i]); break;
				case "--folder": folder = new File(p_Args[++i]); break;
				case "--point": points.put(new File(p_Args[++i]), p_Args[++i]); break;
				default: throw new IllegalArgumentException("Unknown argument: " + p_Args[i]);
			}
		}
		ReportWebScriptServer server = start(port, folder);
		for (Map.Entry<File, String> point : points.entrySet()) {
			pointPostUrl(point.getKey(), point.getValue(), server.getURL());
		}
		System.out.println("Report web script stand-in at " + server.getURL() + ", reports in " + folder.getAbsolutePath());
	}

	/** Sets /p_Node/POST_URL (unencrypted) in the secure storage file, keeping its other entries. */
	static void pointPostUrl(File p_Store, String p_Node, String p_Url) throws IOException {
		Properties store = new Properties();
		if (p_Store.exists()) {
			try (InputStream in = new FileInputStream(p_Store)) {
				store.load(in);
			}
		}
		// An unencrypted entry: no module id, TAB, no salt, comma, the Base64 of the value.
		store.setProperty("/" + p_Node + "/POST_URL", "\t," + Base64.getEncoder().encodeToString(p_Url.getBytes(StandardCharsets.UTF_8)));
		p_Store.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(p_Store)) {
			store.store(out, null);
		}
		System.out.println("POST_URL under /" + p_Node + "/ in " + p_Store.getAbsolutePath() + " is " + p_Url);
	}

	private final AtomicInteger m_Count = new AtomicInteger();
	private final File m_Folder;
	private final HttpServer m_Server;

	private ReportWebScriptServer(int p_Port, File p_Folder) throws IOException {
		m_Folder = p_Folder.getAbsoluteFile();
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p_Port), 0);
		m_Server.createContext("/", this::handle);
		m_Server.start();
	}

	@Override
	public void close() {
		m_Server.stop(0);
	}

	/** The address to post to, e.g. http://localhost:8765/exec */
	public String getURL() {
		return "http://localhost:" + m_Server.getAddress().getPort() + "/exec";
	}

	private void handle(HttpExchange p_Exchange) throws IOException {
		int code = 200;
		String reply = "OK";
		try {
			String type = p_Exchange.getRequestHeaders().getFirst("Content-Type");
			Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
			if (!"POST".equals(p_Exchange.getRequestMethod()) || type == null || !type.startsWith("multipart/form-data") || !boundary.find()) {
				code = 400;
				reply = "Expected a multipart/form-data POST";
			}
			else {
				Map<String, String> fields = parse(p_Exchange.getRequestBody().readAllBytes(), boundary.group(1));
				save(fields);
			}
		}
		catch (IOException | RuntimeException e) {
			code = 500;
			reply = "Unable to keep the report: " + e;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		p_Exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		p_Exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = p_Exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The form fields of a multipart body, each decoded in the charset its part names. */
	private static Map<String, String> parse(byte[] p_Body, String p_Boundary) {
		Map<String, String> fields = new LinkedHashMap<>();
		byte[] delimiter = ("--" + p_Boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(p_Body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < p_Body.length && p_Body[partStart] == '-' && p_Body[partStart + 1] == '-') {
				break;
			}
			int next = indexOf(p_Body, delimiter, partStart);
			if (next < 0) {
				throw new IllegalArgumentException("Unterminated multipart body");
			}
			// The part runs from after the delimiter's CRLF to before the next delimiter's CRLF.
			String part = new String(p_Body, partStart, next - partStart, StandardCharsets.ISO_8859_1);
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				throw new IllegalArgumentException("Multipart part without headers");
			}
			String headers = part.substring(0, headerEnd);
			Matcher name = NAME.matcher(headers);
			if (name.find()) {
				Matcher charset = CHARSET.matcher(headers);
				Charset cs = charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8;
				int contentStart = partStart + headerEnd + 4;
				int contentEnd = Math.max(contentStart, next - 2);
				fields.put(name.group(1), new String(p_Body, contentStart, contentEnd - contentStart, cs));
			}
			start = next;
		}
		return fields;
	}

	private static int indexOf(byte[] p_Data, byte[] p_Pattern, int p_From) {
		outer: for (int i = p_From; i <= p_Data.length - p_Pattern.length; i++) {
			for (int j = 0; j < p_Pattern.length; j++) {
				if (p_Data[i + j] != p_Pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private void save(Map<String, String> p_Fields) throws IOException {
		File report = new File(m_Folder, String.format("report-%03d", m_Count.incrementAndGet()));
		while (report.exists()) {
			report = new File(m_Folder, String.format("report-%03d", m_Count.incrementAndGet()));
		}
		if (!report.mkdirs()) {
			throw new IOException("Unable to create " + report);
		}
		for (Map.Entry<String, String> field : p_Fields.entrySet()) {
			Files.write(new File(report, new File(field.getKey()).getName() + ".txt").toPath(), field.getValue().getBytes(StandardCharsets.UTF_8));
		}
		String file = p_Fields.get("File");
		if (file != null) {
			String fileName = new File(p_Fields.getOrDefault("FileName", "File.bin")).getName();
			Files.write(new File(report, fileName).toPath(), Base64.getMimeDecoder().decode(file));
		}
		System.out.println("Report received: " + report);
	}
}
