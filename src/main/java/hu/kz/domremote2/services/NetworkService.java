/*
 * Keeps one connection to a home-automation host, through the shared NetworkManager, for the app's
 * screens and two home-screen widget types. Bound clients call the IServiceMethods binder and
 * register IClientNotification callbacks. Connection events, appinfo progress and device changes
 * are pushed to those callbacks, and the current connstatus is pushed to the widgets. The
 * NetworkHandler thread parses every incoming status line into device state held in Constants.
 * Once per second it also stops the service when no client has been bound for a while, and
 * reconnects when logged out. refreshAppinfo sends APPINFO, rebuilds the device lists from the
 * reply lines, and blocks its caller until the end of the reply or a timeout.
 */
package hu.kz.domremote2.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.appwidgets.DomremoteWidget4;
import hu.kz.domremote2.appwidgets.DomremoteWidgetScrollable4x4;
import hu.kz.domremote2.listeners.AppinfoListener;
import hu.kz.domremote2.listeners.DataReceivedListener;
import hu.kz.domremote2.listeners.LoginListener;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.views.IClientNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkService extends Service {

	/**
	 * Set in onCreate from the shared NetworkManager instance. The binder, the login listener and
	 * the handler thread all use this one object.
	 */
	private NetworkManager nManager;
	/**
	 * Callbacks that receive connection and appinfo events. They get notifyDeviceChanged only when
	 * a line updated a known device. add does not check for duplicates, so a callback registered
	 * twice is notified twice.
	 */
	private LinkedList<IClientNotification> notifications = new LinkedList<IClientNotification>();
	/**
	 * Callbacks that receive every incoming status line through notifyDeviceChanged, whether or
	 * not it matched a known device.
	 */
	private LinkedList<IClientNotification> allNotifications = new LinkedList<IClientNotification>();
	/**
	 * Count of bound clients. onBind and onRebind raise it, and onUnbind lowers it with a floor of
	 * 0. While it is 0, the handler loop's stopCounter grows toward the idle limit.
	 */
	private int clients = 0;
	/**
	 * timeCounter counts loop ticks, about one per second, since the last incoming line or
	 * reconnect attempt; the handler reconnects when it reaches the reconnect time. stopCounter
	 * counts ticks with no bound clients.
	 */
	private int timeCounter = 0, stopCounter = 0;
	/**
	 * Last status value broadcast to the widgets by updateAppwidgetConnstatus. It starts at 6, the
	 * same value the logout and failure paths set.
	 */
	private int connstatus = 6;
	private NetworkHandler nHandler;

	/**
	 * Read once in onCreate from resources and used to build the labels of live TPL lines in
	 * onData.
	 */
	private String tempunit;

	/**
	 * Registered with nManager in onCreate. Each callback first sets connstatus, then notifies the
	 * callbacks in notifications. All but onWrongPassword also refresh the widgets.
	 */
	private LoginListener loginListener = new LoginListener() {

		@Override
		public void onWrongPassword(String message) {
			connstatus = 6;
			for (IClientNotification cNotif : notifications) {
				try {
					cNotif.notifyEvent(6);
				} catch (RemoteException ex) {
				}
			}
		}

		@Override
		public void onSessionTimeout(String message) {
			connstatus = 6;
			SettingsProvider settings = SettingsProvider.getInstance(NetworkService.this);
			// Reconnecting is re-enabled from the "noreconnect" setting. When it is allowed,
			// timeCounter starts 10 below the reconnect time, so the handler loop, which
			// reconnects at timeCounter >= reconnecttime, retries after about 10 ticks. For
			// example, a reconnect time of 60 starts the counter at 50. An incoming line resets
			// the counter to 0 and delays the retry.
			Constants.allowReconnect = !settings.getBoolData("noreconnect");
			if (Constants.allowReconnect)
				timeCounter = settings.getReconnecttime() - 10;
			for (IClientNotification cNotif : notifications) {
				try {
					cNotif.notifyEvent(6);
				} catch (RemoteException ex) {
				}
			}
			updateAppwidgetConnstatus(NetworkService.this);
		}

		@Override
		public void onLogout(String message) {
			connstatus = 6;
			for (IClientNotification cNotif : notifications) {
				try {
					cNotif.notifyEvent(6);
				} catch (RemoteException ex) {
				}
			}
			updateAppwidgetConnstatus(NetworkService.this);
		}

		@Override
		public void onLogin(String message) {
			connstatus = 2;
			for (IClientNotification cNotif : notifications) {
				try {
					cNotif.notifyEvent(2);
				} catch (RemoteException ex) {
				}
			}
			updateAppwidgetConnstatus(NetworkService.this);
		}

		@Override
		public void onExclusiveSession(String message) {
			connstatus = 6;
			// With allowReconnect false, the handler loop makes no automatic reconnect attempt
			// until onSessionTimeout reads the setting again.
			Constants.allowReconnect = false;
			for (IClientNotification cNotif : notifications) {
				try {
					cNotif.notifyEvent(6);
				} catch (RemoteException ex) {
				}
			}
			updateAppwidgetConnstatus(NetworkService.this);
		}
	};

	/**
	 * refreshAppinfo clears finished, and the appinfo listener's onAppinfoEnd sets it. The wait
	 * loop in refreshAppinfo polls it to know when the reply is complete.
	 */
	private boolean finished = false, started = false;

	/**
	 * The same binder object is returned by onBind to every client.
	 */
	private final IServiceMethods.Stub serviceBinder = new IServiceMethods.Stub() {

		/** {@inheritDoc} */
		@Override
		public boolean sendData(String data) throws RemoteException {
			boolean result;
			// On failure only the notification callbacks hear event 6. connstatus and the widgets
			// are left as they were.
			result = nManager.sendData(data);
			if (!result) {
				for (IClientNotification cNotif : notifications) {
					try {
						cNotif.notifyEvent(6);
					} catch (RemoteException ex) {
					}
				}
			}
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isConnected() throws RemoteException {
			return nManager.isConnected();
		}

		/** {@inheritDoc} */
		@Override
		public boolean connect(boolean ping) throws RemoteException {
			return connectToHost(ping);
		}

		/** {@inheritDoc} */
		@Override
		public void addAllNotificationRequester(IBinder notifReq) throws RemoteException {
			allNotifications.add(IClientNotification.Stub.asInterface(notifReq));
		}

		/** {@inheritDoc} */
		@Override
		public void removeAllNotificationRequester(IBinder notifReq) throws RemoteException {
			allNotifications.remove(IClientNotification.Stub.asInterface(notifReq));
		}

		/** {@inheritDoc} */
		@Override
		public void addNotificationRequester(IBinder notifReq) throws RemoteException {
			notifications.add(IClientNotification.Stub.asInterface(notifReq));
		}

		/** {@inheritDoc} */
		@Override
		public void removeNotificationRequester(IBinder notifReq) throws RemoteException {
			notifications.remove(IClientNotification.Stub.asInterface(notifReq));
		}

		/** {@inheritDoc} */
		@Override
		public boolean isLoggedIn() throws RemoteException {
			return nManager.isLoggedIn();
		}

		/** {@inheritDoc} */
		@Override
		public void refreshAppinfo() throws RemoteException {

			// Cleared before the new listener is installed, so a finished flag left from an
			// earlier refresh cannot end this run's wait at once.
			finished = false;
			started = false;

			AppinfoListener appinfo = new AppinfoListener() {

				// Matches a three-character type, six address characters (letters, digits or
				// spaces), a dash and one hex channel digit. In "BIR  1234-1Hall" the match ends
				// at index 11, so the address is "  1234-1" and the name is "Hall".
				private Pattern longPattern = Pattern.compile("^[A-Z0-9]{3}[\\s0-9A-Z]{6}-[0-9A-F]{1}");
				// The same prefix without the channel part; a match always ends at index 9.
				private Pattern shortPattern = Pattern.compile("^[A-Z0-9]{3}[\\s0-9A-Z]{6}");
				// Built fresh for each refresh and swapped into Constants only in onAppinfoEnd.
				private HashMap<String, String> stationNames = new HashMap<String, String>();
				// Collects the lines framed by "!!". If any were collected, onAppinfoEnd reports
				// event 8 with this text instead of event 4.
				private StringBuffer warnings = new StringBuffer();

				@Override
				public void onAppinfoStarted(String data) {
					started = true;
					// Both global collections are replaced, not cleared, so the reply rebuilds the
					// device lists from nothing.
					Constants.devicesAll = new ArrayList<DomintellDevice>();
					Constants.devicesbyCategory = new HashMap<String, ArrayList<DomintellDevice>>();
					for (IClientNotification cNotif : notifications) {
						try {
							cNotif.notifyEvent(3);
						} catch (RemoteException ex) {
							ex.printStackTrace();
						}
					}
				}

				@Override
				@SuppressWarnings({ "null", "unused" })
				public void onAppinfoReceived(String data) {

					if (data.startsWith("!!") && data.endsWith("!!")) {
						warnings.append(data).append("\n");
					} else {
						// deviceType is always exactly three characters long. So only the
						// three-character alternatives in the pattern below can match, and any
						// other line is dropped.
						String deviceType = data.substring(0, 3);
						if (!Pattern.matches("CLK|DIM|D10|DIMMER|DMX|DAL|SFE|I20|IS[0-9]|PBL|PUSH|AMP|SOUND|TRV|TPV|V24|SHUTTER|DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH|TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP|FAN|TPL|TPR|LED|DET|INDICATOR|STA|CAM",
								deviceType)) {
							return;
						}

						if (data.contains(" : ")) {
							ArrayList<DomintellDevice> devList;
							DomintellDevice dev;
							Matcher hexRef;

							// The address runs from index 3 up to the separator, and the name
							// follows it. "MEM  0001 : Hall [REF=BIR  1234-1]" gives address "
							// 0001" and name "Hall [REF=BIR  1234-1]".
							String deviceAddr = data.substring(3, data.indexOf(" : "));
							String deviceName = data.substring(data.indexOf(" : ") + 3);

							dev = new DomintellDevice();
							dev.setDeviceType(deviceType);
							dev.setDeviceAddr(deviceAddr);
							dev.setDeviceName(deviceName);
							dev.setLabel(deviceType + deviceAddr);

							devList = Constants.devicesbyCategory.get(deviceType);
							if (devList == null)
								devList = new ArrayList<DomintellDevice>();
							if (deviceType.equals("MEM")) {
								hexRef = Pattern.compile("\\[REF=.*\\]").matcher(deviceName);
								// start + 5 skips "[REF=" and end - 1 drops the closing bracket,
								// so the example above yields the reference "BIR  1234-1". The
								// greedy .* runs to the last "]" in the name.
								if (hexRef.find())
									dev.setReference(deviceName.substring(hexRef.start() + 5, hexRef.end() - 1));
							} else if (deviceType.equals("VAR")) {
								// "[VALU,10->250,x]" sets min 10 and max 250. The pattern needs a
								// comma after the second number. The groups hold only one or two
								// and one to three digits, so the defaults 0 and 100 survive only
								// if parsing throws.
								hexRef = Pattern.compile("\\[VALU,([0-9]{1,2})-\\>([0-9]{1,3}),.*\\]").matcher(deviceName);
								if (hexRef.find()) {
									int from = 0, to = 100;
									try {
										from = Integer.parseInt(hexRef.group(1));
										to = Integer.parseInt(hexRef.group(2));
									} catch (Exception ex) {
										Log.e("domRemote", ex.getMessage(), ex);
									}
									dev.setMin(from);
									dev.setMax(to);
								}
							}
							devList.add(dev);
							// Putting the list back stores a list created above; for an existing
							// list it changes nothing.
							Constants.devicesbyCategory.put(deviceType, devList);
							Constants.devicesAll.add(dev);
						}
						// Hőmérsékletek hozzárendelése hőérzékelőkhöz
						else if (data.startsWith("CLK")) {// Clock device
							ArrayList<DomintellDevice> devList;
							DomintellDevice dev;

							// Clock lines without " : " use fixed columns: the address is indexes
							// 3 to 8 and the name starts at index 31. A clock whose address is
							// already listed is skipped, so repeated lines add one device.
							String deviceAddr = data.substring(3, 9);
							String deviceName = data.substring(31);

							boolean found = false;
							dev = null;
							devList = Constants.devicesbyCategory.get("CLK");
							if (devList != null) {
								for (int i = 0; !found && i < devList.size(); i++) {
									if (devList.get(i).getDeviceAddr().equals(deviceAddr)) {
										found = true;
									}
								}
							}
							if (!found) {
								dev = new DomintellDevice();
								dev.setDeviceType(deviceType);
								dev.setDeviceAddr(deviceAddr);
								dev.setDeviceName(deviceName);
								dev.setLabel(deviceType + deviceAddr);
								devList = Constants.devicesbyCategory.get(deviceType);
								if (devList == null)
									devList = new ArrayList<DomintellDevice>();
								devList.add(dev);
								Constants.devicesbyCategory.put(deviceType, devList);
								Constants.devicesAll.add(dev);

							}
						} else if (data.startsWith("TPR")) {// Register device
							ArrayList<DomintellDevice> devList;
							DomintellDevice dev;

							// Register lines take the name from index 9 on and are deduplicated by
							// address. Later TPL lines attach to the most recently added register
							// device.
							String deviceAddr = data.substring(3, 9);
							String deviceName = data.substring(9);

							boolean found = false;
							dev = null;
							devList = Constants.devicesbyCategory.get("TPR");
							if (devList != null) {
								for (int i = 0; !found && i < devList.size(); i++) {
									if (devList.get(i).getDeviceAddr().equals(deviceAddr)) {
										found = true;
									}
								}
							}

							if (!found) {
								dev = new DomintellDevice();
								dev.setDeviceType(deviceType);
								dev.setDeviceAddr(deviceAddr);
								dev.setDeviceName(deviceName);
								dev.setLabel(deviceType + deviceAddr);
								devList = Constants.devicesbyCategory.get(deviceType);
								if (devList == null)
									devList = new ArrayList<DomintellDevice>();
								devList.add(dev);
								Constants.devicesbyCategory.put(deviceType, devList);
								Constants.devicesAll.add(dev);
							}
						} else if (data.startsWith("TPL")) {
							ArrayList<DomintellDevice> devList;
							DomintellDevice registerDevice;
							String addr;
							String tempvalue;
							String time;
							addr = data.substring(3, 9);
							// There are two layouts. With a dash anywhere in the line, the
							// temperature is indexes 10 to 15 and the time runs from index 15.
							// Without one, "TPL  0001 08:00:00 21.5" gives the time "08:00:00"
							// from indexes 10 to 17 and the temperature "21.5" from index 19.
							if (data.indexOf("-") > -1) {
								tempvalue = data.substring(10, 16);
								time = data.substring(15).trim();
							} else {
								time = data.substring(10, 18);
								tempvalue = data.substring(19).trim();
							}

							devList = Constants.devicesbyCategory.get("TPR");
							// The parent is the last TPR device received. A TPL line that arrives
							// before any TPR line is dropped.
							if (devList != null && devList.size() > 0) {
								registerDevice = devList.get(devList.size() - 1);
							} else
								return;

							boolean found = false;
							for (int i = 0; !found && i < registerDevice.getChildDevices().size(); i++) {
								if (registerDevice.getChildDevices().get(i).getDeviceAddr().equals(addr))
									found = true;
							}
							if (!found) {
								DomintellDevice dev = new DomintellDevice();
								dev.setDeviceType(deviceType);
								dev.setDeviceAddr(addr);
								// The label has no space before the unit. The live TPL branch in
								// onData puts spaces around it.
								dev.setDeviceName(tempvalue + getResources().getString(R.string.l_tempunit) + " - " + time);
								dev.setLabel(tempvalue + getResources().getString(R.string.l_tempunit) + " - " + time);
								dev.setCurrtemp(tempvalue);
								dev.setTime(time);
								registerDevice.getChildDevices().add(dev);
							}
						}
						else if (longPattern.matcher(data).find()) {
							ArrayList<DomintellDevice> devList;
							DomintellDevice dev;

							Matcher m = longPattern.matcher(data);
							m.find();

							// DAL always widens the address by one more character. I20 widens it
							// only when a second channel digit follows. "I20  0012-10Door" ends
							// the match at 11; index 11 is '0', so the address becomes "  0012-10"
							// and the name "Door".
							int substrEnd = m.end();

							if (deviceType.equals("DAL")) {
								substrEnd++;
							} else if (deviceType.equals("I20")) {
								char c = data.charAt(substrEnd);
								if (c >= '0' && c <= '9') {
									substrEnd++;
								}
							}
							String deviceAddr = data.substring(3, substrEnd);
							String deviceName = data.substring(substrEnd);

							dev = new DomintellDevice();
							dev.setDeviceType(deviceType);
							dev.setDeviceAddr(deviceAddr);
							dev.setDeviceName(deviceName);
							dev.setLabel(deviceType + deviceAddr);

							devList = Constants.devicesbyCategory.get(deviceType);
							if (devList == null)
								devList = new ArrayList<DomintellDevice>();
							if (deviceType.equals("MEM")) {
								Matcher hexRef = Pattern.compile("\\[REF=.*\\]").matcher(deviceName);
								if (hexRef.find())
									dev.setReference(deviceName.substring(hexRef.start() + 5, hexRef.end() - 1));
							} else if (deviceType.equals("VAR")) {
								Matcher hexRef = Pattern.compile("\\[VALU,([0-9]{1,2})-\\>([0-9]{1,3}),.*\\]").matcher(deviceName);
								if (hexRef.find()) {
									int from = 0, to = 100;
									try {
										from = Integer.parseInt(hexRef.group(1));
										to = Integer.parseInt(hexRef.group(2));
									} catch (Exception ex) {
										Log.e("domRemote", ex.getMessage(), ex);
									}
									dev.setMin(from);
									dev.setMax(to);
								}
							}
							devList.add(dev);
							Constants.devicesbyCategory.put(deviceType, devList);
							Constants.devicesAll.add(dev);
						} else if (shortPattern.matcher(data).find()) {
							// Station lines create no device; they map a frequency to a name. With
							// "[F=5F-A]", high is 0x5F = 95 and low is 0xA = 10. "95.10" parses to
							// the key "95.1". Any parse failure drops the line without notice.
							if (Pattern.matches("STA", deviceType)) {
								String deviceName = data.substring(9, data.indexOf("["));
								String param = data.substring(data.indexOf("[") + 1, data.indexOf("]"));
								String[] freqs = param.split("-");
								try {
									int high = Integer.parseInt(freqs[0].substring(freqs[0].indexOf("=") + 1), 16);
									int low = Integer.parseInt(freqs[1], 16);
									stationNames.put(Float.toString(Float.parseFloat(high + "." + low)), deviceName);
								} catch (Exception ex) {

								}
							} else if (Pattern.matches("CAM", deviceType)) {
								Matcher m = shortPattern.matcher(data);
								m.find();

								// The name runs from the end of the address to the first "[". A
								// CAM line with no "[" throws here.
								String deviceAddr = data.substring(3, m.end());
								String deviceName = data.substring(m.end(), data.indexOf("["));
								DomintellDevice dev = new DomintellDevice();

								ArrayList<DomintellDevice> devList = Constants.devicesbyCategory.get(deviceType);
								if (devList == null)
									devList = new ArrayList<DomintellDevice>();
								dev.setDeviceType(deviceType);
								dev.setDeviceAddr(deviceAddr);
								dev.setDeviceName(deviceName);
								dev.setLabel(deviceType + deviceAddr);

								try {
									// Group 1 is the first bracket with no whitespace or ']'.
									// Group 2 is a later "[IP=...]" bracket. Without an IP bracket
									// nothing matches, and the camera keeps only its name and
									// address.
									Matcher match = Pattern.compile("(\\[[^\\]^\\s]+\\])(?:.*)(\\[IP=[^\\]^\\s]+\\])").matcher(data);
									if (match.find()) {
										String sIP = match.group(2);
										String sName = match.group(1);
										// When the first bracket contains the marker text tested
										// here, the camera is type 0 and uses the IP bracket's
										// value. Otherwise it is type 1, a "[JPG=...]" value
										// becomes its JPEG URL, and only when that bracket is
										// absent does the IP value become its camera URL.
										if (sName.contains("AXIS")) {
											dev.setCameraType(0);
											if (sIP != null && sIP.indexOf("=") > -1)
												dev.setCameraURL(sIP.substring(sIP.indexOf("=") + 1, sIP.length() - 1));
										} else {
											dev.setCameraType(1);
											Matcher jpgMatch = Pattern.compile("(\\[JPG=[^\\]^\\s]+\\])").matcher(data);
											if (jpgMatch.find()) {
												String sJPG = jpgMatch.group(1);
												if (sJPG != null && sJPG.indexOf("=") > -1)
													dev.setJpegURL((sJPG.substring(sJPG.indexOf("=") + 1, sJPG.length() - 1)));
											} else if (sIP != null && sIP.indexOf("=") > -1)
												dev.setCameraURL(sIP.substring(sIP.indexOf("=") + 1, sIP.length() - 1));
										}
									}
								} catch (Exception ex) {

								}
								// The camera is added even when the bracket parsing above threw.
								devList.add(dev);
								Constants.devicesbyCategory.put(deviceType, devList);
								Constants.devicesAll.add(dev);
							} else {
								// Any other short-pattern line gets the same MEM and VAR handling
								// as above. A SYS line is also flagged read-only when "[READONLY]"
								// appears anywhere in it.
								Matcher m = shortPattern.matcher(data);
								m.find();

								String deviceAddr = data.substring(3, m.end());
								String deviceName = data.substring(m.end());
								DomintellDevice dev = new DomintellDevice();

								dev.setDeviceType(deviceType);
								dev.setDeviceAddr(deviceAddr);
								dev.setDeviceName(deviceName);
								dev.setLabel(deviceType + deviceAddr);

								ArrayList<DomintellDevice> devList = Constants.devicesbyCategory.get(deviceType);
								if (devList == null)
									devList = new ArrayList<DomintellDevice>();

								if (deviceType.equals("MEM")) {
									Matcher hexRef = Pattern.compile("\\[REF=.*\\]").matcher(deviceName);
									if (hexRef.find())
										dev.setReference(deviceName.substring(hexRef.start() + 5, hexRef.end() - 1));
								} else if (deviceType.equals("VAR")) {
									Matcher hexRef = Pattern.compile("\\[VALU,([0-9]{1,2})-\\>([0-9]{1,3}),.*\\]").matcher(deviceName);
									if (hexRef.find()) {
										int from = 0, to = 100;
										try {
											from = Integer.parseInt(hexRef.group(1));
											to = Integer.parseInt(hexRef.group(2));
										} catch (Exception ex) {
											Log.e("domRemote", ex.getMessage(), ex);
										}
										dev.setMin(from);
										dev.setMax(to);
									}
								} else if (deviceType.equals("SYS")) {
									if (data.contains("[READONLY]")) {
										dev.setReadonly(true);
									}
								}
								devList.add(dev);
								Constants.devicesbyCategory.put(deviceType, devList);
								Constants.devicesAll.add(dev);
							}
						}
					}
				}

				@Override
				public void onAppinfoEnd() {
					// The old map object is emptied before the reference is replaced, so any
					// holder of the old map sees it empty. Setting finished after the devices are
					// saved releases the wait loop in refreshAppinfo.
					Constants.stationNames.clear();
					Constants.stationNames = stationNames;
					Constants.saveModuleDevices(NetworkService.this);
					finished = true;

					for (IClientNotification cNotif : notifications) {
						try {
							if (warnings.length() == 0) {
								cNotif.notifyEvent(4);
							} else {
								cNotif.notifyEventWarning(8, warnings.toString());
							}
						} catch (RemoteException ex) {
							ex.printStackTrace();
						}
					}
				}
			};

			// If the connection fails, event 7 is sent and the method returns before any listener
			// is installed, so there is no wait and no timeout event.
			if (!nManager.isConnected()) {
				if (!nManager.connectToHost()) {
					for (IClientNotification cNotif : notifications) {
						try {
							cNotif.notifyEvent(7);
						} catch (RemoteException ex) {
							ex.printStackTrace();
						}
					}
					return;
				}
			}
			// The listener is set before the request is sent, so no reply line can arrive without
			// a listener to parse it.
			nManager.setAppinfoListener(appinfo);

			// Send Appinfo request
			boolean result = nManager.sendData("APPINFO\r\n");
			// After a failed send the method does not return. result is false, so the wait loop is
			// skipped. finished is still false, so the clients get event 7 and then event 5.
			if (!result) {
				for (IClientNotification cNotif : notifications) {
					try {
						cNotif.notifyEvent(7);
					} catch (RemoteException ex) {
						ex.printStackTrace();
					}
				}
			}
			// The timeout is in seconds and defaults to 60. The loop polls once per second, so the
			// binder call blocks its caller for up to about that long.
			int maxcount = Integer.parseInt(SettingsProvider.getInstance(NetworkService.this).getData("querymoduletimeout", "60"));
			Log.d("domRemote", "Timeout is: " + maxcount);
			int count = 0;
			while (result && !finished && count < maxcount) {
				try {
					Thread.sleep(1000);
					count++;
					Log.d("domRemote", "sleep: " + count);
				} catch (Exception ex) {
				}
			}
			// On timeout the manager is told, and clients get event 5.
			if (!finished) {
				nManager.AppinfoTimeout();
				for (IClientNotification cNotif : notifications) {
					try {
						cNotif.notifyEvent(5);
					} catch (RemoteException ex) {
						ex.printStackTrace();
					}
				}
			}
			// The listener is cleared after both completion and timeout, so lines that arrive
			// later are not parsed as appinfo.
			nManager.setAppinfoListener(null);
		}

	};

	/**
	 * Started in onCreate and stopped through Terminate in onDestroy. It owns the data listener
	 * that turns status lines into device state, and the one-second loop that handles idle stop
	 * and reconnect.
	 */
	public class NetworkHandler extends Thread {

		private boolean terminated = false;
		public boolean dataReceived = false;
		private SettingsProvider settings;
		private DataReceivedListener dataListener;
		private WorldThread worldThread;
		private Context context;

		public NetworkHandler(Context context) {
			settings = SettingsProvider.getInstance(context);
			this.context = context;
		}

		/**
		 * The loop sees the flag on its next one-second tick and then removes its data listener.
		 */
		public void Terminate() {
			terminated = true;
		}

		public void run() {

			// Each line is split into a three-character type, a six-character address, one channel
			// letter at index 9, and a payload from index 10. Each branch below sets
			// deviceplugedin to true when it updated at least one known device or memo.
			dataListener = new DataReceivedListener() {
				@Override
				public void onData(String data) {
					// PRL-re is reagáljon a kliens.
					if (data.startsWith("PRL"))
						data = "B" + data.substring(1);
					// Keeps the whole line, after the PRL rewrite, for the branches that read
					// fixed columns and for forwarding to the clients.
					String logdata = data;
					// Any line resets the reconnect timer, so an automatic reconnect happens only
					// after the host has been silent long enough.
					timeCounter = 0;
					// A line like "8:05 3/12/24" is only stored and announced as event 10. It
					// returns before the header split below.
					if (Pattern.matches("[0-9]{1,2}:[0-9]{1,2} [0-9]{1,2}/[0-9]{1,2}/[0-9]{1,2}", data)) {
						// Dátum is down (server->client)
						Constants.lastTimeData = data;
						for (IClientNotification cNotif : notifications) {
							try {
								cNotif.notifyEvent(10);
							} catch (RemoteException ex) {
							}
						}
						return;
					}

					boolean deviceplugedin = false;
					String deviceType = data.substring(0, 3);
					String deviceAddr = data.substring(3, 9);
					String channel = data.substring(9, 10);
					data = data.substring(10);

					// Output bitmaps on channel O. The payload is hex. VAR and SYS use only bit 0,
					// for the device without a channel suffix. The other types spread eight bits
					// over channels 1 to 8, so "2A" (00101010) turns channels 2, 4 and 6 on and
					// the rest off.
					if ((Pattern.matches("DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", deviceType) || Pattern.matches("SYS|VAR|PBL|BPL|BRL",
							deviceType)) && channel.equalsIgnoreCase("O")) {
						int S = Integer.parseInt(data.trim(), 16);
						if (deviceType.equalsIgnoreCase("VAR") || deviceType.equalsIgnoreCase("SYS")) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr, (S & 0x1),
									"DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", new int[] { 4, 5 });
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr, S & 0x1);
						} else {
							for (int i = 0; i < 8; i++, S = S >> 1) {
								deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-" + (i + 1), (S & 0x1),
										"DMV|BIR|BU[0-9]|B8[0-9]|BR[0-9]|TRP|DMR|VAR|SYS|MEM|SWITCH", new int[] { 4, 5, 9 });
								deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-" + (i + 1), S & 0x1);
							}
						}
					} else if (Pattern.matches("I20|IS[0-9]|PBL", deviceType) && channel.equalsIgnoreCase("I")) {
						int S = Integer.parseInt(data.trim(), 16);
						for (int i = 0; i < 8; i++, S = S >> 1) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-" + (i + 1), (S & 0x1), "I20|IS[0-9]|PBL",
									new int[] { 2, 5, 9 });

						}
					}

					else if ((Pattern.matches("DIM|D10|DIMMER|DMX|DAL", deviceType) || Pattern.matches("SYS|VAR|PBL|BPL|BRL", deviceType))
							&& channel.equalsIgnoreCase("D") && !Pattern.matches("DMX", deviceType) && !deviceType.equals("DAL")) {
						if (!deviceType.equals("VAR")) {
							for (int i = 0; i < data.length() / 2; i++) {
								int s = 0;
								try {
									int beg = i * 2, end = beg + 2;
									s = Integer.parseInt(data.substring(beg, end).trim(), 16);
								} catch (Exception ex) {
								}
								deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-" + (i + 1), s,
										"DIM|D10|DIMMER|DMX|DAL", new int[] { 1 });
								deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-" + (i + 1), s);
							}
						} else {
							int s = 0;
							try {
								s = Integer.parseInt(data.trim(), 16);
							} catch (Exception ex) {
							}
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr, s, "DIM|D10|DIMMER|DMX|DAL", new int[] { 1 });
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr, s);
						}
					} else if (deviceType.equals("DAL")) {
						try {
							String channelID = data.substring(0, 2);
							data = data.substring(2);
							int s = 0;
							if (data.indexOf("%") > -1) {
								s = Integer.parseInt(data.substring(data.indexOf("%") + 1).trim());
							} else if (data.indexOf("D") > -1) {
								s = Integer.parseInt(data.substring(data.indexOf("D") + 1).trim(), 16);
							}
							ArrayList<DomintellDevice> al = Constants.getDevByTypeAddr(deviceType + deviceAddr + "-" + channelID);
							if (al != null && al.size() > 0) {
								deviceplugedin = true;
								for (DomintellDevice dev : al) {
									dev.setValue(s);
								}
							} else {
								deviceplugedin = false;
							}
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-" + channelID, s);
						} catch (Exception ex) {
							Log.w("domRemote", ex);
						}
					} else if (Pattern.matches("DMX", deviceType)) {
						try {
							String channelID;
							String slotValues;
							if (data.indexOf("-") > -1) {
								channelID = data.substring(0, data.indexOf("-"));
								slotValues = data.substring(data.indexOf("-") + 1).trim();
							} else {
								channelID = data.substring(0, data.indexOf("X"));
								slotValues = data.substring(data.indexOf("X") + 1).trim();
							}
							ArrayList<DomintellDevice> al = Constants.getDevByTypeAddr(deviceType + deviceAddr + "-" + channelID);
							if (al != null && al.size() > 0) {
								deviceplugedin = true;
								for (int i = 0; i < slotValues.length() / 2; i++) {
									int s = Integer.parseInt(slotValues.substring(i * 2, i * 2 + 2).trim(), 16);
									for (DomintellDevice dev : al) {
										dev.setDmxvalue(i, s);
									}
								}
							} else {
								deviceplugedin = false;
							}
						} catch (Exception ex) {
							Log.w("domRemote", ex);
						}
					} else if (Pattern.matches("TRV|TPV|V24|SHUTTER", deviceType) && channel.equalsIgnoreCase("O")) {
						int S = Integer.parseInt(data.trim(), 16);
						if ((S & 0x1) == 0x01) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-1", 1);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-1", 1);
						} else if ((S & 0x2) == 0x02) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-1", -1);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-1", -1);
						} else {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-1", 0);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-1", 0);
						}
						if ((S & 0x4) == 0x4) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-3", 1);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-3", 1);
						} else if ((S & 0x8) == 0x8) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-3", -1);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-3", -1);
						} else {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-3", 0);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-3", 0);
						}
						if ((S & 0x10) == 0x10) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-5", 1);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-5", 1);
						} else if ((S & 0x20) == 0x20) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-5", -1);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-5", -1);
						} else {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-5", 0);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-5", 0);
						}
						if ((S & 0x40) == 0x40) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-7", 1);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-7", 1);
						} else if ((S & 0x80) == 0x80) {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-7", -1);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-7", -1);
						} else {
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-7", 0);
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-7", 0);
						}
					} else if (Pattern.matches("AMP|SOUND", deviceType)) {
						boolean found = false;
						data = data.trim();
						// The payload fields are channel, hex value, output, hex frequency, and a
						// hex minimum frequency divided by 100, so "2710" gives 10000 / 100 = 100.
						// Memos that reference the same channel get the same values.
						String[] params = data.split("-");
						ArrayList<DomintellDevice> al = Constants.getDevByTypeAddr(deviceType + deviceAddr + "-"
								+ params[0]);
						if (al != null) {
							found = true;
							for (DomintellDevice dd : al) {
								dd.setValue(Integer.parseInt(params[1], 16));
								dd.setOutput(params[2]);
								dd.setFreq(Integer.parseInt(params[3], 16));
								dd.setMinfreq(Integer.parseInt(params[4], 16) / 100);
							}
						}
						al = Constants.getMemoByReference(deviceType + deviceAddr + "-" + params[0]);
						if (al != null) {
							for (DomintellDevice dd : al) {
								dd.setValue(Integer.parseInt(params[1], 16));
								dd.setOutput(params[2]);
								dd.setFreq(Integer.parseInt(params[3], 16));
								dd.setMinfreq(Integer.parseInt(params[4], 16) / 100);
							}
							deviceplugedin = true;
						} else {
							deviceplugedin = found;
						}

					} else if (Pattern.matches("STA", deviceType)) {
						String deviceName = logdata.substring(9, logdata.indexOf("["));
						String param = logdata.substring(logdata.indexOf("[") + 1, logdata.indexOf("]"));
						String[] freqs = param.split("-");
						try {
							int high = Integer.parseInt(freqs[0].substring(freqs[0].indexOf("=") + 1), 16);
							int low = Integer.parseInt(freqs[1], 16);
							Constants.stationNames.put(Float.toString(Float.parseFloat(high + "." + low)), deviceName);
						} catch (Exception ex) {

						}
					} else if (Pattern.matches("CLK", deviceType)) {
						// Fixed columns: the time is indexes 10 to 17, the day field is indexes 19
						// and 20 read as hex ("7F" gives 127), and the date is indexes 22 to 29.
						String time = logdata.substring(10, 18);
						String days = logdata.substring(19, 21);
						String date = logdata.substring(22, 30);
						boolean found = false;
						ArrayList<DomintellDevice> al = Constants.getDevByTypeAddr(deviceType + deviceAddr);
						if (al != null) {
							found = true;
							for (DomintellDevice d : al) {
								d.setTime(time);
								d.setDate(date);
								d.setDays(Integer.parseInt(days, 16));
							}
						}
						deviceplugedin = found;
					}

					// Hőmérsékletek kezelése
					else if (Pattern.matches("TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP",deviceType) 
							|| Pattern.matches("SYS|VAR|PBL|BPL|BRL", deviceType)) {
						// I10 on channel D stores a hex digital value, or 0 if parsing fails.
						// Otherwise && binds tighter than ||, so the fields are set for display
						// type 3, or for sensor types with display type 0. Channel T fills the
						// mode, temperature and setpoint; U and D fill the regulation fields. SYS
						// and VAR store empty strings for the mode and setpoint.
						if (channel.equals("T") || channel.equals("U") || channel.equals("D")) {
							ArrayList<DomintellDevice> al = Constants.getDevByTypeAddr(deviceType + deviceAddr);
							if (al != null) {
								deviceplugedin = false;
								for (DomintellDevice d : al) {
									if(deviceType.equals("I10") && channel.equals("D")){
										//digital output
										try{
											d.setValue(Integer.parseInt(data, 16));	
										}catch(Exception ex){
											d.setValue(0);
										}
									}else if(d.getDeviceDisplayType() == 3
											|| Pattern.matches("TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP", deviceType)
											&& d.getDeviceDisplayType() == 0){
										String curTemp  = logdata.substring(10, 14);										
										String setPoint = "";
										String mode 	= "";
	
										if(!Pattern.matches("SYS|VAR", deviceType)){
											setPoint = logdata.substring(15, 19);
											mode     = logdata.substring(20, logdata.indexOf(" ",20));
										}
											if(channel.equals("T")){
												d.setMode(mode); 
												d.setCurrtemp(curTemp);
												d.setSetpoint(setPoint);
											}else{
												d.setRegulationmode(mode);
												d.setRegcurrtemp(curTemp);
												d.setRegsetpoint(setPoint);
											}
									}
									// Any listed device counts as updated, even when none of its
									// fields were set.
									deviceplugedin = true;
								}
							} else {
								deviceplugedin = false;
							}
						}
					}else if (Pattern.matches("FAN", deviceType)) {
						if(channel.equals("O")){
							int inputstates = Integer.parseInt(data.trim(), 16);
							int val = 0;
							// The lowest set bit among 0x1, 0x2 and 0x4 gives speed 1 to 3, or 0
							// if none is set. 0x08 gives cooling 2, 0x10 gives 1, and 0x08 wins
							// when both are set. 0x20 gives manual 0, otherwise 1. So 0x2A gives
							// speed 2, cooling 2 and manual 0.
							if ((inputstates & 0x1) == 0x01) {
								val = 1;
							} else if ((inputstates & 0x02) == 0x02) {
								val = 2;
							} else if ((inputstates & 0x04) == 0x04) {
								val = 3;
							}
							
							int cooling = 0;
							if ((inputstates & 0x08) == 0x08) {
								cooling = 2;
							} else if ((inputstates & 0x10) == 0x10) {
								cooling = 1;
							}
							
							int manual = 0;
							if ((inputstates & 0x20) == 0x20) {
								manual = 0;
							} else {
								manual = 1;
							}
							boolean found = false;
							ArrayList<DomintellDevice> al = Constants.getDevByTypeAddr(deviceType + deviceAddr);
							if (al != null) {
								found = true;
								for (DomintellDevice d : al) {
									d.setSpeed(val);
									d.setCooling(cooling);
									d.setManual(manual);
								}
							}			
							al = Constants.getMemoByReference(deviceType + deviceAddr);								
							if(al != null){
								for (DomintellDevice d: al) {
									d.setSpeed(val);
									d.setCooling(cooling);
									d.setManual(manual);
								}
								deviceplugedin = true;
							}else{
								deviceplugedin = found;
							}		
						}
					}else if (Pattern.matches("TPL", deviceType)) {// Szabályozások állapotai
						String tempvalue = "";
						String time = "";
						String addr = "";
						addr = logdata.substring(3, 9);
						// Uses the same two column layouts as in appinfo parsing, but finds the
						// devices through Constants.deviceMap and puts spaces around the unit in
						// the label.
						if (logdata.indexOf("-") > -1) {
							tempvalue = logdata.substring(10, 16);
							time = logdata.substring(15).trim();
						} else {
							time = logdata.substring(10, 18);
							tempvalue = logdata.substring(19).trim();
						}
						boolean found = false;
						ArrayList<DomintellDevice> devList = Constants.deviceMap.get(deviceType + addr);
						if (devList != null) {
							found = true;
							for (DomintellDevice dd : devList) {
								dd.setDeviceName(tempvalue + " " + tempunit + " - " + time);
								dd.setLabel(tempvalue + " " + tempunit + " - " + time);
								dd.setCurrtemp(tempvalue);
								dd.setTime(time);
							}
						}
						deviceplugedin = found;
					}else if (Pattern.matches("LED|DET|INDICATOR", deviceType)) {
						if("I10".equals(deviceType)){
							Log.d("domRemote", "indicator I10: "+deviceType);
							Log.d("domRemote", "I10: "+deviceAddr);
							Log.d("domRemote", "I10: "+channel);
							Log.d("domRemote", "I10: "+data);
						}
						// Eight bits go to channels 1 to 8 in the same way as the output bitmaps.
						int inputstates = Integer.parseInt(data.trim(), 16);
						for(int i=0;i<8;i++){
							deviceplugedin |= Constants.setDevValue(context, deviceType + deviceAddr + "-" + (i+1), inputstates & 0x01,
								"LED|DET|INDICATOR",new int[]{0});
							deviceplugedin |= Constants.updateMemoReferences(deviceType + deviceAddr + "-" + (i+1), inputstates & 0x01);
							inputstates = inputstates >> 1;
						}
					}

					// These callbacks get every line, including lines for unknown devices and time
					// lines that did not return early.
					for (IClientNotification cNotif : allNotifications) {
						try {
							cNotif.notifyDeviceChanged(logdata);
						} catch (RemoteException ex) {
							Log.w("domRemote", ex);
						}
					}
					// The widgets and the filtered callbacks are refreshed only when some known
					// device changed.
					if (deviceplugedin) {
						// the placed widgets redraw their buttons with the new state
						configReceiver.onReceive(context, new Intent("android.intent.action.CONFIGURATION_CHANGED"));
						for (IClientNotification cNotif : notifications) {
							try {
								cNotif.notifyDeviceChanged(logdata);
							} catch (RemoteException ex) {
								Log.w("domRemote", ex);
							}
						}
					}
				}

				@Override
				public void onHello() {
					// Any earlier watchdog is stopped and joined first, so at most one is ever
					// running.
					if (worldThread != null) {
						worldThread.terminate();
						try {
							worldThread.join();
						} catch (InterruptedException ex) {
						}
					}
					// If onWorld does not arrive within about five seconds, the watchdog pushes
					// timeCounter past any reconnect time. The next loop tick then reconnects,
					// provided the service is not logged in and reconnecting is allowed.
					worldThread = new WorldThread();
					worldThread.start();
				}

				@Override
				public void onWorld() {
					if (worldThread != null) {
						// The answer came in time. The watchdog is flagged before it wakes, so it
						// leaves timeCounter alone, and the timer is reset.
						worldThread.terminate();
						worldThread = null;
					}
					timeCounter = 0;
				}
			};

			// The listener is registered before the loop and removed after it, so lines are parsed
			// for as long as the handler runs.
			nManager.addDataListener(dataListener);
			timeCounter = 0;
			stopCounter = 0;
			while (!terminated) {
				try {
					Thread.sleep(1000);
					if (clients == 0)
						stopCounter++;
					else
						stopCounter = 0;
					// An idle time of -1 disables the stop, 0 means 10 ticks, and any other value
					// is in minutes. A value of 5 stops the service after 300 client-less ticks.
					// continue makes the loop test terminated again and exit.
					if (settings.getServiceidletime() != -1
							&& stopCounter >= (settings.getServiceidletime() == 0 ? 10 : settings.getServiceidletime() * 60)) {
						Log.d("domRemote", "No clients for more then defined minutes, stopping service.");
						terminated = true;
						stopSelf();
						continue;
					}
					// Ha ismételten szeretnénk kapcsolódni.
					if (!nManager.isLoggedIn() && timeCounter >= settings.getReconnecttime() && Constants.allowReconnect) {
						timeCounter = 0;
						connectToHost(true);
					}

					timeCounter++;
				} catch (Exception ex) {
					Log.w("domRemote", ex);
				}
			}
			// The watchdog is stopped so it cannot change timeCounter after the handler has ended.
			if (worldThread != null) {
				worldThread.terminate();
				worldThread = null;
			}
			nManager.removeDataListener(dataListener);
		}

		public class WorldThread extends Thread {
			/**
			 * Set by terminate from onHello or onWorld, or from the handler loop when it ends, and
			 * polled every 100 ms.
			 */
			boolean terminated = false;
			int counter = 0;

			public void terminate() {
				terminated = true;
			}

			public void run() {
				// 50 sleeps of 100 ms give a window of about five seconds for the host's answer.
				while (!terminated && counter++ < 50) {
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
					}
				}
				if (!terminated) {
					// A value this large meets any reconnect time, so the handler loop reconnects
					// on its next tick unless an incoming line resets the counter first.
					timeCounter = Integer.MAX_VALUE - 1000;
				}
				worldThread = null;
			}
		}

	}

	/**
	 * Registered in onCreate for system configuration changes, and also called directly by onData
	 * after a device change. It sends UPDATE_BUTTONS to each widget provider that has placed
	 * instances, with their ids.
	 */
	public BroadcastReceiver configReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.CONFIGURATION_CHANGED")) {
				Log.d("domRemote", "received->android.intent.action.CONFIGURATION_CHANGED");
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), DomremoteWidget4.class.getName()));

				if (appWidgetIds != null && appWidgetIds.length > 0) {
					Intent i = new Intent(context, DomremoteWidget4.class);
					i.setAction("hu.kz.domremote.appwidgets.UPDATE_BUTTONS");
					i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);
					context.sendBroadcast(i);
				}
				int[] scrollableWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
						DomremoteWidgetScrollable4x4.class.getName()));
				if (scrollableWidgetIds != null && scrollableWidgetIds.length > 0) {
					Intent scrollableIntent = new Intent(context, DomremoteWidgetScrollable4x4.class);
					scrollableIntent.setAction("hu.kz.domremote.appwidgets.UPDATE_BUTTONS");
					scrollableIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, scrollableWidgetIds);
					context.sendBroadcast(scrollableIntent);
				}
			}

		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// nManager is set before the handler starts, and the login listener is added before any
		// connect, so the first login events reach the service.
		nManager = NetworkManager.getInstance(this);
		nManager.addLoginListener(loginListener);
		nHandler = new NetworkHandler(this);
		nHandler.start();
		tempunit = getResources().getString(R.string.l_tempunit);
		registerReceiver(configReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
		// Devices are loaded from storage only when none are in memory yet and a profile is
		// selected.
		if (Constants.rootDevices == null && Constants.getSelectedProfile(NetworkService.this) != null)
			Constants.loadDevices(NetworkService.this);
		if (Constants.getSelectedProfile(NetworkService.this) != null && !nManager.isConnected()) {
			// onCreate runs on the main thread, so the first blocking connect runs on a thread of
			// its own.
			new Thread(new Runnable() {
				@Override
				public void run() {
					connectToHost(true);
				}
			}).start();
		}
		Log.d("domRemote", "Service created!");
	}

	@Override
	public void onDestroy() {
		// The handler loop exits within about one tick. disconnect runs after the flag is set, so
		// the loop does not start a reconnect once it has stopped.
		nHandler.Terminate();

		nManager.disconnect();

		unregisterReceiver(configReceiver);
		super.onDestroy();
		Log.d("domRemote", "Service destroyed!");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("domRemote", "Start command received!");
		// A ping resets the idle counter. When the service is logged out, the large timeCounter
		// makes the next tick reconnect, if reconnecting is allowed. The widgets then get the
		// current status.
		if (intent != null && "hu.kz.domremote.appwidgets.PING_SERVICE".equals(intent.getAction())) {
			stopCounter = 0;
			if (!nManager.isLoggedIn())
				timeCounter = 60000000;
			updateAppwidgetConnstatus(NetworkService.this);

		} else if (intent != null && "hu.kz.domremote.appwidgets.SERVICE_RECONNECT".equals(intent.getAction())) {
			// Connecting blocks, so it runs on its own thread, as in onCreate.
			new Thread(new Runnable() {
				@Override
				public void run() {
					connectToHost(true);
				}
			}).start();
		}
		super.onStartCommand(intent, flags, startId);
		// START_STICKY lets the system restart the service after it is killed. The intent can then
		// be null, which is why both checks test it.
		return START_STICKY;
	}

	@Override
	public void onRebind(Intent intent) {
		// onUnbind returns true, so this is called for later binds and must count them in the same
		// way as onBind.
		clients++;
		Log.d("domRemote", "Service re-bind: " + clients);
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		clients++;
		Log.d("domRemote", "Service bind: " + clients);
		return serviceBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		clients--;
		if (clients < 0)
			clients = 0;
		Log.d("domRemote", "Service unbind: " + clients);
		// Returning true asks the system to call onRebind rather than onBind when clients bind
		// again.
		return true;
	}

	/**
	 * Reports status 1 to clients and widgets, then 0 or 2 depending on the result, and sends
	 * "PING" after a successful connect when asked. A client that cannot be reached (its process
	 * died) is skipped.
	 */
	private boolean connectToHost(boolean ping) {
		// Called from the binder's connect, the handler loop, onCreate and the reconnect intent.
		// On failure connstatus becomes 6 while the callbacks get event 0. The result of sending
		// "PING" is ignored. Any exception makes the result false.
		boolean result;

		try {
			connstatus = 1;
			for (IClientNotification cNotif : notifications) {
				try {
					cNotif.notifyEvent(1);
				} catch (RemoteException ex) {
				}
			}
			updateAppwidgetConnstatus(this);

			result = nManager.connectToHost();
			if (!result) {
				connstatus = 6;
				for (IClientNotification cNotif : notifications) {
					try {
						cNotif.notifyEvent(0);
					} catch (RemoteException ex) {
					}
				}
				updateAppwidgetConnstatus(this);
			} else {
				connstatus = 2;
				for (IClientNotification cNotif : notifications) {
					try {
						cNotif.notifyEvent(2);
					} catch (RemoteException ex) {
					}
				}
				updateAppwidgetConnstatus(this);
				if (ping)
					nManager.sendData("PING");
			}
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * Sends the current connstatus with UPDATE_CONNSTATUS to each widget provider that has placed
	 * instances, so callers must set connstatus before calling it.
	 */
	private void updateAppwidgetConnstatus(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), DomremoteWidget4.class.getName()));
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			Intent i = new Intent(context, DomremoteWidget4.class);
			i.setAction("hu.kz.domremote.appwidgets.UPDATE_CONNSTATUS");
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);
			i.putExtra("CONNSTATUS", connstatus);
			context.sendBroadcast(i);
		}
		int[] scrollableWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), DomremoteWidgetScrollable4x4.class.getName()));
		if (scrollableWidgetIds != null && scrollableWidgetIds.length > 0) {
			Intent scrollableIntent = new Intent(context, DomremoteWidgetScrollable4x4.class);
			scrollableIntent.setAction("hu.kz.domremote.appwidgets.UPDATE_CONNSTATUS");
			scrollableIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, scrollableWidgetIds);
			scrollableIntent.putExtra("CONNSTATUS", connstatus);
			context.sendBroadcast(scrollableIntent);
		}
	}
}
