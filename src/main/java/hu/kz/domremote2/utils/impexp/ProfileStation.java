package hu.kz.domremote2.utils.impexp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A custom radio station in an exported profile; freq is the text of the station's "freq" XML
 * attribute.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileStation {
	private String freq;
	private String name;

	public String getFreq() {
		return freq;
	}

	public void setFreq(String freq) {
		this.freq = freq;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
