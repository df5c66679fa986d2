/*
 * Plain data holder for one rate row. The no-argument constructor leaves every field at its
 * default, while the full constructor sets all fields except ProviderId, which stays null until
 * setProviderId is called. IsMobile is an int rather than a boolean, and getIsMobile returns it
 * unchanged. The fields are package-private and so can also be set directly by classes in this
 * package.
 */
package com.tornezo.tornezo;

public class Rate {
	int RateId;
	int PlanId;
	int DestinationCountryId;
	int OriginatingCountryId;
	/**
	 * Held as an int, so leading zeros cannot be kept: 052 and 52 are the same value here.
	 */
	int Prefix;
	int IsMobile;
	double Rate;
	String ProviderId;
	boolean IsDeleted;

	public Rate(){

	}

	public Rate(int rateId, int planId, int destinationCountryId, int originatingCountryId,
                int prefix, int isMobile, double rate, boolean isDeleted) {
		RateId = rateId;
		PlanId = planId;
		DestinationCountryId = destinationCountryId;
		OriginatingCountryId = originatingCountryId;
		Prefix = prefix;
		IsMobile = isMobile;
		// Rate here is the double field, not the class, because in an expression Java resolves a
		// simple name to a variable before a type.
		Rate = rate;
		IsDeleted = isDeleted;
	}

	public String getProviderId() {
		return ProviderId;
	}

	public void setProviderId(String providerId) {
		ProviderId = providerId;
	}

	public boolean isDeleted() {
		return IsDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}

	public int getRateId() {
		return RateId;
	}

	public void setRateId(int rateId) {
		RateId = rateId;
	}

	public int getPlanId() {
		return PlanId;
	}

	public void setPlanId(int planId) {
		PlanId = planId;
	}

	public int getDestinationCountryId() {
		return DestinationCountryId;
	}

	public void setDestinationCountryId(int destinationCountryId) {
		DestinationCountryId = destinationCountryId;
	}

	public int getOriginatingCountryId() {
		return OriginatingCountryId;
	}

	public void setOriginatingCountryId(int originatingCountryId) {
		OriginatingCountryId = originatingCountryId;
	}

	public int getPrefix() {
		return Prefix;
	}

	public void setPrefix(int prefix) {
		Prefix = prefix;
	}

	public int getIsMobile() {
		return IsMobile;
	}

	public void setIsMobile(int isMobile) {
		IsMobile = isMobile;
	}

	public double getRate() {
		return Rate;
	}

	public void setRate(double rate) {
		Rate = rate;
	}
}
