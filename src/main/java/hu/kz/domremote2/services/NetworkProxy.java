/*
 * Relays a UDP protocol, per profile id, between one upstream device and any number of local UDP
 * clients. onStartCommand actions start, stop or restart a pair of threads for each profile.
 * DomintellHandler supervises a DomintellThread, which logs in to the device and reads its
 * replies, while UDPServer listens on the proxy port and forwards client commands upstream.
 * Upstream replies are cached in the static deviceState and appinfoList maps, so client PING and
 * APPINFO requests are answered from the cache and other traffic is sent on to every known client.
 * These static maps are shared by all threads and by the binder, which reports login status and
 * client lists.
 */
package hu.kz.domremote2.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.listeners.DataReceivedListener;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.IClientNotification;
import hu.kz.domremote2.views.ProxyController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The Android service holding the relay. Its working state lives in static maps keyed by profile
 * id, so a later onStartCommand or StopServices call finds the threads that an earlier call
 * started.
 */
@Deprecated
public class NetworkProxy extends Service {
	private Notification notification;
	private boolean notificationStarted = false;
	/**
	 * One UDPServer per profile id. PROXY_START checks and replaces entries while holding this
	 * map's own lock.
	 */
	private static Map<String, UDPServer> udpserver = new ConcurrentHashMap<String, UDPServer>();
	private static Map<String, DomintellHandler> domintellhandler = new ConcurrentHashMap<String, DomintellHandler>();
	/**
	 * For each profile, the latest upstream line keyed by its first 9 characters. It is reset to
	 * an empty map before each upstream PING so a fresh snapshot is built, and it is read or
	 * replaced under a lock on the map itself.
	 */
	private static Map<String, Map<String, String>> deviceState = new ConcurrentHashMap<String, Map<String, String>>();
	/**
	 * For each profile, the APPINFO reply packets in arrival order, replayed to clients by
	 * sendAppInfo.
	 */
	private static Map<String, List<String>> appinfoList = new ConcurrentHashMap<String, List<String>>();
	/**
	 * True between a "Session opened" reply and a close, timeout, deny or auth-failure reply. A
	 * missing entry counts as not logged in everywhere it is read.
	 */
	private static Map<String, Boolean> isLoggedIn = new HashMap<String, Boolean>();
	/**
	 * Remote callbacks told of session events: 2 on session opened, 6 on closed, denied or auth
	 * failed, 1 on timeout or a reconnect request.
	 */
	private static LinkedList<IClientNotification> notifications = new LinkedList<IClientNotification>();

	/**
	 * An endpoint for interaction with this service
	 */
	private final IProxyMethods.Stub serviceBinder = new IProxyMethods.Stub() {

		@Override
		public List getConnections(String guid) throws RemoteException {
			List ret = new ArrayList();

			Map<String, UDPServer.Connection> profileConnections = UDPServer.connections.get(guid);
			if (profileConnections == null) {
				return ret;
			}

			Iterator iter = profileConnections.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				UDPServer.Connection conn = profileConnections.get(key);

				if (conn == null) {
					continue;
				}
				
				ret.add(new String[] {conn.getIp(), SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(conn.getLastActivity()))});
			}

			return ret;
		}

		@Override
		public int getConnectionStatus(String guid) throws RemoteException {
			if(isLoggedIn.get(guid) != null && isLoggedIn.get(guid) == true) {
				return 2;
			} else {
				return 6;
			}
		}

		@Override
		public void addNotificationRequester(IBinder binder) throws RemoteException {
			notifications.add(IClientNotification.Stub.asInterface(binder));
		}

		@Override
		public void removeNotificationRequester(IBinder binder)	throws RemoteException {
			notifications.remove(IClientNotification.Stub.asInterface(binder));
		}
		
	};

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("domRemote Proxy", "Service created!");

		final SettingsProvider sp = SettingsProvider.getInstance(this);
		if(sp.getBoolData("use_proxy")) {
			Constants.updateCodepage(sp.getLanguage(), sp.getBoolData("use_wss", false));

			Intent intent = new Intent(this, ProxyController.class);
			intent.putExtra("profileId", Constants.getSelectedProfile(this).getProfileId());
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
			
			Notification.Builder builder = new Notification.Builder(this);
			// Notification channels are required from Android O on. Creating an existing channel
			// id again leaves it in place, so repeated onCreate calls are harmless.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("DOMREMOTE_NOTIFICATION_CHANNEL", "domRemote", NotificationManager.IMPORTANCE_LOW));
				builder.setChannelId("DOMREMOTE_NOTIFICATION_CHANNEL");
			}
			builder.setSmallIcon(R.drawable.ico_proxy);
			builder.setContentIntent(pi);
			builder.setContentTitle(getResources().getString(R.string.t_proxyrunning));
			builder.setContentText(getResources().getString(R.string.l_proxyrunning));
			notification = builder.build();
			startForeground(1, notification);
		
			notificationStarted = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("domRemote Proxy", "Service destroyed!");

        stopForeground(true);
		notificationStarted = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			Log.d("domRemote Proxy", "NULL intent! Service restarted?");
			return Service.START_STICKY;
		}
		
		String prefname = intent.getStringExtra("profileId");
		if(TextUtils.isEmpty(prefname)) {
			Log.d("domRemote Proxy", "NULL profileId!");
			return Service.START_STICKY;
		}
		
		
		if ("hu.kz.domremote.services.PROXY_START".equals(intent.getAction())) {
			// Off the main thread: stopping a server or handler that has died waits 5 seconds each.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Holding the lock on udpserver serializes concurrent PROXY_START threads so a
					// profile does not get two servers. A server or handler counts as running only
					// while its thread is alive; a dead one is terminated and replaced.
					synchronized (udpserver) {
						if (udpserver.get(prefname) == null || !udpserver.get(prefname).isAlive()) {
							if (udpserver.get(prefname) != null) {
								udpserver.get(prefname).setTerminated(true);
								udpserver.remove(prefname);
							}
							udpserver.put(prefname, new UDPServer(NetworkProxy.this, prefname));
							udpserver.get(prefname).start();
						}
						if (domintellhandler.get(prefname) == null || !domintellhandler.get(prefname).isAlive()) {
							if (domintellhandler.get(prefname) != null) {
								domintellhandler.get(prefname).setTerminated(true);
								domintellhandler.remove(prefname);
							}
							domintellhandler.put(prefname, new DomintellHandler(NetworkProxy.this, prefname));
							domintellhandler.get(prefname).start();
						}
					}
				}
			}).start();
			
			// Foreground is restored here after onDestroy stopped it, but only if onCreate built a
			// notification.
			if(!notificationStarted){
				if(notification != null) {
					startForeground(1, notification);
				}
				notificationStarted = true;
			}
			
		} else if ("hu.kz.domremote.services.PROXY_STOP".equals(intent.getAction())) {
			// Runs off the main thread because StopServices sleeps for about 16 seconds in total.
			new Thread(new StopServices(prefname)).start();
			
		} else if ("hu.kz.domremote.services.PROXY_RESTART".equals(intent.getAction())) {
			new Thread(new RestartServices()).start();
			
		} else if ("hu.kz.domremote.services.PROXY_APPINFO".equals(intent.getAction())) {
			// Ha be vagyunk jelentkezve, kérdezzük le új listáért...
			if (isLoggedIn.get(prefname) != null && isLoggedIn.get(prefname)) {
				// The old list is replaced by an empty one, so clients asking for APPINFO
				// meanwhile get nothing stale. DomintellThread then installs a new list when the
				// reply's first packet arrives.
				appinfoList.put(prefname, new ArrayList<String>());
				new Thread(new DomintellThread.sendData("APPINFO\r\n", prefname)).start();
			}
			
		} else if ("hu.kz.domremote.services.PROXY_PING".equals(intent.getAction())) {
			// Ha be vagyunk jelentkezve, kérdezzük le az új állapotot
			if (isLoggedIn.get(prefname) != null && isLoggedIn.get(prefname)) {
				synchronized (deviceState) {
					// An empty map is installed before PING so the cache is rebuilt from the
					// replies and no longer holds lines from before.
					deviceState.put(prefname, new HashMap<String, String>());
				}
				new Thread(new DomintellThread.sendData("PING\r\n", prefname)).start();
			}


		} else if ("hu.kz.domremote.services.PROXY_RECONNECT".equals(intent.getAction())) {
			// Acts only when a handler exists for the profile. Clients are told event 1, and
			// LOGOUT is sent before LOGIN.
			if (domintellhandler.get(prefname) != null) {
				if(notifications.size() > 0) {
					for(IClientNotification notification : notifications) {
						try {
							notification.notifyEvent(1);
						} catch (RemoteException e) {
							Log.w("domRemote", e);
						}
					}
				}
				
				Thread t = new Thread(new DomintellThread.sendData("LOGOUT\r\n", prefname));
				t.start();
				// Busy-waits on the calling thread until the LOGOUT send has finished, so the
				// device sees LOGOUT before the LOGIN below.
				while(t.isAlive()) {
					try {Thread.sleep(10);} catch(Exception e) {}
				}
				
				// Cleared here so the handler's reconnect timer also retries LOGIN if this one
				// gets no "Session opened" reply.
				isLoggedIn.put(prefname, false);
				new Thread(new DomintellThread.sendData("LOGIN\r\n", prefname)).start();
			}
		}

		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Drops the profile's cached data and stops its server and handler. Each setTerminated blocks
	 * for 5 seconds, so with the 6-second wait the thread runs about 16 seconds before stopSelf.
	 * stopSelf ends the service as a whole, not just this profile.
	 */
	private class StopServices implements Runnable {
		private String prefname;

		public StopServices(String guid) {
			prefname = guid;
		}

		@Override
		public void run() {
			synchronized (deviceState) {
				deviceState.remove(prefname);
			}
			appinfoList.remove(prefname);
			
			if (udpserver.get(prefname) != null) {
				udpserver.get(prefname).setTerminated(true);
				udpserver.remove(prefname);
			}
			if (domintellhandler.get(prefname) != null) {
				domintellhandler.get(prefname).setTerminated(true);
				domintellhandler.remove(prefname);
			}
			
			// Várunk egy kicsit, mielőtt leállnánk
			try {Thread.sleep(6000);} catch(Exception e) {}
			
			stopSelf();
		}
	}

	private class RestartServices implements Runnable {

		@Override
		public void run() {
			// Szervereket stoppoljuk
			List<String> idList = new ArrayList<String>();
			if (udpserver != null) {
				for(String guid : udpserver.keySet()) {
					if (udpserver.get(guid) != null) {
						idList.add(guid);
						udpserver.get(guid).setTerminated(true);
					}
				}
				udpserver.clear();
			}
			if (domintellhandler != null) {
				for(String guid : domintellhandler.keySet()) {
					if (domintellhandler.get(guid) != null) {
						domintellhandler.get(guid).setTerminated(true);
					}
				}
				domintellhandler.clear();
			}
			
			// Adat Map-ek ürítése
			synchronized (deviceState) {
				deviceState.clear();
			}
			appinfoList.clear();
			
			
			try {
				// Várunk egy kicsit, mielőtt elindítjuk
				Thread.sleep(6000);
			} catch(Exception e) {}
				
			// Újraindítjuk a szervereket
			for(String guid:idList) {
			// Each profile's handler is started before its server.
			domintellhandler.put(guid, new DomintellHandler(NetworkProxy.this, guid));
			domintellhandler.get(guid).start();
			udpserver.put(guid, new UDPServer(NetworkProxy.this, guid));
			udpserver.get(guid).start();
			}
		}
	}

	/**
	 * Owns the upstream socket for one profile and reads replies from it. The socket is kept in
	 * the static socket map so the static sendData tasks can reach it by profile id.
	 */
	private static class DomintellThread extends Thread {
		private boolean terminated = false;
		private Context context;
		private String domintellip;
		private int domintellport;
		private String profileId;
		private SessionMaintainer sessionMaintainer = null;
		private DataReceivedListener datareceivedListener = null;
		private boolean appinfostart = false;
		private static Map<String, DatagramSocket> socket = new ConcurrentHashMap<String, DatagramSocket>();

		/**
		 * Reads domintell_ip and domintell_port from the profile's SharedPreferences. The port
		 * falls back to 17481 when it is empty or not a number; for example, "abc" makes parseInt
		 * throw, and 17481 is used.
		 */
		public DomintellThread(Context ctx, String pid) {
			this.context = ctx;
			this.profileId = pid;
			
			SharedPreferences pm = ctx.getSharedPreferences(pid,0);
			this.domintellip = pm.getString("domintell_ip","");
			String port = "17481";
			try {
				if(!Constants.isEmpty(pm.getString("domintell_port",port))) {
					port = pm.getString("domintell_port",port);
				}
				this.domintellport = Integer.parseInt(port);
			} catch(Exception e) {
				this.domintellport = 17481;
			}
		}

		public void setDataReceivedListener(DataReceivedListener datareceivedListener) {
			this.datareceivedListener = datareceivedListener;
		}

		public boolean isTerminated() {
			return terminated;
		}

		/**
		 * Stops the keepalive, sends LOGOUT from another thread and waits 5 seconds for it to go
		 * out. It then closes the socket, which makes the blocked receive in run throw, so the
		 * loop sees terminated and ends.
		 */
		public void setTerminated(boolean terminated) {
			this.terminated = terminated;

			if(this.sessionMaintainer != null) {
				sessionMaintainer.setTerminated(true);
			}
			new Thread(new sendData("LOGOUT", profileId)).start();
			
			try {
				Thread.sleep(5000);
			} catch(Exception e) {}
			if(socket.get(profileId) != null) {
				socket.get(profileId).close();
				socket.remove(profileId);
			}
		}

		@Override
		public void run() {
			try {
				Log.d("domRemote Proxy", "DomintellThread started");
				DatagramSocket s = new DatagramSocket();
				s.connect(InetAddress.getByName(domintellip), domintellport);
				socket.put(profileId, s);

				new Thread(new sendData("LOGIN\r\n", profileId)).start();

				sessionMaintainer = new SessionMaintainer(profileId);
				sessionMaintainer.start();

				while (!terminated) {
					try {
						byte buf[] = new byte[4096];
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						// Blocks until a datagram arrives. Anything past 4096 bytes in one
						// datagram is lost.
						socket.get(profileId).receive(packet);

						String ret = new String(packet.getData(), 0, packet.getLength(), Constants.Codepage);
						
						Log.d("domRemote Proxy", "DomintellThread received: " + ret);
						
						// APPINFO kezelése: a válasz több UDP csomagban érkezik, ezeket sorban gyűjtjük
						if(ret.startsWith("APPINFO") && !appinfostart) {
							appinfostart = true;
							List<String> l = new ArrayList<String>();
							appinfoList.put(profileId, l);
							
							l.add(ret);
							continue;
							
						} else if(appinfostart) {
							if (ret.startsWith("More info =>") || ret.startsWith("END APPINFO")) {
								appinfostart = false;
								appinfoList.get(profileId).add(ret);
	
								// APPINFO vége, kezdjünk hozzá a ping szolgáltatáshoz is
								synchronized (deviceState) {
									deviceState.put(profileId, new HashMap<String, String>());
								}
								new Thread(new sendData("PING\r\n", profileId)).start();
								continue;
							}

							// Packets of 9 characters or fewer are dropped, as are those that,
							// once trimmed, are only a timestamp such as "12:05 3/4/21".
							if(ret.length() > 9 && ! Pattern.matches("[0-9]{1,2}:[0-9]{1,2} [0-9]{1,2}/[0-9]{1,2}/[0-9]{1,2}", ret.trim())) {
								appinfoList.get(profileId).add(ret);
							} 
							continue;
						}

						if (ret.startsWith("INFO:Session opened:INFO")) {
							if(notifications.size() > 0) {
								for(IClientNotification notification : notifications) {
									try {
										notification.notifyEvent(2);
									} catch (RemoteException e) {
										Log.w("domRemote", e);
									}
								}
							}
							
							isLoggedIn.put(profileId, true);
							
							// Sikeres domintell csatlakozás
							Log.d("domRemote Proxy", "Session opened, sending PING");

							// Ha nincs appinfoList akkor kérdezzük le is...
							if (appinfoList.get(profileId) == null || appinfoList.get(profileId).size() == 0) {
								new Thread(new sendData("APPINFO\r\n", profileId)).start();
							} else {
								synchronized (deviceState) {
									deviceState.put(profileId, new HashMap<String, String>());
								}
								new Thread(new sendData("PING", profileId)).start();
							}
							continue;
							
						} else if (ret.startsWith("INFO:Session closed:INFO")) {
							if(notifications.size() > 0) {
								for(IClientNotification notification : notifications) {
									try {
										notification.notifyEvent(6);
									} catch (RemoteException e) {
										Log.w("domRemote", e);
									}
								}
							}
							
							isLoggedIn.put(profileId, false);
							
							// Domintell lezárta a kapcsolatot
							Log.d("domRemote Proxy", "Session closed, LOGOUT sent");
							continue;
							
						} else if (ret.startsWith("INFO:Session timeout:INFO")) {
							if(notifications.size() > 0) {
								for(IClientNotification notification : notifications) {
									try {
										notification.notifyEvent(1);
									} catch (RemoteException e) {
										Log.w("domRemote", e);
									}
								}
							}
							
							isLoggedIn.put(profileId, false);
							
							// Domintell hozzáférési idő lejárt, ezért friss LOGIN...
							Log.d("domRemote Proxy", "Session timed out, sending LOGIN");
							// A timeout is answered with an immediate LOGIN rather than waiting
							// for the handler's reconnect timer.
							new Thread(new sendData("LOGIN\r\n", profileId)).start();
							continue;
							
						} else if (ret.startsWith("INFO:Access denied. Close current session:INFO")) {
							if(notifications.size() > 0) {
								for(IClientNotification notification : notifications) {
									try {
										notification.notifyEvent(6);
									} catch (RemoteException e) {
										Log.w("domRemote", e);
									}
								}
							}
							
							isLoggedIn.put(profileId, false);
							
							Constants.showToast(context, R.string.t_exclusivemode);
							continue;
							
						} else if (ret.startsWith("INFO:Auth failed:INFO")) {
							if(notifications.size() > 0) {
								for(IClientNotification notification : notifications) {
									try {
										notification.notifyEvent(6);
									} catch (RemoteException e) {
										Log.w("domRemote", e);
									}
								}
							}
							
							isLoggedIn.put(profileId, false);

							// Domintell hibás authentikáció...
							Constants.showToast(context, R.string.t_authfailed);
							continue;
							
						} else if( ret.startsWith("INFO:World:INFO") ) {
							// Passes the World reply to the handler, which resets its no-traffic
							// counter and ends its WorldThread.
							if(datareceivedListener != null) {
								datareceivedListener.onWorld();
							}
							continue;
						}
						
						// Ha a kapott adat nem időpont akkor letároljuk a csatorna állapotát
						if (! Pattern.matches("[0-9]{1,2}:[0-9]{1,2} [0-9]{1,2}/[0-9]{1,2}/[0-9]{1,2}\\r\\n", ret)) {
							synchronized (deviceState) {
								deviceState.get(profileId).put(ret.substring(0, 9), ret);
							}
						}
						
						// Továbbítjuk az értéket az UDP szerver felé
						if(udpserver.get(profileId) != null) {
							new Thread(new UDPServer.sendData(ret, profileId)).start();
						}
						if(datareceivedListener != null) {
							datareceivedListener.onData(ret);
						}
					} catch (Exception e) {
						Log.w("domRemote Proxy", e);
					}
				}
			} catch (Exception e) {
				Log.w("domRemote Proxy", e);
			}
			
			// Stops the keepalive on any exit, including a failed connect.
			if(this.sessionMaintainer != null && ! this.sessionMaintainer.isTerminated()) {
				sessionMaintainer.setTerminated(true);
			}
			
			Log.d("domRemote Proxy", "DomintellThread finished!");
		}

		/**
		 * Sends one datagram to the profile's upstream socket. It does nothing when no socket is
		 * stored, that is, before connect or after close.
		 */
		public static class sendData implements Runnable {
			private String data;
			private String profileId;

			public sendData(String d, String pid) {
				data = d;
				profileId = pid;
			}

			@Override
			public void run() {
				try {
					Log.d("domRemote Proxy", "DomintellThread sendData: "+data);
					
					DatagramSocket s = socket.get(profileId);
					if(s != null) {
						DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(), s.getInetAddress(), s.getPort());
						s.send(packet);
					}
					
				} catch (Exception e) {
					Log.w("domRemote Proxy", e);
				}
			}

		}

		/**
		 * Sends HELLO every 50 seconds. It checks terminated every second, so it stops within
		 * about one second of setTerminated.
		 */
		private class SessionMaintainer extends Thread {
			private boolean terminated = false;
			private String profileId;

			public SessionMaintainer(String pid) {
				profileId = pid;
			}

			public boolean isTerminated() {
				return terminated;
			}

			public void setTerminated(boolean terminated) {
				this.terminated = terminated;
			}

			public void run() {
				Log.d("domRemote", "Session Maintainer started...");
				int wait = 0;
				while (!terminated) {
					try {
						while (wait < 50 && ! terminated) {
							Thread.sleep(1000);
							wait++;
						}
						wait = 0;

						new Thread(new sendData("HELLO\r\n", profileId)).start();

					} catch (Exception e) {
						Log.e("domRemote", e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Listens on all interfaces at the profile's proxy_port, which defaults to 5555 when the
	 * setting is empty or not a number. Clients are tracked in the static connections map, keyed
	 * by host name.
	 */
	public static class UDPServer extends Thread {
		public static Map<String, Map<String, Connection>> connections = new ConcurrentHashMap<String, Map<String, Connection>>();
		private boolean terminated = false;
		private Context context;
		private int proxyport;
		private DatagramSocket domintellsocket;
		private static Map<String, DatagramSocket> socket = new HashMap<String, DatagramSocket>();
		private String profileId;

		public UDPServer(Context ctx, String pid) {
			context = ctx;
			proxyport = 5555;
			
			profileId = pid;
			
			SharedPreferences pm = ctx.getSharedPreferences(pid,0);
			String port = "5555";
			try {
				if(! Constants.isEmpty(pm.getString("proxy_port",port))) {
					port = pm.getString("proxy_port",port);
				}
				proxyport = Integer.parseInt(port);
			} catch(Exception e) {
				proxyport = 5555;
			}
		}

		public boolean isTerminated() {
			return terminated;
		}

		/**
		 * Tells every client the session closed, then waits 5 seconds before closing the socket.
		 * Closing it unblocks receive so run can end.
		 */
		public void setTerminated(boolean terminated) {
			this.terminated = terminated;
			
			new Thread(new sendData("INFO:Session closed:INFO\r\n", profileId)).start();
			
			try {
				Thread.sleep(5000);
			} catch(Exception e) {}
			if(socket.get(profileId) != null) {
				socket.get(profileId).close();
				socket.remove(profileId);
			}
		}

		@Override
		public void run() {
			try {
				Log.d("domRemote Proxy", "UDPServer started");
				
				
				InetAddress adr = InetAddress.getByName("0.0.0.0");
				socket.put(profileId, new DatagramSocket(proxyport, adr));

				while (!terminated) {
					try {
						byte buf[] = new byte[4096];
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.get(profileId).receive(packet);

						// Clients are keyed by host name, so two clients on one host share an
						// entry, and the port of the latest packet wins.
						InetSocketAddress so = (InetSocketAddress) packet.getSocketAddress();

						Connection c = connections.get(profileId) == null ? null : connections.get(profileId).get(so.getHostName());
						if (c == null) {
							c = new Connection(so.getHostName(), so.getPort());
							if(connections.get(profileId) == null) {
								connections.put(profileId, new HashMap<String, NetworkProxy.UDPServer.Connection>());
							}
							connections.get(profileId).put(so.getHostName(), c);
							
						} else {
							c.setLastActivity(System.currentTimeMillis());
							c.setPort(so.getPort());
						}

						// Text is uppercased before matching, so commands are case-insensitive and
						// are forwarded upstream in upper case.
						String ret = new String(packet.getData(), 0, packet.getLength(), Constants.Codepage).toUpperCase();
						Log.d("domRemote Proxy", "UDPServer received: " + ret + " from host: " + so.getHostName());

						if (ret.startsWith("LOGIN")) {
							// LOGIN is answered locally. The shared upstream session is left as it
							// is.
							new Thread(new sendDataToConn("INFO:Session opened:INFO\r\n", c, profileId)).start();
							
						} else if (ret.startsWith("LOGOUT")) {
							new Thread(new sendDataToConn("INFO:Session closed:INFO\r\n", c, profileId)).start();
							// The host is dropped after the reply task is created. The task holds
							// the Connection itself, so it can still send.
							connections.get(profileId).remove(so.getHostName());
							
						} else if (ret.startsWith("PING")) {
							new Thread(new sendPong(c, profileId)).start();
							
						} else if (ret.startsWith("APPINFO")) {
							new Thread(new sendAppInfo(c, profileId)).start();
							
						} else if (domintellhandler != null) {
							// Továbbítjuk az értéket a domintell felé
							new Thread(new DomintellThread.sendData(ret, profileId)).start();
						}
					} catch (Exception e) {
						Log.w("domRemote Proxy", e);
					}
				}
			} catch (Exception e) {
				Log.w("domRemote Proxy", e);
			}
			Log.d("domRemote Proxy", "UDPServer finished!");
		}

		private class Connection {
			private String ip;
			private int port;
			private long lastActivity;

			public Connection(String ip, int port) {
				this.ip = ip;
				this.port = port;
				this.lastActivity = System.currentTimeMillis();
			}

			public String getIp() {
				return ip;
			}
			public void setIp(String ip) {
				this.ip = ip;
			}
			public int getPort() {
				return port;
			}
			public void setPort(int port) {
				this.port = port;
			}
			public long getLastActivity() {
				return lastActivity;
			}
			public void setLastActivity(long lastActivity) {
				this.lastActivity = lastActivity;
			}
		}

		public static class sendData implements Runnable {
			private String data;
			private String profileId;

			public sendData(String d, String pid) {
				data = d;
				profileId = pid;
			}

			@Override
			public void run() {
				// Holds the connections lock while sending to every client. A client silent for
				// over 24 hours (86,400,000 ms) has its entry set to null instead of removed. This
				// replaces a value without changing the keys, so the iteration goes on. A new
				// packet from that host then creates a fresh Connection.
				synchronized (connections) {
					if (connections.get(profileId) == null) {
						return;
					}
					Iterator iter = connections.get(profileId).keySet().iterator();
					Log.d("domRemote Proxy", "UDPserver sendData: " + data);
					while (iter.hasNext()) {
						String key = (String) iter.next();
						Connection conn = connections.get(profileId).get(key);

						if (conn == null) {
							continue;
						}

						Log.d("domRemote Proxy", "Sending packet to: " + conn.getIp());

						try {
							// Egy napnál régebben inaktív kliensnek nem küldünk, hanem érvénytelenítjük
							if (conn.getLastActivity() + 24 * 60 * 60 * 1000 > System.currentTimeMillis()) {
								DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(), InetAddress.getByName(conn.getIp()), conn.getPort());
								socket.get(profileId).send(packet);
								
							} else {
								connections.get(profileId).put(conn.getIp(), null);
								Log.d("domRemote Proxy", "Invalidating connection: " + conn.getIp());
							}
						} catch (Exception e) {
							Log.w("domRemote Proxy", e);
						}
					}
				}
			}
		}

		/**
		 * Replies to a single client through the profile's server socket.
		 */
		public static class sendDataToConn implements Runnable {
			private String data;
			private Connection conn;
			private String profileId;

			public sendDataToConn(String d, Connection c, String pid) {
				data = d;
				conn = c;
				profileId = pid;
			}

			@Override
			public void run() {
				try {
					Log.d("domRemote Proxy", "Sending packet to: " + conn.getIp());
					DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(), InetAddress.getByName(conn.getIp()), conn.getPort());
					socket.get(profileId).send(packet);
				} catch (Exception e) {
					Log.w("domRemote Proxy", e);
				}
			}
		}

		/**
		 * Copies the cached state under its lock, then sends outside it, one packet per cached
		 * line, 10 ms apart. Nothing is sent when the profile has no state map.
		 */
		public static class sendPong implements Runnable {
			private Connection conn;
			private String profileId;

			public sendPong(Connection c, String pid) {
				conn = c;
				profileId = pid;
			}

			@Override
			public void run() {
				Log.d("domRemote Proxy", "Sending PING response to: " + conn.getIp());

				Map<String, String> objects = null;
				synchronized (deviceState) {
					Map<String, String> state = deviceState.get(profileId);
					objects = state == null ? null : new HashMap<String, String>(state);
				}

				Iterator iter = objects == null ? null : objects.keySet().iterator();
				while (iter != null && iter.hasNext()) {
					String key = (String) iter.next();
					String data = objects.get(key);
					try {
						DatagramPacket packet = new DatagramPacket(data.getBytes(Constants.Codepage), data.length(), InetAddress.getByName(conn.getIp()), conn.getPort());
						socket.get(profileId).send(packet);
						
						// Várunk egy kicsit...
						Thread.sleep(10);
					} catch (Exception e) {
						Log.w("domRemote Proxy", e);
					}
				}
			}
		}

		public static class sendAppInfo implements Runnable {
			private Connection conn;
			private String profileId;

			public sendAppInfo(Connection c, String pid) {
				conn = c;
				profileId = pid;
			}

			@Override
			public void run() {
				// Holds the appinfoList lock for the whole replay. At 10 ms per packet, 30 cached
				// packets take about 300 ms.
				synchronized (appinfoList) {
					Log.d("domRemote Proxy", "Sending appinfo response to: " + conn.getIp());

					if (appinfoList.get(profileId) == null) {
						return;
					}
					for (int i = 0; i < appinfoList.get(profileId).size(); i++) {
						String data = appinfoList.get(profileId).get(i);
						try {
							DatagramPacket packet = new DatagramPacket(data.getBytes(Constants.Codepage), data.length(), InetAddress.getByName(conn.getIp()), conn.getPort());
							socket.get(profileId).send(packet);
							
							// Várunk egy kicsit...
							Thread.sleep(10);
						} catch (Exception e) {
							Log.w("domRemote Proxy", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Supervises a DomintellThread. Each second it increments timeCounter, which upstream data and
	 * World replies reset. It sends LOGIN when logged out and the counter has reached
	 * reconnecttime, or when the counter has reached notraffictime whatever the login state. It
	 * restarts the reader if that thread died without being terminated.
	 */
	private static class DomintellHandler extends Thread implements DataReceivedListener {
		private Context context;
		private String profileId;
		private DomintellThread dth;
		private boolean terminated = false;
		private int notraffictime, reconnecttime;
		private int timeCounter = 0;
		private WorldThread worldThread;
		
		public DomintellHandler(Context ctx, String pid) {
			this.context = ctx;
			this.profileId = pid;
			this.dth = new DomintellThread(ctx, pid);
			this.dth.setDataReceivedListener(this);
			
			SettingsProvider sp = SettingsProvider.getInstance(ctx);
			notraffictime = sp.getNotraffictime();
			reconnecttime = sp.getReconnecttime();
		}

		public boolean isTerminated() {
			return terminated;
		}

		public void setTerminated(boolean terminated) {
			// Stopped first, so that it sends no LOGIN after the LOGOUT below
			DomintellThread t = dth;
			this.terminated = terminated;
			t.setTerminated(terminated);
		}
		
		@Override
		public void run() {
			dth.start();
			
			while(!terminated) {
				// With reconnecttime 10 and notraffictime 120, a logged-out profile retries LOGIN
				// every 10 seconds, and a logged-in but silent one sends LOGIN after 120 seconds.
				if(((isLoggedIn.get(profileId) == null || ! isLoggedIn.get(profileId)) && timeCounter >= reconnecttime) || timeCounter >= notraffictime) {
					timeCounter = 0;
					new Thread(new DomintellThread.sendData("LOGIN\r\n", profileId)).start();
				}
				
				timeCounter++;
				
				try {Thread.sleep(1000);} catch(Exception e) {}
				
				// A reader that set its own terminated flag is not restarted.
				if(!dth.isAlive() && !dth.isTerminated()) {
					dth = null;
					dth = new DomintellThread(context, profileId);
					dth.setDataReceivedListener(this);
					dth.start();
				}
			}
			
			// Once the loop ends, the reader no longer calls back into this handler.
			dth.interrupt();
			dth.setDataReceivedListener(null);
			dth = null;
			
			Log.d("domRemote Proxy", "DomintellHandler finished!");
		}

		@Override
		public void onData(String data) {
			this.timeCounter = 0;
		}

		@Override
		public void onHello() {
			if( worldThread != null) {
				worldThread.terminate();
				try {
					worldThread.join();
				} catch (InterruptedException e) {}
			}
			worldThread = new WorldThread();
			worldThread.start();
		}

		@Override
		public void onWorld() {
			this.timeCounter = 0;
			worldThread.terminate();
			worldThread = null;
		}

		/**
		 * Waits up to 50 × 100 ms = 5 seconds for a World reply. If none arrives, it sets
		 * timeCounter to Integer.MAX_VALUE - 1000, so the next loop check sees the counter past
		 * notraffictime and sends LOGIN. This value leaves room for 1000 increments before int
		 * overflow.
		 */
		public class WorldThread extends Thread {
			int counter = 0;
			boolean terminated = false;

			public void terminate() {
				this.terminated = true;
			}

			@Override
			public void run() {
				while ( ! terminated && counter++ < 50 ) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {}
				}

				if (! terminated) {
					timeCounter = Integer.MAX_VALUE - 1000;
				}
				worldThread = null;
			}
		}

	}

}
