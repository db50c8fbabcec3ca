/*
 * Runs a one-client local RTSP proxy to a remote server and adds the authentication the client
 * doesn't supply. The constructor parses and checks the target URL. run, on its own thread,
 * connects to the server, opens a local port, hands the local URL to the listener and waits for
 * one client. Two forwarding threads then share the sockets: ForwardAndAddHeadersThread copies
 * client requests to the server and keeps the last one. PassThru copies replies back, holds back
 * 401 replies and has the request thread resend that last request with an Authorization header.
 * Failures reach the listener as RTSPError values.
 */
package hu.kz.domremote2.utils;

import android.util.Base64;
import android.util.Log;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RTSPConnection implements Runnable{
	private final IRTSPListener listener;
	private String targetRtspServerProto, targetRtspServerHost;
	private int targetRtspServerPort=-1;
	private String targetRtspServerPath;
	private String targetRtspUserInfo;
	private String originalUrl;
	
	public RTSPConnection(IRTSPListener listener, String url) throws RTSPException{
		this.listener = listener;
		URI remoteUrl = null;
		if(url==null) throw new RTSPException();
		try {
			remoteUrl = new URI(url);
		} catch (URISyntaxException e) {
			throw new RTSPException();
		}
		
		//parsing host
		targetRtspServerHost = remoteUrl.getHost();
		if(targetRtspServerHost==null || targetRtspServerHost.equals("")) 
			throw new RTSPException("Host cannot be null!");
		//parsing protocol
		targetRtspServerProto = remoteUrl.getScheme();
		if(targetRtspServerProto == null) 
			targetRtspServerProto = "rtsp";
		if(!targetRtspServerProto.equalsIgnoreCase("rtsp"))
			throw new RTSPException("Invalid protocol provided!");
		
		targetRtspServerPort = remoteUrl.getPort();
		if(targetRtspServerPort==-1)
			targetRtspServerPort = 554;
		
		targetRtspUserInfo = remoteUrl.getUserInfo();
		targetRtspServerPath = remoteUrl.getPath();
		originalUrl = targetRtspServerProto+"://"+targetRtspServerHost+":"+targetRtspServerPort+targetRtspServerPath;
	}
	
    /**
     * Turns each byte into two lowercase hex digits, high nibble first, so 0x3A gives "3a". The
     * masks strip the sign extension of negative bytes, so 0xF0 gives "f0".
     */
    private static String digest2HexString(byte[] digest){
        String hash = "";
        for(int i = 0; i<digest.length; ++i){
        byte b = digest[i];
        int msc = (b&0xf0)>>4;//most significant nibble
        int lsc = b&0x0f;//least significant nibble
 
        hash += Integer.toHexString(msc);
        hash += Integer.toHexString(lsc);
        }
        return hash;
    }
    
	@Override
	public void run() {
		ServerSocket local_socket = null;
		Socket remote_socket = null;

		try {
			// Port 0 lets the system pick a free port, which is read back below to build the proxy
			// URL.
			local_socket = new ServerSocket(0);
		} catch (IOException e1) {
		
		}
		
		try {
			remote_socket = 
					new Socket(targetRtspServerHost, targetRtspServerPort);
		} catch (IOException e) {
					
				try {
					local_socket.close();
				} catch (IOException e2) {
					/* ignore */
				}
				
				// A failed connection to the server ends run without calling the listener.
				return;
			}
		
		int local_port = local_socket.getLocalPort();
		String proxyRTSPUrl = targetRtspServerProto + "://localhost:" 
				+ local_port + targetRtspServerPath;
		
		listener.onRtspProxyReady(proxyRTSPUrl);
		
		Socket client_socket;
		
		try {
			// Only one client is accepted. If none connects within 5000 ms, both sockets close and
			// ProxyTimedOut is reported.
			local_socket.setSoTimeout(5000);
			Log.d("domRemote", "Starting local server socket for listening...");
			client_socket = local_socket.accept();
		} catch (IOException e) {
			// if we couldn't establish a connection, give up
			try {
				local_socket.close();
			} catch (IOException e2) {
				/* ignore */
			}
			try {
				remote_socket.close();
			} catch (IOException e1) {
				/* ignore */
			}
			listener.onRtspProxyError(RTSPError.ProxyTimedOut);
			return;
		}
		
		//check if userinfo was submitted
		String userName = null;
		String password = null;
		if(targetRtspUserInfo!=null){
			// Splits on the first colon; user info without one is a user name with an empty password.
			String[] userAndPass = targetRtspUserInfo.split(":", 2);
			userName = userAndPass[0];
			password = userAndPass.length > 1 ? userAndPass[1] : "";
		}
		
		try {
			// Server socket as input, client socket as output. The constructor builds the
			// reverse-direction thread, and run starts it.
			new PassThru(remote_socket, client_socket, 
					userName, password).start();
			
		} catch (IOException e) {
			try {
				client_socket.close();
			} catch (IOException e2) {
				/* ignore */
			}
			try {
				local_socket.close();
			} catch (IOException e1) {
				/* ignore */
			}
			try {
				remote_socket.close();
			} catch (IOException e1) {
				/* ignore */
			}

			listener.onRtspProxyError(RTSPError.CouldNotStartProxy);
		}
	}
	
	/**
	 * Server-to-client direction. It owns the request thread so that it can read that thread's
	 * lastRequest and trigger resends. authSentNum counts the Authorization headers sent on this
	 * connection.
	 */
	private class PassThru extends ForwardTCPThread{
		private String userName, password;
		private static final String HEX_LOOKUP = "0123456789abcdef";
		private ForwardAndAddHeadersThread forwardAndAddHeadersThread;
		private int authSentNum=0;
		
		public PassThru(Socket socket_in, Socket socket_out, String userName, String password) throws IOException {
			super(socket_in, socket_out);
			this.userName = userName;
			this.password = password;
			forwardAndAddHeadersThread = new ForwardAndAddHeadersThread(socket_out, socket_in, null);
			setName("Forward TCP");
		}
		
		/**
		 * Splits on commas, then each part on its first '=', trimming quotes, tabs and spaces from
		 * both ends. Parts without '=' are dropped, so realm="cam", nonce="ab" gives {realm=cam,
		 * nonce=ab}.
		 */
		private Map<String, String> splitAuthFields(String authenticateHeader) {
		    Map<String, String> map = new HashMap<String, String>();
	
		    /* We use Google Guava library. */
		    CharMatcher matcher = CharMatcher.anyOf("\"\t ");
	
		    Splitter paramsSplitter = Splitter.on(',')
		            .trimResults()
		            .omitEmptyStrings();
	
		    Splitter fieldsSplitter = Splitter.on('=')
		            .trimResults(matcher)
		            .limit(2);
	
		    String[] paramArray = Iterables.toArray(paramsSplitter.split(authenticateHeader), String.class);
	
		    for (String param : paramArray) {
		        String[] nameValuePair = Iterables.toArray(fieldsSplitter.split(param), String.class);
	
		        if (nameValuePair.length > 1)
		            map.put(nameValuePair[0], nameValuePair[1]);
		    }
	
		    return map;
		}

		/**
		 * Same lowercase hex form as digest2HexString. A 16-byte MD5 result becomes 32 characters.
		 */
		private String bytesToHexString(byte[] bytes) {
		    StringBuilder hex = new StringBuilder(2 * bytes.length);

		    for (int i = 0; i < bytes.length; i++) {
		        hex.append(HEX_LOOKUP.charAt((bytes[i] & 0xF0) >> 4))
		                .append(HEX_LOOKUP.charAt((bytes[i] & 0x0F) >> 0));
		    }

		    return hex.toString();
		}
		
		@Override
		public void run() {
			// The request thread starts first, so client requests flow while this thread waits for
			// replies.
			forwardAndAddHeadersThread.start();
			byte[] buffer = new byte[4096];
			int read;
			String replyStr;
			while(true) {
				try {
					read = in.read(buffer);
					if(read <= 0) break;
					replyStr = new String(buffer, "utf-8");
					Log.d("domRemote", replyStr);
					//check for auth error
					if(replyStr.startsWith("RTSP/1.0 401")){
						// Once four headers have been sent, the next 401 reports
						// AuthenticationFailed and closes the sockets.
						if(authSentNum>3){
							if(listener!=null) listener.onRtspProxyError(RTSPError.AuthenticationFailed);
							shutdown();
						}
						String[] replyLines = replyStr.split("\\r\\n");
						for(String replyLine : replyLines)
							if(replyLine.startsWith("WWW-Authenticate")){
								String authType="";
								// Element 1 is the challenge text after the header name, up to any
								// further colon.
								String[] authenticateLine = replyLine.split(":");
								// Schemes other than Basic and Digest are skipped. Each accepted
								// WWW-Authenticate line triggers its own resend.
								if(authenticateLine[1].trim().startsWith("Basic")){
									authType = "Basic";
								} else if(authenticateLine[1].trim().startsWith("Digest")){
									authType = "Digest";
								} else continue;
								
								// skip the leading space, the scheme name and the space after it
								Map<String, String> authenticateMap = splitAuthFields(authenticateLine[1].substring(7));
								String authenticateHeaderString="";
								if(!authType.equals("Basic")){
									// qop=auth only when the challenge offers qop (RFC 2617), else the RFC 2069 form.
									String algorithm = "MD5", realm, qop = authenticateMap.get("qop") != null ? "auth" : null;
									// nc numbers this attempt in eight hex digits, "00000001" on
									// the first. cnonce is a fresh random 64-bit value in hex.
									String nc = String.format("%08x", authSentNum + 1), cnonce = Long.toHexString(new SecureRandom().nextLong());
									
									MessageDigest digest=null;
									try {
										digest  =MessageDigest.getInstance(algorithm);
									} catch (NoSuchAlgorithmException e) {
										continue;
									}
									Joiner joiner = Joiner.on(':');
									String HA1 = "", HA2 = "";
									
									try{
										digest.reset();
										// Guava's Joiner throws on a null part, so a missing realm
										// or user name lands in the catch and skips this
										// challenge.
										realm = authenticateMap.get("realm");
										digest.update(
											joiner.join(userName, realm, password).getBytes("ISO-8859-1"));
										HA1 = bytesToHexString(digest.digest());
									} catch(Exception e){
										continue;
									}
									//next - A2: HA2 = method of the request to resend ":" originalUrl
									try{
										// The method is the first token of the stored request
										// line, e.g. DESCRIBE, so the response matches the request
										// being resent. If no request has been seen yet,
										// lastRequest is null, this throws and the challenge is
										// skipped.
										String method = new String(forwardAndAddHeadersThread.lastRequest, "ISO-8859-1").split(" ", 2)[0];
										digest.reset();
										digest.update(
											joiner.join(method, originalUrl).getBytes("ISO-8859-1"));
										HA2 = bytesToHexString(digest.digest());
										
										digest.reset();
										
										digest.update((qop == null ? joiner.join(HA1, authenticateMap.get("nonce"), HA2)
												: joiner.join(HA1, authenticateMap.get("nonce"), nc, cnonce, qop, HA2)).getBytes("ISO-8859-1"));
										// HA2 is reused to hold the final response, MD5(HA1:nonce:HA2),
										// or with qop MD5(HA1:nonce:nc:cnonce:qop:HA2).
										HA2 = bytesToHexString(digest.digest());
									} catch(Exception e){
										continue;
									}
									
									//generating authentication header string
									StringBuilder authenticateHeaderSB = new StringBuilder(128);
									// The header value ends with CRLF. prepareData trims it off
									// before inserting the line.
									authenticateHeaderSB.append("Digest ")
										.append("username").append("=\"").append(userName).append("\",")
										.append("algorithm").append("=\"").append(algorithm).append("\",")
										.append("realm").append("=\"").append(authenticateMap.get("realm")).append("\",")
										.append("nonce").append("=\"").append(authenticateMap.get("nonce")).append("\",")
										.append("uri").append("=\"").append(originalUrl).append("\",")
										.append(qop == null ? "" : "qop=" + qop + ",nc=" + nc + ",cnonce=\"" + cnonce + "\",")
										.append("response").append("=\"").append(HA2).append("\"")
										.append("\r\n");
									authenticateHeaderString = authenticateHeaderSB.toString();
								} else {
									// Basic credentials are user:password, standard Base64 on
									// one line.
									authenticateHeaderString = "Basic "+
											Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP)+
											"\r\n";
								}
								// Incremented before the resend, so the next 401 counts this
								// attempt.
								authSentNum++;
								forwardAndAddHeadersThread.setAuthenticationAndResend(authenticateHeaderString);
						}
						continue;
					}
					// Every other reply is forwarded byte for byte.
					out.write(buffer, 0,read);
				} catch (IOException e) {
					listener.onRtspProxyError(RTSPError.RemoteConnectionDropped);
					break;
				}
			}
			// End of stream or a limit of failed attempts closes both sockets, which also breaks
			// the request thread's blocked read.
			shutdown();
		}		
	}
	
	/**
	 * Client-to-server direction. headers stays null until the first resend, so requests pass
	 * unchanged until then. After it, every later request also gets the Authorization line.
	 */
	public class ForwardAndAddHeadersThread extends ForwardTCPThread{
		private Map<String, String> headers;
		private byte[] lastRequest;
		
		public ForwardAndAddHeadersThread(Socket socket_in, Socket socket_out, 
				Map<String, String> headers) throws IOException {
			super(socket_in, socket_out);
			this.headers = headers;
			setName("Forward TCP Add Headers");
		}
		
		/**
		 * Called from the PassThru thread. It replaces any header set with just Authorization and
		 * writes the rebuilt last request straight to the server. Any failure, including no
		 * request seen yet, drops the resend without notice.
		 */
		public void setAuthenticationAndResend(String authenticateHeaderString){
			headers = new HashMap<String, String>();
			headers.put("Authorization", authenticateHeaderString);
			
			byte[] newRequest;
			try {
				newRequest = prepareData(lastRequest, lastRequest.length);
				Log.d("domRemote",new String(newRequest,"utf-8"));
				out.write(newRequest);
			} catch (Exception e) {
				return;
			}
		}

		private byte[] prepareData(byte[] buffer, int read) throws Exception {
			byte[] data;
			if(headers!=null){
				String newData = "";
				// The -1 limit keeps trailing empty strings, so the blank line that ends the
				// headers survives the split. ISO-8859-1 keeps every byte as it is.
				String[] lines = new String(buffer, 0, read, "ISO-8859-1").split("\r\n", -1);
				for(String line : lines){
					// Headers go in front of each line containing CSeq:, so DESCRIBE ...\r\nCSeq:
					// 2\r\n\r\n becomes DESCRIBE ...\r\nAuthorization: Digest ...\r\nCSeq:
					// 2\r\n\r\n. A request without CSeq gets no header.
					if(headers!=null && line.contains("CSeq:"))
						for(Map.Entry<String, String> header : headers.entrySet())
							newData += header.getKey()+": "+header.getValue().trim()+"\r\n";
					
					// Every line gets its CRLF back; the one after the final element is dropped below.
					newData += line+"\r\n";
				}
				
				data = newData.substring(0, newData.length() - 2).getBytes("ISO-8859-1");
			} else {
				data = Arrays.copyOfRange(buffer, 0, read);
			}
			
			return data;
		}
		
		@Override
		public void run() {
			// Each read, up to 64 KiB, is treated as one whole request, both for header insertion
			// and as lastRequest.
			byte[] buffer = new byte[0x10000];
			int read;
			while(true) {
				try {
					read = in.read(buffer);
					if(read <= 0) break;
					byte[] data = prepareData(buffer,read);
					// Stores the request as the client sent it; on a resend prepareData adds the
					// current headers to it.
					lastRequest = Arrays.copyOfRange(buffer, 0, read);
					Log.d("domRemote",new String(data, "UTF-8"));
					out.write(data, 0, data.length);
				} catch (Exception e) {
					listener.onRtspProxyError(RTSPError.LocalConnectionDropped);
					break;
				}
			}
			shutdown();
		}		
	}
	
	/**
	 * Shared base class: reads socket_in and writes socket_out. The two threads get the same two
	 * sockets swapped, so a shutdown from either closes both directions.
	 */
	private abstract class ForwardTCPThread extends Thread{
		protected InputStream in;
		protected OutputStream out;
		private Socket socket_in, socket_out;

		public ForwardTCPThread(Socket socket_in, Socket socket_out) 
				throws IOException {
			this.socket_in = socket_in;
			this.socket_out = socket_out;
			this.in = socket_in.getInputStream();
			this.out = this.socket_out.getOutputStream();
		}
		
		/**
		 * Closes the streams, then both sockets, ignoring each failure, so it can run again after
		 * the other thread has already closed them.
		 */
		protected void shutdown(){

			if(in != null)
				try {
					in.close();
				} catch (IOException e1) {
					// ignore
				}
			
			if(out != null)
				try {
					out.close();
				} catch (IOException e1) {
					// ignore
				}
			
			try {
				socket_in.close();
			} catch (IOException e1) {
				/* ignore */
			}
			
			try {
				socket_out.close();
			} catch (IOException e1) {
				/* ignore */
			}
		}
	}
}
