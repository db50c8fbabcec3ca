/*
 * Stand-in for the Dropbox API v2 service (files/list_folder, files/upload, files/download), not the
 * real service. Written from the calls that utils/DropboxClientFactory, views/DropboxBrowser and
 * views/SettingsFragment make through dropbox-core-sdk 3.1.5, and the JSON its files serializers read.
 * The account's files are the files of a local folder.
 *
 * Run:   java -cp <classes> hu.kz.domremote2.stubs.DropboxStub <port> <folder> <token>
 *   port     port on 127.0.0.1 (0 = any free port; the bound port is printed)
 *   folder   the account: Dropbox path /a/b.json is <folder>/a/b.json (the folder is made if missing)
 *   token    the access token the client must send ("Authorization: Bearer <token>")
 * App side (profile settings): dbx_access_token = <token>, which stands in for the Dropbox sign-in,
 *   and dbx_host = "[::ffff:127.0.0.1]:<port>" (getHost()). The SDK builds https://<host>/2/... with
 *   java.net.URI, which puts a host holding ':' in brackets, so a port can only follow a bracketed
 *   address; ::ffff:127.0.0.1 is the IPv4-mapped form of 127.0.0.1 and Java connects to 127.0.0.1.
 * In a test: new DropboxStub(0, folder, token), start(), getPort(), getHost(), getCertificate(), stop().
 *
 * TLS: start() makes a self-signed RSA key for 127.0.0.1 with the JDK's keytool. The run trusts it
 * with DropboxStub.trust(stub.getCertificate()) in the app's process before the first Dropbox call:
 * the default SSLContext and HttpsURLConnection's default socket factory then trust the stand-ins'
 * certificates besides the platform's roots. The SDK's StandardHttpRequestor pins Dropbox's own roots
 * (SSLConfig) on every connection; for a dbx_host other than Dropbox's, DropboxClientFactory gives it
 * HttpsURLConnection's default socket factory instead, which is what trust() sets. main() also writes
 * the certificate to <tmp>/dropboxstub-<port>.pem, for a run in another JVM (load it with
 * CertificateFactory "X.509" and pass it to trust()).
 *
 * Calls (POST, Bearer token checked first: another or no token -> 401 invalid_access_token):
 *   /2/files/list_folder  body {"path":...}: the folder's entries ("" = the root; "/" -> 400 as the
 *                         service answers), files and folders, has_more false; "recursive" true or a
 *                         "limit" -> 400 (not served, as is list_folder/continue)
 *   /2/files/download     header Dropbox-API-Arg {"path":...}: the bytes, metadata in the
 *                         Dropbox-API-Result header
 *   /2/files/upload       header Dropbox-API-Arg {"path":...,"mode":"add"|"overwrite",...}, body the
 *                         bytes: writes the file (parent folders made), answers its metadata. "add"
 *                         onto a file with other contents (or strict_conflict) -> conflict; onto the
 *                         same contents -> the file's metadata. Other modes and autorename -> 400.
 *   Errors of a call (HTTP 409): {"error_summary":...,"error":{".tag":"path",...}}: not_found,
 *   not_folder, not_file, malformed_path; upload: reason conflict file / folder / file_ancestor.
 *   Paths match case-insensitively; path_lower is path_display lower-cased. Only "/..." paths are
 *   served ("id:", "ns:", "rev:" -> 400). Other functions -> 404.
 * Metadata: id "id:" + 22 chars from the lower-case path, rev the file's modification time in
 * microseconds as hex, client_modified = server_modified = the modification time (UTC, seconds).
 */
package hu.kz.domremote2.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DropboxStub {
	private static final List<X509Certificate> trusted = new ArrayList<>();

	private final int requestedPort;
	private final File root;
	private final String token;
	private HttpsServer server;
	private ExecutorService executor;
	private X509Certificate certificate;
	private int port;

	public DropboxStub(int port, File folder, String token) {
		this.requestedPort = port;
		this.root = folder;
		this.token = token;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: DropboxStub <port> <folder> <token>");
			System.exit(2);
		}
		DropboxStub stub = new DropboxStub(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		stub.start();
		File pem = new File(System.getProperty("java.io.tmpdir"), "dropboxstub-" + stub.getPort() + ".pem");
		Files.write(pem.toPath(), ("-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(stub.getCertificate().getEncoded())
				+ "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
		System.out.println("DropboxStub listening on https 127.0.0.1:" + stub.getPort() + ", dbx_host " + stub.getHost()
				+ ", certificate " + pem);
	}

	public void start() throws Exception {
		if (!root.isDirectory() && !root.mkdirs())
			throw new IOException("cannot make " + root);
		char[] pass = "dropboxstub".toCharArray();
		KeyStore store = selfSignedKey(pass);
		certificate = (X509Certificate) store.getCertificate("stub");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		port = server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
	}

	public int getPort() {
		return port;
	}

	/** The value of the app's dbx_host setting that points the client here. */
	public String getHost() {
		return "[::ffff:127.0.0.1]:" + port;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Makes this process trust the certificate (and those given before) besides the platform's roots:
	 * sets the default SSLContext and HttpsURLConnection's default socket factory.
	 */
	public static synchronized void trust(X509Certificate certificate) throws Exception {
		trusted.add(certificate);
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		for (int i = 0; i < trusted.size(); i++)
			store.setCertificateEntry("stub" + i, trusted.get(i));
		final X509TrustManager stubs = trustManager(store);
		final X509TrustManager platform = trustManager(null);
		X509TrustManager both = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				platform.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					stubs.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					platform.checkServerTrusted(chain, authType);
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				List<X509Certificate> all = new ArrayList<>(Arrays.asList(platform.getAcceptedIssuers()));
				all.addAll(Arrays.asList(stubs.getAcceptedIssuers()));
				return all.toArray(new X509Certificate[0]);
			}
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { both }, null);
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	private static X509TrustManager trustManager(KeyStore store) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		for (TrustManager tm : tmf.getTrustManagers())
			if (tm instanceof X509TrustManager)
				return (X509TrustManager) tm;
		throw new IllegalStateException("no X509TrustManager");
	}

	/** A key store with a self-signed RSA key for 127.0.0.1 ("stub"), made by the JDK's keytool. */
	private static KeyStore selfSignedKey(char[] pass) throws Exception {
		File ks = File.createTempFile("dropboxstub", ".p12");
		ks.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + out);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, pass);
		} finally {
			ks.delete();
		}
		return store;
	}

	// ---- calls

	private void handle(HttpExchange ex) throws IOException {
		try {
			String fn = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!fn.equals("/2/files/list_folder") && !fn.equals("/2/files/download") && !fn.equals("/2/files/upload")) {
				text(ex, 404, "Unknown API function: \"" + fn + "\"");
				return;
			}
			if (!"POST".equals(ex.getRequestMethod())) {
				text(ex, 405, "Use POST for \"" + fn + "\"");
				return;
			}
			if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				json(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
				return;
			}
			Map<String, Object> arg;
			try {
				Object o = new Json(fn.equals("/2/files/list_folder") ? new String(body, StandardCharsets.UTF_8)
						: ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).parse();
				@SuppressWarnings("unchecked")
				Map<String, Object> m = (Map<String, Object>) o;
				arg = m;
			} catch (RuntimeException e) {
				text(ex, 400, "Error in call to API function \"" + fn.substring(3) + "\": could not decode input as JSON");
				return;
			}
			Object path = arg.get("path");
			if (!(path instanceof String)) {
				text(ex, 400, "Error in call to API function \"" + fn.substring(3) + "\": missing \"path\"");
				return;
			}
			if (fn.equals("/2/files/list_folder"))
				listFolder(ex, (String) path, arg);
			else if (fn.equals("/2/files/download"))
				download(ex, (String) path);
			else
				upload(ex, (String) path, arg, body);
		} catch (Exception e) {
			e.printStackTrace();
			text(ex, 500, "DropboxStub: " + e);
		} finally {
			ex.close();
		}
	}

	private void listFolder(HttpExchange ex, String path, Map<String, Object> arg) throws IOException {
		if (path.equals("/")) {
			text(ex, 400, "Error in call to API function \"files/list_folder\": request body: path: "
					+ "Specify the root folder as an empty string rather than as \"/\".");
			return;
		}
		if (Boolean.TRUE.equals(arg.get("recursive")) || arg.get("limit") != null) {
			text(ex, 400, "DropboxStub serves list_folder without \"recursive\" and \"limit\"");
			return;
		}
		if (!servedPath(ex, path))
			return;
		File dir = resolve(path);
		if (dir == null) {
			lookupError(ex, "malformed_path");
			return;
		}
		if (!dir.exists()) {
			lookupError(ex, "not_found");
			return;
		}
		if (!dir.isDirectory()) {
			lookupError(ex, "not_folder");
			return;
		}
		String[] names = dir.list();
		Arrays.sort(names);
		StringBuilder sb = new StringBuilder("{\"entries\":[");
		for (int i = 0; i < names.length; i++)
			sb.append(i > 0 ? "," : "").append(metadata(new File(dir, names[i])));
		String cursor = Base64.getUrlEncoder().withoutPadding().encodeToString(
				(display(dir).toLowerCase(Locale.ROOT) + ":" + names.length).getBytes(StandardCharsets.UTF_8));
		sb.append("],\"cursor\":\"").append(cursor).append("\",\"has_more\":false}");
		json(ex, 200, sb.toString());
	}

	private void download(HttpExchange ex, String path) throws IOException {
		if (!servedPath(ex, path))
			return;
		File f = resolve(path);
		if (f == null) {
			lookupError(ex, "malformed_path");
			return;
		}
		if (!f.exists()) {
			lookupError(ex, "not_found");
			return;
		}
		if (f.isDirectory()) {
			lookupError(ex, "not_file");
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Dropbox-API-Result", metadata(f));
		ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private void upload(HttpExchange ex, String path, Map<String, Object> arg, byte[] data) throws IOException {
		Object mode = arg.get("mode");
		if (mode instanceof Map)
			mode = ((Map<?, ?>) mode).get(".tag");
		if (mode == null)
			mode = "add";
		if (!mode.equals("add") && !mode.equals("overwrite") || Boolean.TRUE.equals(arg.get("autorename"))) {
			text(ex, 400, "DropboxStub serves upload with mode \"add\" or \"overwrite\" and no autorename");
			return;
		}
		if (!servedPath(ex, path))
			return;
		File f = resolve(path);
		if (f == null || f.equals(root)) {
			writeError(ex, "{\".tag\":\"malformed_path\"}", "malformed_path");
			return;
		}
		for (File parent = f.getParentFile(); !parent.equals(root); parent = parent.getParentFile()) {
			if (parent.isFile()) {
				writeError(ex, "{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file_ancestor\"}}", "conflict/file_ancestor");
				return;
			}
		}
		if (f.isDirectory()) {
			writeError(ex, "{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}", "conflict/folder");
			return;
		}
		if (f.isFile() && mode.equals("add")
				&& (Boolean.TRUE.equals(arg.get("strict_conflict")) || !Arrays.equals(Files.readAllBytes(f.toPath()), data))) {
			writeError(ex, "{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}}", "conflict/file");
			return;
		}
		if (!f.isFile() || mode.equals("overwrite")) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), data);
		}
		json(ex, 200, metadata(f));
	}

	/** Answers 400 for a path form the stand-in does not serve (ids, namespaces, revisions). */
	private boolean servedPath(HttpExchange ex, String path) throws IOException {
		if (path.isEmpty() || path.startsWith("/"))
			return true;
		text(ex, 400, "DropboxStub serves \"/...\" paths only, not \"" + path + "\"");
		return false;
	}

	// ---- folder

	/**
	 * The local file of a Dropbox path ("" = the root), each name matched without regard to case as
	 * the service does; null for an empty, "." or ".." name.
	 */
	private File resolve(String path) {
		File f = root;
		if (path.isEmpty())
			return f;
		for (String name : path.substring(1).split("/", -1)) {
			if (name.isEmpty() || name.equals(".") || name.equals(".."))
				return null;
			File match = new File(f, name);
			String[] names = f.list();
			if (names != null)
				for (String n : names)
					if (n.equalsIgnoreCase(name)) {
						match = new File(f, n);
						break;
					}
			f = match;
		}
		return f;
	}

	private String display(File f) {
		String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		return rel.isEmpty() ? "" : "/" + rel;
	}

	private String metadata(File f) throws IOException {
		String display = display(f);
		String lower = display.toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder("{\".tag\":\"").append(f.isDirectory() ? "folder" : "file").append('"');
		sb.append(",\"name\":").append(quote(f.getName()));
		sb.append(",\"id\":").append(quote("id:" + id(lower)));
		sb.append(",\"path_lower\":").append(quote(lower));
		sb.append(",\"path_display\":").append(quote(display));
		if (!f.isDirectory()) {
			long micros = Files.getLastModifiedTime(f.toPath()).to(TimeUnit.MICROSECONDS);
			String time = Instant.ofEpochMilli(micros / 1000).truncatedTo(ChronoUnit.SECONDS).toString();
			sb.append(",\"client_modified\":\"").append(time).append('"');
			sb.append(",\"server_modified\":\"").append(time).append('"');
			sb.append(",\"rev\":\"").append(String.format("%012x", micros)).append('"');
			sb.append(",\"size\":").append(f.length());
			sb.append(",\"is_downloadable\":true");
		}
		return sb.append('}').toString();
	}

	private static String id(String pathLower) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(pathLower.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(h).substring(0, 22);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- answers

	private static void lookupError(HttpExchange ex, String tag) throws IOException {
		json(ex, 409, "{\"error_summary\":\"path/" + tag + "/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"" + tag + "\"}}}");
	}

	private static void writeError(HttpExchange ex, String reason, String summary) throws IOException {
		json(ex, 409, "{\"error_summary\":\"path/" + summary + "/\",\"error\":{\".tag\":\"path\",\"reason\":" + reason
				+ ",\"upload_session_id\":\"" + Long.toHexString(System.nanoTime()) + "\"}}");
	}

	private static void json(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json", json);
	}

	private static void text(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, "text/plain; charset=utf-8", text);
	}

	private static void send(HttpExchange ex, int code, String type, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** A JSON string; every character outside printable ASCII as \\uXXXX, so it also fits a header. */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** Reads one JSON value: objects as maps, arrays as lists, strings, numbers as Double, booleans, null. */
	private static class Json {
		private final String s;
		private int i;

		Json(String s) {
			if (s == null)
				throw new IllegalArgumentException("no JSON");
			this.s = s;
		}

		Object parse() {
			Object v = value();
			space();
			if (i != s.length())
				throw new IllegalArgumentException("text after JSON at " + i);
			return v;
		}

		private Object value() {
			space();
			if (i >= s.length())
				throw new IllegalArgumentException("JSON ends early");
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				space();
				if (peek('}'))
					return m;
				do {
					space();
					String k = string();
					space();
					expect(':');
					m.put(k, value());
					space();
				} while (peek(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				space();
				if (peek(']'))
					return l;
				do {
					l.add(value());
					space();
				} while (peek(','));
				expect(']');
				return l;
			}
			if (c == '"')
				return string();
			for (String w : new String[] { "true", "false", "null" })
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			return Double.valueOf(s.substring(start, i));
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = s.charAt(i++);
				switch (e) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(e);
				}
			}
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private boolean peek(char c) {
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!peek(c))
				throw new IllegalArgumentException("'" + c + "' expected at " + i);
		}
	}
}
