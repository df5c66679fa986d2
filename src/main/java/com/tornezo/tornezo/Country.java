/*
 * Holds one country record (ids, local and English names, ISO code, UTC offset in hours and a
 * deleted flag) as plain fields behind getters and setters that store and return values unchanged.
 */
package com.tornezo.tornezo;

public class Country 
{	 String CountryId;
	 String CountryCode;
	 String CountryLang;
	 String CountryName;
	 String CountryNameEn;
	 String ISOCode;
	 /**
	  * A double, so offsets such as 5.5 hours can be held, though a caller may only fill whole
	  * hours.
	  */
	 double UTCDiffInHours;
	 boolean IsDeleted;

	public String getCountryId() {
		return CountryId;
	}

	public void setCountryId(String countryId) {
		CountryId = countryId;
	}

	public String getCountryCode() {
		return CountryCode;
	}

	public void setCountryCode(String countryCode) {
		CountryCode = countryCode;
	}

	public String getCountryLang() {
		return CountryLang;
	}

	public void setCountryLang(String countryLang) {
		CountryLang = countryLang;
	}

	public String getCountryName() {
		return CountryName;
	}

	public void setCountryName(String countryName) {
		CountryName = countryName;
	}

	public String getCountryNameEn() {
		return CountryNameEn;
	}

	public void setCountryNameEn(String countryNameEn) {
		CountryNameEn = countryNameEn;
	}

	public String getISOCode() {
		return ISOCode;
	}

	public void setISOCode(String iSOCode) {
		ISOCode = iSOCode;
	}

	public double getUTCDiffInHours() {
		return UTCDiffInHours;
	}

	public void setUTCDiffInHours(double uTCDiffInHours) {
		UTCDiffInHours = uTCDiffInHours;
	}

	public boolean isDeleted() {
		return IsDeleted;
	}
	public void setDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}
	
}
