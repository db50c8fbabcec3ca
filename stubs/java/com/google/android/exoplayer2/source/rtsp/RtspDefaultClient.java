/*
 * Stand-in for the RtspDefaultClient of the RTSP-enabled ExoPlayer 2 fork, not the real library.
 * One RTSP/1.0 session over TCP on its own thread: OPTIONS, DESCRIBE (SDP), SETUP of the first
 * media track over RTP/UDP, PLAY, GET_PARAMETER as keep-alive, TEARDOWN on stop. A 401 is answered
 * once per challenge with the user:password of the URL, Basic or Digest (RFC 2617, qop=auth when
 * offered) as the server asks. RTP packets are received through the project's UdpDataSinkSource
 * and counted, not decoded: the first one makes the session ready; none for NO_MEDIA_TIMEOUT ends it.
 */
package com.google.android.exoplayer2.source.rtsp;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.upstream.UdpDataSinkSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the whole RTSP exchange on one thread that start() creates, with session() sending each
 * request and waiting for the reply whose CSeq matches. stop() only sets the stopped flag, which
 * is checked between the setup requests and on each pass of the media loop; the loop wakes at
 * least once a second on the UDP read timeout. close() always runs and sends TEARDOWN if a session
 * id was issued. The listener is told of the end only when stop() was not called.
 */
public final class RtspDefaultClient implements Runnable {

	public static Factory factory() {
		return new Factory();
	}

	public static final class Factory {
		private Factory() {
		}

		public RtspDefaultClient create(Uri uri, Listener listener) {
			return new RtspDefaultClient(uri, listener);
		}
	}

	/** Called on the session thread; neither is called after stop(). */
	public interface Listener {
		void onReady(RtspDefaultClient client);

		/** error is null when the media simply stopped. */
		void onEnded(RtspDefaultClient client, Exception error);
	}

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;
	private static final int NO_MEDIA_TIMEOUT = 5000;
	private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))");

	private final Uri uri;
	private final Listener listener;
	private final String url;
	private final String user, password;
	private volatile boolean stopped = false;

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private UdpDataSinkSource rtp;
	private int cseq = 0;
	private String session;
	private int sessionTimeout = 60;
	private Map<String, String> challenge;
	private boolean digest;
	private int nonceCount = 0;

	private RtspDefaultClient(Uri uri, Listener listener) {
		this.uri = uri;
		this.listener = listener;
		String path = uri.getEncodedPath() == null || uri.getEncodedPath().isEmpty() ? "/" : uri.getEncodedPath();
		url = "rtsp://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + path
				+ (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "");
		String userInfo = uri.getUserInfo();
		if(userInfo == null) {
			user = null;
			password = null;
		} else {
			int colon = userInfo.indexOf(':');
			user = colon < 0 ? userInfo : userInfo.substring(0, colon);
			password = colon < 0 ? "" : userInfo.substring(colon + 1);
		}
	}

	public void start() {
		new Thread(this, "RtspDefaultClient").start();
	}

	/** Ends the session (TEARDOWN) without reporting to the listener. */
	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		Exception error = null;
		try {
			session();
		} catch (Exception e) {
			error = e;
		} finally {
			close();
		}
		if(!stopped)
			listener.onEnded(this, error);
	}

	private void session() throws IOException {
		int port = uri.getPort() > 0 ? uri.getPort() : 554;
		socket = new Socket();
		socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT);
		socket.setSoTimeout(READ_TIMEOUT);
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();

		request("OPTIONS", url, null);
		if(stopped) return;
		Response describe = request("DESCRIBE", url, "Accept: application/sdp\r\n");
		String base = describe.headers.get("content-base");
		if(base == null)
			base = url;
		String track = trackUrl(base, describe.body);
		if(stopped) return;

		rtp = new UdpDataSinkSource(2048, 204800, 1000);
		rtp.open(Uri.parse("udp://0.0.0.0:0"));
		int rtpPort = rtp.getLocalPort();
		Response setup = request("SETUP", track, "Transport: RTP/AVP;unicast;client_port=" + rtpPort + "-" + (rtpPort + 1) + "\r\n");
		String s = setup.headers.get("session");
		if(s == null)
			throw new IOException("SETUP reply without Session");
		String[] parts = s.split(";");
		session = parts[0].trim();
		for(String p : parts)
			if(p.trim().startsWith("timeout="))
				sessionTimeout = Integer.parseInt(p.trim().substring(8));
		if(stopped) return;
		request("PLAY", base, "Range: npt=0.000-\r\n");

		byte[] buffer = new byte[2048];
		boolean ready = false;
		long lastMedia = System.currentTimeMillis(), lastKeepAlive = lastMedia;
		while(!stopped) {
			try {
				int n = rtp.read(buffer, 0, buffer.length);
				if(n >= 12 && (buffer[0] & 0xC0) == 0x80) {
					lastMedia = System.currentTimeMillis();
					if(!ready) {
						ready = true;
						listener.onReady(this);
					}
				}
			} catch (SocketTimeoutException e) {
				if(System.currentTimeMillis() - lastMedia > NO_MEDIA_TIMEOUT) {
					if(ready)
						return;
					throw new IOException("no media from the server");
				}
			}
			if(System.currentTimeMillis() - lastKeepAlive > sessionTimeout * 500L) {
				request("GET_PARAMETER", base, null);
				lastKeepAlive = System.currentTimeMillis();
			}
		}
	}

	private void close() {
		if(session != null && out != null) {
			try {
				socket.setSoTimeout(2000);
				request("TEARDOWN", url, null);
			} catch (IOException e) {
				// the server may be gone already
			}
		}
		if(rtp != null)
			rtp.close();
		if(socket != null)
			try { socket.close(); } catch (IOException e) { /* ignore */ }
	}

	/** The control URL of the first media section of the SDP, resolved against base. */
	private static String trackUrl(String base, String sdp) {
		boolean inMedia = false;
		for(String line : sdp.split("\r?\n")) {
			if(line.startsWith("m=")) {
				if(inMedia)
					break;
				inMedia = true;
			} else if(inMedia && line.startsWith("a=control:")) {
				String control = line.substring(10).trim();
				if(control.equals("*"))
					return base;
				if(control.regionMatches(true, 0, "rtsp://", 0, 7))
					return control;
				return base.endsWith("/") ? base + control : base + "/" + control;
			}
		}
		return base;
	}

	private static class Response {
		int status;
		String statusLine;
		final Map<String, String> headers = new HashMap<String, String>();
		final List<String> authenticate = new ArrayList<String>();
		String body = "";
	}

	private Response request(String method, String requestUrl, String extraHeaders) throws IOException {
		boolean answered = false;
		while(true) {
			int seq = ++cseq;
			StringBuilder sb = new StringBuilder();
			sb.append(method).append(' ').append(requestUrl).append(" RTSP/1.0\r\n");
			sb.append("CSeq: ").append(seq).append("\r\n");
			sb.append("User-Agent: ExoPlayerStandIn\r\n");
			if(session != null)
				sb.append("Session: ").append(session).append("\r\n");
			if(challenge != null)
				sb.append("Authorization: ").append(authorization(method, requestUrl)).append("\r\n");
			if(extraHeaders != null)
				sb.append(extraHeaders);
			sb.append("\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();

			Response r = readResponse(seq);
			if(r.status == 401 && user != null && !answered && !r.authenticate.isEmpty()) {
				useChallenge(r.authenticate);
				answered = true;
				continue;
			}
			if(r.status != 200)
				throw new IOException(method + ": " + r.statusLine);
			return r;
		}
	}

	private Response readResponse(int seq) throws IOException {
		while(true) {
			Response r = new Response();
			String line = readLine();
			while(line.isEmpty())
				line = readLine();
			if(!line.startsWith("RTSP/1.0 "))
				throw new IOException("not an RTSP reply: " + line);
			r.statusLine = line;
			try {
				r.status = Integer.parseInt(line.substring(9, 12));
			} catch (RuntimeException e) {
				throw new IOException("bad status line: " + line);
			}
			while(!(line = readLine()).isEmpty()) {
				int colon = line.indexOf(':');
				if(colon <= 0)
					continue;
				String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
				String value = line.substring(colon + 1).trim();
				r.headers.put(name, value);
				if(name.equals("www-authenticate"))
					r.authenticate.add(value);
			}
			String length = r.headers.get("content-length");
			if(length != null) {
				byte[] body = new byte[Integer.parseInt(length)];
				int off = 0;
				while(off < body.length) {
					int n = in.read(body, off, body.length - off);
					if(n < 0)
						throw new EOFException("connection closed");
					off += n;
				}
				r.body = new String(body, StandardCharsets.UTF_8);
			}
			if(String.valueOf(seq).equals(r.headers.get("cseq")))
				return r;
		}
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while((b = in.read()) != '\n') {
			if(b < 0)
				throw new EOFException("connection closed");
			if(b != '\r')
				line.write(b);
		}
		return line.toString("UTF-8");
	}

	private void useChallenge(List<String> offers) throws IOException {
		String chosen = null;
		for(String offer : offers)
			if(offer.regionMatches(true, 0, "Digest", 0, 6))
				chosen = offer;
		if(chosen == null)
			for(String offer : offers)
				if(offer.regionMatches(true, 0, "Basic", 0, 5))
					chosen = offer;
		if(chosen == null)
			throw new IOException("unsupported authentication: " + offers);
		digest = chosen.regionMatches(true, 0, "Digest", 0, 6);
		challenge = new HashMap<String, String>();
		Matcher m = AUTH_PARAM.matcher(chosen.substring(digest ? 6 : 5));
		while(m.find())
			challenge.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
	}

	private String authorization(String method, String requestUrl) throws IOException {
		if(!digest)
			return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		String realm = challenge.get("realm"), nonce = challenge.get("nonce");
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + requestUrl);
		StringBuilder sb = new StringBuilder("Digest username=\"").append(user)
				.append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(requestUrl).append('"');
		String qop = challenge.get("qop");
		if(qop != null && qop.contains("auth")) {
			String nc = String.format(Locale.US, "%08x", ++nonceCount);
			byte[] random = new byte[8];
			new SecureRandom().nextBytes(random);
			String cnonce = hex(random);
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
			sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if(challenge.get("opaque") != null)
			sb.append(", opaque=\"").append(challenge.get("opaque")).append('"');
		return sb.toString();
	}

	private static String md5(String text) throws IOException {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes)
			sb.append(String.format(Locale.US, "%02x", b & 0xFF));
		return sb.toString();
	}
}
