/*
 * Holds one call record as a plain mutable bean: each field has a getter and setter that read or
 * assign it directly, with no validation, defaults or derived values. Nothing here links CallRate,
 * CallLength and TotalCost, so whoever fills a Call must keep them consistent.
 */
package com.tornezo.tornezo;

/**
 * Fields have package access, so any class in this package can read and write them without the
 * accessors, and logic added to an accessor would not cover those uses.
 */
public class Call {
	/**
	 * callId stays 0 until set, and nothing here ties it to CallServerId.
	 */
	int callId;
	String DestinationCountryName, DestinationCountryNameEn, ContactName,
			ProviderName, ProviderNameEn, CallDate;
	/**
	 * These ids are Strings while DestinationCountryId and CallServerId are ints, so moving an id
	 * between the two kinds needs explicit parsing or formatting.
	 */
	String PhoneNumber, ContactRecordId, OriginatingCountryId, ProviderId;
	/**
	 * The Is-prefixed flags and Connected are ints, not booleans; any int is accepted, so what
	 * values other than 0 and 1 mean is left to callers.
	 */
	int CallLength, DestinationCountryId, IsMobile, IsDeleted, IsUpdatedServer,
			CallServerId, Connected;
	/**
	 * Both default to 0.0; TotalCost is stored as given and never computed from CallRate or
	 * CallLength here.
	 */
	double CallRate, TotalCost;

	public String getDestinationCountryName() {
		return DestinationCountryName;
	}

	public void setDestinationCountryName(String destinationCountryName) {
		DestinationCountryName = destinationCountryName;
	}

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public String getDestinationCountryNameEn() {
		return DestinationCountryNameEn;
	}

	public void setDestinationCountryNameEn(String destinationCountryNameEn) {
		DestinationCountryNameEn = destinationCountryNameEn;
	}

	public String getContactName() {
		return ContactName;
	}

	public void setContactName(String contactName) {
		ContactName = contactName;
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

	public String getCallDate() {
		return CallDate;
	}

	public void setCallDate(String callDate) {
		CallDate = callDate;
	}

	public String getPhoneNumber() {
		return PhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		PhoneNumber = phoneNumber;
	}

	public String getContactRecordId() {
		return ContactRecordId;
	}

	public void setContactRecordId(String contactRecordId) {
		ContactRecordId = contactRecordId;
	}

	public String getOriginatingCountryId() {
		return OriginatingCountryId;
	}

	public void setOriginatingCountryId(String originatingCountryId) {
		OriginatingCountryId = originatingCountryId;
	}

	public String getProviderId() {
		return ProviderId;
	}

	public void setProviderId(String providerId) {
		ProviderId = providerId;
	}

	public int getCallLength() {
		return CallLength;
	}

	public void setCallLength(int callLength) {
		CallLength = callLength;
	}

	public int getDestinationCountryId() {
		return DestinationCountryId;
	}

	public void setDestinationCountryId(int destinationCountryId) {
		DestinationCountryId = destinationCountryId;
	}

	public int getIsMobile() {
		return IsMobile;
	}

	public void setIsMobile(int isMobile) {
		IsMobile = isMobile;
	}

	public int getIsDeleted() {
		return IsDeleted;
	}

	public void setIsDeleted(int isDeleted) {
		IsDeleted = isDeleted;
	}

	public int getIsUpdatedServer() {
		return IsUpdatedServer;
	}

	public void setIsUpdatedServer(int isUpdatedServer) {
		IsUpdatedServer = isUpdatedServer;
	}

	public int getCallServerId() {
		return CallServerId;
	}

	public void setCallServerId(int callServerId) {
		CallServerId = callServerId;
	}

	public int getConnected() {
		return Connected;
	}

	public void setConnected(int connected) {
		Connected = connected;
	}

	public double getCallRate() {
		return CallRate;
	}

	public void setCallRate(double callRate) {
		CallRate = callRate;
	}

	public double getTotalCost() {
		return TotalCost;
	}

	public void setTotalCost(double totalCost) {
		TotalCost = totalCost;
	}

}
