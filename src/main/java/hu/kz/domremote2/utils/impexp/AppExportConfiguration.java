package hu.kz.domremote2.utils.impexp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Root of the profile export file: {"profiles": [...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppExportConfiguration {
	private List<ProfileExport> profiles;

	public List<ProfileExport> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<ProfileExport> profiles) {
		this.profiles = profiles;
	}
}
