/*
 * Unit tests pin down the helper rules behind the screens: how dialed numbers are recognised as
 * international and mapped to countries, and the SQL where-clause built for a rate lookup. They
 * also cover carrier plan lists read from asset data, duration and date formatting, the app
 * database's upgrade, and reading a list that was never saved. Every call goes through the
 * Robolectric application context, which supplies the asset files and string resources the helpers
 * read.
 */
package com.tornezo.tornezo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The rules the screens rest on: number recognition, the rate query, dates and the carrier plans. */
public class SystemHelperTest extends AppTestBase {

    Context context = RuntimeEnvironment.getApplication();

    /** buildQueryDialing: the plan clause for each combination of stored plans, then every prefix of the number. */
    @Test
    public void rateQueryTakesThePlansAndEveryPrefix() {
        // With both plan arguments at 0 only the PlanType 0 clause remains; the number 447 then
        // yields every leading part, longest first: 447, 44, 4.
        assertEquals("((Plan.PlanType == 0))AND DestCountry.IsDeleted = 0 AND Plan.IsDeleted = 0 AND (Prefix = '447' OR Prefix = '44' OR Prefix = '4')",
                SystemHelper.buildQueryDialing("447", "0", "0").toString());
        // Both plan ids join with or, the third argument's id (11) ahead of the second's (21).
        assertTrue(SystemHelper.buildQueryDialing("44", "21", "11").toString().startsWith("((Plan.PlanType == 0) or (Plan.PlanId == 11) or (Plan.PlanId == 21))"));
        // A plan argument of 0, or -1 in the third place, leaves that plan out of the clause.
        assertTrue(SystemHelper.buildQueryDialing("44", "0", "11").toString().startsWith("((Plan.PlanType == 0) or (Plan.PlanId == 11))AND"));
        assertTrue(SystemHelper.buildQueryDialing("44", "21", "-1").toString().startsWith("((Plan.PlanType == 0) or (Plan.PlanId == 21))AND"));
        // Each prefix is cut from the raw number and then has its quote doubled, so 4'4 gives
        // 4''4, 4'' and 4.
        assertTrue(SystemHelper.buildQueryDialing("4'4", "0", "0").toString().endsWith("(Prefix = '4''4' OR Prefix = '4''' OR Prefix = '4')"));
    }

    /** isInternationalNumber and getCountryCode against the shipped country codes. */
    @Test
    public void internationalNumbersAndCountryCodes() {
        // Counted as international: 00 or + before a country code, with spaces and dashes allowed,
        // or the carrier prefix 012 followed by a country code.
        assertTrue(SystemHelper.isInternationalNumber(context, "00447911123456"));
        assertTrue(SystemHelper.isInternationalNumber(context, "+33 6-12"));
        assertTrue(SystemHelper.isInternationalNumber(context, "012447911123456"));
        // Not counted: 00 followed by 972, a local 05 number, a code with no 00 or + in front, and
        // null, which gives false rather than an exception.
        assertFalse(SystemHelper.isInternationalNumber(context, "0097250123456"));
        assertFalse(SystemHelper.isInternationalNumber(context, "0541234567"));
        assertFalse(SystemHelper.isInternationalNumber(context, "447911123456"));
        assertFalse(SystemHelper.isInternationalNumber(context, null));
        // getCountryCode drops a leading + or 00 and matches a code at the number's start: 004915
        // gives 49, 1212 gives 1, and 0999 matches none, so null.
        assertEquals("972", SystemHelper.getCountryCode(context, "+97250"));
        assertEquals("49", SystemHelper.getCountryCode(context, "004915"));
        assertEquals("1", SystemHelper.getCountryCode(context, "1212"));
        assertNull(SystemHelper.getCountryCode(context, "0999"));
        // getCountryByNumber also skips a carrier prefix: 012 then 1212 gives the US, and 014 then
        // 49151 gives Germany.
        assertEquals("US", SystemHelper.getCountryByNumber(context, new StringBuffer("0121212")).getISOCode());
        assertEquals("Germany", SystemHelper.getCountryByNumber(context, new StringBuffer("01449151")).getCountryNameEn());
        // Code 1's UTC offset is -5.0 hours, compared with zero tolerance; an unknown code gives
        // null.
        assertEquals(-5.0, SystemHelper.getCountryByCode(context, 1).getUTCDiffInHours(), 0);
        assertNull(SystemHelper.getCountryByCode(context, 999));
    }

    /** A carrier's plans from the asset data, with None and Other Package except for 016. */
    @Test
    public void carrierPlansWithNoneAndOtherExcept016() {
        // 012 yields its plans from the asset data followed by two added entries with ids -1 and
        // -2; index 1 is Global 300.
        List<Plan> plans = SystemHelper.getPlansByProviderId(context, "012");
        assertEquals(4, plans.size());
        assertEquals("Global 300", plans.get(1).getPlanNameEn());
        assertEquals(-1, plans.get(2).getPlanId());
        assertEquals(-2, plans.get(3).getPlanId());
        // 016 gets no added entries: its single plan, id 14, is the whole list.
        plans = SystemHelper.getPlansByProviderId(context, "016");
        assertEquals(1, plans.size());
        assertEquals(14, plans.get(0).getPlanId());
    }

    /** formatHoursAndMinutes, parseStringToDate's two formats and daysFromDate's branches. */
    @Test
    public void durationsAndDates() throws Exception {
        // Hours are not padded but minutes are, and a zero hour prints as 00: 30 gives 00:30,
        // while 65 gives 1:05.
        assertEquals("00:30", SystemHelper.formatHoursAndMinutes(30));
        assertEquals("1:05", SystemHelper.formatHoursAndMinutes(65));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The space form and the T...Z form both parse to the same local time; the Z is not read
        // as UTC.
        assertEquals(format.parse("2015-03-04 05:06:07"), SystemHelper.parseStringToDate("2015-03-04 05:06:07"));
        assertEquals(format.parse("2015-03-04 05:06:07"), SystemHelper.parseStringToDate("2015-03-04T05:06:07Z"));

        // Today at 0:05 shows just the time, with a single-digit hour, unlike
        // formatHoursAndMinutes.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 5);
        assertEquals("0:05", SystemHelper.daysFromDate(format.format(day.getTime()), context));
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(context.getString(R.string.Yesterday), SystemHelper.daysFromDate(format.format(day.getTime()), context));
        // Three days back shows the weekday name. The array is indexed by DAY_OF_WEEK, which
        // starts at 1 for Sunday, so slot 0 is unused.
        day.add(Calendar.DAY_OF_MONTH, -2);
        String[] weekdays = {"", context.getString(R.string.Sun), context.getString(R.string.Mon), context.getString(R.string.Tues),
                context.getString(R.string.Wed), context.getString(R.string.Thurs), context.getString(R.string.Fri), context.getString(R.string.Sat)};
        assertEquals(weekdays[day.get(Calendar.DAY_OF_WEEK)], SystemHelper.daysFromDate(format.format(day.getTime()), context));
        // An older date shows day/month/year without padding: 4 March 2015 gives 4/3/2015.
        Date old = format.parse("2015-03-04 05:06:07");
        assertEquals("4/3/2015", SystemHelper.daysFromDate(format.format(old), context));

        // getStringDate says Yesterday for one day back, and a month back gets the
        // parseISOtoShortString form.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(context.getString(R.string.Yesterday), SystemHelper.getStringDate(past.getTime(), context));
        past.add(Calendar.DAY_OF_MONTH, 1);
        past.add(Calendar.MONTH, -1);
        assertEquals(SystemHelper.parseISOtoShortString(past.getTime()), SystemHelper.getStringDate(past.getTime(), context));
    }

    /** DBAdapter, the app's own store: on an upgrade an older version's tables give way to the current ones. */
    @Test
    public void ownStoreUpgradeReplacesOldTables() throws Exception {
        // Creates the app's database file by hand at version 1 with a two-column calls table, so
        // opening DBAdapter must run its upgrade. A positive insert result then shows that the
        // current calls table, with every column insertCalls fills, has replaced the old one.
        SQLiteDatabase old = context.openOrCreateDatabase(DBAdapter.DATABASE_NAME, Context.MODE_PRIVATE, null);
        old.execSQL("create table calls(id integer primary key autoincrement, call_date VARCHAR not null)");
        old.setVersion(1);
        old.close();
        DBAdapter store = new DBAdapter(context).open();
        assertTrue(store.insertCalls("2024-03-10", "Global", "012", "012447911123456", null, "44", "125", "0.41", "0.85", null, null) > 0);
        store.close();
    }

    /** FileHelper: a list never saved reads as an empty object, which the screens show as an empty list. */
    @Test
    public void missingSavedListIsEmpty() {
        // provider is never saved in this test, so the read gives an empty object rather than null
        // or an error.
        assertEquals(0, FileHelper.getFile(context, "provider").length());
    }
}
