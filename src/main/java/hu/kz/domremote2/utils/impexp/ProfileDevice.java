/*
 * Holds a Jackson-serializable snapshot of one device, and of its child devices, for profile
 * import and export, and converts it to and from DomintellDevice. fromDomintellDevice copies the
 * scalar fields and wraps the glyph, the room picture and the two camera URLs in Glyph, Background
 * and Url objects. It then recurses into the children through processDeviceList, and
 * fromProfileDevice reverses this through processProfileDeviceList. Glyph, roomPic and password
 * pass through their own Jackson serializer and deserializer pairs instead of default bean
 * handling. Objects built by fromDomintellDevice always carry non-null wrapper objects, which
 * fromProfileDevice dereferences without checks.
 */
package hu.kz.domremote2.utils.impexp;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.objects.DomintellDevice;
import hu.kz.domremote2.utils.impexp.utils.BackgroundDeserializer;
import hu.kz.domremote2.utils.impexp.utils.BackgroundSerializer;
import hu.kz.domremote2.utils.impexp.utils.GlyphDeserializer;
import hu.kz.domremote2.utils.impexp.utils.GlyphSerializer;
import hu.kz.domremote2.utils.impexp.utils.PasswordDeserializer;
import hu.kz.domremote2.utils.impexp.utils.PasswordSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Jackson reads and writes the private fields through the getter and setter pairs below. It
 * creates instances through the implicit no-argument constructor, which the two factory methods
 * also use.
 */
public class ProfileDevice {
    private String id;
    private String deviceType;  
    private String deviceAddr;
    private int deviceDisplayType = 0;
    private int deviceShutterType;
    private String deviceName;
    private int min;
    private int max;
    /**
     * Neither conversion method reads or writes this value, so it survives JSON serialization but
     * not a round trip through DomintellDevice.
     */
    private int value;
    /**
     * Holds either a built-in glyph key or a file reference made of category, file name and path.
     * When both are set, fromProfileDevice uses only the built-in key.
     */
    @JsonSerialize(using = GlyphSerializer.class)
    @JsonDeserialize(using = GlyphDeserializer.class)
    private Glyph glyph;
    /**
     * fromDomintellDevice fills this only when the source path names a file that exists on disk.
     * Otherwise an empty Background is stored, and fromProfileDevice passes its file data straight
     * to the device unchanged.
     */
    @JsonSerialize(using = BackgroundSerializer.class)
    @JsonDeserialize(using = BackgroundDeserializer.class)
    private Background roomPic;
    private String label;
    private String reference;
    private boolean referenceInverted;
    private String switchPicture;
    /**
     * This is wrapped in Url rather than kept as a plain String. fromDomintellDevice always
     * creates the wrapper, even when the device has no camera URL, so the wrapper is non-null
     * while the string inside it may be empty.
     */
    private Url cameraurl;
	/**
	 * Follows the same wrapping rule as cameraurl: the wrapper is always present after
	 * fromDomintellDevice.
	 */
	private Url jpegURL;
	private int cameraType;
	private String channelLbl1;
    private String channelLbl2;
    private String channelLbl3;
    private String channelLbl4;
    private String channelLbl5;
    private String channelLbl6;
    private String channelLbl7;
    private String channelLbl8;
    private String aux1Sw;
    private String aux1Lbl;
    private String aux2Sw;
    private String aux2Lbl;
    private String aux3Sw;
    private String aux3Lbl;
    private String aux4Sw;
    private String aux4Lbl;
    private String entryPhoneRingTone;
    private String openDoorControl;
    private boolean alertOnStatus;
    private String alertMsg;
    private int alertvalue;
    private int numseekbars = 0;
    private boolean readonly = false;
    private int redChannel;
    private int greenChannel;
    private int blueChannel;
    /**
     * Neither fromDomintellDevice nor fromProfileDevice touches this field or any field below it
     * up to speed, password and the connection fields included. These values travel only through
     * JSON serialization of this bean.
     */
    private String time;
    private String date;
    private int days;
    private String setpoint;
    private String currtemp;
    private String mode;
    private String regulationmode;
    private String regsetpoint;
    private String regcurrtemp;
    private String currentOperation;
    /**
     * Its own serializer pair decides the JSON form, so the default bean form of Password is not
     * used.
     */
    @JsonSerialize(using = PasswordSerializer.class)
    @JsonDeserialize(using = PasswordDeserializer.class)
    private Password password;
    private String protocol;
    private String username;
    private int manual;
    private int cooling;
    private int speed;

    /**
     * Starts as an empty list, so a freshly built device has no children instead of null.
     * setChildDevices can still put null here, which processProfileDeviceList treats the same as
     * no children.
     */
    private List<ProfileDevice> childDevices = new ArrayList<>();
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAlertOnStatus() {
        return alertOnStatus;
    }

    public void setAlertOnStatus(boolean alertOnStatus) {
        this.alertOnStatus = alertOnStatus;
    }

    public String getAlertMsg() {
        return alertMsg;
    }

    public void setAlertMsg(String alertMsg) {
        this.alertMsg = alertMsg;
    }

    public int getAlertvalue() {
        return alertvalue;
    }

    public void setAlertvalue(int alertvalue) {
        this.alertvalue = alertvalue;
    }

    public int getNumseekbars() {
        return numseekbars;
    }

    public void setNumseekbars(int numseekbars) {
        this.numseekbars = numseekbars;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceDisplayType() {
        return deviceDisplayType;
    }

    public void setDeviceDisplayType(int deviceDisplayType) {
        this.deviceDisplayType = deviceDisplayType;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Glyph getGlyph() {
        return glyph;
    }

    public void setGlyph(Glyph glyph) {
        this.glyph = glyph;
    }

    public Background getRoomPic() {
        return roomPic;
    }

    public void setRoomPic(Background roomPic) {
        this.roomPic = roomPic;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isReferenceInverted() {
        return referenceInverted;
    }

    public void setReferenceInverted(boolean referenceInverted) {
        this.referenceInverted = referenceInverted;
    }

    public String getSwitchPicture() {
        return switchPicture;
    }

    public void setSwitchPicture(String switchPicture) {
        this.switchPicture = switchPicture;
    }

    public String getChannelLbl1() {
        return channelLbl1;
    }

    public void setChannelLbl1(String channelLbl1) {
        this.channelLbl1 = channelLbl1;
    }

    public String getChannelLbl2() {
        return channelLbl2;
    }

    public void setChannelLbl2(String channelLbl2) {
        this.channelLbl2 = channelLbl2;
    }

    public String getChannelLbl3() {
        return channelLbl3;
    }

    public void setChannelLbl3(String channelLbl3) {
        this.channelLbl3 = channelLbl3;
    }

    public String getChannelLbl4() {
        return channelLbl4;
    }

    public void setChannelLbl4(String channelLbl4) {
        this.channelLbl4 = channelLbl4;
    }

    public String getChannelLbl5() {
        return channelLbl5;
    }

    public void setChannelLbl5(String channelLbl5) {
        this.channelLbl5 = channelLbl5;
    }

    public String getChannelLbl6() {
        return channelLbl6;
    }

    public void setChannelLbl6(String channelLbl6) {
        this.channelLbl6 = channelLbl6;
    }

    public String getChannelLbl7() {
        return channelLbl7;
    }

    public void setChannelLbl7(String channelLbl7) {
        this.channelLbl7 = channelLbl7;
    }

    public String getChannelLbl8() {
        return channelLbl8;
    }

    public void setChannelLbl8(String channelLbl8) {
        this.channelLbl8 = channelLbl8;
    }

    public String getAux1Sw() {
        return aux1Sw;
    }

    public void setAux1Sw(String aux1Sw) {
        this.aux1Sw = aux1Sw;
    }

    public String getAux1Lbl() {
        return aux1Lbl;
    }

    public void setAux1Lbl(String aux1Lbl) {
        this.aux1Lbl = aux1Lbl;
    }

    public String getAux2Sw() {
        return aux2Sw;
    }

    public void setAux2Sw(String aux2Sw) {
        this.aux2Sw = aux2Sw;
    }

    public String getAux2Lbl() {
        return aux2Lbl;
    }

    public void setAux2Lbl(String aux2Lbl) {
        this.aux2Lbl = aux2Lbl;
    }

    public String getAux3Sw() {
        return aux3Sw;
    }

    public void setAux3Sw(String aux3Sw) {
        this.aux3Sw = aux3Sw;
    }

    public String getAux3Lbl() {
        return aux3Lbl;
    }

    public void setAux3Lbl(String aux3Lbl) {
        this.aux3Lbl = aux3Lbl;
    }

    public String getAux4Sw() {
        return aux4Sw;
    }

    public void setAux4Sw(String aux4Sw) {
        this.aux4Sw = aux4Sw;
    }

    public String getAux4Lbl() {
        return aux4Lbl;
    }

    public void setAux4Lbl(String aux4Lbl) {
        this.aux4Lbl = aux4Lbl;
    }

    public String getEntryPhoneRingTone() {
        return entryPhoneRingTone;
    }

    public void setEntryPhoneRingTone(String entryPhoneRingTone) {
        this.entryPhoneRingTone = entryPhoneRingTone;
    }

    public String getOpenDoorControl() {
        return openDoorControl;
    }

    public void setOpenDoorControl(String openDoorControl) {
        this.openDoorControl = openDoorControl;
    }

    public int getRedChannel() {
        return redChannel;
    }

    public void setRedChannel(int redChannel) {
        this.redChannel = redChannel;
    }

    public int getGreenChannel() {
        return greenChannel;
    }

    public void setGreenChannel(int greenChannel) {
        this.greenChannel = greenChannel;
    }

    public int getBlueChannel() {
        return blueChannel;
    }

    public void setBlueChannel(int blueChannel) {
        this.blueChannel = blueChannel;
    }

    public int getDeviceShutterType() {
        return deviceShutterType;
    }

    public void setDeviceShutterType(int deviceShutterType) {
        this.deviceShutterType = deviceShutterType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String getSetpoint() {
        return setpoint;
    }

    public void setSetpoint(String setpoint) {
        this.setpoint = setpoint;
    }

    public String getCurrtemp() {
        return currtemp;
    }

    public void setCurrtemp(String currtemp) {
        this.currtemp = currtemp;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getRegulationmode() {
        return regulationmode;
    }

    public void setRegulationmode(String regulationmode) {
        this.regulationmode = regulationmode;
    }

    public String getRegsetpoint() {
        return regsetpoint;
    }

    public void setRegsetpoint(String regsetpoint) {
        this.regsetpoint = regsetpoint;
    }

    public String getRegcurrtemp() {
        return regcurrtemp;
    }

    public void setRegcurrtemp(String regcurrtemp) {
        this.regcurrtemp = regcurrtemp;
    }

    public String getCurrentOperation() {
        return currentOperation;
    }

    public void setCurrentOperation(String currentOperation) {
        this.currentOperation = currentOperation;
    }

    public int getManual() {
        return manual;
    }

    public void setManual(int manual) {
        this.manual = manual;
    }

    public int getCooling() {
        return cooling;
    }

    public void setCooling(int cooling) {
        this.cooling = cooling;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

	public int getCameraType() {
		return cameraType;
	}

	public void setCameraType(int cameraType) {
		this.cameraType = cameraType;
	}

	public Url getJpegURL() {
		return jpegURL;
	}

	public void setJpegURL(Url jpegURL) {
		this.jpegURL = jpegURL;
	}

	public Url getCameraurl() {
		return cameraurl;
	}

	public void setCameraurl(Url cameraurl) {
		this.cameraurl = cameraurl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Password getPassword() {
		return password;
	}

	public void setPassword(Password password) {
		this.password = password;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Returns the field itself, not a copy, so adding to or removing from the result changes this
	 * device's children.
	 */
	public List<ProfileDevice> getChildDevices() {
		return childDevices;
	}

	public void setChildDevices(List<ProfileDevice> childDevices) {
		this.childDevices = childDevices;
	}

	/**
	 * Maps each device in order through fromDomintellDevice, which recurses into that device's
	 * children, so the whole tree is converted depth-first. A new mutable list is always returned:
	 * null or empty input yields an empty list, never null. Elements must be non-null because each
	 * one is dereferenced.
	 */
	public static List<ProfileDevice> processDeviceList(List<DomintellDevice> deviceList) {
		List<ProfileDevice> profileDevices = new ArrayList<>();
		if (deviceList != null && !deviceList.isEmpty()) {
			for (DomintellDevice device : deviceList) {
				profileDevices.add(fromDomintellDevice(device));
			}
		}
		return profileDevices;
	}
	
	/**
	 * Mirror of processDeviceList for the import direction. Order is preserved, null or empty
	 * input gives an empty list, and each element goes through fromProfileDevice, which recurses
	 * into its own children.
	 */
	public static List<DomintellDevice> processProfileDeviceList(List<ProfileDevice> profileDeviceList) {
		List<DomintellDevice> deviceList = new ArrayList<>();
		if (profileDeviceList != null && !profileDeviceList.isEmpty()) {
			for (ProfileDevice profileDevice : profileDeviceList) {
				deviceList.add(fromProfileDevice(profileDevice));
			}
		}
		return deviceList;
	}
	
	/**
	 * Builds a new DomintellDevice from one profile entry. glyph, roomPic, cameraurl and jpegURL
	 * must be non-null because each is dereferenced; objects built by fromDomintellDevice always
	 * meet this. The fields declared from time onward are not transferred, so the returned device
	 * keeps its own values for them.
	 */
	public static DomintellDevice fromProfileDevice(ProfileDevice profileDevice) {
		DomintellDevice device = new DomintellDevice();
		device.setId(profileDevice.getId());
		device.setDeviceType(profileDevice.getDeviceType());
		device.setDeviceAddr(profileDevice.getDeviceAddr());
        device.setDeviceDisplayType(profileDevice.getDeviceDisplayType());
		device.setDeviceShutterType(profileDevice.getDeviceShutterType());
        device.setDeviceName(profileDevice.getDeviceName());
        device.setMin(profileDevice.getMin());
        device.setMax(profileDevice.getMax());
        // The built-in glyph key wins: if a Glyph carries both a key and file data, only the key
        // reaches the device. If both are empty, the device's glyph setter is never called.
        if (!TextUtils.isEmpty(profileDevice.getGlyph().getBuiltInGlyph())) {
        	device.setGlyph(profileDevice.getGlyph().getBuiltInGlyph());
        } else if (!TextUtils.isEmpty(profileDevice.getGlyph().getFileData())) {
        	device.setGlyph(profileDevice.getGlyph().getFileData());
        }
        // The stored path is passed through unchanged, and the file is not checked for existence
        // again here.
        device.setRoomPic(profileDevice.getRoomPic().getFileData());
        device.setLabel(profileDevice.getLabel());
		// Only the string inside the Url wrapper is handed to the device, which may be null or
		// empty if the exported device had no camera URL.
		device.setCameraURL(profileDevice.getCameraurl().getUrl());
        device.setAlertMsg(profileDevice.getAlertMsg());
        device.setAlertvalue(profileDevice.getAlertvalue());
        device.setAlertOnStatus(profileDevice.isAlertOnStatus());
        device.setReadonly(profileDevice.isReadonly());
        device.setNumseekbars(profileDevice.getNumseekbars());
        device.setReference(profileDevice.getReference());
        device.setReferenceInverted(profileDevice.isReferenceInverted());
        device.setAux1Lbl(profileDevice.getAux1Lbl());
        device.setAux1Sw(profileDevice.getAux1Sw());
        device.setAux2Lbl(profileDevice.getAux2Lbl());
        device.setAux2Sw(profileDevice.getAux2Sw());
        device.setAux3Lbl(profileDevice.getAux3Lbl());
        device.setAux3Sw(profileDevice.getAux3Sw());
        device.setAux4Lbl(profileDevice.getAux4Lbl());
        device.setAux4Sw(profileDevice.getAux4Sw());
        device.setChannelLbl1(profileDevice.getChannelLbl1());
        device.setChannelLbl2(profileDevice.getChannelLbl2());
        device.setChannelLbl3(profileDevice.getChannelLbl3());
        device.setChannelLbl4(profileDevice.getChannelLbl4());
        device.setChannelLbl5(profileDevice.getChannelLbl5());
        device.setChannelLbl6(profileDevice.getChannelLbl6());
        device.setChannelLbl7(profileDevice.getChannelLbl7());
        device.setChannelLbl8(profileDevice.getChannelLbl8());
        device.setSwitchPicture(profileDevice.getSwitchPicture());
        device.setBlueChannel(profileDevice.getBlueChannel());
        device.setGreenChannel(profileDevice.getGreenChannel());
        device.setRedChannel(profileDevice.getRedChannel());
        device.setEntryPhoneRingTone(profileDevice.getEntryPhoneRingTone());
        device.setOpenDoorControl(profileDevice.getOpenDoorControl());
        device.setCameraType(profileDevice.getCameraType());
		device.setJpegURL(profileDevice.getJpegURL().getUrl());
		// Children are converted recursively before the parent is returned. A null child list
		// becomes an empty list rather than null.
		device.setChildDevices(processProfileDeviceList(profileDevice.getChildDevices()));		
		return device;
	}
	
	/**
	 * Builds the export form of one device. The Glyph, the Background and both Url objects are
	 * always created, so fromProfileDevice can later dereference them on the result; only their
	 * contents depend on the source values.
	 */
	public static ProfileDevice fromDomintellDevice(DomintellDevice domintellDevice) {
		ProfileDevice profileDevice = new ProfileDevice();
		profileDevice.setId(domintellDevice.getId());
		profileDevice.setDeviceType(domintellDevice.getDeviceType());
		profileDevice.setDeviceAddr(domintellDevice.getDeviceAddr());
		profileDevice.setDeviceDisplayType(domintellDevice.getDeviceDisplayType());
		profileDevice.setDeviceShutterType(domintellDevice.getDeviceShutterType());
		profileDevice.setDeviceName(domintellDevice.getDeviceName());
		profileDevice.setMin(domintellDevice.getMin());
		profileDevice.setMax(domintellDevice.getMax());
        Glyph glyph = new Glyph();
        // A null or empty glyph leaves the Glyph blank, and fromProfileDevice then skips it when
        // converting back.
        if (!TextUtils.isEmpty(domintellDevice.getGlyph())) {
	        // A glyph string found as a key in Constants.glyphMap is stored as a built-in name.
	        // Any other non-empty string is treated as a file path.
	        if (Constants.glyphMap.get(domintellDevice.getGlyph()) != null) {
	        	glyph.setBuiltInGlyph(domintellDevice.getGlyph());
	        } else if (!TextUtils.isEmpty(domintellDevice.getGlyph())) {
	        	// For example, a path ending in glyphs/lamps/bulb.png gives category "lamps" and
	        	// file name "bulb.png". A path ending in glyphs/bulb.png gives category "" because
	        	// its parent directory is the glyphs folder itself. The full path string is kept
	        	// as the file data either way.
	        	File glyphFile = new File(domintellDevice.getGlyph());
        		String category = glyphFile.getParentFile().getName();
        		glyph.setCategory(category.equals("glyphs")?"":category);
        		glyph.setFileName(glyphFile.getName());
				glyph.setFileData(domintellDevice.getGlyph());
	        }
        }
        profileDevice.setGlyph(glyph);
        Background background = new Background();
        // The room picture is kept only if its path points at an existing file. A missing file
        // leaves an empty Background, so the picture is dropped from the export.
        if (!TextUtils.isEmpty(domintellDevice.getRoomPic())) {
        	File backgroundFile = new File(domintellDevice.getRoomPic());
        	if (backgroundFile.exists()) {
        		background.setFileName(backgroundFile.getName());
        		background.setFileData(domintellDevice.getRoomPic());
        	}
        }
        profileDevice.setRoomPic(background);
        profileDevice.setLabel(domintellDevice.getLabel());
        // The wrapper is created even when getCameraURL returns nothing, which keeps the non-null
        // wrapper rule that fromProfileDevice relies on.
        Url url = new Url();
        url.setUrl(domintellDevice.getCameraURL());
		profileDevice.setCameraurl(url);
        profileDevice.setAlertMsg(domintellDevice.getAlertMsg());
        profileDevice.setAlertvalue(domintellDevice.getAlertvalue());
        profileDevice.setAlertOnStatus(domintellDevice.isAlertOnStatus());
        profileDevice.setReadonly(domintellDevice.isReadonly());
        profileDevice.setNumseekbars(domintellDevice.getNumseekbars());
        profileDevice.setReference(domintellDevice.getReference());
        profileDevice.setReferenceInverted(domintellDevice.isReferenceInverted());
        profileDevice.setAux1Lbl(domintellDevice.getAux1Lbl());
        profileDevice.setAux1Sw(domintellDevice.getAux1Sw());
        profileDevice.setAux2Lbl(domintellDevice.getAux2Lbl());
        profileDevice.setAux2Sw(domintellDevice.getAux2Sw());
        profileDevice.setAux3Lbl(domintellDevice.getAux3Lbl());
        profileDevice.setAux3Sw(domintellDevice.getAux3Sw());
        profileDevice.setAux4Lbl(domintellDevice.getAux4Lbl());
        profileDevice.setAux4Sw(domintellDevice.getAux4Sw());
        profileDevice.setChannelLbl1(domintellDevice.getChannelLbl1());
        profileDevice.setChannelLbl2(domintellDevice.getChannelLbl2());
        profileDevice.setChannelLbl3(domintellDevice.getChannelLbl3());
        profileDevice.setChannelLbl4(domintellDevice.getChannelLbl4());
        profileDevice.setChannelLbl5(domintellDevice.getChannelLbl5());
        profileDevice.setChannelLbl6(domintellDevice.getChannelLbl6());
        profileDevice.setChannelLbl7(domintellDevice.getChannelLbl7());
        profileDevice.setChannelLbl8(domintellDevice.getChannelLbl8());
        profileDevice.setSwitchPicture(domintellDevice.getSwitchPicture());
        profileDevice.setBlueChannel(domintellDevice.getBlueChannel());
        profileDevice.setGreenChannel(domintellDevice.getGreenChannel());
        profileDevice.setRedChannel(domintellDevice.getRedChannel());
        profileDevice.setEntryPhoneRingTone(domintellDevice.getEntryPhoneRingTone());
        profileDevice.setOpenDoorControl(domintellDevice.getOpenDoorControl());
        profileDevice.setCameraType(domintellDevice.getCameraType());
		// Same unconditional wrapping as the camera URL, for the same reason.
		Url jpegURL = new Url();
		jpegURL.setUrl(domintellDevice.getJpegURL());
		profileDevice.setJpegURL(jpegURL);
		// Recurses into the children through processDeviceList, which returns an empty list for a
		// null or empty source, so the export's child list is never null.
		profileDevice.setChildDevices(processDeviceList(domintellDevice.getChildDevices()));		
		return profileDevice;
	}
}
