/*
 * Plain data holder for one package or plan record, with a getter and setter for every field. The
 * fields are package-private, so other classes in this package can read and write them directly
 * and bypass the accessors. Setters store values without checks, and dates such as DateModified
 * and LastImport stay as unparsed strings. Unlike Plan, this class stores PlanAliasId and
 * ProviderId as strings and Id as an int. Until they are set, the ints read 0, the booleans false
 * and the strings null.
 */
package com.tornezo.tornezo;

public class Package {
    String PlanAliasName;
    String ProviderId;
    String PlanAliasId;
    String Name;
    String DialCode;
    String EnglishName;
    String PlanTypeName;
    /**
     * The numeric PlanType and the text PlanTypeName are stored on their own; the class never
     * keeps them in step.
     */
    int PlanType;
    String LastImport;
    String EnglishAlert;
    String HebrewAlert;
    int Id;
    String DisplayName;
    String DateModified;
    boolean IsNewRecord;
    boolean IsDeleted;
    String ProviderName;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getPlanType() {
        return PlanType;
    }

    public void setPlanType(int planType) {
        PlanType = planType;
    }

    /**
     * Accessor names drop the "Is" prefix of their fields: isNewRecord and setNewRecord work on
     * IsNewRecord, and isDeleted and setDeleted work on IsDeleted.
     */
    public boolean isNewRecord() {
        return IsNewRecord;
    }

    public void setNewRecord(boolean isNewRecord) {
        IsNewRecord = isNewRecord;
    }

    public boolean isDeleted() {
        return IsDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        IsDeleted = isDeleted;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public String getDialCode() {
        return DialCode;
    }

    public void setDialCode(String dialCode) {
        DialCode = dialCode;
    }

    public String getPlanTypeName() {
        return PlanTypeName;
    }

    public void setPlanTypeName(String planTypeName) {
        PlanTypeName = planTypeName;
    }

    public String getDateModified() {
        return DateModified;
    }

    public void setDateModified(String dateModified) {
        DateModified = dateModified;
    }

    public String getEnglishName() {
        return EnglishName;
    }

    public void setEnglishName(String englishName) {
        EnglishName = englishName;
    }

    public String getLastImport() {
        return LastImport;
    }

    public void setLastImport(String lastImport) {
        LastImport = lastImport;
    }

    public String getEnglishAlert() {
        return EnglishAlert;
    }

    public void setEnglishAlert(String englishAlert) {
        EnglishAlert = englishAlert;
    }

    public String getHebrewAlert() {
        return HebrewAlert;
    }

    public void setHebrewAlert(String hebrewAlert) {
        HebrewAlert = hebrewAlert;
    }

    public String getProviderId() {
        return ProviderId;
    }

    public void setProviderId(String providerId) {
        ProviderId = providerId;
    }

    public String getProviderName() {
        return ProviderName;
    }

    public void setProviderName(String providerName) {
        ProviderName = providerName;
    }

    public String getPlanAliasId() {
        return PlanAliasId;
    }

    public void setPlanAliasId(String planAliasId) {
        PlanAliasId = planAliasId;
    }

    public String getPlanAliasName() {
        return PlanAliasName;
    }

    public void setPlanAliasName(String planAliasName) {
        PlanAliasName = planAliasName;
    }

}
