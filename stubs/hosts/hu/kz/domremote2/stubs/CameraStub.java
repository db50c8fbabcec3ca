/*
 * Stand-in for an IP camera / door camera, not a real camera. Written from what
 * widgets/MjpegView, views/CameraControl (single JPEG, RTSP player) and utils/RTSPConnection
 * (RTSP proxy with Basic/Digest answers) ask of a camera. JDK only; frames are drawn with
 * java.awt in headless mode: a running counter and the time.
 *
 * Run:   java -cp <classes> hu.kz.domremote2.stubs.CameraStub <httpPort> <rtspPort> [user password [basic|digest]]
 *   ports on 127.0.0.1, 0 = any free port (the bound ports are printed)
 *   user password   RTSP requires these (Digest unless "basic" is given); absent = no authentication
 * In a test: new CameraStub(httpPort, rtspPort, user, password, basic), start(), getHttpPort(),
 * getRtspPort(), stop().
 *
 * HTTP (no authentication; the app's single-JPEG fetch cannot send any):
 *   a path containing "mjp" (/mjpeg, /video.mjpg ...)   multipart/x-mixed-replace; boundary=frame, FPS
 *                                                      fresh JPEG parts a second, each with Content-Length
 *   /jpg..., /snapshot..., or a path ending .jpg/.jpeg  one freshly drawn image/jpeg
 *   anything else                                     404
 * RTSP/1.0 over TCP, any path: OPTIONS, DESCRIBE (SDP: one JPEG/90000 video track, PT 26),
 * SETUP (RTP/AVP over UDP, client_port=a[-b]), PLAY (RTP/JPEG packets, RFC 2435, to the client
 * port), PAUSE, GET_PARAMETER, TEARDOWN; CSeq echoed; blank lines between requests are skipped.
 * With credentials, every request but OPTIONS needs the connection to be authenticated: the first
 * request with a valid Authorization header authenticates it, else the reply is 401 with
 *   WWW-Authenticate: Digest realm="CameraStub", nonce="<hex, one per connection>", qop="auth"   (or Basic realm=...)
 * Digest: response = MD5(MD5(user:realm:password):nonce:MD5(method:uri)), uri as the header gives it
 * (RFC 2069, when the answer names no qop); with qop, the RFC 2617 form, which needs nc and cnonce.
 * Basic: Base64 (standard alphabet) of user:password.
 */
package hu.kz.domremote2.stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class CameraStub {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final int FPS = 5;
	private static final int WIDTH = 320, HEIGHT = 240;
	private static final String REALM = "CameraStub";
	private static final int RTP_PAYLOAD = 1400;
	private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))");
	private static final Pattern CLIENT_PORT = Pattern.compile("client_port=(\\d+)(?:-(\\d+))?");

	private final int httpPortWanted, rtspPortWanted;
	private final String user, password;
	private final boolean basic;
	private final SecureRandom random = new SecureRandom();
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private ServerSocket http, rtsp;
	private volatile boolean running;
	private int counter = 0;

	/** user null = no RTSP authentication; basic false = Digest. */
	public CameraStub(int httpPort, int rtspPort, String user, String password, boolean basic) {
		this.httpPortWanted = httpPort;
		this.rtspPortWanted = rtspPort;
		this.user = user;
		this.password = password;
		this.basic = basic;
	}

	public void start() throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = new ServerSocket(httpPortWanted, 50, lo);
		rtsp = new ServerSocket(rtspPortWanted, 50, lo);
		running = true;
		acceptLoop(http, false);
		acceptLoop(rtsp, true);
	}

	public int getHttpPort() {
		return http.getLocalPort();
	}

	public int getRtspPort() {
		return rtsp.getLocalPort();
	}

	public void stop() {
		running = false;
		closeQuietly(http);
		closeQuietly(rtsp);
		synchronized (open) {
			for(Socket s : open)
				closeQuietly(s);
			open.clear();
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length != 2 && args.length != 4 && args.length != 5) {
			System.err.println("usage: CameraStub <httpPort> <rtspPort> [user password [basic|digest]]");
			System.exit(2);
		}
		boolean basic = args.length == 5 && args[4].equalsIgnoreCase("basic");
		CameraStub stub = new CameraStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				args.length >= 4 ? args[2] : null, args.length >= 4 ? args[3] : null, basic);
		stub.start();
		System.out.println("CameraStub HTTP on 127.0.0.1:" + stub.getHttpPort() + " (MJPEG /mjpeg, JPEG /jpg)");
		System.out.println("CameraStub RTSP on 127.0.0.1:" + stub.getRtspPort()
				+ (args.length >= 4 ? " (" + (basic ? "Basic" : "Digest") + " authentication)" : " (no authentication)"));
		Thread.currentThread().join();
	}

	private void acceptLoop(final ServerSocket server, final boolean isRtsp) {
		Thread t = new Thread("CameraStub accept " + server.getLocalPort()) {
			@Override
			public void run() {
				while(running) {
					final Socket s;
					try {
						s = server.accept();
					} catch (IOException e) {
						return;
					}
					open.add(s);
					Thread c = new Thread("CameraStub client") {
						@Override
						public void run() {
							try {
								if(isRtsp)
									new RtspSession(s).run();
								else
									serveHttp(s);
							} catch (IOException e) {
								// client gone
							} finally {
								open.remove(s);
								closeQuietly(s);
							}
						}
					};
					c.setDaemon(true);
					c.start();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** A new JPEG picture with the next counter value and the current time drawn on it. */
	byte[] frame() throws IOException {
		int n;
		synchronized (this) {
			n = ++counter;
		}
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(20, 40, 90));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(new Color(240, 200, 40));
		g.fillRect(0, HEIGHT - 12, (n % 20 + 1) * WIDTH / 20, 12);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
		g.drawString("CameraStub", 12, 28);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 64));
		g.drawString(String.valueOf(n), 12, 120);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
		g.drawString(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()), 12, 190);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- HTTP

	private void serveHttp(Socket s) throws IOException {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		String requestLine = readLine(in);
		while(!readLine(in).isEmpty()) {
			// headers are not needed
		}
		String[] parts = requestLine.split(" ");
		String path = parts.length > 1 ? parts[1] : "/";
		if(path.indexOf('?') >= 0)
			path = path.substring(0, path.indexOf('?'));
		String lower = path.toLowerCase(Locale.US);
		if(!parts[0].equals("GET")) {
			// Only GET is served: a HEAD request, which an HTTP server answers with the headers a
			// GET would get, receives 405 here.
			out.write(ascii("HTTP/1.0 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
		} else if(lower.contains("mjp")) {
			out.write(ascii("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n"
					+ "Cache-Control: no-cache\r\nConnection: close\r\n\r\n"));
			while(running) {
				byte[] jpeg = frame();
				out.write(ascii("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n"));
				out.write(jpeg);
				out.write(ascii("\r\n"));
				out.flush();
				sleep(1000 / FPS);
			}
		} else if(lower.startsWith("/jpg") || lower.startsWith("/snapshot") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			byte[] jpeg = frame();
			out.write(ascii("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
					+ "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"));
			out.write(jpeg);
		} else {
			out.write(ascii("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
		}
		out.flush();
	}

	// ---------------------------------------------------------------- RTSP

	private class RtspSession {
		private final Socket socket;
		private final String nonce;
		private boolean authenticated;
		private String sessionId;
		private int clientPort;
		private DatagramSocket udp;
		private volatile Thread streamer;

		RtspSession(Socket socket) {
			this.socket = socket;
			this.nonce = hex(randomBytes(16));
			this.authenticated = user == null;
		}

		void run() throws IOException {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			try {
				while(running) {
					String line = readLine(in);
					if(line.isEmpty())
						continue;
					String[] request = line.split(" ");
					Map<String, String> headers = new HashMap<String, String>();
					while(!(line = readLine(in)).isEmpty()) {
						int colon = line.indexOf(':');
						if(colon > 0)
							headers.putIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
					}
					if(headers.containsKey("content-length"))
						skip(in, Integer.parseInt(headers.get("content-length")));
					if(request.length < 3) {
						reply(out, headers, "400 Bad Request", "", null);
						continue;
					}
					synchronized (this) {
						handle(request[0], request[1], headers, out);
					}
				}
			} catch (EOFException e) {
				// client closed the connection
			} finally {
				sessionId = null;
				stopStreaming();
			}
		}

		private void handle(String method, String url, Map<String, String> headers, OutputStream out) throws IOException {
			if(!method.equals("OPTIONS") && !authenticated) {
				if(!checkAuthorization(method, headers.get("authorization"))) {
					String challenge = basic ? "Basic realm=\"" + REALM + "\""
							: "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\"";
					reply(out, headers, "401 Unauthorized", "WWW-Authenticate: " + challenge + "\r\n", null);
					return;
				}
				authenticated = true;
			}
			String session = headers.get("session");
			if(session != null)
				session = session.split(";")[0].trim();
			switch(method) {
			case "OPTIONS":
				reply(out, headers, "200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, GET_PARAMETER, TEARDOWN\r\n", null);
				break;
			case "DESCRIBE":
				String sdp = "v=0\r\no=- " + System.currentTimeMillis() + " 1 IN IP4 127.0.0.1\r\ns=CameraStub\r\n"
						+ "c=IN IP4 0.0.0.0\r\nt=0 0\r\nm=video 0 RTP/AVP 26\r\na=rtpmap:26 JPEG/90000\r\na=control:track1\r\n";
				reply(out, headers, "200 OK", "Content-Base: " + (url.endsWith("/") ? url : url + "/") + "\r\n"
						+ "Content-Type: application/sdp\r\n", sdp);
				break;
			case "SETUP":
				String transport = headers.get("transport");
				Matcher m = transport == null ? null : CLIENT_PORT.matcher(transport);
				if(m == null || !m.find() || transport.contains("TCP") || transport.contains("interleaved")) {
					reply(out, headers, "461 Unsupported Transport", "", null);
					break;
				}
				clientPort = Integer.parseInt(m.group(1));
				int rtcp = m.group(2) != null ? Integer.parseInt(m.group(2)) : clientPort + 1;
				if(udp == null)
					udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				if(sessionId == null)
					sessionId = hex(randomBytes(8));
				// The server_port pair names the UDP socket's port and the one after it, but only
				// the first is bound, and no RTCP packets are ever sent or read, so a client that
				// waits for RTCP sender reports gets none.
				reply(out, headers, "200 OK", "Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + rtcp
						+ ";server_port=" + udp.getLocalPort() + "-" + (udp.getLocalPort() + 1) + "\r\n"
						+ "Session: " + sessionId + ";timeout=60\r\n", null);
				break;
			case "PLAY":
			case "PAUSE":
			case "GET_PARAMETER":
			case "TEARDOWN":
				if(sessionId == null || (session != null && !session.equals(sessionId))
						|| (session == null && !method.equals("GET_PARAMETER"))) {
					reply(out, headers, "454 Session Not Found", "", null);
					break;
				}
				if(method.equals("TEARDOWN"))
					sessionId = null;
				if(method.equals("PAUSE") || method.equals("TEARDOWN"))
					stopStreaming();
				reply(out, headers, "200 OK", (method.equals("TEARDOWN") ? "" : "Session: " + sessionId + "\r\n")
						+ (method.equals("PLAY") ? "Range: npt=0.000-\r\n" : ""), null);
				if(method.equals("PLAY"))
					startStreaming();
				break;
			default:
				reply(out, headers, "501 Not Implemented", "", null);
			}
		}

		private boolean checkAuthorization(String method, String header) {
			if(header == null)
				return false;
			if(basic) {
				if(!header.regionMatches(true, 0, "Basic ", 0, 6))
					return false;
				String token = header.substring(6).trim();
				byte[] expected = (user + ":" + password).getBytes(StandardCharsets.UTF_8);
				return token.equals(Base64.getEncoder().encodeToString(expected));
			}
			if(!header.regionMatches(true, 0, "Digest ", 0, 7))
				return false;
			Map<String, String> p = new HashMap<String, String>();
			Matcher m = AUTH_PARAM.matcher(header.substring(7));
			while(m.find())
				p.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
			if(!user.equals(p.get("username")) || !REALM.equals(p.get("realm")) || !nonce.equals(p.get("nonce"))
					|| p.get("uri") == null || p.get("response") == null)
				return false;
			String ha1 = md5(user + ":" + REALM + ":" + password);
			String ha2 = md5(method + ":" + p.get("uri"));
			String expected;
			if(p.get("qop") != null)
				expected = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
			else
				expected = md5(ha1 + ":" + nonce + ":" + ha2);
			return expected.equalsIgnoreCase(p.get("response"));
		}

		private void reply(OutputStream out, Map<String, String> headers, String status, String extra, String body) throws IOException {
			byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			StringBuilder sb = new StringBuilder("RTSP/1.0 ").append(status).append("\r\n");
			if(headers.get("cseq") != null)
				sb.append("CSeq: ").append(headers.get("cseq")).append("\r\n");
			sb.append("Server: CameraStub\r\n").append(extra);
			if(content.length > 0)
				sb.append("Content-Length: ").append(content.length).append("\r\n");
			sb.append("\r\n");
			out.write(ascii(sb.toString()));
			out.write(content);
			out.flush();
		}

		private void startStreaming() {
			if(streamer != null)
				return;
			final InetAddress client = socket.getInetAddress();
			final int port = clientPort;
			final DatagramSocket sock = udp;
			Thread t = new Thread("CameraStub RTP") {
				@Override
				public void run() {
					int seq = random.nextInt(0x10000);
					int ssrc = random.nextInt();
					try {
						while(running && streamer == this) {
							int timestamp = (int) (System.nanoTime() / 100000L * 9L);
							seq = sendJpeg(sock, client, port, frame(), timestamp, seq, ssrc);
							Thread.sleep(1000 / FPS);
						}
					} catch (IOException e) {
						// socket closed by TEARDOWN or stop
					} catch (InterruptedException e) {
						// stopped
					}
				}
			};
			t.setDaemon(true);
			streamer = t;
			t.start();
		}

		private void stopStreaming() {
			Thread t = streamer;
			streamer = null;
			if(t != null)
				t.interrupt();
			if(sessionId == null && udp != null) {
				udp.close();
				udp = null;
			}
		}
	}

	/**
	 * Sends one baseline JPEG as RTP/JPEG packets (RFC 2435): type 0 (4:2:2) or 1 (4:2:0), Q 255
	 * with the two quantisation tables in the first packet, marker bit on the last one.
	 * Returns the next sequence number.
	 */
	static int sendJpeg(DatagramSocket sock, InetAddress address, int port, byte[] jpg, int timestamp, int seq, int ssrc) throws IOException {
		byte[][] tables = new byte[4][];
		int width = 0, height = 0, type = -1, scan = -1;
		for(int i = 2; i + 4 <= jpg.length; ) {
			if((jpg[i] & 0xFF) != 0xFF)
				throw new IOException("bad JPEG marker");
			int marker = jpg[i + 1] & 0xFF, len = u16(jpg, i + 2);
			if(marker == 0xDB) {
				for(int p = i + 4; p + 65 <= i + 2 + len; p += 65)
					tables[jpg[p] & 0x03] = java.util.Arrays.copyOfRange(jpg, p + 1, p + 65);
			} else if(marker == 0xC0) {
				height = u16(jpg, i + 5);
				width = u16(jpg, i + 7);
				int sampling = jpg[i + 11] & 0xFF;
				type = sampling == 0x21 ? 0 : sampling == 0x22 ? 1 : -1;
			} else if(marker == 0xDA) {
				scan = i + 2 + len;
				break;
			}
			i += 2 + len;
		}
		if(type < 0 || scan < 0 || tables[0] == null || tables[1] == null)
			throw new IOException("JPEG not sendable as RTP/JPEG");
		int end = jpg.length - 2;
		for(int offset = 0; offset < end - scan; ) {
			boolean first = offset == 0;
			int header = 12 + 8 + (first ? 4 + 128 : 0);
			int chunk = Math.min(RTP_PAYLOAD - header, end - scan - offset);
			boolean last = offset + chunk == end - scan;
			byte[] packet = new byte[header + chunk];
			packet[0] = (byte) 0x80;
			packet[1] = (byte) ((last ? 0x80 : 0) | 26);
			put(packet, 2, seq & 0xFFFF, 2);
			put(packet, 4, timestamp, 4);
			put(packet, 8, ssrc, 4);
			put(packet, 13, offset, 3);
			packet[16] = (byte) type;
			packet[17] = (byte) 255;
			packet[18] = (byte) (width / 8);
			packet[19] = (byte) (height / 8);
			if(first) {
				put(packet, 22, 128, 2);
				System.arraycopy(tables[0], 0, packet, 24, 64);
				System.arraycopy(tables[1], 0, packet, 88, 64);
			}
			System.arraycopy(jpg, scan + offset, packet, header, chunk);
			sock.send(new DatagramPacket(packet, packet.length, address, port));
			offset += chunk;
			seq++;
		}
		return seq & 0xFFFF;
	}

	// ---------------------------------------------------------------- helpers

	private static int u16(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	private static void put(byte[] b, int i, int value, int bytes) {
		for(int k = bytes - 1; k >= 0; k--, value >>>= 8)
			b[i + k] = (byte) value;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while((b = in.read()) != '\n') {
			if(b < 0)
				throw new EOFException();
			if(b != '\r')
				line.write(b);
		}
		return line.toString("UTF-8");
	}

	private static void skip(InputStream in, int n) throws IOException {
		for(int i = 0; i < n; i++)
			if(in.read() < 0)
				throw new EOFException();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if(c != null)
			try { c.close(); } catch (IOException e) { /* ignore */ }
	}
}
