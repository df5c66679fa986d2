/*
 * Plain data holder for one provider, with package-private fields that classes in this package can
 * also read and write directly. The ID is a string and dates are unparsed strings. rateCompare is
 * a double with no default other than 0.0, and nothing here fills it in from the other fields.
 */
package com.tornezo.tornezo;

public class Provider {
	String Id;
	String DateModified;
	String DialCode;
	String ProviderName;
	String ProviderNameEn;
	String LastImport;
	boolean IsNewRecord;
	/**
	 * Holds 0.0 until setRateCompare is called; the class never computes it.
	 */
	double rateCompare;

	public double getRateCompare() {
		return rateCompare;
	}

	public void setRateCompare(double rateCompare) {
		this.rateCompare = rateCompare;
	}

	public boolean isNewRecord() {
		return IsNewRecord;
	}

	public void setNewRecord(boolean isNewRecord) {
		IsNewRecord = isNewRecord;
	}

	public String getProviderName() {
		return ProviderName;
	}

	public void setProviderName(String providerName) {
		ProviderName = providerName;
	}

	public String getProviderNameEn() {
		return ProviderNameEn;
	}

	public void setProviderNameEn(String providerNameEn) {
		ProviderNameEn = providerNameEn;
	}

	public String getDateModified() {
		return DateModified;
	}

	public void setDateModified(String dateModified) {
		DateModified = dateModified;
	}

	public String getLastImport() {
		return LastImport;
	}

	public void setLastImport(String lastImport) {
		LastImport = lastImport;
	}

	public String getDialCode() {
		return DialCode;
	}

	public void setDialCode(String dialCode) {
		DialCode = dialCode;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}
}
