package de.evrizo.im.model;

/**
 * A row of the country list: a country (dial code "+NN", name and its two ISO codes) or a
 * caption / letter section, which has only a name and is not selectable.
 */
public class CountryDescriptor {

	private final String countryCode;
	private final String countryName;
	private final String isoCountryCode;
	private final String isoCountryCode2;
	private final boolean isCountry;

	public CountryDescriptor(String caption) {
		this(null, caption, null, null, false);
	}

	public CountryDescriptor(String countryCode, String countryName, String isoCountryCode, String isoCountryCode2) {
		this(countryCode, countryName, isoCountryCode, isoCountryCode2, true);
	}

	private CountryDescriptor(String countryCode, String countryName, String iso, String iso2, boolean isCountry) {
		this.countryCode = countryCode;
		this.countryName = countryName;
		this.isoCountryCode = iso;
		this.isoCountryCode2 = iso2;
		this.isCountry = isCountry;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getISOCountryCode() {
		return isoCountryCode;
	}

	public String getISOCountryCode2() {
		return isoCountryCode2;
	}

	public boolean isCountry() {
		return isCountry;
	}
}
