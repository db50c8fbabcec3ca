/*
 * Manages one connection to a configured host, either a connected UDP DatagramSocket or a
 * WebSocket over TLS built with OkHttp, and turns the host's text into listener callbacks.
 * connectToHost checks connectivity, picks the LAN or internet address depending on whether the
 * current Wi-Fi matches the home SSID, drops any previous link, opens the new one, starts a
 * ReceiveThread and then polls up to about ten seconds for the login flag. Text from either
 * transport lands in one shared queue. A QueueProcessor thread splits it into CRLF lines, answers
 * login prompts and dispatches to appinfo, login and data listeners, while a SessionMaintainer
 * sends HELLO about every 50 seconds. Outgoing strings are encoded as cp1252, and disconnect sends
 * LOGOUT when logged in before releasing the threads and transports.
 */
package hu.kz.domremote2.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.listeners.AppinfoListener;
import hu.kz.domremote2.listeners.DataReceivedListener;
import hu.kz.domremote2.listeners.LoginListener;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.utils.libdeth;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class NetworkManager {
	/**
	 * Created by the first getInstance call; the Context passed then is kept for the instance's
	 * whole lifetime.
	 */
	private static NetworkManager self;
	private Context context;
	private DatagramSocket socket = null;
	private OkHttpClient httpClient = null;
	private WebSocket client = null;
	private ReceiveThread rThread;
	private AppinfoListener appinfoListener;
	/**
	 * Keeps loggedIn in step with login events; the constructor puts it first in loginListener, so
	 * it hears every event the queue processor broadcasts. On session open it is also called
	 * directly, which just sets true twice.
	 */
	private LoginListener loginStateListener = new LoginListener() {
		@Override
		public void onLogout(String msg) {
			loggedIn = false;
		}
		
		@Override
		public void onLogin(String msg) {
			loggedIn = true;
		}
		
		@Override
		public void onWrongPassword(String msg) {
			loggedIn = false;
		}
		
		@Override
		public void onSessionTimeout(String msg) {
			loggedIn = false;
		}

		@Override
		public void onExclusiveSession(String msg) {
			loggedIn = false;
		}
	};
	
	/**
	 * Guarded by its own monitor: add, remove and every dispatch loop synchronize on it.
	 */
	private LinkedList <DataReceivedListener> dataListener = new LinkedList<DataReceivedListener>();
	private ArrayList <LoginListener> loginListener = new ArrayList<LoginListener>();
	/**
	 * Written from the queue processor, receive thread, WebSocket callbacks and callers of
	 * sendData or disconnect.
	 */
	private boolean loggedIn = false;
	
	
	public ReceiveThread getrThread() {
		return rThread;
	}

	/**
	 * Clears the in-block flag so the next line starting with APPINFO opens a new block; does
	 * nothing when no receive thread exists.
	 */
	public void AppinfoTimeout(){
		if (rThread!= null)
			rThread.setAppinfostart(false);
	}

	
	public AppinfoListener getAppinfoListener() {
		return appinfoListener;
	}

	public void setAppinfoListener(AppinfoListener appinfoListener) {
		this.appinfoListener = appinfoListener;
	}

	public void removeDataListener (DataReceivedListener l) {
		synchronized (dataListener) {
			dataListener.remove(l);
		}
	}	

	/**
	 * Removing first means a listener added twice is held once and moves to the end, so it is
	 * notified after the others.
	 */
	public void addDataListener (DataReceivedListener l) {
		synchronized (dataListener) {
			dataListener.remove(l);
			dataListener.add(l);
		}
	}	
	
	/**
	 * indexOf compares with equals, so a listener already present is not added again.
	 */
	public void addLoginListener (LoginListener l) {
		if (loginListener.indexOf(l) == -1)
			loginListener.add(l);
	}
	
	public void removeLoginListener (LoginListener l) {
		loginListener.remove(l);
	}
	
	public NetworkManager(Context context) {
		super();
		this.context = context;
		loginListener.add(loginStateListener);
	}

	public static NetworkManager getInstance(Context context) {
		if (self == null) {
			self = new NetworkManager(context);
			
		}
		
		return self;
	}
	
	/**
	 * Filled by isNetworkConnected and read by getNetworkType, so isNetworkConnected must run
	 * first; otherwise a stale or empty SSID makes a set home SSID never match.
	 */
	private static String SSID = "";
	public int getNetworkType() {
		int result = 0; // 1: home network (WIFI with the home SSID, or any WIFI if none is set); 0: otherwise
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
				SettingsProvider sp = SettingsProvider.getInstance (context);
				String home_ssid = sp.getData("home_ssid");
				
				// An empty home SSID setting makes any Wi-Fi network count as home (result 1).
				if ("".equals(home_ssid)) {
					result = 1;
				} else {
					// Android reports the SSID in double quotes, for example "\"Home\"", which
					// becomes Home before the comparison.
					SSID = SSID.replaceAll("\"", "");
					if (SSID.equals(home_ssid)) {
						result = 1;
					}
				}
				
			}
		}
		
		return result;
		
	}

	public boolean isNetworkConnected() {
		// Cleared first so that on any non-Wi-Fi network getNetworkType finds no SSID.
		SSID = "";
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if (manager != null) {
			networkInfo = manager.getActiveNetworkInfo();
		}
		if(networkInfo != null) {
			int type = networkInfo.getType();
			if(type == ConnectivityManager.TYPE_WIFI) {
				if (networkInfo.isConnected()) {
					WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = null;
					if (wifiManager != null) {
						wifiInfo = wifiManager.getConnectionInfo();
					}

					if (wifiInfo != null) {
						SSID = wifiInfo.getSSID();
					}
				}

				result = networkInfo.isConnected();
			} else if(type == ConnectivityManager.TYPE_MOBILE) {
				// Mobile data counts only when not roaming, or when roaming is allowed by the app
				// override or the system setting.
				if(!isRoaming(manager, networkInfo) || isDataRoamingEnabled(context)) {
					result = networkInfo.isConnected();
				}
			} else if(type == ConnectivityManager.TYPE_ETHERNET) {
				result = networkInfo.isConnected();
			} else if(type == ConnectivityManager.TYPE_VPN) {
				result = networkInfo.isConnected();
			} else if(type == ConnectivityManager.TYPE_WIMAX) {
				result = networkInfo.isConnected();
			}
		}
		return result;
	}

	/**
	 * Before Android P uses NetworkInfo.isRoaming; from P on, roaming means the active network
	 * lacks NOT_ROAMING. Any exception there, such as null capabilities, falls back to
	 * NetworkInfo.
	 */
	private static boolean isRoaming(ConnectivityManager manager, NetworkInfo networkInfo) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return networkInfo.isRoaming();
		} else {
			boolean result = true;
			try {
				NetworkCapabilities nc = manager.getNetworkCapabilities(manager.getActiveNetwork());
				result = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
			} catch (Exception e) {
				return networkInfo.isRoaming();
			}
			return result;
		}
	}
	
	/**
	 * The app's override_roaming setting wins; otherwise the global data_roaming setting must
	 * equal 1. A failure reading either setting is treated as not enabled.
	 */
	public boolean isDataRoamingEnabled(Context context) {

		try {
			SettingsProvider sp = SettingsProvider.getInstance(context);
			if (sp.getBoolData("override_roaming", false))  
				return true;
		} catch (Exception e1) {
		}

		try {
			int result = Settings.Global.getInt(context.getContentResolver(), "data_roaming", 0);
			return (result == 1);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A UDP socket is checked for connected and not closed and takes precedence; a WebSocket
	 * counts as connected as soon as the client object exists; with neither the result is false.
	 */
	public boolean isConnected() {
		boolean result = true;
		if (socket != null) {
			if (!socket.isConnected() || socket.isClosed())
				result = false;
		} else if (client != null)
			result = true;
		else 
			result = false;
		
		return result;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Forwards text frames to the receive thread it is given, and clears the manager's fields only
	 * when the closing or failing socket is still the current client.
	 */
	private class DomintellWsListener extends WebSocketListener {

		private ReceiveThread receiveThread;

		public ReceiveThread getReceiveThread() {
			return receiveThread;
		}

		public void setReceiveThread(ReceiveThread receiveThread) {
			this.receiveThread = receiveThread;
		}

		@Override
		public void onOpen(WebSocket webSocket, Response response) {
			super.onOpen(webSocket, response);
		}

		@Override
		public void onMessage(WebSocket webSocket, String text) {
			Log.d("domRemote", "received: "+text);
			// Read once into a local so the null check and the call see the same value; frames
			// arriving before connectToHost calls setReceiveThread are not queued.
			ReceiveThread receiveThread = this.receiveThread;
			if (receiveThread != null)
				receiveThread.publishToQueue(text);
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason) {
			Log.d("domRemote", "WebSocket closing with code ["+code+"] and reason ["+reason+"]");
		}

		@Override
		public void onClosed(WebSocket webSocket, int code, String reason) {
			Log.d("domRemote", "WebSocket closed with code ["+code+"] and reason ["+reason+"]");
			// Clean up resources, unless a newer connection has replaced this one
			if (webSocket != client)
				return;
			client = null;
			if (httpClient != null) {
				// Stops OkHttp's dispatcher threads for this client before the reference is
				// dropped.
				httpClient.dispatcher().executorService().shutdown();
				httpClient = null;
			}
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable t, Response response) {
			Log.e("domRemote", t.getMessage(), t);
			// Failures of a replaced socket are only logged; for the current one, disconnect tears
			// down the threads and fields.
			if (webSocket == client)
				disconnect();
		}
	}

	/**
	 * Owns the incoming text queue and two helper threads. run starts them and, in UDP mode, reads
	 * datagrams into the queue. In WebSocket mode its socket is null, so it only sleeps and
	 * publishToQueue feeds the queue.
	 */
	public class ReceiveThread extends Thread {

		private boolean terminated = false;
		/**
		 * Shared by the queue processor and AppinfoTimeout; true while lines belong to an APPINFO
		 * block, across chunk boundaries.
		 */
		private boolean appinfostart =false;
		private LinkedList <String> receiveQueue = new LinkedList<String>();
		private QueueProcessor queueProcessor = null;
		private SessionMaintainer sessionMaintainer = null;
		private DatagramSocket socket;
		
		public void setAppinfostart(boolean state){
			appinfostart=state;
		}

		public boolean isTerminated() {
			return terminated;
		}

		/**
		 * Propagates to both helper threads so all three loops stop together.
		 */
		public void setTerminated(boolean terminated) {
			this.terminated = terminated;
			if (queueProcessor != null)
				queueProcessor.setTerminated(terminated);
			if (sessionMaintainer != null) {
				sessionMaintainer.setTerminated(terminated);
			}
		}

		public ReceiveThread(SettingsProvider sp, DatagramSocket socket) {
			this.socket = socket;
			queueProcessor = new QueueProcessor(sp);
			sessionMaintainer = new SessionMaintainer();
		}
		
		/**
		 * Called on OkHttp's thread; the lock matches the one used by removeFirst in the queue
		 * processor.
		 */
		public void publishToQueue(String data) {
			synchronized (receiveQueue) {
				receiveQueue.add(data);
			}
		}
		
		private class QueueProcessor extends Thread {
			private boolean terminated;
			/**
			 * Holds the trailing line of a chunk that did not end in CRLF until the next chunk
			 * completes it.
			 */
			private String lastTextFragment;
			private SettingsProvider sp;
			
			public boolean isTerminated() {
				return terminated;
			}

			public void setTerminated(boolean terminated) {
				this.terminated = terminated;
			}

			public QueueProcessor(SettingsProvider sp) {
				this.sp = sp;
			}

			@Override
			public void run() {
				Log.d("domRemote", "QueueProcessor started...");
				while (!terminated) {
					try {
						// size is read without the lock; only this thread removes items, so a
						// non-empty queue stays non-empty until removeFirst.
						while (receiveQueue.size()> 0  && !terminated) {
							String data = "";
							synchronized (receiveQueue) {
								data = receiveQueue.removeFirst();
							}
							// Example: chunk "A\r\nB\r\nC" gives [A, B, C]; with no trailing CRLF,
							// C is kept as the fragment and only A and B are handled. If the next
							// chunk is "D\r\n", its first line becomes "CD". split drops trailing
							// empty strings, so "A\r\n" yields just [A].
							String [] commands = data.split("\\r\\n");
							int length = commands.length;
							if (!TextUtils.isEmpty(lastTextFragment) && length > 0) {
								commands[0] = lastTextFragment + commands[0];
								lastTextFragment = null;
							}

							if (!data.endsWith("\r\n")) {
								lastTextFragment = commands[length-1];
								length--; // last line is incomplete, keep it for the next chunk
							}
							
							for (int i = 0; i < length; i++) {
								String t = commands[i];
								// Inside a block, each line goes only to the appinfo listener
								// until "More info =>" or "END APPINFO"; none of the login or data
								// branches are checked for those lines.
								if (t.startsWith("APPINFO") && appinfostart==false) {
									appinfostart=true;
									if (appinfoListener != null)
										appinfoListener.onAppinfoStarted(t);
								}else if(appinfostart){
									if (t.startsWith("More info =>") || t.startsWith("END APPINFO")){
										appinfostart=false;
										
										if (appinfoListener != null)
											appinfoListener.onAppinfoEnd();
									}else if (appinfoListener != null) {
										if (t.length() > 9){
											// Eliminate time and date
											if (!Pattern.matches("[0-9]{1,2}:[0-9]{1,2} [0-9]{1,2}/[0-9]{1,2}/[0-9]{1,2}", t.trim())) {
												appinfoListener.onAppinfoReceived(t);
											}
										}
									}
								} else if (t.startsWith("INFO:Waiting for LOGINPSW")) {
									// With no WebSocket user name, it sends a bare "LOGINPSW@:"
									// without CRLF; otherwise it requests a salt for that user,
									// and the reply is handled by the next branch.
									String msg;
									String username = sp.getData("wssuser");
									if (TextUtils.isEmpty(username)) {
										msg = "LOGINPSW@:";
									} else {
										msg = "REQUESTSALT@"+sp.getData("wssuser")+"\r\n";
									}
									sendData(msg);
								} else if (t.startsWith("INFO:REQUESTSALT:USERNAME")) {
									// Expects at least five colon-separated fields, with field 3
									// holding "name=nonce" and field 4 "name=salt". The password
									// hash is SHA-512 hex of (SHA-512 hex of device password plus
									// salt) plus nonce.
									String [] temp = t.split(":");
									if (temp.length > 4 && temp[4].split("=").length > 1) {
										String username = sp.getData("wssuser");
										String salt = temp[4].split("=")[1];
										String nonce = temp[3].split("=")[1];

										// A missing device password is hashed as an empty string.
										String pwHashBody = get_SHA_512_SecurePassword((sp.getDevpass() != null ? sp.getDevpass() : "") + salt);
										String pwHash = get_SHA_512_SecurePassword(pwHashBody + nonce);
										String msg = "LOGINPSW@"+username+":" + pwHash + "\r\n";
										sendData(msg);
									}
								} else if (t.startsWith("INFO:Session opened:INFO")) {
									// connectToHost's wait loop reads Constants.reason: 4 (auth
									// failed) and 5 (access denied) end the wait early.
									Constants.reason = 1;
									loginStateListener.onLogin(t);
									if (loginListener.size() > 0) {
										for (LoginListener l: loginListener) {
											l.onLogin(t);
										}
									}
								} else if (t.startsWith("INFO:Session closed:INFO")) {
									Constants.reason = 2;
									// This sets only the queue processor's own flag, so it stops
									// after the current chunk while the receive thread and session
									// maintainer keep running.
									terminated = true; 
									if (loginListener.size() > 0) {
										for (LoginListener l: loginListener) {
											l.onLogout(t);
										}
									}
								} else if (t.startsWith("INFO:Session timeout:INFO")) {
									Constants.reason = 3;
									if (loginListener.size() > 0) {
										for (LoginListener l: loginListener) {
											l.onSessionTimeout(t);
										}
									}
								} else if (t.startsWith("INFO:Access denied. Close current session:INFO")) {
									Constants.reason = 5;
									if (loginListener.size() > 0) {
										for (LoginListener l: loginListener) {
											l.onExclusiveSession(t);
										}
									}
								} else if (t.startsWith("INFO:Auth failed:INFO") || t.startsWith("ERROR:Invalid credentials:ERROR")) {
									Constants.reason = 4;
									if (loginListener.size() > 0) {
										for (LoginListener l: loginListener) {
											l.onWrongPassword(t);
										}
									}
								} else if (t.startsWith("INFO:World:INFO")) {
									synchronized (dataListener) {
										for (int j = 0; j < dataListener.size(); j++) {
											dataListener.get(j).onWorld();
										}
									}
								} else if (!t.startsWith("PONG")) {
									// Lines shorter than 9 characters and PONG replies are not
									// passed to data listeners.
									if (t.length() >= 9) { // shorter lines carry no data
										if (dataListener != null && dataListener.size() > 0) {
											synchronized (dataListener) {
												for (int j = 0; j < dataListener.size(); j++) {
													dataListener.get(j).onData(t);
												}
											}
										}
									}
								}
							}	  
						}

						// Polls the queue every 50 ms; exceptions are logged and the loop
						// continues unless terminated.
						Thread.sleep(50);  
					} catch (Exception e) {
						Log.e("domRemote", e.getMessage(), e);
					}
				}

				Log.d("domRemote", "QueueProcessor finished...");
			}
		}

		/**
		 * Each byte is turned into two lowercase hex digits: adding 0x100 forces three digits and
		 * substring(1) drops the leading 1, so 0x0a becomes "10a" and then "0a". Returns null if
		 * SHA-512 is unavailable; the input is encoded with the platform default charset.
		 */
		private String get_SHA_512_SecurePassword(String passwordToHash) {
			String generatedPassword = null;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-512");
				byte[] bytes = md.digest(passwordToHash.getBytes());
				StringBuilder sb = new StringBuilder();
				for(int i=0; i< bytes.length ;i++) {
					sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
				}
				generatedPassword = sb.toString();
			} 
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return generatedPassword;
		}
		
		/**
		 * Waits up to 50 one-second sleeps, calls onHello on the data listeners, then sends HELLO;
		 * termination cuts the wait short and ends the loop.
		 */
		private class SessionMaintainer extends Thread {
			private boolean terminated;
			
			public boolean isTerminated() {
				return terminated;
			}

			public void setTerminated(boolean terminated) {
				this.terminated = terminated;
			}

			@Override
			public void run() {
				int counter = 0;
				Log.d("domRemote", "Session Maintainer started...");

				while (true) {
					try {
						while (counter < 50 && !terminated) {
							Thread.sleep (1000);
							counter ++;
						}

						counter = 0;

						// Runs even on the pass where termination cut the wait short, so listeners
						// get one last onHello before the loop breaks.
						synchronized (dataListener) {
							for (int j = 0; j < dataListener.size(); j++) {
								dataListener.get(j).onHello();
							}
						}

						if (!terminated) {
							sendData("HELLO\r\n");		
						} else
							break;
					} catch (Exception e) {
						Log.e("domRemote", e.getMessage(), e);
						terminated = true;
						break;
					}
				}

			}
			
		}

		@Override
		public void run() {
			// The isAlive checks keep a second call to run from starting the helper threads again.
			if (queueProcessor !=null && !queueProcessor.isAlive())
				queueProcessor.start();

			if (sessionMaintainer != null && !sessionMaintainer.isAlive())
				sessionMaintainer.start();	

			while (!terminated) {
				try {
					if (socket != null){
						// A datagram longer than 4096 bytes is truncated to the buffer. Incoming
						// text is decoded with Constants.Codepage, while outgoing text is encoded
						// as cp1252.
						byte[] data = new byte[4096];
						DatagramPacket packet = new DatagramPacket(data, data.length);
						// Blocks until a packet arrives; closing the socket in disconnect makes it
						// throw, which ends the loop through the catch.
						socket.receive(packet);
						String t = new String (packet.getData(), 0, packet.getLength(), Constants.Codepage);
						Log.d("domRemote", "received: "+t);
						synchronized (receiveQueue) {
							receiveQueue.add (t);
						}
					} else {
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					Log.w("domRemote", e);
					setTerminated(true);
					// the socket of a connection that a newer one has replaced says nothing of it
					if (rThread == this)
						loggedIn = false;
				}
			} 
		}
	}

	/**
	 * Synchronized so concurrent connect attempts run one after another; reason 6 marks no usable
	 * network or no selected profile.
	 */
	public synchronized boolean connectToHost() {
		// 100 polls of 100 ms give about ten seconds for the login to complete.
		int tries = 100;
		boolean result = false;

		if (!isNetworkConnected() || (Constants.getSelectedProfile(context) == null)) {
			Constants.reason = 6;
			return false;
		}
		
		SettingsProvider sp = SettingsProvider.getInstance(context);
		sp.refreshSettings();
		boolean useWss = sp.getBoolData("use_wss");
		try {
			// Drops any previous link first; if still logged in, this sends LOGOUT and waits two
			// seconds.
			disconnect();
			Constants.reason = 2;
			loggedIn = false;
			InetAddress hostAddress;
			Object loginMessage = null;
			int port;
			String ipAddress;
			// Relies on the SSID just stored by isNetworkConnected above.
			int netType = getNetworkType();
			loginMessage = "LOGIN\r\n";

			// With a device password, the login message becomes whatever libdeth returns; its
			// runtime type chooses the send path below.
			if (sp.getDevpass() != null && !sp.getDevpass().equals("")) {
				loginMessage = libdeth.deth_encryptpsw(sp.getDevpass());
			}

			if (netType == 1) {
				//LAN
				ipAddress = sp.getLan_ipaddr();
				// A non-numeric port throws NumberFormatException, which the outer catch turns
				// into false.
				port = Integer.parseInt(sp.getLan_port());
			} else {
				//WAN
				ipAddress = sp.getInet_ipaddr();
				port = Integer.parseInt(sp.getInet_port());
			}

			// Returns false without opening a transport when no address or a zero port is
			// configured.
			if (ipAddress == null || ipAddress.equals("") || port ==0) {
				return result;
			}

			// Resolves the name up front; the address is used only by the UDP socket.
			hostAddress =InetAddress.getByName(ipAddress) ; 
			DomintellWsListener listener = null;
			if (useWss) {
				listener = new DomintellWsListener();
				Request request = new Request.Builder()
						.url("wss://" + ipAddress + ":" + port)
						.build();

				final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				}
				};

				// Install the all-trusting trust manager
				final SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustAllCerts, new SecureRandom());

				// Create an ssl socket factory with our all-trusting manager
				final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();


				httpClient = new OkHttpClient.Builder()
						.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0])
						.hostnameVerifier(new HostnameVerifier() {
							@Override
							public boolean verify(String s, SSLSession sslSession) {
								return true;
							}
						})
						.connectTimeout(10, TimeUnit.SECONDS)
						.readTimeout(20, TimeUnit.SECONDS)
						.build();

				// No login message over WebSocket; the login follows the server's LOGINPSW prompt in the queue processor.
				loginMessage = null;
				// The handshake completes asynchronously, but client is set at once, so
				// isConnected already reports true.
				client = httpClient.newWebSocket(request, listener);

			} else {
				// Connecting a DatagramSocket only fixes the remote peer; nothing is exchanged, so
				// sends can start immediately.
				socket = new DatagramSocket();
				socket.connect(hostAddress, port);
			}
			// Gets null as its socket in WebSocket mode, where frames arrive through
			// publishToQueue instead.
			rThread = new ReceiveThread(sp, socket);
			rThread.start();
			if (listener != null)
				listener.setReceiveThread(rThread);
			if (loginMessage instanceof String) {
				sendData((String)loginMessage);
			} else if (loginMessage instanceof char [] ) {
				// Each char is narrowed to a byte, keeping only its low 8 bits.
				char [] lm = (char [])loginMessage;
				byte [] lbm = new byte[lm.length];
				for (int i = 0; i < lm.length; i++) {
					lbm[i] = (byte)lm[i];
				}
				sendData(lbm);
			}

			try {
				// Stops waiting on login, after about 10 s, or when reason becomes 4 or 5; a
				// still-unset loggedIn then causes the disconnect below.
				while (!loggedIn && (tries > 0) && (Constants.reason != 4) && Constants.reason != 5) {
					Thread.sleep(100);
					tries--;
				}
			} catch (Exception e) {} 

			if (!loggedIn)
				disconnect();
			result=loggedIn;
		} catch (Exception e) {
			Log.w("domRemote", e);
			result = false;
		} 

		return result;
	}

	/**
	 * Encodes as cp1252 and fails early when no transport is connected.
	 */
	public boolean sendData(String data) {
		boolean result = isConnected();
		if (result) {
			try {
				result = sendData(data.getBytes("cp1252")); 
			} catch (UnsupportedEncodingException e) {
				Log.w("domRemote", e);
				result =false;
			}	
		}
		return result;
	}

	/**
	 * UDP sends the bytes as one datagram; WebSocket decodes them back from cp1252 and sends a
	 * text frame.
	 */
	public boolean sendData(byte [] data) {
		boolean result = true;
		Log.d("domRemote", "Sending data: "+data.length+" bytes");
		if (isConnected()) {
			try {
				if (socket != null) {
					DatagramPacket packet = new DatagramPacket(data, data.length);
					socket.send(packet);
				} else if (client != null) {
					client.send(new String(data, "cp1252"));
				} else {
					result = false;
				}
			} catch (Exception e) {
				Log.w("domRemote", e);
				// Cleared before disconnect so disconnect does not try to send LOGOUT through the
				// failing transport again.
				loggedIn = false;
				result = false;
				disconnect();
			}
		} else 
			result = false;
		return result;
	}

	/**
	 * Order matters: LOGOUT goes out while the transport is still open, the threads are flagged to
	 * stop, and only then are the sockets closed.
	 */
	public void disconnect() {

		if (isLoggedIn()) {
			try {
				sendData("LOGOUT\r\n");
				Thread.sleep(2000);
			} catch (Exception e) {}
		}

		try {
			if (rThread != null) {
				// The UDP receive thread stays blocked in receive until the socket is closed
				// below.
				rThread.setTerminated(true);
			}
			rThread = null;
		} catch (Exception e) {} 

		try {
			if (socket != null) {
				socket.close();
			}
			socket = null;
		} catch (Exception e) {
			socket = null;
		}

		try {
			if (client != null) {
				// Code 1000 is a normal closure; client is cleared right after, so the listener's
				// later onClosed sees a replaced socket and returns early.
				client.close(1000, "Normal closure");
			}
			client = null;
			if (httpClient != null) {
				httpClient.dispatcher().executorService().shutdown();
				httpClient = null;
			}
		} catch (Exception e) {
			client = null;
		}

		loggedIn= false;
	}

}
