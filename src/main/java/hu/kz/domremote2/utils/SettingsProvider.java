/*
 * Keeps per-profile app settings in Android SharedPreferences files named after the selected
 * profile's id, or "default" when none is selected. A process-wide singleton caches part of them
 * in fields. refreshSettings loads the cache, the field setters change only that cache, and the
 * typed get/store helpers read and write the selected profile's file directly. The static
 * exportAppConfiguration/importApplicationConfiguration pair moves every profile, with its
 * settings, devices and stations, through Jackson as JSON, using the XML stored in the preferences
 * as source and target. exportSettings/importSettings and exportProfiles/importProfiles use
 * hand-built XML strings for one profile's settings and for the profile list, and both imports end
 * by saving the profile list through Constants and selecting its first entry.
 */
package hu.kz.domremote2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.utils.impexp.AppExportConfiguration;
import hu.kz.domremote2.utils.impexp.Background;
import hu.kz.domremote2.utils.impexp.Glyph;
import hu.kz.domremote2.utils.impexp.Password;
import hu.kz.domremote2.utils.impexp.ProfileDevice;
import hu.kz.domremote2.utils.impexp.ProfileExport;
import hu.kz.domremote2.utils.impexp.ProfileSettings;
import hu.kz.domremote2.utils.impexp.ProfileStation;
import hu.kz.domremote2.utils.impexp.utils.BackgroundDeserializer;
import hu.kz.domremote2.utils.impexp.utils.BackgroundSerializer;
import hu.kz.domremote2.utils.impexp.utils.GlyphDeserializer;
import hu.kz.domremote2.utils.impexp.utils.GlyphSerializer;
import hu.kz.domremote2.utils.impexp.utils.PasswordDeserializer;
import hu.kz.domremote2.utils.impexp.utils.PasswordSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Its fields are a snapshot of the selected profile's preferences taken by refreshSettings. Field
 * setters do not write anything back, so a change made only through a setter is lost on the next
 * refreshSettings.
 */
public class SettingsProvider {
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static SettingsProvider instance;
    /**
     * Replaced on every getInstance call. Every preference lookup in the instance methods goes
     * through it.
     */
    private Context context;

    /**
     * Read from the preference key of the same name. Ports stay strings, as they are stored.
     */
    private String inet_ipaddr;
    private String inet_port;
    private String lan_ipaddr;
    private String lan_port;
    private String language;
    /**
     * Read from "devpass". Callers go through getDevpass, which falls back to tempPass when this
     * is empty.
     */
    private String devpass;


    private String city;
    private String state;
    private String country;
    private String tempsensor;
    private String ringtone;
    /**
     * These ints come from string preferences: reconnecttime from "reconnectinterval",
     * weatherinterval from "weatherupdateinterval", and the others from keys of their own name.
     */
    private int reconnecttime;
    private int serviceidletime;
    private int notraffictime;
    private int weatherinterval;

    private boolean usevibrate;
    private boolean usenotilights;

    /**
     * Held only in memory. No method here writes it to the preferences, and it is used only as the
     * getDevpass fallback.
     */
    private String tempPass;

    public boolean isUsevibrate() {
        return usevibrate;
    }

    /**
     * Like every field setter here, this changes only the cached value. Persist it separately
     * through storeBoolData/storeData if it must survive refreshSettings.
     */
    public void setUsevibrate(boolean usevibrate) {
        this.usevibrate = usevibrate;
    }

    public boolean isUsenotilights() {
        return usenotilights;
    }

    public void setUsenotilights(boolean usenotilights) {
        this.usenotilights = usenotilights;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public int getReconnecttime() {
        return reconnecttime;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getWeatherinterval() {
        return weatherinterval;
    }

    public void setWeatherinterval(int weatherinterval) {
        this.weatherinterval = weatherinterval;
    }

    public String getTempsensor() {
        return tempsensor;
    }

    public void setTempsensor(String tempsensor) {
        this.tempsensor = tempsensor;
    }

    public int getNotraffictime() {
        return notraffictime;
    }

    public void setNotraffictime(int notraffictime) {
        this.notraffictime = notraffictime;
    }

    public void setReconnecttime(int reconnecttime) {
        this.reconnecttime = reconnecttime;
    }

    public int getServiceidletime() {
        return serviceidletime;
    }

    public void setServiceidletime(int serviceidletime) {
        this.serviceidletime = serviceidletime;
    }

    /**
     * The first call builds the instance and loads the settings. Later calls only swap in the new
     * context, so the cached fields still hold what the last refreshSettings read, even if the
     * selected profile has changed since. Call refreshSettings after switching profiles.
     */
    public static SettingsProvider getInstance(Context context) {
        if (instance == null) instance = new SettingsProvider(context);
        instance.context = context;
        return instance;
    }

    /**
     * Loads the cache at once, so getters never see unset fields after getInstance.
     */
    private SettingsProvider(Context context) {
        this.context = context;
        refreshSettings();
    }

    public void refreshSettings() {
        // Falling back to "default" targets the same file that moveSettingsToDefaultProfile fills.
        final String profileId = Constants.getSelectedProfile(context) == null ? "default" : Constants.getSelectedProfile(context).getProfileId();
        final SharedPreferences sharedPreferences = context.getSharedPreferences(profileId, Context.MODE_PRIVATE);
        this.inet_ipaddr = sharedPreferences.getString("inet_ipaddr", "");
        this.inet_port = sharedPreferences.getString("inet_port", "17481");
        this.lan_ipaddr = sharedPreferences.getString("lan_ipaddr", "");
        this.lan_port = sharedPreferences.getString("lan_port", "17481");
        this.language = sharedPreferences.getString("language", "en");
        // These keys are stored as strings, and importApplicationConfiguration writes them that
        // way, so they are read with getString and parsed. A non-numeric value makes parseInt
        // throw here, leaving this and the later fields with their previous values. A key stored
        // through storeIntData would make getString throw ClassCastException.
        this.serviceidletime = Integer.parseInt(sharedPreferences.getString("serviceidletime", "10"));
        this.reconnecttime = Integer.parseInt(sharedPreferences.getString("reconnectinterval", "10"));
        this.notraffictime = Integer.parseInt(sharedPreferences.getString("notraffictime", "120"));
        this.weatherinterval = Integer.parseInt(sharedPreferences.getString("weatherupdateinterval", "1"));
        this.city = sharedPreferences.getString("city", "");
        this.state = sharedPreferences.getString("state", "");
        this.country = sharedPreferences.getString("country", "");
        this.tempsensor = sharedPreferences.getString("selectedtempsensor", "");
        this.usenotilights = sharedPreferences.getBoolean("noti_lights", false);
        this.usevibrate = sharedPreferences.getBoolean("noti_vibrate", false);
        this.ringtone = sharedPreferences.getString("noti_sound", "");
        this.devpass = sharedPreferences.getString("devpass", "");
    }

    /**
     * Writes synchronously with commit into the selected profile's file. With no selected profile
     * it only logs a warning. The cached fields are not updated; call refreshSettings to see the
     * change through the getters.
     */
    public void storeData(String key, String data) {
        if (Constants.getSelectedProfile(context) == null) {
            Log.w("domRemote", "Selected profile NULL!");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                Constants.getSelectedProfile(context).getProfileId(),
                Context.MODE_PRIVATE).edit();
        editor.putString(key, data);
        editor.commit();
    }

    /**
     * Same as storeData but stores an int. Keys that refreshSettings reads with getString must not
     * be written through this.
     */
    public void storeIntData(String key, int data) {
        if (Constants.getSelectedProfile(context) == null) {
            Log.w("domRemote", "Selected profile NULL!");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                Constants.getSelectedProfile(context).getProfileId(),
                Context.MODE_PRIVATE).edit();
        editor.putInt(key, data);
        editor.commit();
    }


    /**
     * Same pattern for booleans, such as "noti_lights" or "use_proxy", which refreshSettings and
     * importSettings treat as booleans.
     */
    public void storeBoolData(String key, boolean data) {
        if (Constants.getSelectedProfile(context) == null) {
            Log.w("domRemote", "Selected profile NULL!");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                Constants.getSelectedProfile(context).getProfileId(),
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    /**
     * Removing a key makes later reads return their defaults. For example, removing "lan_port"
     * makes refreshSettings fall back to "17481".
     */
    public void removeData(String key) {
        if (Constants.getSelectedProfile(context) == null) {
            Log.w("domRemote", "Selected profile NULL!");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.getSelectedProfile(context).getProfileId(), Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Returns "" both when no profile is selected and when the key is absent, so callers cannot
     * tell the two apart.
     */
    public String getData(String key) {
        if (Constants.getSelectedProfile(context) == null) return "";
        return context.getSharedPreferences(Constants.getSelectedProfile(context).getProfileId(), Context.MODE_PRIVATE).getString(key, "");
    }

    public String getData(String key, String defaultValue) {
        if (Constants.getSelectedProfile(context) == null) return defaultValue;
        return context.getSharedPreferences(Constants.getSelectedProfile(context).getProfileId(), Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Returns 0 when no profile is selected or the key is absent. Reading a key stored as a string
     * throws ClassCastException.
     */
    public int getIntData(String key) {
        if (Constants.getSelectedProfile(context) == null) return 0;
        return context.getSharedPreferences(Constants.getSelectedProfile(context).getProfileId(), Context.MODE_PRIVATE).getInt(key, 0);
    }

    public int getIntData(String key, int def) {
        if (Constants.getSelectedProfile(context) == null) return def;
        return context.getSharedPreferences(Constants.getSelectedProfile(context).getProfileId(), Context.MODE_PRIVATE).getInt(key, def);
    }

    /**
     * Delegates with 0f as the default, so an absent key and a stored 0 look the same.
     */
    public float getFloatData(String key) {
        return (getFloatData(key, 0f));
    }

    public float getFloatData(String key, float def) {
        if (Constants.getSelectedProfile(context) == null) return def;
        return context.getSharedPreferences(Constants.getSelectedProfile(context).getProfileId(), Context.MODE_PRIVATE).getFloat(key, def);
    }

    /**
     * Delegates with false as the default.
     */
    public boolean getBoolData(String key) {
        return (getBoolData(key, false));
    }

    public boolean getBoolData(String key, boolean def) {
        if (Constants.getSelectedProfile(context) == null) return def;
        return context.getSharedPreferences(Constants.getSelectedProfile(context).getProfileId(), Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public String getInet_ipaddr() {
        return inet_ipaddr;
    }

    public void setInet_ipaddr(String inet_ipaddr) {
        this.inet_ipaddr = inet_ipaddr;
    }

    public String getInet_port() {
        return inet_port;
    }

    public void setInet_port(String inet_port) {
        this.inet_port = inet_port;
    }

    public String getLan_ipaddr() {
        return lan_ipaddr;
    }

    public void setLan_ipaddr(String lan_ipaddr) {
        this.lan_ipaddr = lan_ipaddr;
    }

    public String getLan_port() {
        return lan_port;
    }

    public void setLan_port(String lan_port) {
        this.lan_port = lan_port;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * For each profile it gathers identity fields, the picture, the settings read by
     * ProfileSettings.fromPreferences, and devices and stations parsed from the XML strings under
     * "DEVICES" and "CUSTOM_STATIONS". It then writes everything as one JSON document to os. A
     * parse failure in one profile's devices or stations is only logged, and that profile is
     * exported without that list. IOExceptions from writing propagate.
     */
    public static void exportAppConfiguration(Context context, List<Profile> profileList, OutputStream os) throws UnsupportedEncodingException, IOException {
        AppExportConfiguration appExportConfiguration = new AppExportConfiguration();
        List<ProfileExport> profileExports = new ArrayList<>();

        // Loop over the profile list
        for (Profile profile : profileList) {
            ProfileExport profileExport = new ProfileExport();
            profileExports.add(profileExport);

            profileExport.setProfileId(profile.getProfileId());
            profileExport.setProfileName(profile.getProfileName());
            profileExport.setCity(profile.getProfileCity());
            profileExport.setCountry(profile.getProfileCountryCode());
            profileExport.setWifiName(profile.getAutoSelectWifiNetworkName());

            // Profile picture
            Background background = new Background();
            // The stored picture path goes in as the file data. How it ends up in the JSON is
            // decided by BackgroundSerializer. The file name is the last path segment, or "" when
            // the profile has no picture.
            background.setFileData(profile.getProfilePicture());
            // A Background is always set, even for a profile with no picture, which
            // importApplicationConfiguration relies on when it calls getPicture().getFileData().
            background.setFileName(!TextUtils.isEmpty(profile.getProfilePicture()) ? new File(profile.getProfilePicture()).getName() : "");
            profileExport.setPicture(background);

            // The file named by the profile id is the same one the instance helpers use while that
            // profile is selected.
            SharedPreferences sharedPreferences = context.getSharedPreferences(profile.getProfileId(), Context.MODE_PRIVATE);

            // Settings
            profileExport.setSettings(ProfileSettings.fromPreferences(sharedPreferences));

            // Devices
            String devices = sharedPreferences.getString("DEVICES", "");
            // DEVICES holds an XML document. Each element child of its root becomes one device
            // through Constants.importDeviceData, and its children are then applied to that device
            // by processNodes. Text and whitespace nodes are skipped by the ELEMENT_NODE check.
            if (!TextUtils.isEmpty(devices)) {
                List<DomintellDevice> deviceList = new ArrayList<DomintellDevice>();
                XMLHandler xmlH = new XMLHandler();
                try {
                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android.
                    xmlH.OpenStream(new ByteArrayInputStream(devices.getBytes()));
                    Element root = xmlH.getRootElement();
                    NodeList nl = root.getChildNodes();
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node n = nl.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            Element e = (Element) n;

                            DomintellDevice dev = Constants.importDeviceData(e);
                            Constants.processNodes(e.getChildNodes(), dev, 1, true);

                            deviceList.add(dev);
                        }
                    }
                    // Set only after the whole loop succeeds. An exception partway through
                    // discards the devices collected so far.
                    profileExport.setDevices(ProfileDevice.processDeviceList(deviceList));
                } catch (Exception e) {
                    Log.w("domRemote", e);
                }
            }

            // Stations: the user's own, which the import writes back as CUSTOM_STATIONS
            String stations = sharedPreferences.getString("CUSTOM_STATIONS", "");
            // Only user-saved stations are exported. Each element's freq and name attributes are
            // copied, and a missing attribute becomes "" because DOM getAttribute returns an empty
            // string for absent attributes.
            if (!TextUtils.isEmpty(stations)) {
                XMLHandler xmlH = new XMLHandler();
                try {
                    xmlH.OpenStream(new ByteArrayInputStream(stations.getBytes()));
                    Element root = xmlH.getRootElement();
                    NodeList nl = root.getChildNodes();
                    List<ProfileStation> stationList = new ArrayList<ProfileStation>();
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node n = nl.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            Element e = (Element) n;

                            ProfileStation s = new ProfileStation();
                            s.setFreq(e.getAttribute("freq"));
                            s.setName(e.getAttribute("name"));
                            stationList.add(s);
                        }
                    }
                    profileExport.setStations(stationList);
                } catch (Exception e) {
                    Log.w("domRemote", e);
                }
            }
        }

        // This setup is repeated in importApplicationConfiguration so that Background, Glyph and
        // Password go through the same custom serializers and deserializers in both directions.
        // WRITE_DATES_AS_TIMESTAMPS off makes any date values render as text rather than numbers.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        SimpleModule propertyRestoreMod = new SimpleModule()
                .addSerializer(Background.class, new BackgroundSerializer())
                .addSerializer(Glyph.class, new GlyphSerializer())
                .addSerializer(Password.class, new PasswordSerializer())

                .addDeserializer(Background.class, new BackgroundDeserializer())
                .addDeserializer(Password.class, new PasswordDeserializer())
                .addDeserializer(Glyph.class, new GlyphDeserializer())

                ;

        objectMapper.registerModules(propertyRestoreMod);

        appExportConfiguration.setProfiles(profileExports);
        // Written only after every profile has been collected, so nothing reaches os if building a
        // profile throws before this point.
        objectMapper.writeValue(os, appExportConfiguration);
    }

    /**
     * Reads the JSON written by exportAppConfiguration. For each exported profile it writes the
     * settings, devices and stations into the preference file named by its id. It then merges the
     * imported profiles with the existing ones, saves the list and reloads the state held by
     * Constants. When the document has no profiles list, nothing is written.
     */
    public static void importApplicationConfiguration(Context context, InputStream is) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        SimpleModule propertyRestoreMod = new SimpleModule()
                .addSerializer(Background.class, new BackgroundSerializer())
                .addSerializer(Glyph.class, new GlyphSerializer())
                .addSerializer(Password.class, new PasswordSerializer())

                .addDeserializer(Background.class, new BackgroundDeserializer())
                .addDeserializer(Password.class, new PasswordDeserializer())
                .addDeserializer(Glyph.class, new GlyphDeserializer())

                ;

        objectMapper.registerModules(propertyRestoreMod);
        // Malformed JSON throws here, before any preference file is touched.
        AppExportConfiguration configuration = objectMapper.readValue(is, AppExportConfiguration.class);

        if (configuration.getProfiles() != null) {
            // Restore profile settings
            List<Profile> restoredProfileList = new ArrayList<>();
            for (ProfileExport profileExport : configuration.getProfiles()) {
                // The editor only puts keys and never clears, so keys already in an existing
                // profile file that the export lacks keep their old values.
                SharedPreferences sharedPreferences = context.getSharedPreferences(profileExport.getProfileId(), Context.MODE_PRIVATE);
                Profile profile = new Profile();
                profile.setProfileId(profileExport.getProfileId());
                profile.setProfileName(profileExport.getProfileName());
                profile.setProfileCity(profileExport.getCity());
                profile.setProfileCountryCode(profileExport.getCountry());
                profile.setAutoSelectWifiNetworkName(profileExport.getWifiName());
                profile.setType(Profile.PROFILE);
                // Assumes every exported profile carries a picture object, which
                // exportAppConfiguration always sets.
                profile.setProfilePicture(profileExport.getPicture().getFileData());
                restoredProfileList.add(profile);

                // General settings
                ProfileSettings settings = profileExport.getSettings();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                try {
                    // Numeric settings are written back as strings so that refreshSettings can
                    // parse them. "devpass" is put twice in the same editor, and the later put
                    // wins: the exported password, or "" when the export has none.
                    editor.putString("inet_ipaddr", settings.getInet_ipaddr())
                            .putString("inet_port", settings.getInet_port())
                            .putString("lan_ipaddr", settings.getLan_ipaddr())
                            .putString("lan_port", settings.getLan_port())
                            .putString("language", settings.getLanguage())
                            .putString("serviceidletime", settings.getServiceidletime())
                            .putString("reconnectinterval", settings.getReconnecttime())
                            .putString("notraffictime", settings.getNotraffictime())
                            .putString("weatherupdateinterval", settings.getWeatherinterval())
                            .putString("city", settings.getCity())
                            .putString("state", settings.getState())
                            .putString("country", settings.getCountry())
                            .putString("selectedtempsensor", settings.getTempsensor())
                            .putBoolean("noti_lights", settings.isUsenotilights())
                            .putBoolean("noti_vibrate", settings.isUsevibrate())
                            .putString("noti_sound", settings.getRingtone())

                            .putString("home_ssid", settings.getHome_ssid())

                            .putBoolean("use_proxy", settings.isUse_proxy())
                            .putString("domintell_ip", settings.getDomintell_ip())
                            .putString("domintell_port", settings.getDomintell_port())
                            .putString("proxy_port", settings.getProxy_port())
                            .putBoolean("widget_header_visible", settings.isWidget_header_visible())
                            .putString("devpass", "")
                            .putFloat("ch_latitude", settings.getCh_lat())
                            .putFloat("ch_longitude", settings.getCh_lon())
                            .putString("distanceToHome", settings.getDistance_to_home())
                            .putString("comingHomeTriggerDevice", settings.getCh_device())
                            .putBoolean("override_roaming", settings.isOverride_roaming())

                            .putString("devpass", settings.getDevpass() != null ? settings.getDevpass().getPassword() : "")
                    ;
                    // apply writes asynchronously. The same editor then collects DEVICES and
                    // CUSTOM_STATIONS, which the apply in the finally block writes.
                    editor.apply();

                    // Devices
                    if (profileExport.getDevices() != null) {
                        // Rebuilds DEVICES in the layout exportAppConfiguration parses: an XML
                        // declaration, a devices root, and each device's getAsXml output indented
                        // by four spaces.
                        StringBuilder devicesString = new StringBuilder();
                        devicesString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
                        devicesString.append("<devices>\r\n");

                        List<DomintellDevice> deviceList = ProfileDevice.processProfileDeviceList(profileExport.getDevices());

                        // A null list from processProfileDeviceList yields a devices root with no
                        // children rather than an exception.
                        for (int i = 0; (deviceList != null && i < deviceList.size()); i++)
                            devicesString.append(deviceList.get(i).getAsXml("    "));
                        devicesString.append("</devices>\r\n");

                        editor.putString("DEVICES", devicesString.toString());
                    }

                    // Custom station list
                    if (profileExport.getStations() != null) {
                        // Stations are written as station elements with freq and name attributes
                        // under a root element, the shape the export loop reads back. Only the
                        // name passes through xmlEscape.
                        StringBuilder stationsString = new StringBuilder();
                        stationsString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
                        stationsString.append("<root>\r\n");

                        for (ProfileStation profileStation : profileExport.getStations()) {
                            stationsString.append("<station freq=\"" + profileStation.getFreq() + "\" name=\"" + DomintellDevice.xmlEscape(profileStation.getName()) + "\"/>");
                        }

                        stationsString.append("</root>\r\n");
                        editor.putString("CUSTOM_STATIONS", stationsString.toString());
                    }
                } finally {
                    // Runs even when building the device or station XML throws, so puts made
                    // before the failure are still written. The exception then leaves the method
                    // and skips the profile-list merge below.
                    editor.apply();
                }
            }

            // Merge profile lists
            List<Profile> originalProfileList = Constants.getProfiles(context);
            // Imported profiles win on matching ids, and existing profiles missing from the import
            // are appended after them. For example, imported [A, B] and existing [B, C] give [A, B
            // (imported), C].
            Map<String, Profile> profileMap = new HashMap<>();

            for (Profile restoredProfile : restoredProfileList) {
                profileMap.put(restoredProfile.getProfileId(), restoredProfile);
            }
            for (Profile profile : originalProfileList) {
                if (!profileMap.containsKey(profile.getProfileId()))
                    restoredProfileList.add(profile);
            }

            // After saving, the first entry of Constants.profileList is selected, and then
            // profiles, devices and custom stations are reloaded from storage.
            Constants.saveProfiles(context, restoredProfileList);
            Constants.setSelectedProfile(context, Constants.profileList.get(0));
            Constants.getProfiles(context);
            Constants.loadDevices(context);
            Constants.getCustomStations(context);
        }
    }

    /**
     * Builds the settings XML that importSettings reads. The connection, language, interval,
     * location and notification values come from the cached fields, so they reflect the last
     * refreshSettings plus any setter changes. The remaining values are read live from the
     * selected profile's file. The coming-home entries use the tags ch_lat, ch_lon, ch_disthome
     * and ch_device, which importSettings maps back to their preference keys. Only the settings
     * root is followed by a line break.
     */
    public String exportSettings() {
        final String endl = "\r\n";

        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        sb.append("<settings>" + endl);
        // settings
        sb.append("  <inet_ipaddr value=\"" + this.inet_ipaddr + "\"/>");
        sb.append("  <inet_port value=\"" + this.inet_port + "\"/>");
        sb.append("  <lan_ipaddr value=\"" + this.lan_ipaddr + "\"/>");
        sb.append("  <lan_port value=\"" + this.lan_port + "\"/>");
        sb.append("  <home_ssid value=\"" + getData("home_ssid") + "\"/>");
        sb.append("  <language value=\"" + this.language + "\"/>");

        sb.append("  <reconnectinterval value=\"" + this.reconnecttime + "\"/>");
        sb.append("  <serviceidletime value=\"" + this.serviceidletime + "\"/>");
        sb.append("  <notraffictime value=\"" + this.notraffictime + "\"/>");
        sb.append("  <weatherupdateinterval value=\"" + this.weatherinterval + "\"/>");
        sb.append("  <city value=\"" + this.city + "\"/>");
        sb.append("  <state value=\"" + this.state + "\"/>");
        sb.append("  <country value=\"" + this.country + "\"/>");
        sb.append("  <selectedtempsensor value=\"" + this.tempsensor + "\"/>");

        sb.append("  <noti_lights value=\"" + this.usenotilights + "\"/>");
        sb.append("  <noti_vibrate value=\"" + this.usevibrate + "\"/>");
        sb.append("  <noti_sound value=\"" + this.ringtone + "\"/>");

        sb.append("  <use_proxy value=\"" + getBoolData("use_proxy") + "\"/>");
        sb.append("  <domintell_ip value=\"" + getData("domintell_ip") + "\"/>");
        sb.append("  <domintell_port value=\"" + getData("domintell_port") + "\"/>");
        sb.append("  <proxy_port value=\"" + getData("proxy_port") + "\"/>");
        // Defaults to true when the key is absent, matching the default used by
        // moveSettingsToDefaultProfile.
        sb.append("  <widget_header_visible value=\"" + getBoolData("widget_header_visible", true) + "\"/>");
        sb.append("  <ch_lat value=\"" + getFloatData("ch_latitude", 0f) + "\"/>");
        sb.append("  <ch_lon value=\"" + getFloatData("ch_longitude", 0f) + "\"/>");
        sb.append("  <ch_disthome value=\"" + getData("distanceToHome", "0") + "\"/>");
        sb.append("  <ch_device value=\"" + getData("comingHomeTriggerDevice", "") + "\"/>");

        sb.append("  <override_roaming value=\"" + getBoolData("override_roaming") + "\"/>");

        sb.append("</settings>" + endl);
        return sb.toString();
    }

    /**
     * Copies settings from the app's default shared preferences into the "default" profile file,
     * which refreshSettings uses when no profile is selected. It applies the same defaults as
     * refreshSettings, such as "17481" for ports and "10" for the idle time. The coming-home
     * values are always reset to 0, 0, "50" and "", whatever the source holds. Existing keys in
     * the target are overwritten, and commit writes synchronously.
     */
    public static void moveSettingsToDefaultProfile(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("inet_ipaddr", settings.getString("inet_ipaddr", ""));
        editor.putString("inet_port", settings.getString("inet_port", "17481"));
        editor.putString("lan_ipaddr", settings.getString("lan_ipaddr", ""));
        editor.putString("lan_port", settings.getString("lan_port", "17481"));
        editor.putString("language", settings.getString("language", "en"));
        editor.putString("serviceidletime", settings.getString("serviceidletime", "10"));
        editor.putString("reconnectinterval", settings.getString("reconnectinterval", "10"));
        editor.putString("notraffictime", settings.getString("notraffictime", "120"));
        editor.putString("weatherupdateinterval", settings.getString("weatherupdateinterval", "1"));
        editor.putString("city", settings.getString("city", ""));
        editor.putString("state", settings.getString("state", ""));
        editor.putString("country", settings.getString("country", ""));
        editor.putString("selectedtempsensor", settings.getString("selectedtempsensor", ""));

        editor.putBoolean("noti_lights", settings.getBoolean("noti_lights", false));
        editor.putBoolean("noti_vibrate", settings.getBoolean("noti_vibrate", false));
        editor.putString("noti_sound", settings.getString("noti_sound", ""));
        editor.putString("home_ssid", settings.getString("home_ssid", ""));

        editor.putBoolean("use_proxy", settings.getBoolean("use_proxy", false));
        editor.putString("domintell_ip", settings.getString("domintell_ip", ""));
        editor.putString("domintell_port", settings.getString("domintell_port", "17481"));
        editor.putString("proxy_port", settings.getString("proxy_port", "5555"));
        editor.putBoolean("widget_header_visible", settings.getBoolean("widget_header_visible", true));
        editor.putString("devpass", settings.getString("devpass", ""));
        editor.putFloat("ch_latitude", 0f);
        editor.putFloat("ch_longitude", 0f);
        editor.putString("distanceToHome", "50");
        editor.putString("comingHomeTriggerDevice", "");
        editor.putBoolean("override_roaming", settings.getBoolean("override_roaming", false));
        editor.commit();
    }

    /**
     * Falls back to tempPass when devpass is null or empty. For example, devpass "" with tempPass
     * "abc" returns "abc". The result is null when devpass is empty and setTempPass was never
     * called.
     */
    public String getDevpass() {
        if (TextUtils.isEmpty(devpass)) {
            return (tempPass);
        } else {
            return (devpass);
        }
    }

    public void setDevpass(String devpass) {
        this.devpass = devpass;
    }

    public void setTempPass(String tempPass) {
        this.tempPass = tempPass;
    }

    /**
     * Each element's lowercased name becomes the preference key. Named boolean keys are parsed as
     * booleans, the coming-home tags are translated to their own keys, and everything else is
     * stored as the raw value string. A selected profile is required, since its id is read before
     * the try. The cached fields are not refreshed afterwards.
     */
    public void importSettings(String settingsXML) {
        if (settingsXML == null || settingsXML.equals(""))
            return;

        XMLHandler xmlH = new XMLHandler();
        SharedPreferences.Editor editor = context.getSharedPreferences(
                Constants.getSelectedProfile(context).getProfileId(),
                Context.MODE_PRIVATE).edit();
        try {
            xmlH.OpenStream(new ByteArrayInputStream(settingsXML.getBytes()));

            Element root = xmlH.getRootElement();
            NodeList nl = root.getChildNodes();

            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) n;
                    String nodeName = e.getNodeName();
                    // Any other element falls through to a string put. For example, a
                    // reconnectinterval element with value 15 stores "15" under
                    // "reconnectinterval", which refreshSettings later parses.
                    if (nodeName.equalsIgnoreCase("noti_lights") ||
                            nodeName.equalsIgnoreCase("noti_vibrate") ||
                            nodeName.equalsIgnoreCase("use_proxy") ||
                            nodeName.equalsIgnoreCase("widget_header_visible") ||
                            nodeName.equals("override_roaming")
                            ) {
                        try {
                            // Boolean.parseBoolean does not throw. It gives true only for "true"
                            // in any letter case, so a value like "yes" or a missing attribute
                            // stores false.
                            editor.putBoolean(nodeName.toLowerCase(), Boolean.parseBoolean(e.getAttribute("value")));
                        } catch (Exception ex) {
                            editor.putBoolean(nodeName.toLowerCase(), false);
                        }
                    } else if (nodeName.equalsIgnoreCase("ch_lat")) {
                        editor.putFloat("ch_latitude", getFloatAttrib(e, "value", 0f));
                    } else if (nodeName.equalsIgnoreCase("ch_lon")) {
                        editor.putFloat("ch_longitude", getFloatAttrib(e, "value", 0f));
                    } else if (nodeName.equalsIgnoreCase("ch_disthome")) {
                        // Parsed as an int with 30 as the fallback, then stored as a string. For
                        // example, "45" stores "45", while "4.5" or "" stores "30".
                        editor.putString("distanceToHome", Integer.toString(getIntAttrib(e, "value", 30)));
                    } else if (nodeName.equalsIgnoreCase("ch_device")) {
                        editor.putString("comingHomeTriggerDevice", e.getAttribute("value"));
                    } else
                        editor.putString(nodeName.toLowerCase(), e.getAttribute("value"));
                }
            }
        } catch (Exception e) {
            Log.d("domRemote", e.getMessage(), e);
        }
        // Committed after the catch, so elements processed before a parse error are still saved.
        editor.commit();
    }

    /**
     * Returns the default whenever parsing fails. For example, an empty or missing attribute gives
     * defaultValue, because getAttribute returns "".
     */
    private static int getIntAttrib(Element e, String attrName, int defaultValue) {
        int retInt = defaultValue;

        if (e.getAttribute(attrName) != null) {
            try {
                retInt = Integer.parseInt(e.getAttribute(attrName));
            } catch (Exception ex) {
            }
        }

        return (retInt);
    }

    /**
     * Same fallback rule for floats. For example, "47.5" gives 47.5f and "abc" gives defaultValue.
     */
    private static float getFloatAttrib(Element e, String attrName, float defaultValue) {
        float retVal = defaultValue;

        if (e.getAttribute(attrName) != null) {
            try {
                retVal = Float.parseFloat(e.getAttribute(attrName));
            } catch (Exception ex) {
            }
        }

        return (retVal);
    }

    private static boolean getBoolAttrib(Element e, String attrName, boolean defaultValue) {
        boolean retVal = defaultValue;

        if (e.getAttribute(attrName) != null) {
            try {
                retVal = new Boolean(e.getAttribute(attrName)).booleanValue();
            } catch (Exception ex) {
            }
        }

        return (retVal);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * keeps a sibling folder with a longer name from matching. For example, with folder /x/bg, the
     * file /x/bg2/a gives false and /x/bg/../a resolves to /x/a, also false, while /x/bg/a gives
     * true.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath + File.separator);
    }

    /**
     * Unlike the other getters, this has no null check, so it needs a selected profile.
     */
    public long getLongData(String name, long defaultValue) {
        return context.getSharedPreferences(
                Constants.getSelectedProfile(context).getProfileId(),
                Context.MODE_PRIVATE).getLong(name, defaultValue);
    }

    /**
     * Also needs a selected profile, and writes synchronously through commit.
     */
    public void storeLongData(String key, long value) {
        context.getSharedPreferences(Constants.getSelectedProfile(context).getProfileId(), Context.MODE_PRIVATE)
                .edit()
                .putLong(key, value)
                .commit();
    }

    /**
     * Writes one self-closing profile element per profile from Constants.getProfiles, each on its
     * own line. The picture file is embedded in the profile-pic attribute as "filename:" plus the
     * file name, then ";picdata:" plus the Base64 of its bytes. A missing path, a missing file or
     * a read error yields an empty profile-pic attribute.
     */
    public String exportProfiles() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        sb.append("<profiles>\r\n");

        for (Profile profile : Constants.getProfiles(context)) {
            sb.append("  <profile");
            sb.append(" profile-id=\"");
            sb.append(profile.getProfileId());
            sb.append("\"");
            sb.append(" name=\"");
            sb.append(DomintellDevice.xmlEscape(profile.getProfileName()));
            sb.append("\"");
            sb.append(" auto-wifi-name=\"");
            sb.append(DomintellDevice.xmlEscape(profile.getAutoSelectWifiNetworkName()));
            sb.append("\"");
            sb.append(" profile-city=\"");
            sb.append(DomintellDevice.xmlEscape(profile.getProfileCity()));
            sb.append("\"");
            sb.append(" profile-country=\"");
            sb.append(profile.getProfileCountryCode());
            sb.append("\"");

            boolean noPic = false;

            if (!TextUtils.isEmpty(profile.getProfilePicture())) {
                File picFile = new File(profile.getProfilePicture());
                if (picFile.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(picFile);
                        byte[] picdata = new byte[fis.available()];
                        fis.read(picdata);
                        fis.close();
                        sb.append(" profile-pic=\"");
                        sb.append("filename:");
                        sb.append(picFile.getName());
                        sb.append(";");
                        sb.append("picdata:");
                        sb.append(Base64.encodeBytes(picdata));
                        sb.append("\"");
                    } catch (Exception e) {
                        noPic = true;
                    }
                } else noPic = true;
            } else noPic = true;

            if (noPic) sb.append(" profile-pic=\"\"");

            sb.append("/>\r\n");
        }

        sb.append("</profiles>\r\n");
        return sb.toString();
    }

    /**
     * Parses the XML written by exportProfiles into Profile objects, writes each embedded picture
     * into the backgrounds folder on the SD card, and sorts the profiles by name. Only the
     * imported list is passed to saveProfiles, with no merge with existing profiles. It returns
     * false for empty input, a parse or file error, or a document with no profile elements, and
     * saves nothing in those cases.
     */
    public boolean importProfiles(String profileXml) {
        if (TextUtils.isEmpty(profileXml)) return false;

        List<Profile> profileList = new ArrayList<Profile>();
        XMLHandler xmlH = new XMLHandler();
        try {
            xmlH.OpenStream(new ByteArrayInputStream(profileXml.getBytes()));
            Element root = xmlH.getRootElement();
            NodeList nl = root.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) n;
                    Profile profile = new Profile();
                    profile.setProfileId(e.getAttribute("profile-id"));
                    // Reverses the XML escapes applied to the name by exportProfiles. The other
                    // attributes are taken as the parser returns them.
                    profile.setProfileName(
                            e.getAttribute("name")
                                    .replaceAll("&amp;", "&")
                                    .replaceAll("&quot;", "\"")
                                    .replaceAll("&apos;", "'")
                                    .replaceAll("&gt;", ">")
                                    .replaceAll("&lt;", "<"));
                    profile.setAutoSelectWifiNetworkName(e.getAttribute("auto-wifi-name"));
                    profile.setProfileCity(e.getAttribute("profile-city"));
                    profile.setProfileCountryCode(e.getAttribute("profile-country"));
                    String profilePic = e.getAttribute("profile-pic");
                    // For example, "filename:a.png;picdata:QUJD" splits into "filename:a.png" and
                    // "picdata:QUJD", giving the file name "a.png" and the Base64 data "QUJD".
                    // Base64 text contains no ';' or ':', so these splits keep it whole.
                    if (!TextUtils.isEmpty(profilePic) && profilePic.startsWith("filename:")) {
                        String[] picparts = profilePic.split(";");
                        String[] filename = picparts[0].split(":");
                        String picDir = SDCard.getSDCardPath() + "domRemote/backgrounds/";
                        new File(picDir).mkdirs();
                        File picFile = new File(picDir + filename[1]);
                        // A file name that resolves outside the backgrounds folder leaves the
                        // profile with no picture and writes nothing.
                        if (isInsideFolder(new File(picDir), picFile)) {
                            // An existing file with the same name is kept as it is and referenced,
                            // not overwritten with the imported data.
                            if (!picFile.exists()) {
                                String[] picdata = picparts[1].split(":");
                                byte[] picBytes = Base64.decode(picdata[1]);
                                FileOutputStream fos = new FileOutputStream(picFile);
                                fos.write(picBytes);
                                fos.close();
                            }
                            profile.setProfilePicture(picDir + filename[1]);
                        } else {
                            profile.setProfilePicture("");
                        }
                    } else {
                        profile.setProfilePicture("");
                    }

                    profileList.add(profile);
                }
            }
            Collections.sort(profileList, new Comparator<Profile>() {
                @Override
                public int compare(Profile lhs, Profile rhs) {
                    return lhs.getProfileName().compareTo(rhs.getProfileName());
                }
            });
        } catch (Exception e) {
            Log.w("domRemote", e);
            return false;
        }
        // Returning before saving keeps the current profile list when the document had no profile
        // elements.
        if (profileList.size() == 0) return false;

        Constants.saveProfiles(context, profileList);
        Constants.getProfiles(context);
        // Profiles are reloaded before selecting, so the selection is the first entry of
        // Constants.profileList as it stands after the reload.
        Constants.setSelectedProfile(context, Constants.profileList.get(0));

        return true;
    }
}
