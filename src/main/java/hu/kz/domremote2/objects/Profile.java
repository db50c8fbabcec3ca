/*
 * Serializable holder for a profile's id, name, auto-select Wi-Fi network name, type, background
 * drawable, city, country code and picture string. The type is PROFILE (0) by default or NEW_ITEM
 * (1). toString returns only the name. Equality and hashing look only at profileId, so two
 * profiles with the same id are equal whatever their other fields hold.
 */
package hu.kz.domremote2.objects;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class Profile implements Serializable {
	private static final long serialVersionUID = 1L;
	private String profileId;
	private String profileName;
	/**
	 * The empty default applies only to the no-argument constructor; the four-argument constructor
	 * overwrites it with whatever is passed, null included.
	 */
	private String autoSelectWifiNetworkName = "";
	private int type;
	private Drawable bgpicture;
	private String profileCity;
	private String profileCountryCode;
	private String profilePicture;
	
	public final static int PROFILE = 0;
	public final static int NEW_ITEM = 1;
	
	public Profile() {
		super();
		this.type = PROFILE; //default
	}

	/**
	 * City, country code, picture and background stay null until their setters are called.
	 */
	public Profile(String profileId, String profileName, String network, int type) {
		super();
		this.profileId = profileId;
		this.profileName = profileName;
		this.autoSelectWifiNetworkName = network;
		this.type = type;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getAutoSelectWifiNetworkName() {
		return autoSelectWifiNetworkName;
	}

	public void setAutoSelectWifiNetworkName(String autoSelectWifiNetworkName) {
		this.autoSelectWifiNetworkName = autoSelectWifiNetworkName;
	}
	
	public String toString() {
		// Returns null when no name has been set.
		return profileName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Drawable getBgpicture() {
		return bgpicture;
	}

	public void setBgpicture(Drawable bgpicture) {
		this.bgpicture = bgpicture;
	}


	public String getProfileCity() {
		return profileCity;
	}

	public void setProfileCity(String profileCity) {
		this.profileCity = profileCity;
	}

	public String getProfileCountryCode() {
		return profileCountryCode;
	}

	public void setProfileCountryCode(String profileCountryCode) {
		this.profileCountryCode = profileCountryCode;
	}

	public String getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(String profilePicture) {
		this.profilePicture = profilePicture;
	}
	
	/**
	 * only profileId is checked for equality!!!
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Profile other = (Profile) obj;
		// Throws NullPointerException if this profile's id is null; a null id on the other side
		// just gives false.
		return this.profileId.equals(other.profileId);
	}

	@Override
	public int hashCode() {
		// Uses the same single field as equals, so equal profiles hash alike; a null id throws
		// NullPointerException.
		return profileId.hashCode();
	}
	
}
