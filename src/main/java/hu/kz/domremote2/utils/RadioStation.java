/*
 * Mutable holder for one radio entry: frequency, name, an int kind code, device type and an active
 * flag, with plain getters and setters. The four constants are int codes 0 to 3, and this class
 * doesn't check the kind code against them.
 */
package hu.kz.domremote2.utils;

public class RadioStation{
	
	public static final int DOMINTELL_STATION=0;
	public static final int CUSTOM_STATION=1;
	public static final int ADD_STATION=2;
	public static final int AUX = 3;
	
	private float freq;
	private String name;
	private int custom;
	/**
	 * Starts false, since the constructor leaves it unset.
	 */
	private boolean active;
	private String devType;
	
	public RadioStation(float freq, String name, int custom, String devType){
		this.freq = freq;
		this.name = name;
		this.custom = custom;
		this.devType = devType;
	}

	public float getFreq() {
		return freq;
	}

	public void setFreq(float freq) {
		this.freq = freq;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the int code passed to the constructor, not a boolean.
	 */
	public int isCustom() {
		return custom;
	}

	public void setCustom(int custom) {
		this.custom = custom;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

}
