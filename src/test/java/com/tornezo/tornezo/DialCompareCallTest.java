/*
 * Robolectric tests for the dialler tab, the FragmentCompare carrier list, and the after-call flow
 * that costs a finished call, stores it and posts it. Each test first opens the splash screen,
 * sets the login marker and clears the static rate and plan lists. It keeps the MainActivity
 * controller so that callEnds can stop the activity, send the phone-idle broadcast and bring the
 * activity back. CallLogHost serves the finished call to the app. The tests then check the
 * end-call dialog, the last stored call row and the calls recorded by standIn. Helpers type on the
 * keypad, confirm the latest alert, build compare screens from the started intent and hand a
 * carrier back.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DialCompareCallTest extends AppTestBase {
    /**
     * A UK mobile number in 00 form. With the cheapest carrier, 018, it becomes 018447911123456.
     */
    static final String UK = "00447911123456";
    /**
     * Indexed by digit value, so type() presses KEYS[c - '0'] and only digit characters map to a
     * key.
     */
    static final int[] KEYS = {R.id.btnDigit0, R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit3, R.id.btnDigit4,
            R.id.btnDigit5, R.id.btnDigit6, R.id.btnDigit7, R.id.btnDigit8, R.id.btnDigit9};
    /**
     * Kept so that callEnds can pause, stop and later resume the same MainActivity.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    /** The phone's call log, newest first: a missed call that came after the dialled one, then that call. */
    public static class CallLogHost extends ContentProvider {
        /**
         * Set by callEnds before the app reads the log. The duration may be null, to test a log
         * entry without one.
         */
        static String number, duration;
        public boolean onCreate() { return true; }
        /**
         * Ignores the projection and filters and always returns two rows: a missed call stamped
         * now, then the outgoing call one second earlier. The results show that the outgoing row
         * is the one costed, not the newest.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.DATE});
            c.addRow(new Object[]{"0521111111", "0", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis()});
            c.addRow(new Object[]{number, duration, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 1000});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void loggedIn() {
        // FragmentCall's static rate and plan lists are cleared so that rates loaded in an earlier
        // test are not reused.
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        prefs().setString("login", String.valueOf(SystemHelper.Login.isLogin));
        FragmentCall.rateList.clear();
        FragmentCall.planList.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    void type(String digits) {
        for (char c : digits.toCharArray())
            main.findViewById(KEYS[c - '0']).performClick();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Confirms the latest alert and returns it, so its message can still be read after the click.
     */
    static AlertDialog ok() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Reads which drawable resource the image was built from, to check flags and logos.
     */
    static int resOf(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Types the UK number and presses compare, then returns the for-result request, which carries
     * the number, rate, country and plan extras.
     */
    ShadowActivity.IntentForResult compareRequest() {
        type(UK);
        main.findViewById(R.id.btnDigitComp).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static FragmentCompare compare(Intent i) {
        return Robolectric.buildActivity(FragmentCompare.class, i).setup().get();
    }

    static View row(FragmentCompare c, int pos) {
        ListView lv = (ListView) c.findViewById(R.id.lvCompare);
        return lv.getAdapter().getView(pos, null, lv);
    }

    /**
     * Taps dial on a compare row in hand-back mode. It checks for RESULT_FIRST_USER and returns
     * the number compare built, carrier prefix included.
     */
    static String handBack(FragmentCompare c, int pos) {
        row(c, pos).findViewById(R.id.btnDial).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(c).getResultCode());
        return shadowOf(c).getResultIntent().getStringExtra("number");
    }

    static void assertDials(String number) {
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    /**
     * The calls posted so far, in order. A stored call's server id minus one indexes this list.
     */
    static List<JSONObject> serverCalls() throws Exception {
        return standIn("calls");
    }

    /**
     * Ends the call: the provider answers the call-log read, the activity goes to the background,
     * and the idle phone-state broadcast is sent. The app is expected to relaunch MainActivity as
     * a new task before the controller brings it back. The dial intent must already have been
     * consumed, so that nextStarted() here returns the relaunch.
     */
    void callEnds(String number, String seconds) {
        CallLogHost.number = number;
        CallLogHost.duration = seconds;
        Robolectric.setupContentProvider(CallLogHost.class, "call_log");
        controller.pause().stop();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        controller.restart().start().resume();
        idle();
    }

    /** Keypad, "+", delete, paste, the international number's details, call and compare. */
    @Test
    public void dialler() throws Exception {
        prefs().setString("packegeId", "13");
        prefs().setString("providerPackageId", "24");
        EditText field = (EditText) main.findViewById(R.id.tvDigits);
        // Long-pressing 0 types +, and delete removes it before 0044 is typed.
        main.findViewById(R.id.btnDigit0).performLongClick();
        assertEquals("+", field.getText().toString());
        main.findViewById(R.id.btnDigitDelete).performClick();
        type("0044");
        // Long-pressing the field pastes the clipboard. 79x is refused because of the x, leaving
        // 0044. 7911123456 is then appended, giving the full UK number.
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("", "79x"));
        field.performLongClick();
        assertEquals("0044", field.getText().toString());
        clip.setPrimaryClip(ClipData.newPlainText("", "7911123456"));
        field.performLongClick();
        assertEquals(UK, field.getText().toString());
        // Once the number is complete, the line shows the country, the line type, the cheapest
        // carrier 018 and its 0.40 rate, and the flag and time are shown too.
        assertEquals("United Kingdom Mobile 018 - 0.40 \u05e9\u05f4\u05d7", text(R.id.tvDigitsProvider));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvTime).getVisibility());
        assertEquals(R.drawable.gb, resOf((ImageView) main.findViewById(R.id.imgCountry)));

        // Call replaces 00 with the cheapest carrier, 018, and asks for confirmation with that
        // number before dialling.
        main.findViewById(R.id.btnDigitCall).performClick();
        assertEquals("018447911123456", message(ok()));
        assertDials("018447911123456");

        // Compare from the dialler uses request code 1. It passes the 00-form number, its name,
        // flag and mobile marker, and JSON for ten rates (the first is 0.40), the country and the
        // plan.
        main.findViewById(R.id.btnDigitComp).performClick();
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, req.requestCode);
        assertEquals(FragmentCompare.class.getName(), req.intent.getComponent().getClassName());
        assertEquals(UK, req.intent.getStringExtra("number"));
        assertEquals("United Kingdom Mobile", req.intent.getStringExtra("name"));
        assertEquals(R.drawable.gb, req.intent.getIntExtra("imageRes", 0));
        assertEquals(1, req.intent.getIntExtra("isMobile", -1));
        JSONArray rates = new JSONArray(req.intent.getStringExtra("rate"));
        assertEquals(10, rates.length());
        assertEquals(0.40, rates.getJSONObject(0).getDouble("Rate"), 0);
        assertEquals("United Kingdom", new JSONArray(req.intent.getStringExtra("country")).getJSONObject(0).getString("CountryNameEn"));
        assertEquals("018", new JSONArray(req.intent.getStringExtra("plan")).getJSONObject(0).getString("CallingCode"));

        // A 00972 number gets the message_compare prompt and is dialled unchanged.
        field.setText("");
        type("00972541234567");
        main.findViewById(R.id.btnDigitCall).performClick();
        assertEquals(main.getString(R.string.message_compare), message(ok()));
        assertDials("00972541234567");

        // The user's carrier package stands for the carrier's other rows; the chosen row stays chosen.
        prefs().setString("carrierId", "012");
        // Two rates are added for country 49: one at 0.88 with 4930 as the last argument, and one
        // tagged 21, the stored providerPackageId, at 0.79. The dialler shows 0.79 under carrier
        // 012.
        prefs().setString("providerPackageId", "21");
        AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(main);
        db.updateRates(1001, 972, 49, 0, "1", 0.88, db.getWritableDatabase(), "4930");
        db.updateRates(1002, 972, 49, 0, "21", 0.79, db.getWritableDatabase(), "49");
        field.setText("");
        type("0049301234567");
        assertEquals("Germany Landline 012 - 0.79 \u05e9\u05f4\u05d7", text(R.id.tvDigitsProvider));
    }

    /** Carriers cheapest first with price and logo; hand-back to the dialler, or confirm and dial. */
    @Test
    public void compareCarriers() {
        // Four carriers sorted by rate, from 0.40 to 0.43, each with its logo.
        ShadowActivity.IntentForResult req = compareRequest();
        FragmentCompare c = compare(req.intent);
        ListView lv = (ListView) c.findViewById(R.id.lvCompare);
        assertEquals(4, lv.getAdapter().getCount());
        String[] prices = {"0.40", "0.41", "0.42", "0.43"};
        int[] logos = {R.drawable.p018, R.drawable.p012, R.drawable.p013, R.drawable.p014};
        for (int i = 0; i < 4; i++) {
            assertEquals(prices[i], ((TextView) row(c, i).findViewById(R.id.tvCompareText)).getText().toString());
            assertEquals(logos[i], resOf((ImageView) row(c, i).findViewById(R.id.img_provider)));
        }

        // Without withResult 1, compare hands back 018 plus the number. Passed to MainActivity's
        // onActivityResult, this shows a prompt with that number and then dials it.
        String number = handBack(c, 0);
        assertEquals("018447911123456", number);
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_FIRST_USER, shadowOf(c).getResultIntent());
        assertEquals(number, message(ok()));
        assertDials(number);

        // With withResult 1, compare dials by itself. Row 1 is 012, and the chosen index is kept
        // in the static indexSelected and stored as callFrom.
        req.intent.putExtra("withResult", 1);
        FragmentCompare self = compare(req.intent);
        row(self, 1).findViewById(R.id.btnDial).performClick();
        assertEquals("012447911123456", message(ok()));
        assertDials("012447911123456");
        assertEquals(1, FragmentCompare.indexSelected);
        assertEquals(1, prefs().getInt("callFrom", 0));
    }

    /** Rule: a carrier handed back from compare is the one stored and posted after the call. */
    @Test
    public void handBackCallCost() throws Exception {
        // A France number is handed back with 018 and dialled.
        type("0033612345678");
        main.findViewById(R.id.btnDigitComp).performClick();
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        FragmentCompare c = compare(req.intent);
        assertEquals("01833612345678", handBack(c, 0));
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_FIRST_USER, shadowOf(c).getResultIntent());
        ok();
        assertDials("01833612345678");
        // The call is costed under a German locale, where decimals use a comma, and the old
        // default locale is set back afterwards.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        callEnds("01833612345678", "60");
        Locale.setDefault(locale);

        // The stored call keeps carrier 18 and rate 0.61, and the posted call carries ProviderId
        // 5, the same as the 018 call in afterCall.
        Cursor row = new AssetDatabaseOpenHelper(main).getLastCall();
        assertTrue(row.moveToLast());
        assertEquals(18, row.getInt(4));
        assertEquals(0.61, row.getDouble(12), 1e-9);
        assertEquals(5, serverCalls().get(row.getInt(10) - 1).getInt("ProviderId"));
    }

    /** The call log read after the idle broadcast, cost stored and posted, end-call dialog, share. */
    @Test
    public void afterCall() throws Exception {
        // A call dialled before the app's process restarted: no rate lookup in this process.
        prefs().setBoolean("listener", true);
        // A local call that ends with listener set is still posted, with ProviderId -1.
        callEnds("0521234567", "30");
        assertEquals(-1, serverCalls().get(serverCalls().size() - 1).getInt("ProviderId"));

        type(UK);
        main.findViewById(R.id.btnDigitCall).performClick();
        ok();
        assertDials("018447911123456");
        // 100 s at 0.40 per minute: the dialog shows 1:40, and 0.40 * 100 / 60 = 0.667 is shown as
        // 0.67.
        callEnds("018447911123456", "100");

        Dialog end = ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        assertEquals("1:40", ((TextView) end.findViewById(R.id.tvCallLength)).getText().toString());
        assertEquals("018", ((TextView) end.findViewById(R.id.tvProviderDialog)).getText().toString());
        assertEquals("0.67 \u05e9\u05f4\u05d7", ((TextView) end.findViewById(R.id.tvCallCost)).getText().toString());
        // Columns read here: 1 number, 4 carrier as a number (018 becomes 18), 5 seconds, 6
        // country code, 10 server id, 12 rate, 13 cost. The cost is stored unrounded, while
        // TotalCost is posted as 0.67.
        Cursor row = new AssetDatabaseOpenHelper(main).getLastCall();
        assertTrue(row.moveToLast());
        assertEquals("018447911123456", row.getString(1));
        assertEquals(18, row.getInt(4));
        assertEquals(100, row.getInt(5));
        assertEquals(44, row.getInt(6));
        assertEquals(0.40, row.getDouble(12), 1e-9);
        assertEquals(0.40 * 100 / 60, row.getDouble(13), 1e-9);
        int serverId = row.getInt(10);
        JSONObject posted = serverCalls().get(serverId - 1);
        assertEquals("018447911123456", posted.getString("PhoneNumber"));
        assertEquals(0.67, posted.getDouble("TotalCost"), 0);
        assertEquals(5, posted.getInt("ProviderId"));

        // Sharing from the end-call dialog posts no further call.
        int calls = serverCalls().size();
        end.findViewById(R.id.btnFacebookShare).performClick();
        idle();
        assertEquals(calls, serverCalls().size());
    }

    /** Rules: short number error; FragmentCall.fixNumber and FragmentCompare's fixNumber branches. */
    @Test
    public void numberRules() {
        // A two-digit number is refused with an alert. The field is then cleared so that
        // compareRequest types onto an empty field.
        type("05");
        main.findViewById(R.id.btnDigitCall).performClick();
        assertEquals(main.getString(R.string.Incorrect_phone_number), message(ShadowAlertDialog.getLatestAlertDialog()));
        ((EditText) main.findViewById(R.id.tvDigits)).setText("");

        // fixNumber puts the carrier prefix in front of the bare number, whether it came with +,
        // 00, +00, another carrier's 012, or nothing at all.
        assertEquals("018447911", FragmentCall.fixNumber("018", "+447911"));
        assertEquals("018447911", FragmentCall.fixNumber("018", "00447911"));
        assertEquals("018447911", FragmentCall.fixNumber("018", "+00447911"));
        assertEquals("018447911", FragmentCall.fixNumber("018", "012447911"));
        assertEquals("018447911", FragmentCall.fixNumber("018", "447911"));

        // Compare's own number fix gives the same 018 result for the +, 012 and bare forms.
        // putExtra replaces number on the one shared intent each round.
        Intent i = compareRequest().intent;
        String[] numbers = {"+447911123456", "012447911123456", "447911123456"};
        for (String n : numbers)
            assertEquals("018447911123456", handBack(compare(i.putExtra("number", n)), 0));
    }

    /** Rules: a call dialled from the compare screen is costed and posted by FragmentCompare's own path. */
    @Test
    public void compareCallCost() throws Exception {
        // withResult 2 also makes compare dial by itself. Row 3 is 014 at 0.43.
        Intent i = compareRequest().intent.putExtra("withResult", 2);
        row(compare(i), 3).findViewById(R.id.btnDial).performClick();
        ok();
        assertDials("014447911123456");
        // 50 s at 0.43: 0.43 * 50 / 60 = 0.358, which is shown and posted as 0.36. The row keeps
        // carrier 14, and the post carries ProviderId 3 and destination country 44.
        callEnds("014447911123456", "50");

        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals("014", ((TextView) end.findViewById(R.id.tvProviderDialog)).getText().toString());
        assertEquals("0.36 \u05e9\u05f4\u05d7", ((TextView) end.findViewById(R.id.tvCallCost)).getText().toString());
        Cursor row = new AssetDatabaseOpenHelper(main).getLastCall();
        assertTrue(row.moveToLast());
        assertEquals(14, row.getInt(4));
        JSONObject posted = serverCalls().get(row.getInt(10) - 1);
        assertEquals(0.36, posted.getDouble("TotalCost"), 0);
        assertEquals(0.43, posted.getDouble("CallRate"), 0);
        assertEquals(3, posted.getInt("ProviderId"));
        assertEquals(44, posted.getInt("DestinationCountryId"));

        // A second call whose log entry has no duration is stored with 0 seconds. nextStarted()
        // consumes the dial intent so that callEnds sees the relaunch.
        row(compare(i), 3).findViewById(R.id.btnDial).performClick();
        ok();
        nextStarted();
        callEnds("014447911123456", null);
        row = new AssetDatabaseOpenHelper(main).getLastCall();
        assertTrue(row.moveToLast());
        assertEquals(0, row.getInt(5));
    }
}
