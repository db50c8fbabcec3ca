/*
 * Holds one node of a device tree: a device's settings, labels and pictures, a link to its parent
 * and an ordered list of child devices. clone copies the whole tree. The tree can also be
 * flattened into an Android Parcel that carries only a few fields, or turned into JSON through
 * Jackson without the parent link. It can also be written as nested <device> XML elements.
 * getAsXml writes picture paths as they are stored. getAsXmlForExport streams each element to an
 * OutputStream with glyph and room picture files embedded in Base64, and
 * getAsXmlForExportEstimatedSize builds the same text to count its UTF-8 bytes.
 */
package hu.kz.domremote2.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import hu.kz.domremote2.Constants;
import hu.kz.domremote2.R;
import hu.kz.domremote2.utils.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Jackson leaves out parent and tempChildDevice. The tree is written only downward through
 * childDevices, and tempChildDevice is just a lookup over those same children.
 */
@JsonFormat(shape=JsonFormat.Shape.OBJECT)
@JsonIgnoreProperties({"parent","tempChildDevice"} )
public class DomintellDevice implements Parcelable, Comparable<DomintellDevice>{
    
	// Rebuilds a device through the private Parcel constructor. That constructor passes this same
	// creator to readTypedList, so children are rebuilt the same way, depth first.
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR
    = new Parcelable.Creator() {
        public DomintellDevice createFromParcel(Parcel in) {
            return new DomintellDevice(in);
        }

        public DomintellDevice[] newArray(int size) {
            return new DomintellDevice[size];
        }
    };
    
    // Written as the referenceInverted attribute in every XML form and copied by clone, but not
    // carried in a Parcel.
    public boolean isReferenceInverted() {
		return referenceInverted;
	}

	public void setReferenceInverted(boolean referenceInverted) {
		this.referenceInverted = referenceInverted;
	}

	// A plain number set by callers and written as the display attribute. getTempChildDevice picks
	// children whose value is 3, or 0 together with a device type that matches its pattern.
	private int deviceDisplayType=0;
    private String deviceType;
    private String deviceName;
    private String deviceAddr;
    private String label;
    private String glyph="";
    private String roomPic="";
    private int value;
    private String id;
    // min and max start at 0 and 100, are written in every XML form and are copied by clone. freq,
    // minfreq and speed go into neither the XML nor a clone.
    private int min=0,max=100, freq,minfreq,speed;
    private int redChannel=0,greenChannel=0,blueChannel=0;
    private int days,manual,cooling;
    private int deviceShutterType=0;
    // Kept as strings; setpoint, currtemp, regsetpoint and regcurrtemp start at "10". None of
    // these goes into the XML, the Parcel or a clone.
    private String output="",time="",date="",setpoint="10",currtemp="10",mode="",regulationmode="", regsetpoint="10", regcurrtemp="10",currentOperation="";
    // Fixed at eight entries, so getDmxvalue and setDmxvalue accept indexes 0 to 7 only; any other
    // index throws ArrayIndexOutOfBoundsException. Not written to XML or a Parcel and not copied
    // by clone.
    private int dmxvalues[] = new int [8];
    private String alertMsg="";
    private int alertvalue=0;
    private int numseekbars = 0;
    private String reference = "";
    private boolean readonly=false, alertOnStatus=false, referenceInverted=false;
    private String aux1Sw="",aux2Sw="",aux3Sw="",aux4Sw="";
    private String aux1Lbl="",aux2Lbl="",aux3Lbl="",aux4Lbl="";
    private String channelLbl1="",channelLbl2="",channelLbl3="",channelLbl4="",channelLbl5="",channelLbl6="",channelLbl7="",channelLbl8="";
    private String entryPhoneRingTone="", openDoorControl="";
    // Starts as "switch1_background" and is written as the switchpic attribute.
    private String switchPicture="switch1_background";
    // Back-link set by setParent, by clone, and by the Parcel constructor on each child it reads.
    // setChildDevices does not set it on the children it receives.
    private DomintellDevice parent;
    private static final Object lock = new Object();
    private String jpegURL="";
    private String cameraurl="", username="",password="",protocol="";
    private int cameraType=0;
    // Starts empty, so the XML methods and clone can loop over it without a null check.
    // getChildDevices returns this list itself, and clone adds copies to it through that getter.
    private List<DomintellDevice> childDevices = new ArrayList<DomintellDevice>();

    public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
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

	public String getAux1Sw() {
		return aux1Sw;
	}

	public void setAux1Sw(String aux1Sw) {
		this.aux1Sw = aux1Sw;
	}

	

	public String getAux2Sw() {
		return aux2Sw;
	}

	public void setAux2Sw(String aux2Sw) {
		this.aux2Sw = aux2Sw;
	}

	public String getAux3Sw() {
		return aux3Sw;
	}

	public void setAux3Sw(String aux3Sw) {
		this.aux3Sw = aux3Sw;
	}

	public String getAux4Sw() {
		return aux4Sw;
	}

	public void setAux4Sw(String aux4Sw) {
		this.aux4Sw = aux4Sw;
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

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	// Returns the array itself, so writing into the result changes this device.
	public int[] getDmxvalues() {
		return dmxvalues;
	}

	public int getDmxvalue(int nr) {
		return dmxvalues[nr];
	}
	
	public void setDmxvalue(int nr, int value) {
		this.dmxvalues[nr]=value;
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

	public int getDeviceShutterType() {
		return deviceShutterType;
	}

	public void setDeviceShutterType(int deviceShutterType) {
		this.deviceShutterType = deviceShutterType;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getFreq() {
		return freq;
	}

	public int getDeviceDisplayType() {
		return deviceDisplayType;
	}

	public void setDeviceDisplayType(int deviceDisplayType) {
		this.deviceDisplayType = deviceDisplayType;
	}

	public void setFreq(int freq) {
		this.freq = freq;
	}

	public int getMinfreq() {
		return minfreq;
	}

	public void setMinfreq(int minfreq) {
		this.minfreq = minfreq;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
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

	public String getRegulationmode() {
		return regulationmode;
	}

	public void setRegulationmode(String regulationmode) {
		this.regulationmode = regulationmode;
	}

	public String getCurrentOperation() {
		return currentOperation;
	}

	public void setCurrentOperation(String currentOperation) {
		this.currentOperation = currentOperation;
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

	// Maps mode, ignoring case, to an entry of R.array.a_tempmodes: AUTO to 0, ABSENCE to 1,
	// COMFORT to 2 and FROST to 3, so the array needs at least four entries. For example "comfort"
	// returns entry 2. Any other value, null included, gives the upper-cased l_unknown string.
	public String getModeLocale(Context ctx) {
	    String[] modes = ctx.getResources().getStringArray(R.array.a_tempmodes);

		if ("AUTO".equalsIgnoreCase(mode)) {
			return modes[0];
		} else if ("ABSENCE".equalsIgnoreCase(mode)) {
			return modes[1];
		} else if ("COMFORT".equalsIgnoreCase(mode)) {
			return modes[2];
		} else if ("FROST".equalsIgnoreCase(mode)) {
			return modes[3];
		} else
			return ctx.getResources().getString(R.string.l_unknown).toUpperCase();
	}
	
	// Uses a different order from getModeLocale: OFF is entry 0 of R.array.a_regulationmodes, and
	// HEATING, COOLING and MIXED are 1 to 3. For example "cooling" returns entry 2. Unmatched or
	// null values give the upper-cased l_unknown string.
	public String getRegulationModeLocale(Context ctx) {
	    String[] modes = ctx.getResources().getStringArray(R.array.a_regulationmodes);

		if ("HEATING".equalsIgnoreCase(regulationmode)) {
			return modes[1];
		} else if ("COOLING".equalsIgnoreCase(regulationmode)) {
			return modes[2];
		} else if ("MIXED".equalsIgnoreCase(regulationmode)) {
			return modes[3];
		} else if ("OFF".equalsIgnoreCase(regulationmode)) {
			return modes[0];
		} else
			return ctx.getResources().getString(R.string.l_unknown).toUpperCase();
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

	public String getCameraURL() {
		return cameraurl;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	// Stored in cameraurl and written to XML under the attribute name cameraip.
	public void setCameraURL(String cameraip) {
		this.cameraurl = cameraip;
	}

	// username, password and protocol go into none of the XML forms, the Parcel or a clone.
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getCameraType() {
		return cameraType;
	}

	public void setCameraType(int cameraType) {
		this.cameraType = cameraType;
	}

	public String getJpegURL() {
		return jpegURL;
	}

	public void setJpegURL(String jpegURL) {
		this.jpegURL = jpegURL;
	}

	public String getDeviceType() {
		return deviceType;
	}

    public DomintellDevice getParent() {
        return parent;
    }

    public void setParent(DomintellDevice parent) {
        this.parent = parent;
    }

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceAddr() {
		return deviceAddr;
	}

	public void setDeviceAddr(String deviceAddr) {
		this.deviceAddr = deviceAddr;
	}

	public String getGlyph() {
		return glyph;
	}

	public void setGlyph(String glyph) {
		this.glyph = glyph;
	}
	
	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getAux1Lbl() {
		return aux1Lbl;
	}

	public void setAux1Lbl(String aux1Lbl) {
		this.aux1Lbl = aux1Lbl;
	}

	public String getAux2Lbl() {
		return aux2Lbl;
	}

	public void setAux2Lbl(String aux2Lbl) {
		this.aux2Lbl = aux2Lbl;
	}

	public String getAux3Lbl() {
		return aux3Lbl;
	}

	public void setAux3Lbl(String aux3Lbl) {
		this.aux3Lbl = aux3Lbl;
	}

	public String getAux4Lbl() {
		return aux4Lbl;
	}

	public void setAux4Lbl(String aux4Lbl) {
		this.aux4Lbl = aux4Lbl;
	}


	public List<DomintellDevice> getChildDevices() {
		return childDevices;
	}

	// Stores the list as given and leaves the new children's parent links unchanged. The XML
	// methods and clone loop over this list, so it must not be null.
	public void setChildDevices(List<DomintellDevice> childDevices) {
		this.childDevices = childDevices;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	// Returns the label, which compareTo uses for ordering; the result is null when no label was
	// set.
	@Override
    public String toString() {
       return label;
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRoomPic() {
		return roomPic;
	}

	public void setRoomPic(String roomPic) {
		this.roomPic = roomPic;
	}

	public String getSwitchPicture() {
		return switchPicture;
	}

	public void setSwitchPicture(String switchPicture) {
		this.switchPicture = switchPicture;
	}

    // Leaves every field at its declared default, so id, type, name, address and label stay null.
    // The XML methods call replaceAll on deviceName and label, so both must be set before those
    // methods run.
    public DomintellDevice() {
    }

	// reads the fields in the order writeToParcel writes them
    private DomintellDevice(Parcel in) {
    	// readTypedList appends into the list it is given, so a fresh list is set up first.
    	this.childDevices = new ArrayList<DomintellDevice>();
    	in.readTypedList(this.childDevices, DomintellDevice.CREATOR);
    	for (DomintellDevice child : this.childDevices)
    		child.parent = this;
        deviceType = in.readString();
        deviceName = in.readString();
        deviceAddr = in.readString();
        label = in.readString();
        glyph =  in.readString();
        roomPic = in.readString();
        value = in.readInt();
    }
    
	// No file descriptors are written into the Parcel, so no content flags are reported.
	@Override
	public int describeContents() {
		return 0;
	}
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	     // The write order here must match the read order in the Parcel constructor exactly,
	     // because a Parcel carries no field names. Only the children, the type, name, address,
	     // label, glyph, room picture and value travel. The parent does not (its children would
	     // write this device again): each child read back gets this device as its parent, and every
	     // other field comes back with its declared default.
	     dest.writeTypedList(this.childDevices);
	     dest.writeString(deviceType);
        dest.writeString(deviceName);
        dest.writeString(deviceAddr);
        dest.writeString(label);
        dest.writeString(glyph);
        dest.writeString(roomPic);
        dest.writeInt(value);
	}

	// Builds one <device> element with its attributes in a fixed order, then each child's element
	// indented four more spaces, then the closing tag, all with CRLF line ends. For example, at
	// indent "" a device with one child gives its opening line, the child's lines each starting
	// with four spaces, and then "</device>". glyph and roompic are written as the stored strings,
	// not the file contents.
	public String getAsXml(String indentStr ) {
		StringBuilder b = new StringBuilder();
		// The '&' is replaced first. Otherwise the '&' inside entities added by the later
		// replacements would be escaped again. For example, "a<b" becomes "a&lt;b", not
		// "a&amp;lt;b".
		String dN = deviceName.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
		String lbl = label.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
		String amsg = alertMsg.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
		// The camera URL only has '&' escaped. A query string such as "?a=1&b=2" is written as
		// "?a=1&amp;b=2".
		String ca = cameraurl.replaceAll("&", "&amp;");

		b.append(indentStr + "<device ");
		appendVariable(b, "id", id);
		appendVariable(b, "type", deviceType);
		appendVariable(b, "address", deviceAddr);
		appendVariable(b, "display", Integer.toString(deviceDisplayType));
		appendVariable(b, "shuttertype", Integer.toString(deviceShutterType));
		appendVariable(b, "name", dN);
		appendVariable(b, "min", Integer.toString(min));
		appendVariable(b, "max",Integer.toString(max));
		appendVariable(b, "glyph", glyph);
		appendVariable(b, "roompic", roomPic);
		appendVariable(b, "label", lbl);
		appendVariable(b, "cameraip", ca);
		appendVariable(b, "alerton", Boolean.toString(alertOnStatus));
		appendVariable(b, "alertmsg", amsg);
		appendVariable(b, "alertvalue", Integer.toString(alertvalue));
		appendVariable(b, "readonly", Boolean.toString(readonly));
		appendVariable(b, "numseekbars", Integer.toString(numseekbars));
		appendVariable(b, "reference", reference);
		appendVariable(b, "referenceInverted", Boolean.toString(referenceInverted));
		appendVariable(b, "channelLbl1", xmlEscape(channelLbl1));
		appendVariable(b, "channelLbl2", xmlEscape(channelLbl2));
		appendVariable(b, "channelLbl3", xmlEscape(channelLbl3));
		appendVariable(b, "channelLbl4", xmlEscape(channelLbl4));
		appendVariable(b, "channelLbl5", xmlEscape(channelLbl5));
		appendVariable(b, "channelLbl6", xmlEscape(channelLbl6));
		appendVariable(b, "channelLbl7", xmlEscape(channelLbl7));
		appendVariable(b, "channelLbl8", xmlEscape(channelLbl8));
		appendVariable(b, "aux1Sw", aux1Sw);
		appendVariable(b, "aux2Sw", aux2Sw);
		appendVariable(b, "aux3Sw", aux3Sw);
		appendVariable(b, "aux4Sw", aux4Sw);
		appendVariable(b, "aux1Lbl", xmlEscape(aux1Lbl));
		appendVariable(b, "aux2Lbl", xmlEscape(aux2Lbl));
		appendVariable(b, "aux3Lbl", xmlEscape(aux3Lbl));
		appendVariable(b, "aux4Lbl", xmlEscape(aux4Lbl));
		appendVariable(b, "switchpic", switchPicture);
		appendVariable(b, "redchannel", Integer.toString(redChannel));
		appendVariable(b, "greenchannel", Integer.toString(greenChannel));
		appendVariable(b, "bluechannel", Integer.toString(blueChannel));
		appendVariable(b, "entryphoneringtone", xmlEscape(entryPhoneRingTone));
		appendVariable(b, "opendoorcontrol", openDoorControl);
		appendVariable(b, "cameratype", Integer.toString(cameraType));
		appendVariable(b, "jpegurl", xmlEscape(jpegURL));
		
        // The last appendVariable leaves a space, so the opening tag ends with a space before '>'.
        b.append(">\r\n");
		for (int i=0;i<childDevices.size(); i++) {
			b.append(childDevices.get(i).getAsXml(indentStr + "    "));
		}

		b.append(indentStr + "</device>\r\n");

        return b.toString();
    }

	// Writes the same attributes as getAsXml straight to os, except that glyph and roompic may
	// carry file contents. The opening tag goes out first as UTF-8 bytes, then each child through
	// a recursive call at four more spaces, then the closing tag, so a parent's bytes wrap its
	// children's in the stream. The returned string is always empty. Any exception is logged with
	// Log.w and ends this device's output where it was raised, while the caller goes on with its
	// own output.
	public  String getAsXmlForExport(String indentStr, OutputStream os) {
		try {
		StringBuilder b = new StringBuilder();
		String dN = deviceName.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
		String lbl = label.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
		String amsg = alertMsg.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
		String ca = cameraurl.replaceAll("&", "&amp;");

		b.append(indentStr + "<device ");
		appendVariable(b, "id", id);
		appendVariable(b, "type", deviceType);
		appendVariable(b, "address", deviceAddr);
		appendVariable(b, "display", Integer.toString(deviceDisplayType));
		appendVariable(b, "shuttertype", Integer.toString(deviceShutterType));
		appendVariable(b, "name", dN);
		appendVariable(b, "min", Integer.toString(min));
		appendVariable(b, "max",Integer.toString(max));
		// A glyph that is a key in Constants.glyphMap is written by name. Any other non-empty
		// glyph is treated as a file path: its parent folder's name becomes the category (blank
		// when that folder is named glyphs), and the file's bytes are embedded in Base64. For
		// example ".../glyphs/lamps/bulb.png" gives
		// "filename:bulb.png;category:lamps;glyphdata:..." and ".../glyphs/bulb.png" gives an
		// empty category. A missing or unreadable file writes an empty glyph.
		if (Constants.glyphMap.get(glyph)!=null) {
			appendVariable(b, "glyph", glyph);		
		} else if ((glyph!=null) && !("".equals(glyph))) {
			File f = new File(glyph);
			String cat = f.getParentFile().getName();
			if (cat.equals("glyphs"))
				cat = "";
			Log.d("domRemote","category: " + cat);
			if (f.exists()) {
				try {
					FileInputStream fis = new FileInputStream(f);
					byte[] ba;
					try {
						ba = new byte[fis.available()];
						fis.read(ba);
					} finally {
						fis.close();
					}
					appendVariable(b, "glyph", "filename:" + f.getName() + ";category:" + cat + ";glyphdata:" + Base64.encodeBytes(ba));
				} catch (Exception e) {
					appendVariable(b, "glyph", "");
				}
			} else {
				appendVariable(b, "glyph", "");
			}
		} else {
					appendVariable(b, "glyph", "");
		}
		// A non-empty room picture path is embedded as "filename:<name>;picdata:<Base64>", with no
		// category. An empty path, or a missing or unreadable file, writes roompic as empty.
		if ((roomPic!=null) && !("".equals(roomPic))) {
			File f = new File(roomPic);
			if (f.exists()) {
				try {
					FileInputStream fis = new FileInputStream(f);
					byte[] ba;
					try {
						ba = new byte[fis.available()];
						fis.read(ba);
					} finally {
						fis.close();
					}
					appendVariable(b, "roompic", "filename:" + f.getName() + ";picdata:" + Base64.encodeBytes(ba));
				} catch (Exception e) {
					appendVariable(b, "roompic", "");
				}
			} else {
				appendVariable(b, "roompic", "");
			}
		} else {
			appendVariable(b, "roompic", "");
		}
		appendVariable(b, "label", lbl);
		appendVariable(b, "cameraip", ca);
		appendVariable(b, "alerton", Boolean.toString(alertOnStatus));
		appendVariable(b, "alertmsg", amsg);
		appendVariable(b, "alertvalue", Integer.toString(alertvalue));
		appendVariable(b, "readonly", Boolean.toString(readonly));
		appendVariable(b, "numseekbars", Integer.toString(numseekbars));
		appendVariable(b, "reference", reference);
		appendVariable(b, "referenceInverted", Boolean.toString(referenceInverted));
		appendVariable(b, "channelLbl1", xmlEscape(channelLbl1));
		appendVariable(b, "channelLbl2", xmlEscape(channelLbl2));
		appendVariable(b, "channelLbl3", xmlEscape(channelLbl3));
		appendVariable(b, "channelLbl4", xmlEscape(channelLbl4));
		appendVariable(b, "channelLbl5", xmlEscape(channelLbl5));
		appendVariable(b, "channelLbl6", xmlEscape(channelLbl6));
		appendVariable(b, "channelLbl7", xmlEscape(channelLbl7));
		appendVariable(b, "channelLbl8", xmlEscape(channelLbl8));
		appendVariable(b, "aux1Sw", aux1Sw);
		appendVariable(b, "aux2Sw", aux2Sw);
		appendVariable(b, "aux3Sw", aux3Sw);
		appendVariable(b, "aux4Sw", aux4Sw);
		appendVariable(b, "aux1Lbl", xmlEscape(aux1Lbl));
		appendVariable(b, "aux2Lbl", xmlEscape(aux2Lbl));
		appendVariable(b, "aux3Lbl", xmlEscape(aux3Lbl));
		appendVariable(b, "aux4Lbl", xmlEscape(aux4Lbl));
		appendVariable(b, "switchpic", switchPicture);
		appendVariable(b, "redchannel", Integer.toString(redChannel));
		appendVariable(b, "greenchannel", Integer.toString(greenChannel));
		appendVariable(b, "bluechannel", Integer.toString(blueChannel));
		appendVariable(b, "entryphoneringtone", xmlEscape(entryPhoneRingTone));
		appendVariable(b, "opendoorcontrol", openDoorControl);
		appendVariable(b, "cameratype", Integer.toString(cameraType));
		appendVariable(b, "jpegurl", xmlEscape(jpegURL));
		
        b.append(">\r\n");
        // The opening tag is written before the children are visited, so the stream stays in
        // document order and no subtree's text is held in memory at once.
        os.write(b.toString().getBytes("utf-8"));
		for (int i=0;i<childDevices.size(); i++) {
			childDevices.get(i).getAsXmlForExport(indentStr + "    ",os);
		}

		os.write((indentStr + "</device>\r\n").getBytes());
		} catch (Exception e) {
			Log.w("domRemote", e);
		}
        return "";
    }

	// Builds the same text getAsXmlForExport would write for this device, Base64 data included,
	// measures its UTF-8 bytes and adds the sizes returned by each child at four more spaces of
	// indent. For example, an element of 500 bytes with two children of 300 bytes each gives 1100.
	// The initial capacity of 100000 characters lets embedded pictures up to that size fit before
	// the builder grows.
	public int getAsXmlForExportEstimatedSize(String indentStr ) {
		StringBuilder b = new StringBuilder(100000);
		String dN = deviceName.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
		String lbl = label.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
		String amsg = alertMsg.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
		String ca = cameraurl.replaceAll("&", "&amp;");

		b.append(indentStr + "<device ");
		appendVariable(b, "id", id);
		appendVariable(b, "type", deviceType);
		appendVariable(b, "address", deviceAddr);
		appendVariable(b, "display", Integer.toString(deviceDisplayType));
		appendVariable(b, "shuttertype", Integer.toString(deviceShutterType));
		appendVariable(b, "name", dN);
		appendVariable(b, "min", Integer.toString(min));
		appendVariable(b, "max",Integer.toString(max));
		if (Constants.glyphMap.get(glyph)!=null) {
			appendVariable(b, "glyph", glyph);		
		} else if ((glyph!=null) && !("".equals(glyph))) {
			File f = new File(glyph);
			String cat = f.getParentFile().getName();
			if (cat.equals("glyphs"))
				cat = "";
			Log.d("domRemote","category: " + cat);
			if (f.exists()) {
				try {
					FileInputStream fis = new FileInputStream(f);
					byte[] ba;
					try {
						ba = new byte[fis.available()];
						fis.read(ba);
					} finally {
						fis.close();
					}
					appendVariable(b, "glyph", "filename:" + f.getName() + ";category:" + cat + ";glyphdata:" + Base64.encodeBytes(ba));
				} catch (Exception e) {
					appendVariable(b, "glyph", "");
				}
			} else {
				appendVariable(b, "glyph", "");
			}
		} else {
					appendVariable(b, "glyph", "");
		}
		if ((roomPic!=null) && !("".equals(roomPic))) {
			File f = new File(roomPic);
			if (f.exists()) {
				try {
					FileInputStream fis = new FileInputStream(f);
					byte[] ba;
					try {
						ba = new byte[fis.available()];
						fis.read(ba);
					} finally {
						fis.close();
					}
					appendVariable(b, "roompic", "filename:" + f.getName() + ";picdata:" + Base64.encodeBytes(ba));
				} catch (Exception e) {
					appendVariable(b, "roompic", "");
				}
			} else {
				appendVariable(b, "roompic", "");
			}
		} else {
			appendVariable(b, "roompic", "");
		}
		appendVariable(b, "label", lbl);
		appendVariable(b, "cameraip", ca);
		appendVariable(b, "alerton", Boolean.toString(alertOnStatus));
		appendVariable(b, "alertmsg", amsg);
		appendVariable(b, "alertvalue", Integer.toString(alertvalue));
		appendVariable(b, "readonly", Boolean.toString(readonly));
		appendVariable(b, "numseekbars", Integer.toString(numseekbars));
		appendVariable(b, "reference", reference);
		appendVariable(b, "referenceInverted", Boolean.toString(referenceInverted));
		appendVariable(b, "channelLbl1", xmlEscape(channelLbl1));
		appendVariable(b, "channelLbl2", xmlEscape(channelLbl2));
		appendVariable(b, "channelLbl3", xmlEscape(channelLbl3));
		appendVariable(b, "channelLbl4", xmlEscape(channelLbl4));
		appendVariable(b, "channelLbl5", xmlEscape(channelLbl5));
		appendVariable(b, "channelLbl6", xmlEscape(channelLbl6));
		appendVariable(b, "channelLbl7", xmlEscape(channelLbl7));
		appendVariable(b, "channelLbl8", xmlEscape(channelLbl8));
		appendVariable(b, "aux1Sw", aux1Sw);
		appendVariable(b, "aux2Sw", aux2Sw);
		appendVariable(b, "aux3Sw", aux3Sw);
		appendVariable(b, "aux4Sw", aux4Sw);
		appendVariable(b, "aux1Lbl", xmlEscape(aux1Lbl));
		appendVariable(b, "aux2Lbl", xmlEscape(aux2Lbl));
		appendVariable(b, "aux3Lbl", xmlEscape(aux3Lbl));
		appendVariable(b, "aux4Lbl", xmlEscape(aux4Lbl));
		appendVariable(b, "switchpic", switchPicture);
		appendVariable(b, "redchannel", Integer.toString(redChannel));
		appendVariable(b, "greenchannel", Integer.toString(greenChannel));
		appendVariable(b, "bluechannel", Integer.toString(blueChannel));
		appendVariable(b, "entryphoneringtone", xmlEscape(entryPhoneRingTone));
		appendVariable(b, "opendoorcontrol", openDoorControl);
		appendVariable(b, "cameratype", Integer.toString(cameraType));
		appendVariable(b, "jpegurl", xmlEscape(jpegURL));
		
        b.append(">\r\n");
        
		// Children are measured through their own calls, so b holds only this device's opening and
		// closing tags when it is measured.
		int childrenSize = 0;
  		for (int i=0;i<childDevices.size(); i++) {
  			childrenSize += childDevices.get(i).getAsXmlForExportEstimatedSize(indentStr + "    ");
		}
  		b.append(indentStr + "</device>\r\n");
  		
 		int ownSize;
 		// If UTF-8 encoding fails, the character count is used instead; it equals the byte count
 		// only for ASCII text.
 		try {
			ownSize =  b.toString().getBytes("utf-8").length;
 		} catch (Exception e) {
 			ownSize =  b.toString().length();
 		}
 		return ownSize + childrenSize;
    }

  	// Adds key="value" followed by a space and does no escaping of its own, so callers escape text
  	// first. A null value appears as the text null. For example key min with value "0" adds
  	// min="0" and a space.
  	private void appendVariable(StringBuilder b, String key, String value) {
  		b.append(key + "=\"" + value  + "\" ");
  	}

  	// The same escaping as the name and label get, for the other text a user types or picks (also
  	// the profile and station text that SettingsProvider exports); a null value stays null.
  	public static String xmlEscape(String s) {
  		return s == null ? null : s.replaceAll("&", "&amp;").replaceAll("\"",  "&quot;").replaceAll("'",  "&apos;").replaceAll(">",  "&gt;").replaceAll("<",  "&lt;");
  	}

	// Orders devices by label through toString with String.compareTo, so the order is
	// case-sensitive and "Hall" sorts before "kitchen". A null argument counts as equal.
	@Override
	public int compareTo(DomintellDevice another) {
		if (another!=null)
			return toString().compareTo(another.toString());
		else
			return 0;
	}

	// Makes a deep copy of d and its whole subtree. Every copy gets a new id from
	// Constants.generateId and the given parent, and the copies never share a child list with the
	// source. Fields not set here keep their declared defaults, such as value, setpoint, mode,
	// freq, speed, dmxvalues, username and password.
	public static DomintellDevice clone(DomintellDevice d, DomintellDevice parent) {
		DomintellDevice d2 = new DomintellDevice();
		d2.setId(Constants.generateId());
		d2.setParent(parent);
		d2.setAlertMsg(d.getAlertMsg());
		d2.setAlertOnStatus(d.isAlertOnStatus());
		d2.setAlertvalue(d.getAlertvalue());
		d2.setCameraURL(d.getCameraURL());
		d2.setDeviceAddr(d.getDeviceAddr());
		d2.setDeviceDisplayType(d.getDeviceDisplayType());
		d2.setDeviceShutterType(d.getDeviceShutterType());
		d2.setDeviceName(d.getDeviceName());
		d2.setDeviceType(d.getDeviceType());
		d2.setNumseekbars(d.getNumseekbars());
		d2.setReadonly(d.isReadonly());
		d2.setGlyph(d.getGlyph());
		d2.setRoomPic(d.getRoomPic());
		d2.setLabel(d.getLabel());
		d2.setMax(d.getMax());
		d2.setMin(d.getMin());
		d2.setReference(d.getReference());
		d2.setReferenceInverted(d.isReferenceInverted());
		d2.setChannelLbl1(d.getChannelLbl1());
		d2.setChannelLbl2(d.getChannelLbl2());
		d2.setChannelLbl3(d.getChannelLbl3());
		d2.setChannelLbl4(d.getChannelLbl4());
		d2.setChannelLbl5(d.getChannelLbl5());
		d2.setChannelLbl6(d.getChannelLbl6());
		d2.setChannelLbl7(d.getChannelLbl7());
		d2.setChannelLbl8(d.getChannelLbl8());
		d2.setAux1Sw(d.getAux1Sw());
		d2.setAux1Lbl(d.getAux1Lbl());
		d2.setAux2Sw(d.getAux2Sw());
		d2.setAux2Lbl(d.getAux2Lbl());
		d2.setAux3Sw(d.getAux3Sw());
		d2.setAux3Lbl(d.getAux3Lbl());
		d2.setAux4Sw(d.getAux4Sw());
		d2.setAux4Lbl(d.getAux4Lbl());
		d2.setSwitchPicture(d.getSwitchPicture());
		d2.setEntryPhoneRingTone(d.getEntryPhoneRingTone());
		d2.setOpenDoorControl(d.getOpenDoorControl());
		d2.setRedChannel(d.getRedChannel());
		d2.setBlueChannel(d.getBlueChannel());
		d2.setGreenChannel(d.getGreenChannel());
		d2.setCameraType(d.getCameraType());
		d2.setJpegURL(d.getJpegURL());
		// Each child is cloned with the new copy as its parent and added in the source order, so
		// the copied children keep their order and each gets its own new id.
		for (DomintellDevice dd : d.getChildDevices()) {
			d2.getChildDevices().add(clone(dd, d2));
		}
		return d2;
	}

	// Returns the first child in list order that has display type 3, or display type 0 with a
	// device type matching one of the listed codes; otherwise it returns null, also for a null or
	// empty list. Pattern.matches needs the whole string to match, so "TE1" qualifies but "TE12"
	// and "LT" do not. For example, children with display 1 "BIR" and display 0 "TE2" give the
	// second.
	public DomintellDevice getTempChildDevice() {
		if (childDevices!=null && (childDevices.size()!=0)) {
			DomintellDevice[] childs = childDevices.toArray(new DomintellDevice[childDevices.size()]);
			for (DomintellDevice dd:childs) {
				if (dd.getDeviceDisplayType()==3 || (dd.getDeviceDisplayType()==0 && 
						(Pattern.matches("TE[0-9]|LC3|LT[0-9]|T35|TSB|I10|MBD|BPL|BRL|TEMP", dd.getDeviceType())))) {
					return dd;
				}
			}
		}
		return null;
	}


}
