/*
 * Builds the app's local SQLite database from a bundled SQL script and wraps the reads and writes
 * the screens use. The first getReadableDatabase or getWritableDatabase call runs onCreate, which
 * executes the script one statement at a time. Every query and most writers go through those
 * getters, so no call has to come first. The three update methods instead write into a db handle
 * the caller passes, so they run on whatever handle and transaction that caller holds. Queries
 * return open cursors, which the caller closes after reading.
 */
package com.tornezo.tornezo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.Scanner;

/**
 * "asset.db": countries, plans and rates, the favourite contacts and the stored calls. It is
 * created from the asset asset.sql on first open (SplashActivity deletes the file on each launch).
 * Each query opens the database itself, so callers need not call open().
 */
public class AssetDatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Kept so onCreate can reach the assets later, on the first open, because the constructor
     * itself creates nothing.
     */
    private final Context context;

    public AssetDatabaseOpenHelper(Context context) {
        // Version 1 with no cursor factory; the file is created and scripted only when it does not
        // exist yet.
        super(context, "asset.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The script holds no ";" inside its values, so it splits into statements there.
            Scanner script = new Scanner(context.getAssets().open("asset.sql"), "UTF-8").useDelimiter(";");
            // Each token between semicolons is one statement, and the text after the last
            // semicolon is a token too.
            while (script.hasNext()) {
                String sql = script.next().trim();
                // Skips tokens that are only whitespace, such as what follows the final ";".
                if (sql.length() > 0)
                    db.execSQL(sql);
            }
            script.close();
        } catch (IOException e) {
            // onCreate cannot throw IOException, so a missing or unreadable script becomes an
            // unchecked exception, and the open that triggered creation fails with it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        // Forces creation now, so the script runs here rather than inside the first query.
        getWritableDatabase();
    }

    private Cursor query(String sql, String... args) {
        // Every read goes through here; the helper keeps the opened database, so repeated calls do
        // not reopen the file, and args fill the ? placeholders in order.
        return getReadableDatabase().rawQuery(sql, args);
    }

    public void updateRates(int rateId, int originatingCountryId, int destinationCountryId, int isMobile,
                            String planId, double rate, SQLiteDatabase db, String prefix) {
        ContentValues values = new ContentValues();
        values.put("RateId", rateId);
        values.put("OriginatingCountryId", originatingCountryId);
        values.put("DestinationCountryId", destinationCountryId);
        values.put("IsMobile", isMobile);
        values.put("PlanId", planId);
        values.put("Rate", rate);
        values.put("Prefix", prefix);
        // replace inserts the row, or replaces an existing row that clashes with it on a unique or
        // primary key, so the same rate sent twice does not fail.
        db.replace("Rate", null, values);
    }

    public void updateCountries(int countryId, String countryCode, String isoCode, int utcDiffInHours,
                                String countryName, int isDeleted, String countryNameEn, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("CountryId", countryId);
        values.put("CountryCode", countryCode);
        values.put("ISOCode", isoCode);
        values.put("UTCDiffInHours", utcDiffInHours);
        values.put("CountryName", countryName);
        values.put("IsDeleted", isDeleted);
        values.put("CountryNameEn", countryNameEn);
        db.replace("Country", null, values);
    }

    public void updatePlans(int planId, String planName, String callingCode, int planType, boolean isDeleted,
                            String planNameEn, int planAliasId, String selectionAlertText,
                            String selectionAlertTextEn, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("PlanId", planId);
        values.put("PlanName", planName);
        values.put("CallingCode", callingCode);
        values.put("PlanType", planType);
        // The boolean goes in as 1 or 0, the same form updateCountries writes for its int flag.
        values.put("IsDeleted", isDeleted ? 1 : 0);
        values.put("PlanNameEn", planNameEn);
        values.put("PlanAliasId", planAliasId);
        values.put("SelectionAlertText", selectionAlertText);
        values.put("SelectionAlertTextEn", selectionAlertTextEn);
        db.replace("Plan", null, values);
    }

    public Cursor getAllProviderCallingCodes() {
        return query("SELECT DISTINCT CallingCode FROM Plan");
    }

    public Cursor getAllCountryCodes() {
        // Longest codes first, so a caller that tests a number against the codes in order meets a
        // three-digit code before a one-digit code that it starts with.
        return query("SELECT CountryCode FROM Country ORDER BY length(CountryCode) DESC");
    }

    /**
     * Shared column list: each getter appends only its WHERE clause, so callers read the same
     * column indexes from every country cursor.
     */
    private static final String COUNTRY_COLUMNS =
            "SELECT ISOCode, CountryId, CountryNameEn, CountryCode, CountryName, IsDeleted, CountryId, UTCDiffInHours FROM Country ";

    public Cursor getCountry(String countryCode) {
        return query(COUNTRY_COLUMNS + "WHERE CountryCode = ?", countryCode);
    }

    public Cursor getUSCountry() {
        return query(COUNTRY_COLUMNS + "WHERE ISOCode = ?", "US");
    }

    public Cursor getCountryName(String countryId) {
        return query("SELECT CountryName, CountryNameEn FROM Country WHERE CountryId = ?", countryId);
    }

    /** The carrier's packages: its plans other than the base plan (PlanType 0) */
    public Cursor getPlanByCallingCode(String callingCode) {
        return query("SELECT PlanId, PlanName, PlanNameEn FROM Plan WHERE CallingCode = ? AND PlanType <> 0", callingCode);
    }

    public Cursor getLowestRateProviderForNumber(String planId) {
        // Maps one plan id to its alias plan and its carrier's calling code; an unknown id gives
        // an empty cursor.
        return query("SELECT PlanAliasId, CallingCode FROM Plan WHERE PlanId = ?", planId);
    }

    /** where: the clause SystemHelper.buildQueryDialing builds. Longest matching prefix first, then cheapest. */
    public Cursor getNumberRates(String where) {
        // Ordering picks the best match first: a rate with prefix 4420 sorts before one with
        // prefix 44 for the same number, and among equal prefix lengths the lower Rate comes
        // first.
        return query("SELECT Rate.Rate, Rate.IsMobile, DestCountry.CountryName, DestCountry.CountryNameEn, DestCountry.ISOCode,"
                + " DestCountry.UTCDiffInHours, Rate.DestinationCountryId, Rate.OriginatingCountryId, Rate.Prefix,"
                + " Plan.PlanNameEn, Plan.CallingCode, Rate.PlanId"
                + " FROM Rate JOIN Plan ON Plan.PlanId = Rate.PlanId"
                + " JOIN Country AS DestCountry ON DestCountry.CountryId = Rate.DestinationCountryId"
                + " WHERE " + where + " ORDER BY length(Rate.Prefix) DESC, Rate.Rate");
    }

    public void insertFavoriteContact(String id, String name, String phone) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("phone", phone);
        getWritableDatabase().insert("Favorites", null, values);
    }

    public void deleteFavoriteContact(String id) {
        // Removes every favourite with this id; when none match, nothing changes.
        getWritableDatabase().delete("Favorites", "id = ?", new String[] { id });
    }

    public Cursor getFavoriteContact() {
        return query("SELECT id, phone, name FROM Favorites");
    }

    public Cursor getContactById(String id) {
        return query("SELECT id, phone, name FROM Favorites WHERE id = ?", id);
    }

    public long insertCalls(String callDate, String providerId, String phoneNumber, int destinationCountryId,
                            String originatingCountryId, int callLength, double callRate, double totalCost,
                            String contactRecordId) {
        ContentValues values = new ContentValues();
        values.put("CallDate", callDate);
        values.put("ProviderId", providerId);
        values.put("PhoneNumber", phoneNumber);
        values.put("DestinationCountryId", destinationCountryId);
        values.put("OriginatingCountryId", originatingCountryId);
        values.put("CallLength", callLength);
        values.put("CallRate", callRate);
        values.put("TotalCost", totalCost);
        values.put("ContactRecordId", contactRecordId);
        // Returns the new row's id, or -1 if the insert failed; insertCallServerId later takes
        // this id to attach the server's id to the same row.
        return getWritableDatabase().insert("Calls", null, values);
    }

    public boolean insertCallServerId(long rowId, int serverId) {
        ContentValues values = new ContentValues();
        values.put("CallServerId", serverId);
        // True only when at least one row was updated, so a row id of -1 or one that no longer
        // exists gives false.
        return getWritableDatabase().update("Calls", values, "CallId = ?", new String[] { String.valueOf(rowId) }) > 0;
    }

    public void setCallDeleted(int callId) {
        ContentValues values = new ContentValues();
        values.put("IsDeleted", 1);
        // Soft delete: the row stays in the table, and getLastCall stops returning it because it
        // asks for IsDeleted = 0.
        getWritableDatabase().update("Calls", values, "CallId = ?", new String[] { String.valueOf(callId) });
    }

    /** Calls not deleted, oldest first */
    public Cursor getLastCall() {
        // Rows with the same CallDate fall back to CallId order.
        return query("SELECT CallDate, PhoneNumber, ContactRecordId, OriginatingCountryId, ProviderId, CallLength,"
                + " DestinationCountryId, IsMobile, IsDeleted, IsUpdatedServer, CallServerId, Connected, CallRate, TotalCost, CallId"
                + " FROM Calls WHERE IsDeleted = ? ORDER BY CallDate, CallId", "0");
    }
}
