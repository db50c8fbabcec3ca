/*
 * Stand-in for the home-automation controller the app talks to, not the real controller.
 * Written from what services/NetworkManager.java and services/NetworkService.java send and parse.
 *
 * Run:   java -cp <classes>:Java-WebSocket-1.6.0.jar:slf4j-api.jar hu.kz.domremote2.stubs.ControllerStub \
 *             [--wss] <port> <devicefile> [password|-] [sessionTimeoutSeconds]
 *   --wss        serve the secure WebSocket path (app setting use_wss) instead of UDP
 *   port         port on 127.0.0.1 (0 = any free port; the bound port is printed)
 *   devicefile   device table, format in ControllerDevices.java (example: stubs/controller-devices.txt)
 *   password     device password; "-" or absent = none (then plain LOGIN is accepted)
 *   timeout      a session with no message for this many seconds is dropped (default 120)
 * In a test: new ControllerStub(wss, 0, file, password, 120), start(), getPort(), status(key),
 * apply(command), stop().
 *
 * Protocol: every message is split on CRLF and trimmed; every reply is one line ending in CRLF, one
 * UDP datagram (or WebSocket text frame) per line. One session at a time.
 *   LOGIN                       -> "INFO:Session opened:INFO" without a password, else "INFO:Auth failed:INFO"
 *   LOGINPSW@:<hex SHA-512(pw)> -> the password datagram that utils.libdeth (stand-in) makes
 *   LOGINPSW@:                  -> WSS login without user: accepted only without a password
 *   REQUESTSALT@<user>          -> "INFO:REQUESTSALT:USERNAME=<user>:NONCE=<n>:SALT=<s>:INFO"
 *   LOGINPSW@<user>:<hash>      -> hash = hex(SHA-512(hex(SHA-512(pw + salt)) + nonce)); any user name
 *   wrong password: "INFO:Auth failed:INFO" (UDP) / "ERROR:Invalid credentials:ERROR" (WSS);
 *   another client holds the session: "INFO:Access denied. Close current session:INFO".
 *   On a WSS connection the stand-in first sends "INFO:Waiting for LOGINPSW:INFO".
 * Within the session: HELLO -> "INFO:World:INFO"; PING -> every status line, then "HH:MM DD/MM/YY";
 * APPINFO -> "APPINFO", the catalogue, "END APPINFO"; LOGOUT -> "INFO:Session closed:INFO";
 * anything else is a device command, answered with the device's new status line(s).
 * Messages from a client without a session (other than a login) are ignored.
 */
package hu.kz.domremote2.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class ControllerStub {
	private final boolean wss;
	private final String password;
	private final long timeoutMs;
	private final ControllerDevices devices;
	private final SecureRandom random = new SecureRandom();
	private final Map<Object, String[]> salts = new HashMap<Object, String[]>(); // client -> {nonce, salt}
	private int port;
	private DatagramSocket udp;
	private Wss server;
	private volatile boolean running;
	private Object session; // the client holding the session: a SocketAddress (UDP) or a WebSocket
	private long sessionLast;

	public ControllerStub(boolean wss, int port, Path deviceFile, String password, int timeoutSeconds) throws IOException {
		this.wss = wss;
		this.port = port;
		this.password = password == null ? "" : password;
		this.timeoutMs = timeoutSeconds * 1000L;
		this.devices = new ControllerDevices(deviceFile);
	}

	public static void main(String[] args) throws Exception {
		boolean wss = args.length > 0 && args[0].equals("--wss");
		int a = wss ? 1 : 0;
		if (args.length < a + 2) {
			System.err.println("usage: ControllerStub [--wss] <port> <devicefile> [password|-] [sessionTimeoutSeconds]");
			System.exit(2);
		}
		String pw = args.length > a + 2 && !args[a + 2].equals("-") ? args[a + 2] : "";
		int timeout = args.length > a + 3 ? Integer.parseInt(args[a + 3]) : 120;
		ControllerStub stub = new ControllerStub(wss, Integer.parseInt(args[a]), Paths.get(args[a + 1]), pw, timeout);
		stub.start();
		System.out.println("ControllerStub listening on " + (wss ? "wss" : "udp") + " 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}

	public void start() throws Exception {
		running = true;
		if (wss) {
			server = new Wss(port);
			server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(selfSignedContext()));
			server.setReuseAddr(true);
			server.start();
			if (!server.started.await(10, TimeUnit.SECONDS) || server.failed != null)
				throw new IOException("WebSocket server did not start", server.failed);
			port = server.getPort();
		} else {
			udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
			port = udp.getLocalPort();
			Thread t = new Thread(new Runnable() {
				public void run() {
					receiveUdp();
				}
			}, "ControllerStub-udp");
			t.setDaemon(true);
			t.start();
		}
		Thread timer = new Thread(new Runnable() {
			public void run() {
				while (running) {
					checkTimeout();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "ControllerStub-timeout");
		timer.setDaemon(true);
		timer.start();
	}

	public void stop() {
		running = false;
		if (udp != null)
			udp.close();
		if (server != null) {
			try {
				server.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public int getPort() {
		return port;
	}

	/** Current status lines of "TYPEaddr6" or "TYPEaddr6-n" (AMP/DMX channel), CRLF-joined; null if unknown. */
	public synchronized String status(String key) {
		List<String> lines = devices.status(key);
		return lines == null ? null : String.join("\r\n", lines);
	}

	/** Applies a command as if made on the installation itself and reports the change to the session. */
	public synchronized void apply(String command) {
		for (String line : devices.apply(command))
			if (session != null)
				send(session, line);
	}

	private void receiveUdp() {
		byte[] buf = new byte[4096];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(packet);
			} catch (IOException e) {
				if (running)
					System.out.println("ControllerStub: " + e);
				continue;
			}
			received(packet.getSocketAddress(), new String(packet.getData(), 0, packet.getLength(), ControllerDevices.CP1252));
		}
	}

	private void received(Object client, String data) {
		for (String line : data.split("\r\n")) {
			line = line.trim();
			if (!line.isEmpty()) {
				System.out.println("ControllerStub << " + line);
				handle(client, line);
			}
		}
	}

	private synchronized void handle(Object client, String msg) {
		String up = msg.toUpperCase(Locale.ROOT);
		boolean inSession = client.equals(session);
		if (inSession)
			sessionLast = System.currentTimeMillis();
		if (up.equals("LOGIN") || up.startsWith("LOGINPSW@") || up.startsWith("REQUESTSALT@")) {
			login(client, msg, up);
		} else if (!inSession) {
			return;
		} else if (up.equals("LOGOUT")) {
			session = null;
			send(client, "INFO:Session closed:INFO");
		} else if (up.equals("HELLO")) {
			send(client, "INFO:World:INFO");
		} else if (up.equals("PING")) {
			for (String line : devices.allStatus())
				send(client, line);
			send(client, new SimpleDateFormat("HH:mm dd/MM/yy").format(new Date()));
		} else if (up.equals("APPINFO")) {
			send(client, "APPINFO");
			for (String line : devices.catalogue())
				send(client, line);
			send(client, "END APPINFO");
		} else {
			for (String line : devices.apply(msg))
				send(client, line);
		}
	}

	private void login(Object client, String msg, String up) {
		if (up.startsWith("REQUESTSALT@")) {
			String[] ns = { randomHex(), randomHex() };
			salts.put(client, ns);
			send(client, "INFO:REQUESTSALT:USERNAME=" + msg.substring(12) + ":NONCE=" + ns[0] + ":SALT=" + ns[1] + ":INFO");
			return;
		}
		boolean ok;
		if (up.equals("LOGIN")) {
			ok = password.isEmpty();
		} else {
			String rest = msg.substring(9); // "<user>:<hash>"
			int colon = rest.indexOf(':');
			String hash = colon < 0 ? "" : rest.substring(colon + 1);
			String[] ns = salts.remove(client);
			if (colon <= 0)
				ok = hash.isEmpty() ? password.isEmpty() : hash.equals(sha512Hex(password));
			else
				ok = ns != null && hash.equals(sha512Hex(sha512Hex(password + ns[1]) + ns[0]));
		}
		if (session != null && !client.equals(session)) {
			send(client, "INFO:Access denied. Close current session:INFO");
		} else if (!ok) {
			send(client, wss ? "ERROR:Invalid credentials:ERROR" : "INFO:Auth failed:INFO");
		} else {
			session = client;
			sessionLast = System.currentTimeMillis();
			send(client, "INFO:Session opened:INFO");
		}
	}

	private synchronized void checkTimeout() {
		if (session != null && System.currentTimeMillis() - sessionLast > timeoutMs) {
			send(session, "INFO:Session timeout:INFO");
			session = null;
		}
	}

	private synchronized void closed(WebSocket conn) {
		salts.remove(conn);
		if (conn.equals(session))
			session = null;
	}

	private void send(Object client, String line) {
		System.out.println("ControllerStub >> " + line);
		try {
			if (client instanceof WebSocket) {
				((WebSocket) client).send(line + "\r\n");
			} else {
				byte[] b = (line + "\r\n").getBytes(ControllerDevices.CP1252);
				udp.send(new DatagramPacket(b, b.length, (SocketAddress) client));
			}
		} catch (Exception e) {
			System.out.println("ControllerStub: send failed: " + e);
		}
	}

	private String randomHex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	/** Lower-case hex of SHA-512 over the UTF-8 bytes, as NetworkManager hashes the WSS password. */
	static String sha512Hex(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** TLS context with a self-signed RSA key for 127.0.0.1, made by the JDK's keytool at start. */
	private static SSLContext selfSignedContext() throws Exception {
		char[] pass = "controllerstub".toCharArray();
		File ks = File.createTempFile("controllerstub", ".p12");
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
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private class Wss extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);
		volatile Exception failed;

		Wss(int port) {
			super(new InetSocketAddress("127.0.0.1", port));
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			send(conn, "INFO:Waiting for LOGINPSW:INFO");
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			closed(conn);
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			received(conn, message);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			System.out.println("ControllerStub: " + ex);
			if (conn == null) {
				failed = ex;
				started.countDown();
			}
		}

		@Override
		public void onStart() {
			started.countDown();
		}
	}
}
