/*
 * Static helpers for the app, grouped around dates, JSON parsing, phone numbers backed by the
 * bundled database, contacts and small UI tasks. Date strings come in three layouts: "yyyy/MM/dd",
 * "yyyy-MM-dd HH:mm:ss", and an ISO-like one ending in a literal 'Z'. Most parsers fall back to
 * the current time when parsing fails. Each database helper opens its own AssetDatabaseOpenHelper,
 * copies the cursor rows into a list or model object, and closes the cursor before closing the
 * helper. Some helpers call each other: getISOTime uses parseStringToISODate, getStringDate uses
 * parseISOtoShortString, and daysFromDate uses parseStringToDate and getDatePart.
 */
package com.tornezo.tornezo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemHelper {

    public enum Login {noLogin,isLogin };

    /**
     * Parses "yyyy/MM/dd" in the default time zone. On a ParseException it prints the stack trace
     * and returns the current time rather than null.
     */
    public static Date StringToDate(String dDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        // Starting with "now" is what makes the current time the fallback when parse throws.
        Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(dDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }

    /**
     * Builds a WHERE fragment that matches plans and every prefix of the dialled number. planId
     * and providerPackageId must be numeric strings, because Integer.valueOf throws on anything
     * else.
     */
    public static StringBuffer buildQueryDialing(String internationalNumber, String providerPackageId, String planId)
    {
        StringBuffer strWhere = new StringBuffer();

//        check if need add plan

        if (Integer.valueOf(planId) <= 0 && Integer.valueOf(providerPackageId) <= 0) {
            strWhere.append("((Plan.PlanType == 0))");
        } else if (Integer.valueOf(planId) > 0 && Integer.valueOf(providerPackageId) > 0) {
            strWhere.append("((Plan.PlanType == 0) or (Plan.PlanId == " + planId + ") or (Plan.PlanId == " + providerPackageId + "))");
        } else if (Integer.valueOf(planId) > 0) {
            strWhere.append("((Plan.PlanType == 0) or (Plan.PlanId == " + planId + "))");
        } else {
            strWhere.append("((Plan.PlanType == 0) or (Plan.PlanId == " + providerPackageId + "))");
        }

        // This is appended straight after the closing parenthesis, so every result contains
        // ")AND".
        strWhere.append("AND DestCountry.IsDeleted = 0 AND Plan.IsDeleted = 0 ");

        // The group opened here holds one Prefix test per length of the number, from longest to
        // shortest.
        strWhere.append("AND (");

        // Used to determine if we are currently generating the first 'or'
        boolean firstOr = true;

        // Create a substring of all valid prefixes of the internationalNumber and find them in the db
        for (int i = 0; i < internationalNumber.length(); i++)
        {
            // If we have already created one statement and we need to create another, then add an 'or' statement before
            if (!firstOr)
            {
                // Every term except the first gets an OR before it. With an empty number the loop
                // adds no term, so the group closes empty.
                strWhere.append(" OR ");
            }
            else
            {
                firstOr = false;
            }

            // Get the current substring without the last digit(s) e.g. 12345 --> 1234
            String currentSubstring = internationalNumber.substring(0, (internationalNumber.length()) - i);

            // Quotes are doubled so the number cannot break out of the SQL literal
            strWhere.append("Prefix = '" + currentSubstring.replace("'", "''") + "'");
        }

        // Close the parenthesis for the collection of 'or' statements
        strWhere.append(")");

        // For "123" the tail reads "AND (Prefix = '123' OR Prefix = '12' OR Prefix = '1')".
        return strWhere;
    }

    public static String getCurrentDateTime() {
        // The 'Z' is literal text; the time itself is formatted in the device's default time zone,
        // not converted to UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        String currentDateandTime = sdf.format(new Date());

        return currentDateandTime;
    }

    /**
     * Returns null only for a null input. An unparseable string yields the current time, because
     * parseStringToISODate falls back to now.
     */
    public static String getISOTime(String strDate) {

        // Going through Date rewrites a 19-character "yyyy-MM-dd HH:mm:ss" input into the T and Z
        // layout.
        Date date =parseStringToISODate(strDate);

        if(date == null)
            return  null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        String retValue = sdf.format(date);

        return retValue;
    }

    public static Package parsePackage(JSONObject jsonObj) {
        Package jsonPackage = null;

        // Every getX call throws JSONException when its key is missing or holds the wrong type,
        // and that makes the whole method return null.
        try {
            jsonPackage = new Package();

            jsonPackage.setId(jsonObj.getInt("Id"));
            jsonPackage.setName(jsonObj.getString("Name"));
            jsonPackage.setDisplayName(jsonObj.getString("DisplayName"));
            jsonPackage.setDialCode(jsonObj.getString("DialCode"));
            jsonPackage.setPlanType(jsonObj.getInt("PlanType"));
            jsonPackage.setPlanTypeName(jsonObj.getString("PlanTypeName"));
            jsonPackage.setDateModified(jsonObj.getString("DateModified"));
            jsonPackage.setNewRecord(jsonObj.getBoolean("IsNewRecord"));
            jsonPackage.setDeleted(jsonObj.getBoolean("IsDeleted"));
            jsonPackage.setEnglishName(jsonObj.getString("EnglishName"));
            jsonPackage.setLastImport(jsonObj.getString("LastImport"));
            jsonPackage.setEnglishAlert(jsonObj.getString("EnglishAlert"));
            jsonPackage.setHebrewAlert(jsonObj.getString("HebrewAlert"));
            jsonPackage.setProviderId(jsonObj.getString("ProviderId"));
            jsonPackage.setProviderName(jsonObj.getString("ProviderName"));
            jsonPackage.setPlanAliasId(jsonObj.getString("PlanAliasId"));
            jsonPackage.setPlanAliasName(jsonObj.getString("PlanAliasName"));

        } catch (JSONException e) {
            e.printStackTrace();
            // Resetting to null means a partly filled Package is never returned.
            jsonPackage = null;
        }

        return jsonPackage;
    }

    /**
     * Reads the cell-provider keys (CellProviderName, CellProviderNameEn) into the same name
     * setters that parseProvider uses, and sets no dial code. A JSONException gives null.
     */
    public static Provider parseProviderCell(JSONObject jsonObj) {
        Provider provider = null;

        try {
            provider = new Provider();

            provider.setId(jsonObj.getString("Id"));
            provider.setProviderName(jsonObj.getString("CellProviderName"));
            provider.setProviderNameEn(jsonObj.getString("CellProviderNameEn"));
            provider.setDateModified(jsonObj.getString("DateModified"));
            provider.setLastImport(jsonObj.getString("LastImport"));
            provider.setNewRecord(jsonObj.getBoolean("IsNewRecord"));

        } catch (JSONException e) {
            e.printStackTrace();
            provider = null;
        }

        return provider;
    }

    /**
     * Same as parseProviderCell but for keys ProviderName, ProviderNameEn and DialCode. A
     * JSONException gives null.
     */
    public static Provider parseProvider(JSONObject jsonObj) {
        Provider provider = null;

        try {
            provider = new Provider();

            provider.setId(jsonObj.getString("Id"));
            provider.setDialCode(jsonObj.getString("DialCode"));
            provider.setProviderName(jsonObj.getString("ProviderName"));
            provider.setProviderNameEn(jsonObj.getString("ProviderNameEn"));
            provider.setDateModified(jsonObj.getString("DateModified"));
            provider.setLastImport(jsonObj.getString("LastImport"));
            provider.setNewRecord(jsonObj.getBoolean("IsNewRecord"));

        } catch (JSONException e) {
            e.printStackTrace();
            provider = null;
        }

        return provider;
    }

    public static boolean isInternationalNumber2(Context ctx, String phoneNumber)
    {
        // Returns true only when the number starts with a provider calling code and what follows
        // it starts with a country code. For example, with provider code "015" and country code
        // "44", "01544..." strips to "44..." and matches.
        AssetDatabaseOpenHelper controller = new AssetDatabaseOpenHelper(ctx);

        List<String> _number_Codes = new ArrayList<>();
        Cursor numbers = controller.getAllProviderCallingCodes();

        if (numbers.moveToFirst()) {
            do {
                _number_Codes.add(numbers.getString(0));
            } while (numbers.moveToNext());
        }
        numbers.close();

        // Strip a matching provider code, then look for a known country code after it
        for (String numberCode : _number_Codes) {

            if (phoneNumber.startsWith(numberCode)) {
                // The stripped number is kept apart, so any later provider codes are tested
                // against the whole number.
                String restNumber = phoneNumber.substring(numberCode.length());

                List<String> _countryCode = new ArrayList<>();
                // The country codes are queried again for every provider code that matches.
                Cursor countries = controller.getAllCountryCodes();

                if (countries.moveToFirst()) {
                    do {
                        _countryCode.add(countries.getString(0));
                    } while (countries.moveToNext());
                }
                countries.close();

                Log.i("", _countryCode.toString());
                for (String countryCode : _countryCode)
                {
                    if (restNumber.startsWith(countryCode))
                    {
                        Log.i("", countryCode.toString());
                        // The helper is closed here because this return skips the close at the end
                        // of the method.
                        controller.close();
                        return true;
                    }
                }
            }
        }
        controller.close();

        return false;
    }

    public static String getCountryCode(Context ctx, String phoneNumber)
    {
        String prfx = null;

        AssetDatabaseOpenHelper controller = new AssetDatabaseOpenHelper(ctx);

        // Strips one leading "+" or "00". Spaces and dashes are not removed here, so "+44 20"
        // checks "44 20".
        String cleanNumber = phoneNumber;


        if (phoneNumber.startsWith("+")) {
            cleanNumber = phoneNumber.substring(1);
        } else if (phoneNumber.startsWith("00")) {
            cleanNumber = phoneNumber.substring(2);
        }
        List<String> _countryCode = new ArrayList<>();
        Cursor countries = controller.getAllCountryCodes();

        if (countries.moveToFirst()) {
            do {
                _countryCode.add(countries.getString(0));
            } while (countries.moveToNext());
        }
        countries.close();
        // The first code in cursor order that prefixes the number wins. If both "4" and "44" were
        // listed, their order would decide which one is returned.
        for (String countryCode : _countryCode) {
            if (cleanNumber.startsWith(countryCode)) {
                prfx = countryCode;

                break;
            }
        }

        Log.i("", cleanNumber.toString());
        controller.close();

        // Null means no country code prefixed the cleaned number.
        return prfx;
    }

    public static boolean isInternationalNumber(Context ctx, String phoneNumber)
    {
        boolean out = false;
        // Null input returns false before any database is opened.
        String cleanNumber = phoneNumber == null ? null : phoneNumber.toString();

        if(cleanNumber == null) return out;


        AssetDatabaseOpenHelper controller = new AssetDatabaseOpenHelper(ctx);


        // CHECK IF WE HAVE NUMBER THAT START WITH 0 OR + THAT HAVE INTERNATIONAL CODE
        if (cleanNumber.startsWith("0") || cleanNumber.startsWith("+")) {

            // IF AS CONTAIN 00 OR + IN BEGINING OF THE NUMBER
            if (phoneNumber.startsWith("+")) {
                cleanNumber = phoneNumber.substring(1);
            } else if (phoneNumber.startsWith("00")) {
                cleanNumber = phoneNumber.substring(2);
            } else if (phoneNumber.startsWith("01")) {
                // A "01" prefix drops three characters, not two. A number starting with "0" but
                // not "00" or "01" is kept as it is.
                cleanNumber = phoneNumber.substring(3);

            }
            // Separators are removed after the prefix is stripped. For example, "+44 20-7" becomes
            // "44207".
            cleanNumber = cleanNumber.replaceAll(" ", "").replaceAll("-", "");//TRIM NUMBER

            List<String> _countryCode = new ArrayList<>();
            Cursor countries = controller.getAllCountryCodes();

            if (countries.moveToFirst()) {
                do {
                    _countryCode.add(countries.getString(0));
                } while (countries.moveToNext());
            }
            countries.close();


            for (String countryCode : _countryCode) {

                if (cleanNumber.startsWith(countryCode)) {
                    Log.i("", cleanNumber.toString());
                    controller.close();

                    // A match on "972" returns false, and a match on any other code returns true.
                    // Only the first code in cursor order is tested this way.
                    if (!countryCode.equals("972")) {
                        out = true;
                        Log.i("", "true");
                    } else {
                        Log.i("", "false");
                    }
                    return out;
                }
            }

            Log.i("", cleanNumber.toString());
        }
        // Reached when nothing matched or the number did not start with "0" or "+", so the result
        // is false.
        controller.close();
        return out;
    }

    public static Country getCountryByCode(Context ctx, int countryCode) {

        AssetDatabaseOpenHelper controller = new AssetDatabaseOpenHelper(ctx);
        Country country = null;
        Cursor countries = null;
        // The int code is turned into a string for the query, so a code such as "044" cannot come
        // through this path.
        countries = controller.getCountry(String.valueOf(countryCode));

        // Each row builds a new Country, so with several rows the last one is returned. With no
        // rows the result is null. Column 1 is not read.
        if (countries.moveToFirst()) {
            do {
                country = new Country();

                country.setISOCode(countries.getString(0));
                country.setCountryNameEn(countries.getString(2));
                country.setCountryCode(countries.getString(3));
                country.setCountryName(countries.getString(4));
                // Boolean.valueOf is true only for "true" in any case, so a stored "1" gives
                // false.
                country.setDeleted(Boolean.valueOf(countries.getString(5)));
                country.setCountryId(countries.getString(6));

                String utcDiff = countries.getString(7);
                // An empty offset is replaced with "0.0" because Double.valueOf throws
                // NumberFormatException on an empty string.
                if(utcDiff.isEmpty()) utcDiff = "0.0";
                country.setUTCDiffInHours(Double.valueOf(utcDiff));


                Log.i("", country.toString());

            } while (countries.moveToNext());
        }
        countries.close();

        controller.close();

        return country;
    }

    /**
     * The first three characters are dropped, then getCountryCode strips "+" or "00". If no
     * country code matches, it returns null.
     */
    public static Country getCountryByNumber(Context ctx, StringBuffer number) {

        // This helper stays open while getCountryCode opens and closes its own.
        AssetDatabaseOpenHelper controller = new AssetDatabaseOpenHelper(ctx);
        Country country = null;
        Cursor countries = null;


        // For example, "abc+44..." becomes "+44..." after substring(3), and getCountryCode then
        // strips the "+" and matches "44". A number shorter than three characters throws
        // StringIndexOutOfBoundsException.
        String codeCountry = getCountryCode(ctx, number.substring(3));
        if (codeCountry == null) {
            controller.close();
            return null;
        }

        if (codeCountry.equals("1")) {
            // Code "1" is looked up through getUSCountry instead of getCountry.
            countries = controller.getUSCountry();
        } else {
            countries = controller.getCountry(codeCountry);
        }

        if (countries.moveToFirst()) {
            do {
                country = new Country();

                country.setISOCode(countries.getString(0));
                country.setCountryNameEn(countries.getString(2));
                country.setCountryCode(countries.getString(3));
                country.setCountryName(countries.getString(4));
                country.setDeleted(Boolean.valueOf(countries.getString(5)));
                country.setCountryId(countries.getString(6));
                // Column 7 must hold a number here. An empty value makes Double.valueOf throw
                // NumberFormatException.
                country.setUTCDiffInHours(Double.valueOf(countries.getString(7)));

                Log.i("", country.toString());

            } while (countries.moveToNext());
        }
        countries.close();

        controller.close();

        return country;
    }

    public static void showErrorDialog(String stringDescription, String header, Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).
                setMessage(stringDescription).
                setTitle(header);

        // The listener does nothing; AlertDialog buttons dismiss the dialog by themselves.
        alertDialog.setPositiveButton(context.getResources().getString(R.string.btn_ok_picker), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            } });

        AlertDialog alert = alertDialog.create();
        // The background is fully transparent, so only the dialog's own content is drawn.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The context must be able to host a dialog window, and getWindow is used before show.
        alert.show();

    }
    public static boolean isEmailValid(CharSequence target) {
        // The whole sequence must match the address pattern; a partial match returns false.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    public static boolean isPhoneValid(String target) {
        // Only the length is checked, so any 10 characters pass, letters included. A null target
        // throws NullPointerException.
        return  (target.length() == 10);

    }


    public static String parseISOtoString(Date date) {
        // Locale.US keeps the digits ASCII whatever the device language. The time is formatted in
        // the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String newFormat = sdf.format(date);

        return  newFormat;
    }

    public static String parseISOtoShortString(Date date) {
        // Gives a zero-padded day/month/year, such as "05/03/...".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String newFormat = sdf.format(date);

        return  newFormat;
    }

    public static Date parseStringToDate(String strDate) {

        SimpleDateFormat dateFormat;

        // The layout is chosen only by length: exactly 19 characters means the space-separated
        // layout, and anything else is parsed as the T and Z layout.
        if (strDate.length() == 19) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
        // A failed parse leaves this current-time value in place, so callers cannot tell a bad
        // string from "now".
        Date convertedDate = new Date();
        if (strDate != null) {
            try {
                convertedDate = dateFormat.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return convertedDate;
    }

    public static Date parseStringToISODate(String strDate) {


        if(strDate == null)
            return  null;

        SimpleDateFormat dateFormat;

        // Uses the same length rule as parseStringToDate. The 'Z' is matched as text, so the time
        // is read in the default zone, not as UTC.
        if(strDate.length() == 19)
            dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        else
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertedDate;
    }

    public static Contact getContactByPhone(Context context,String number) {

        Contact contact = null;
        // The number is URL-encoded into the PhoneLookup filter URI, so characters such as "+"
        // reach the provider intact.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME , ContactsContract.PhoneLookup._ID};
        String sortOrder = ContactsContract.PhoneLookup.DISPLAY_NAME+" COLLATE LOCALIZED ASC";

        Cursor cursor = context.getContentResolver().query(uri,
                projection,
                null, // filter would go here
                null,
                sortOrder);


        try {
            // Each row replaces contact, so the last row in ascending display-name order is
            // returned. With no rows the result is null.
            while (cursor.moveToNext()) {
                String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                contact = new Contact();
                contact.setName(contactName);
                contact.setId(contactId);
            }
        }
        finally {
            // The cursor is closed in finally so that it is released even if a column read throws.
            cursor.close();
        }


        return contact;
    }

    public static String formatHoursAndMinutes(int totalMinutes) {
        // For example, 125 minutes gives "5", padded to "05".
        String minutes = Integer.toString(totalMinutes % 60);
        minutes = minutes.length() == 1 ? "0" + minutes : minutes;
        // Hours are padded only when they are zero: 125 gives "2:05" and 45 gives "00:45".
        String hours = totalMinutes / 60 == 0 ? "00" : totalMinutes / 60 + "";
        return hours + ":" + minutes;
    }

    public static String getStringDate(Date callDate, Context context) {
        LocalDateTime localDateCurrent = new LocalDateTime(new Date());
        LocalDateTime localDateTimeFrom = new LocalDateTime(callDate);
        // The period counts the calendar days from callDate to today, so yesterday gives 1.
        Period p = new Period(localDateTimeFrom.toLocalDate(), localDateCurrent.toLocalDate(), PeriodType.days());

        // Zero days gives an unpadded hour with a padded minute, such as "9:05". One day gives the
        // Yesterday string. Anything else, a negative count for a future date included, gives the
        // dd/MM/yyyy form.
        int days = p.getDays();//Get the Days value
        String strDate;
        if (days == 1) {
            strDate = context.getResources().getString(R.string.Yesterday);
        } else if (days == 0) {
            strDate = callDate.getHours() + ":" + (callDate.getMinutes() < 10 ? "0" : "") + callDate.getMinutes();
        } else {

            strDate = SystemHelper.parseISOtoShortString(callDate);
        }
        return strDate;
    }

    public static String getTimeZone(double UTCDiffInHours) {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Starts from the device clock minus two hours, then adds the offset.
        calendar.add(Calendar.HOUR, -2);
        // The int cast drops any fraction. For example, at 10:30 with 3.5 the clock goes -2 then
        // +3, giving "11:30".
        calendar.add(Calendar.HOUR,(int)UTCDiffInHours);
        // Hours and minutes are each padded to two digits, so 9:05 becomes "09:05".
        String hours=String.valueOf(calendar.getTime().getHours());
        if(hours.length()==1)
            hours="0"+hours;
        String minutes=String.valueOf(calendar.getTime().getMinutes());
        if(minutes.length()==1)
            minutes="0"+minutes;
        String date= hours+":"+minutes;
        return date;
    }

    public static List<Plan>getPlansByProviderId(Context context,String callingCode)
    {
        AssetDatabaseOpenHelper controller = new AssetDatabaseOpenHelper(context);
        List<Plan>planList=new ArrayList<>();

        Cursor allplans = controller.getPlanByCallingCode(callingCode);

        // looping through all rows and adding to list
        if (allplans.moveToFirst()) {
            do {

                Plan plan = new Plan();
                // Column 0 must be numeric, because Integer.valueOf throws NumberFormatException
                // otherwise.
                plan.setPlanId(Integer.valueOf(allplans.getString(0)));
                plan.setPlanName(allplans.getString(1));
                plan.setPlanNameEn(allplans.getString(2));
                planList.add(plan);
                Log.i("",plan.toString());

            } while (allplans.moveToNext());
        }
        allplans.close();


        // None and Other Package are added for every code except 016
        if (callingCode != null && !callingCode.equals("016"))
        {
            // The negative ids -1 and -2 are not plan rows. Passed to buildQueryDialing as planId,
            // they fall into its "<= 0" branches. A null callingCode also skips these two entries.
            Plan none = new Plan();
            none.setPlanId(-1);
            none.setPlanName("ללא");
            none.setPlanNameEn("None");

            Plan other = new Plan();
            other.setPlanId(-2);
            other.setPlanName("חבילה אחרת");
            other.setPlanNameEn("Other Package");

            planList.add(none);
            planList.add(other);
        }

        controller.close();
        return planList;
    }

    /**
     * Ids 128 to 135 map to drawable names. For those names, getIdentifier returns 0 when no
     * drawable of that name exists.
     */
    public static int getProviderCellImage(Context context,int providerCellId){
        String drawableName =null;
        if(providerCellId == 128){
            drawableName = "provider_pelephone";
        }
        if(providerCellId == 129){
            drawableName = "provider_cellcom";
        }
        if(providerCellId == 130){
            drawableName = "provider_orange";
        }
        if(providerCellId == 131){
            drawableName = "provider012";
        }
        if(providerCellId == 132){
            drawableName = "provider017";
        }
        if(providerCellId == 133){
            drawableName = "provider016";
        }
        if(providerCellId == 134){
            drawableName = "provider_uphone";
        }
        if(providerCellId == 135){
            drawableName = "provider_rami";
        }

        // Ids outside 128 to 135 leave drawableName null when it is passed to getIdentifier.
        int imgId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        return  imgId;
    }

    public  static  String getCountryName(String idCountry,Context context) {
        String strCountryname="";
        // A null context skips the lookup and returns an empty string. An id with no row also
        // returns an empty string.
        if(context != null) {

            AssetDatabaseOpenHelper controller = new AssetDatabaseOpenHelper(context);

            Cursor countries = controller.getCountryName(idCountry);


            if (countries.moveToFirst()) {
                do {
                    // Column 0 is the default name. Column 1 replaces it only when the stored
                    // "language" preference is "en". With several rows the last row wins.
                    strCountryname = countries.getString(0);

                    SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(context);
                    String idLang = pref.getString("language", "iw");

                    if (idLang.equals("en")) {
                        strCountryname = countries.getString(1);
                    }

                } while (countries.moveToNext());
            }
            countries.close();

            controller.close();
        }

        return  strCountryname;
    }

    public static String daysFromDate(String fromDatestr, Context context) {
        Date today = new Date();

        Date from = parseStringToDate(fromDatestr);
        int daysBetween = 0;
        String strDays=null;

        // Both dates are cut to local midnight, so the hour of day never changes the count.
        Calendar sDate = getDatePart(from);
        Calendar eDate = getDatePart(today);

        // The loop adds one day at a time until the start catches up. A date today or in the
        // future leaves the count at 0, so it shows as a time.
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);

            daysBetween++;
        }
        switch (daysBetween){
            case 0:
                // The minute is zero-padded below but the hour is not, so 9:05 shows as "9:05".
                strDays = from.getHours() + ":" + from.getMinutes();
                if(String.valueOf(from.getMinutes()).length()==1) {
                    strDays = from.getHours() + ":0" + from.getMinutes();
                }
                break;
            case 1:
                strDays=context.getResources().getString(R.string.Yesterday);
                break;
            default:
                // More than four days gives day/month/year without padding. getMonth is zero-based
                // and getYear counts from 1900, hence the +1 and +1900. Two to four days gives a
                // weekday name.
                if(daysBetween>4){
                    strDays=from.getDate() +  "/" + (from.getMonth() + 1)+"/"+ (from.getYear() + 1900);

                }else {
                    // The weekday is read from a fresh Calendar, in the default time zone.
                    int day= getDatePart(from).get(Calendar.DAY_OF_WEEK);

                    switch (day){
                        case Calendar.SUNDAY:
                            strDays= context.getResources().getString(R.string.Sun);
                            break;
                        case Calendar.MONDAY:
                            strDays=context.getResources().getString(R.string.Mon);
                            break;
                        case Calendar.TUESDAY:
                            strDays=context.getResources().getString(R.string.Tues);
                            break;
                        case Calendar.WEDNESDAY:
                            strDays=context.getResources().getString(R.string.Wed);
                            break;
                        case Calendar.THURSDAY:
                            strDays=context.getResources().getString(R.string.Thurs);
                            break;
                        case Calendar.FRIDAY:
                            strDays=context.getResources().getString(R.string.Fri);
                            break;
                        case Calendar.SATURDAY:
                            strDays=context.getResources().getString(R.string.Sat);
                            break;
                    }
                }

        }

        return strDays;

    }

    /**
     * Returns the local midnight of the date's day. The day-count comparisons above depend on
     * this.
     */
    public static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance(); // get calendar instance
        cal.setTime(date); // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
        cal.set(Calendar.MINUTE, 0); // set minute in hour
        cal.set(Calendar.SECOND, 0); // set second in minute
        cal.set(Calendar.MILLISECOND, 0); // set millisecond in second

        return cal; // return the date part
    }


}
