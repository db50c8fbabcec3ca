package hu.kz.domremote2.objects;

import java.util.Locale;

/**
 * Spinner item for the profile country: the shown name and the lower-case ISO code. Two entries
 * are equal when their codes match, so an entry built from a stored code alone finds its place in
 * the list; a null code counts as the blank entry.
 */
public class Country {
	public String name;
	public String code;

	public Country(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public Country(String code) {
		this.code = code;
		this.name = (code == null || code.isEmpty()) ? "" : new Locale("", code).getDisplayCountry();
	}

	private String normalizedCode() {
		return code == null ? "" : code.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Country))
			return false;
		return normalizedCode().equals(((Country) obj).normalizedCode());
	}

	@Override
	public int hashCode() {
		return normalizedCode().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
