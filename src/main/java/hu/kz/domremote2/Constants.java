package hu.kz.domremote2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.utils.KeyValidator;
import hu.kz.domremote2.utils.RadioStation;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.utils.XMLHandler;
import hu.kz.domremote2.views.Splash;
import hu.kz.domremote2.views.EntryPhoneControl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * State shared by the screens, the services and the widgets: the profiles and the selected one,
 * the device tree of the selected profile with its lookup maps, the module catalogue and the radio
 * station names, the connection state, and a few small helpers.
 *
 * Storage: the profile list and LAST_PROFILE live in the default preferences; DEVICES, MODULES,
 * STATIONS and CUSTOM_STATIONS live in the selected profile's own preferences file.
 */
public class Constants {

	private static final String TAG = "domRemote";

	private static final String KEY_PROFILES = "PROFILES";
	private static final String KEY_LAST_PROFILE = "LAST_PROFILE";
	private static final String KEY_DEVICES = "DEVICES";
	private static final String KEY_MODULES = "MODULES";
	private static final String KEY_STATIONS = "STATIONS";
	private static final String KEY_CUSTOM_STATIONS = "CUSTOM_STATIONS";
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";

	// Module types that count as switched or dimmed outputs for getActiveOutputCount.
	private static final Pattern OUTPUT_TYPES = Pattern.compile("DMV|BIR|B8[0-9]|BR[0-9]|TRP|DMR|SWITCH|DIM|D10|DIMMER|DAL");

	// Connection state. reason is set by NetworkManager: 1 session opened, 2 connecting or session
	// closed, 3 session timeout, 4 authentication failed, 5 exclusive session held by another
	// client, 6 no network or no selected profile.
	public static volatile int reason = 0;
	public static volatile boolean allowReconnect = true;
	// Charset name used for UDP payloads; it must be valid before updateCodepage runs.
	public static volatile String Codepage = "cp1252";
	// The last clock line ("h:mm d/m/yy") sent by the controller.
	public static volatile String lastTimeData = "";
	public static final int version = Build.VERSION.SDK_INT;

	// Profiles: profileList is the list that getProfiles returns and saveProfiles stores.
	public static List<Profile> profileList = null;
	private static volatile Profile selectedProfile = null;
	private static volatile boolean selectionKnown = false;
	private static final Object profileLock = new Object();

	// The device tree of the selected profile (null until loaded) and its lookup maps. The
	// deviceMap and memoMap keys are module type + raw address (+ "-" + channel), as the status
	// lines give them. The maps take null keys and values, so they are plain synchronized HashMaps.
	public static List<DomintellDevice> rootDevices = null;
	public static Map<String, ArrayList<DomintellDevice>> deviceMap = Collections.synchronizedMap(new HashMap<String, ArrayList<DomintellDevice>>());
	public static Map<String, DomintellDevice> deviceIdMap = Collections.synchronizedMap(new HashMap<String, DomintellDevice>());
	public static Map<String, ArrayList<DomintellDevice>> memoMap = Collections.synchronizedMap(new HashMap<String, ArrayList<DomintellDevice>>());
	public static Map<String, DomintellDevice> deviceLabelMap = Collections.synchronizedMap(new HashMap<String, DomintellDevice>());
	// The group whose children EditComponents edits; null means the root list.
	public static DomintellDevice actualParent = null;

	// Module catalogue read from the controller (APPINFO), and the station names keyed by
	// Float.toString(frequency).
	public static ArrayList<DomintellDevice> devicesAll = null;
	public static HashMap<String, ArrayList<DomintellDevice>> devicesbyCategory = null;
	public static HashMap<String, String> stationNames = new HashMap<String, String>();

	// Hand-over between screens.
	public static DomintellDevice deviceToEdit = null;
	public static DomintellDevice chooseModule = null;
	public static byte[] deviceToCopy = null;

	// Built-in glyphs: each entry name is the glyph key stored in a device. They must be bitmaps,
	// because the widget provider casts them to BitmapDrawable.
	private static final Object[] GLYPH_TABLE = {
		"ic_switch_up", R.drawable.ic_switch_up,
		"ic_pushbtn_off", R.drawable.ic_pushbtn_off,
		"ic_percent_100", R.drawable.ic_percent_100,
		"ic_led_red", R.drawable.ic_led_red,
		"ic_fan_on", R.drawable.ic_fan_on,
		"pic_temperature", R.drawable.pic_temperature,
		"pic_clock_tp", R.drawable.pic_clock_tp,
		"pic_amplifier_tp", R.drawable.pic_amplifier_tp,
		"pic_dmx_tp", R.drawable.pic_dmx_tp,
		"pic_webcam", R.drawable.pic_webcam,
	};
	public static final int[] glyphs = new int[GLYPH_TABLE.length / 2];
	public static final Map<String, Integer> glyphMap = new HashMap<String, Integer>();
	// Module type -> R.string id of its description; a type without an entry shows its code only.
	public static final Map<String, Integer> categoryNameMap = new HashMap<String, Integer>();
	// Decoded custom glyphs by path; a failed decode is cached as null.
	public static final Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	static {
		for (int i = 0; i < glyphs.length; i++) {
			glyphs[i] = (Integer) GLYPH_TABLE[2 * i + 1];
			glyphMap.put((String) GLYPH_TABLE[2 * i], glyphs[i]);
		}
		putCategory(R.string.r_switch, "BIR", "DMR", "DMV", "TRP");
		putCategory(R.string.r_dimmer, "DIM", "D10", "DAL");
		putCategory(R.string.r_rgbdmx, "DMX");
		putCategory(R.string.r_push, "I20", "PBL", "IS4", "IS8");
		putCategory(R.string.r_temp, "TE1", "TE2", "LC3", "LT2", "LT4", "T35", "TSB", "MBD", "TPR");
		putCategory(R.string.r_indicator, "LED", "DET");
		putCategory(R.string.type_shutter, "TRV", "TPV", "V24");
		putCategory(R.string.l_sw_category_fan, "FAN");
		putCategory(R.string.l_sw_category_camera, "CAM");
	}

	private static void putCategory(int resId, String... types) {
		for (String t : types)
			categoryNameMap.put(t, resId);
	}

	// ---------------------------------------------------------------- profiles

	/**
	 * Reads the stored profile list, makes it the profileList and returns that same mutable list.
	 * Never null; a missing or unreadable store gives an empty list.
	 */
	public static List<Profile> getProfiles(Context ctx) {
		ArrayList<Profile> list = readProfiles(ctx);
		profileList = list;
		return list;
	}

	// Only plain preferences here: SettingsProvider asks for the selected profile while it is
	// being created, so going through it would recurse.
	private static ArrayList<Profile> readProfiles(Context ctx) {
		ArrayList<Profile> list = new ArrayList<Profile>();
		Element root = parseXml(PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_PROFILES, ""));
		if (root == null)
			return list;
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			String id = e.getAttribute("profile-id");
			if (id.length() == 0)
				continue;
			Profile p = new Profile();
			p.setProfileId(id);
			p.setProfileName(e.getAttribute("name"));
			p.setAutoSelectWifiNetworkName(e.getAttribute("auto-wifi-name"));
			p.setProfileCity(e.getAttribute("profile-city"));
			p.setProfileCountryCode(e.getAttribute("profile-country"));
			p.setProfilePicture(e.getAttribute("profile-pic"));
			list.add(p);
		}
		return list;
	}

	/**
	 * Stores the profiles in the given order (their six text fields; the picture as a path) and
	 * makes them the profileList. Entries that are not real profiles are left out.
	 */
	public static void saveProfiles(Context ctx, List<Profile> profiles) {
		ArrayList<Profile> list = new ArrayList<Profile>();
		StringBuilder sb = new StringBuilder(XML_HEADER);
		sb.append("<profiles>\r\n");
		if (profiles != null) {
			for (Profile p : profiles) {
				if (p == null || p.getType() != Profile.PROFILE || p.getProfileId() == null || p.getProfileId().length() == 0)
					continue;
				sb.append("  <profile");
				appendAttr(sb, "profile-id", p.getProfileId());
				appendAttr(sb, "name", p.getProfileName());
				appendAttr(sb, "auto-wifi-name", p.getAutoSelectWifiNetworkName());
				appendAttr(sb, "profile-city", p.getProfileCity());
				appendAttr(sb, "profile-country", p.getProfileCountryCode());
				appendAttr(sb, "profile-pic", p.getProfilePicture());
				sb.append("/>\r\n");
				list.add(p);
			}
		}
		sb.append("</profiles>\r\n");
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(KEY_PROFILES, sb.toString()).commit();
		profileList = list;
	}

	/**
	 * The selected profile, or null when none is chosen. After a process restart the profile
	 * last selected (LAST_PROFILE) is taken once, so services and widgets started without Splash
	 * find it.
	 */
	public static Profile getSelectedProfile(Context ctx) {
		Profile p = selectedProfile;
		if (p == null && !selectionKnown && ctx != null) {
			synchronized (profileLock) {
				if (selectedProfile == null && !selectionKnown) {
					selectionKnown = true;
					String id = PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_LAST_PROFILE, null);
					if (id != null && id.length() > 0)
						selectedProfile = findProfile(ctx, id);
				}
				p = selectedProfile;
			}
		}
		return p;
	}

	/**
	 * Selects the profile (the same object is returned by getSelectedProfile) and remembers its id
	 * as LAST_PROFILE. Null clears the selection.
	 */
	public static void setSelectedProfile(Context ctx, Profile profile) {
		synchronized (profileLock) {
			selectedProfile = profile;
			selectionKnown = true;
		}
		if (profile != null && profile.getProfileId() != null && ctx != null)
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(KEY_LAST_PROFILE, profile.getProfileId()).apply();
	}

	/**
	 * The stored profile with this id, or null.
	 */
	public static Profile findProfile(Context ctx, String profileId) {
		if (profileId == null)
			return null;
		for (Profile p : readProfiles(ctx)) {
			if (profileId.equals(p.getProfileId()))
				return p;
		}
		return null;
	}

	// ---------------------------------------------------------------- device tree

	/**
	 * Loads the selected profile's device tree (DEVICES) into rootDevices and rebuilds the lookup
	 * maps. Devices stored without an id get one, and the tree is then saved once so the ids stay
	 * the same from then on. With no profile or no data the tree is empty; an unreadable document
	 * gives an empty tree and is left in storage as it is.
	 */
	public static synchronized void loadDevices(Context ctx) {
		ArrayList<DomintellDevice> roots = new ArrayList<DomintellDevice>();
		boolean idsAdded = false;
		try {
			if (getSelectedProfile(ctx) != null) {
				Element root = parseXml(SettingsProvider.getInstance(ctx).getData(KEY_DEVICES));
				if (root != null) {
					readDevices(root, roots);
					for (DomintellDevice d : roots)
						idsAdded |= fillMissingIds(d);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			roots = new ArrayList<DomintellDevice>();
			idsAdded = false;
		}
		rootDevices = roots;
		reindex();
		DomintellDevice parent = actualParent;
		if (parent != null)
			actualParent = parent.getId() != null ? deviceIdMap.get(parent.getId()) : null;
		if (stationNames == null || stationNames.isEmpty())
			loadStations(ctx);
		if (idsAdded)
			saveDevices(ctx);
	}

	/**
	 * Stores rootDevices as the selected profile's DEVICES (the form SettingsProvider writes too)
	 * and rebuilds the lookup maps from the tree, so removed devices drop out of them.
	 */
	public static synchronized void saveDevices(Context ctx) {
		List<DomintellDevice> roots = rootDevices;
		if (roots == null || getSelectedProfile(ctx) == null)
			return;
		String xml;
		try {
			xml = devicesToXml(roots);
		} catch (Exception e) {
			Log.w(TAG, e);
			return;
		}
		SettingsProvider.getInstance(ctx).storeData(KEY_DEVICES, xml);
		reindex();
	}

	/**
	 * A new device from the attributes of one device element (its child elements are left to
	 * processNodes). A missing attribute keeps the field's default.
	 */
	public static DomintellDevice importDeviceData(Element e) {
		DomintellDevice d = new DomintellDevice();
		String id = e.getAttribute("id");
		d.setId(id.length() == 0 || "null".equals(id) ? null : id);
		d.setDeviceType(attr(e, "type", ""));
		d.setDeviceAddr(attr(e, "address", ""));
		d.setDeviceDisplayType(intAttr(e, "display", d.getDeviceDisplayType()));
		d.setDeviceShutterType(intAttr(e, "shuttertype", d.getDeviceShutterType()));
		d.setDeviceName(attr(e, "name", ""));
		d.setMin(intAttr(e, "min", d.getMin()));
		d.setMax(intAttr(e, "max", d.getMax()));
		d.setGlyph(attr(e, "glyph", d.getGlyph()));
		d.setRoomPic(attr(e, "roompic", d.getRoomPic()));
		d.setLabel(attr(e, "label", ""));
		d.setCameraURL(attr(e, "cameraip", d.getCameraURL()));
		d.setAlertOnStatus(boolAttr(e, "alerton", d.isAlertOnStatus()));
		d.setAlertMsg(attr(e, "alertmsg", d.getAlertMsg()));
		d.setAlertvalue(intAttr(e, "alertvalue", d.getAlertvalue()));
		d.setReadonly(boolAttr(e, "readonly", d.isReadonly()));
		d.setNumseekbars(intAttr(e, "numseekbars", d.getNumseekbars()));
		d.setReference(attr(e, "reference", d.getReference()));
		d.setReferenceInverted(boolAttr(e, "referenceInverted", d.isReferenceInverted()));
		d.setChannelLbl1(attr(e, "channelLbl1", d.getChannelLbl1()));
		d.setChannelLbl2(attr(e, "channelLbl2", d.getChannelLbl2()));
		d.setChannelLbl3(attr(e, "channelLbl3", d.getChannelLbl3()));
		d.setChannelLbl4(attr(e, "channelLbl4", d.getChannelLbl4()));
		d.setChannelLbl5(attr(e, "channelLbl5", d.getChannelLbl5()));
		d.setChannelLbl6(attr(e, "channelLbl6", d.getChannelLbl6()));
		d.setChannelLbl7(attr(e, "channelLbl7", d.getChannelLbl7()));
		d.setChannelLbl8(attr(e, "channelLbl8", d.getChannelLbl8()));
		d.setAux1Sw(attr(e, "aux1Sw", d.getAux1Sw()));
		d.setAux2Sw(attr(e, "aux2Sw", d.getAux2Sw()));
		d.setAux3Sw(attr(e, "aux3Sw", d.getAux3Sw()));
		d.setAux4Sw(attr(e, "aux4Sw", d.getAux4Sw()));
		d.setAux1Lbl(attr(e, "aux1Lbl", d.getAux1Lbl()));
		d.setAux2Lbl(attr(e, "aux2Lbl", d.getAux2Lbl()));
		d.setAux3Lbl(attr(e, "aux3Lbl", d.getAux3Lbl()));
		d.setAux4Lbl(attr(e, "aux4Lbl", d.getAux4Lbl()));
		d.setSwitchPicture(attr(e, "switchpic", d.getSwitchPicture()));
		d.setRedChannel(intAttr(e, "redchannel", d.getRedChannel()));
		d.setGreenChannel(intAttr(e, "greenchannel", d.getGreenChannel()));
		d.setBlueChannel(intAttr(e, "bluechannel", d.getBlueChannel()));
		d.setEntryPhoneRingTone(attr(e, "entryphoneringtone", d.getEntryPhoneRingTone()));
		d.setOpenDoorControl(attr(e, "opendoorcontrol", d.getOpenDoorControl()));
		d.setCameraType(intAttr(e, "cameratype", d.getCameraType()));
		d.setJpegURL(attr(e, "jpegurl", d.getJpegURL()));
		return d;
	}

	/**
	 * Adds the device elements among nodes as children of parent, recursively. The devices are
	 * not put into the lookup maps here (detached or not): loadDevices indexes its tree itself.
	 */
	public static void processNodes(NodeList nodes, DomintellDevice parent, int level, boolean detached) {
		if (nodes == null || parent == null)
			return;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element el = (Element) n;
			DomintellDevice child = importDeviceData(el);
			child.setParent(parent);
			parent.getChildDevices().add(child);
			processNodes(el.getChildNodes(), child, level + 1, detached);
		}
	}

	public static String generateId() {
		return UUID.randomUUID().toString();
	}

	private static void readDevices(Element root, List<DomintellDevice> into) {
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			DomintellDevice dev = importDeviceData(e);
			processNodes(e.getChildNodes(), dev, 1, false);
			into.add(dev);
		}
	}

	private static String devicesToXml(List<DomintellDevice> devices) {
		StringBuilder b = new StringBuilder(XML_HEADER);
		b.append("<devices>\r\n");
		for (DomintellDevice d : devices.toArray(new DomintellDevice[0])) {
			if (d == null || "CREATE".equals(d.getDeviceType()))
				continue;
			b.append(d.getAsXml("    "));
		}
		b.append("</devices>\r\n");
		return b.toString();
	}

	private static boolean fillMissingIds(DomintellDevice d) {
		boolean added = false;
		if (d.getId() == null || d.getId().length() == 0) {
			d.setId(generateId());
			added = true;
		}
		for (DomintellDevice c : d.getChildDevices())
			added |= fillMissingIds(c);
		return added;
	}

	// Builds fresh maps from rootDevices and swaps them in, so readers never see a half-built map.
	private static void reindex() {
		Map<String, ArrayList<DomintellDevice>> byKey = new HashMap<String, ArrayList<DomintellDevice>>();
		Map<String, DomintellDevice> byId = new HashMap<String, DomintellDevice>();
		Map<String, ArrayList<DomintellDevice>> memos = new HashMap<String, ArrayList<DomintellDevice>>();
		Map<String, DomintellDevice> byLabel = new HashMap<String, DomintellDevice>();
		List<DomintellDevice> roots = rootDevices;
		if (roots != null) {
			for (DomintellDevice d : roots.toArray(new DomintellDevice[0]))
				index(d, byKey, byId, memos, byLabel);
		}
		deviceMap = Collections.synchronizedMap(byKey);
		deviceIdMap = Collections.synchronizedMap(byId);
		memoMap = Collections.synchronizedMap(memos);
		deviceLabelMap = Collections.synchronizedMap(byLabel);
	}

	private static void index(DomintellDevice d, Map<String, ArrayList<DomintellDevice>> byKey, Map<String, DomintellDevice> byId,
			Map<String, ArrayList<DomintellDevice>> memos, Map<String, DomintellDevice> byLabel) {
		if (d == null)
			return;
		String type = d.getDeviceType();
		addToList(byKey, type + d.getDeviceAddr(), d);
		if (d.getId() != null)
			byId.put(d.getId(), d);
		if (("MEM".equals(type) || "SFE".equals(type)) && !isEmpty(d.getReference()))
			addToList(memos, d.getReference(), d);
		if (!"CUSTOM".equalsIgnoreCase(type) && d.getLabel() != null)
			byLabel.put(removeSpaces(d.getLabel()), d);
		if (d.getChildDevices() != null) {
			for (DomintellDevice c : d.getChildDevices())
				index(c, byKey, byId, memos, byLabel);
		}
	}

	private static void addToList(Map<String, ArrayList<DomintellDevice>> map, String key, DomintellDevice d) {
		ArrayList<DomintellDevice> list = map.get(key);
		if (list == null) {
			list = new ArrayList<DomintellDevice>();
			map.put(key, list);
		}
		list.add(d);
	}

	// ---------------------------------------------------------------- module catalogue, stations

	/**
	 * Loads the selected profile's module catalogue (MODULES) into devicesAll and
	 * devicesbyCategory (never null afterwards) and the station names (STATIONS), when stored.
	 */
	public static void loadModuleDevices(Context ctx) {
		ArrayList<DomintellDevice> all = new ArrayList<DomintellDevice>();
		HashMap<String, ArrayList<DomintellDevice>> byCategory = new HashMap<String, ArrayList<DomintellDevice>>();
		try {
			if (getSelectedProfile(ctx) != null) {
				Element root = parseXml(SettingsProvider.getInstance(ctx).getData(KEY_MODULES));
				ArrayList<DomintellDevice> read = new ArrayList<DomintellDevice>();
				if (root != null)
					readDevices(root, read);
				for (DomintellDevice d : read) {
					// entries without a module type come from an older store format
					if (d.getDeviceType().length() == 0)
						continue;
					all.add(d);
					ArrayList<DomintellDevice> list = byCategory.get(d.getDeviceType());
					if (list == null) {
						list = new ArrayList<DomintellDevice>();
						byCategory.put(d.getDeviceType(), list);
					}
					list.add(d);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			all = new ArrayList<DomintellDevice>();
			byCategory = new HashMap<String, ArrayList<DomintellDevice>>();
		}
		devicesbyCategory = byCategory;
		devicesAll = all;
		loadStations(ctx);
	}

	/**
	 * Stores devicesAll as the selected profile's MODULES and stationNames as its STATIONS.
	 */
	public static void saveModuleDevices(Context ctx) {
		ArrayList<DomintellDevice> all = devicesAll;
		if (all == null || getSelectedProfile(ctx) == null)
			return;
		try {
			String modules = devicesToXml(all);
			StringBuilder sb = new StringBuilder(XML_HEADER);
			sb.append("<stations>\r\n");
			HashMap<String, String> names = stationNames;
			if (names != null) {
				for (Map.Entry<String, String> en : new HashMap<String, String>(names).entrySet()) {
					sb.append("  <station");
					appendAttr(sb, "freq", en.getKey());
					appendAttr(sb, "name", en.getValue());
					sb.append("/>\r\n");
				}
			}
			sb.append("</stations>\r\n");
			SettingsProvider sp = SettingsProvider.getInstance(ctx);
			sp.storeData(KEY_MODULES, modules);
			sp.storeData(KEY_STATIONS, sb.toString());
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	// Replaces stationNames with the stored STATIONS, but only when some are stored.
	private static void loadStations(Context ctx) {
		try {
			if (getSelectedProfile(ctx) == null)
				return;
			Element root = parseXml(SettingsProvider.getInstance(ctx).getData(KEY_STATIONS));
			if (root == null)
				return;
			HashMap<String, String> names = new HashMap<String, String>();
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element e = (Element) n;
				try {
					names.put(Float.toString(Float.parseFloat(e.getAttribute("freq").trim())), e.getAttribute("name"));
				} catch (NumberFormatException ex) {
					// skip a bad entry
				}
			}
			if (!names.isEmpty())
				stationNames = names;
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * The user's own stations of the selected profile (CUSTOM_STATIONS), as custom tuner (A5)
	 * stations. Never null.
	 */
	public static List<RadioStation> getCustomStations(Context ctx) {
		ArrayList<RadioStation> list = new ArrayList<RadioStation>();
		try {
			if (getSelectedProfile(ctx) == null)
				return list;
			Element root = parseXml(SettingsProvider.getInstance(ctx).getData(KEY_CUSTOM_STATIONS));
			if (root == null)
				return list;
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element e = (Element) n;
				try {
					float freq = Float.parseFloat(e.getAttribute("freq").trim());
					list.add(new RadioStation(freq, e.getAttribute("name"), RadioStation.CUSTOM_STATION, "A5"));
				} catch (NumberFormatException ex) {
					// skip a bad entry
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return list;
	}

	public static void saveCustomStations(Context ctx, List<RadioStation> stations) {
		if (stations == null || getSelectedProfile(ctx) == null)
			return;
		StringBuilder sb = new StringBuilder(XML_HEADER);
		sb.append("<root>\r\n");
		for (RadioStation s : stations) {
			if (s == null)
				continue;
			sb.append("<station");
			appendAttr(sb, "freq", Float.toString(s.getFreq()));
			appendAttr(sb, "name", s.getName());
			sb.append("/>\r\n");
		}
		sb.append("</root>\r\n");
		SettingsProvider.getInstance(ctx).storeData(KEY_CUSTOM_STATIONS, sb.toString());
	}

	// ---------------------------------------------------------------- live status

	/**
	 * The devices of the tree that use this module channel, or null.
	 */
	public static ArrayList<DomintellDevice> getDevByTypeAddr(String typeAddr) {
		return deviceMap.get(typeAddr);
	}

	/**
	 * The MEM/SFE devices that mirror this module channel, or null.
	 */
	public static ArrayList<DomintellDevice> getMemoByReference(String reference) {
		return memoMap.get(reference);
	}

	/**
	 * Sets the value on the devices at this key that show it: those with the default display
	 * type whose module type matches typePattern, and those whose display type is in
	 * displayTypes. Returns true when a device took the value.
	 */
	public static boolean setDevValue(Context ctx, String typeAddr, int value, String typePattern, int[] displayTypes) {
		ArrayList<DomintellDevice> list = deviceMap.get(typeAddr);
		if (list == null)
			return false;
		boolean updated = false;
		for (DomintellDevice d : list.toArray(new DomintellDevice[0])) {
			if (d == null)
				continue;
			int display = d.getDeviceDisplayType();
			boolean byType = display == 0 && typePattern != null && d.getDeviceType() != null
					&& Pattern.matches(typePattern, d.getDeviceType());
			if (byType || contains(displayTypes, display)) {
				// an entry phone (display type 9) rings when its module goes on: its screen opens and rings
				if (display == 9 && value == 1 && d.getValue() != 1 && ctx != null)
					ctx.startActivity(new Intent(ctx, EntryPhoneControl.class).putExtra("DEVICEID", d.getId()).putExtra("PLAYSOUND", true)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				// an alert set in EditDevice notifies when the module comes into the watched state
				if (d.isAlertOnStatus() && value == d.getAlertvalue() && d.getValue() != value && ctx != null)
					notifyAlert(ctx, d);
				d.setValue(value);
				updated = true;
			}
		}
		return updated;
	}

	/**
	 * Shows the device's alert message, with the sound, light and vibration of the noti_* settings.
	 * A channel keeps these once made, so each combination of them has its own channel.
	 */
	private static void notifyAlert(Context ctx, DomintellDevice d) {
		SettingsProvider sp = SettingsProvider.getInstance(ctx);
		String ringtone = sp.getRingtone() == null ? "" : sp.getRingtone();
		android.net.Uri sound = ringtone.length() > 0 ? android.net.Uri.parse(ringtone) : null;
		String channel = "alerts" + (sp.isUsevibrate() ? "V" : "") + (sp.isUsenotilights() ? "L" : "") + ringtone.hashCode();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel c = new NotificationChannel(channel, ctx.getString(R.string.pref_notification), NotificationManager.IMPORTANCE_HIGH);
			c.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			c.enableVibration(sp.isUsevibrate());
			c.enableLights(sp.isUsenotilights());
			nm.createNotificationChannel(c);
		}
		// before Android 8 the notification itself carries them
		NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(d.getLabel()).setContentText(d.getAlertMsg()).setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH).setSound(sound)
				.setDefaults((sp.isUsevibrate() ? Notification.DEFAULT_VIBRATE : 0) | (sp.isUsenotilights() ? Notification.DEFAULT_LIGHTS : 0))
				.setContentIntent(PendingIntent.getActivity(ctx, 0, new Intent(ctx, Splash.class), PendingIntent.FLAG_IMMUTABLE));
		nm.notify(d.getId() == null ? 0 : d.getId().hashCode(), b.build());
	}

	/**
	 * Sets the value on every device at this key (shutter channels). Returns true when there is
	 * any.
	 */
	public static boolean setDevValue(Context ctx, String typeAddr, int value) {
		return setAll(deviceMap.get(typeAddr), value);
	}

	/**
	 * Sets the raw value on the MEM/SFE devices that reference this module channel; inversion is
	 * applied when they are drawn. Returns true when there are any.
	 */
	public static boolean updateMemoReferences(String typeAddr, int value) {
		return setAll(memoMap.get(typeAddr), value);
	}

	/** Sets the value on every device of the list; true when there is any. */
	private static boolean setAll(ArrayList<DomintellDevice> list, int value) {
		if (list == null)
			return false;
		boolean updated = false;
		for (DomintellDevice d : list.toArray(new DomintellDevice[0])) {
			if (d != null) {
				d.setValue(value);
				updated = true;
			}
		}
		return updated;
	}

	/**
	 * How many devices below this one (at any depth) are switched or dimmed outputs that are on.
	 */
	public static int getActiveOutputCount(DomintellDevice group) {
		if (group == null || group.getChildDevices() == null)
			return 0;
		int count = 0;
		for (DomintellDevice d : group.getChildDevices().toArray(new DomintellDevice[0])) {
			if (d == null)
				continue;
			if (d.getValue() > 0 && isOutput(d))
				count++;
			count += getActiveOutputCount(d);
		}
		return count;
	}

	private static boolean isOutput(DomintellDevice d) {
		switch (d.getDeviceDisplayType()) {
		case 0:
			return d.getDeviceType() != null && OUTPUT_TYPES.matcher(d.getDeviceType()).matches();
		case 1:
		case 4:
			return true;
		default:
			return false;
		}
	}

	private static boolean contains(int[] values, int v) {
		if (values == null)
			return false;
		for (int x : values) {
			if (x == v)
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Picks the charset for UDP payloads: the Windows code page of the language's script, or
	 * UTF-8 for a secure WebSocket installation.
	 */
	public static void updateCodepage(String language, boolean useWss) {
		if (useWss) {
			Codepage = "UTF-8";
			return;
		}
		String lang = language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
		if (Pattern.matches("hu|cs|sk|pl|sl|hr|ro|bs|sq", lang))
			Codepage = "cp1250";
		else if (Pattern.matches("ru|uk|bg|be|mk|sr", lang))
			Codepage = "cp1251";
		else if (lang.equals("el"))
			Codepage = "cp1253";
		else if (lang.equals("tr"))
			Codepage = "cp1254";
		else if (Pattern.matches("et|lv|lt", lang))
			Codepage = "cp1257";
		else
			Codepage = "cp1252";
	}

	/**
	 * The module address for display: the space-padded hex serial as a decimal number, with the
	 * channel suffix kept ("   12A-1" gives "298-1"). Anything else is shown trimmed.
	 */
	public static String convertDeviceAddr(String addr) {
		if (addr == null)
			return "";
		String a = addr.trim();
		String serial = a;
		String channel = "";
		int dash = a.indexOf('-');
		if (dash >= 0) {
			serial = a.substring(0, dash).trim();
			channel = a.substring(dash);
		}
		if (serial.length() == 0)
			return a;
		try {
			return Long.toString(Long.parseLong(serial, 16)) + channel;
		} catch (NumberFormatException e) {
			return a;
		}
	}

	public static String removeSpaces(String s) {
		if (s == null)
			return "";
		return s.replaceAll("\\s", "");
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static void copyFile(String src, String dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * A copy of the bitmap with rounded corners.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		float radius = Math.min(w, h) / 8f;
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return out;
	}

	/**
	 * An identifier of this handset that the user can quote (ANDROID_ID); never null.
	 */
	public static String getDeviceSerial(Context ctx) {
		String id = null;
		try {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return id == null ? "" : id;
	}

	/** Shows the message on the main thread, for the services' worker threads that have no looper. */
	public static void showToast(final Context ctx, final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Reports whether the stored licence key (LK, else the older LKO) passes KeyValidator. It only
	 * reads; the screens check the key themselves where it matters.
	 */
	public static boolean isValidApplication(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		String key = pref.getString("LK", "");
		if (isEmpty(key))
			key = pref.getString("LKO", "");
		if (isEmpty(key)) {
			Log.d(TAG, "no licence key");
			return false;
		}
		try {
			KeyValidator.Status status = KeyValidator.PKV_CheckKey(key);
			Log.d(TAG, "licence key: " + status);
			return status == KeyValidator.Status.KEY_GOOD;
		} catch (Exception e) {
			Log.w(TAG, e);
			return false;
		}
	}

	// ---------------------------------------------------------------- XML

	// The root element of a stored document, or null when it is empty or cannot be read.
	private static Element parseXml(String xml) {
		if (isEmpty(xml))
			return null;
		try {
			XMLHandler xmlH = new XMLHandler();
			xmlH.OpenStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			return xmlH.getRootElement();
		} catch (Exception e) {
			Log.w(TAG, "stored XML could not be read", e);
			return null;
		}
	}

	private static void appendAttr(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(escapeXml(value)).append('"');
	}

	private static String escapeXml(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String attr(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	private static int intAttr(Element e, String name, int def) {
		if (!e.hasAttribute(name))
			return def;
		try {
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	private static boolean boolAttr(Element e, String name, boolean def) {
		return e.hasAttribute(name) ? Boolean.parseBoolean(e.getAttribute(name).trim()) : def;
	}
}
