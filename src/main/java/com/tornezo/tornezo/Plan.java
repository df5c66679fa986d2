/*
 * Plain data holder for one plan, with private fields reachable only through the getter and setter
 * pairs. Setters store values without checks. Until they are set, the ints read 0, the strings
 * null and isDeleted false. The text fields come in pairs, a default version and an "En" version
 * for the plan name and the selection alert, and the class never links one to the other.
 */
package com.tornezo.tornezo;

public class Plan {

	private int planId;
	private int planType;
	/**
	 * Stored as an int here, while Package keeps its PlanAliasId as a string, so moving a value
	 * between the two classes needs a conversion.
	 */
	private int planAliasId;
	private String planName;
	private String callingCode;
	private String planNameEn;
	private String selectionAlertText;
	private String selectionAlertTextEn;
	private boolean isDeleted;

	public int getPlanId() {
		return planId;
	}

	public void setPlanId(int planId) {
		this.planId = planId;
	}

	public int getPlanType() {
		return planType;
	}

	public void setPlanType(int planType) {
		this.planType = planType;
	}

	public int getPlanAliasId() {
		return planAliasId;
	}

	public void setPlanAliasId(int planAliasId) {
		this.planAliasId = planAliasId;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public String getCallingCode() {
		return callingCode;
	}

	public void setCallingCode(String callingCode) {
		this.callingCode = callingCode;
	}

	public String getPlanNameEn() {
		return planNameEn;
	}

	public void setPlanNameEn(String planNameEn) {
		this.planNameEn = planNameEn;
	}

	public String getSelectionAlertText() {
		return selectionAlertText;
	}

	public void setSelectionAlertText(String selectionAlertText) {
		this.selectionAlertText = selectionAlertText;
	}

	public String getSelectionAlertTextEn() {
		return selectionAlertTextEn;
	}

	public void setSelectionAlertTextEn(String selectionAlertTextEn) {
		this.selectionAlertTextEn = selectionAlertTextEn;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
}
