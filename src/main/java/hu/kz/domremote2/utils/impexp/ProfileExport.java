package hu.kz.domremote2.utils.impexp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One profile in an export file: its identity, location and picture, its settings, its device
 * tree and its custom stations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileExport {
	private String profileId;
	private String profileName;
	private String city;
	private String country;
	private String wifiName;
	/**
	 * Never null after import, even when the file has no picture, because the import reads its
	 * file data straight away.
	 */
	private Background picture = new Background();
	private ProfileSettings settings;
	private List<ProfileDevice> devices;
	private List<ProfileStation> stations;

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

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getWifiName() {
		return wifiName;
	}

	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}

	public Background getPicture() {
		return picture;
	}

	public void setPicture(Background picture) {
		this.picture = picture != null ? picture : new Background();
	}

	public ProfileSettings getSettings() {
		return settings;
	}

	public void setSettings(ProfileSettings settings) {
		this.settings = settings;
	}

	public List<ProfileDevice> getDevices() {
		return devices;
	}

	public void setDevices(List<ProfileDevice> devices) {
		this.devices = devices;
	}

	public List<ProfileStation> getStations() {
		return stations;
	}

	public void setStations(List<ProfileStation> stations) {
		this.stations = stations;
	}
}
