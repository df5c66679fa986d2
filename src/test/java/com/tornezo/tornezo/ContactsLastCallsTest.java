/*
 * Robolectric tests for MainActivity's contacts tab and last-calls tab. The contact data comes
 * from the Phones provider, and the call rows are written straight into the app database. Phones
 * is registered before each test, so every contact list, lookup and contact screen reads its fixed
 * rows. lastCalls() stores four calls on different days and waits for the tab's adapter to fill
 * before the list, filter and details tests read it. Helpers build rows as fresh adapter views,
 * click them, and poll with waitFor when results arrive after the click. Static fields such as
 * ContactFragment.adapter, tabHost and FragmentCallDetails.call are read directly, so each check
 * sees the activity that was set up most recently.
 */
package com.tornezo.tornezo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ContactsLastCallsTest extends AppTestBase {

    /** The phone's contacts provider: Phone rows (id, name, number) and the phone_lookup filter. */
    public static class Phones extends ContentProvider {
        /**
         * Id 4 appears twice, for one contact with two phones: the contact list shows that contact
         * once, and ContactActivity lists both phones. The numbers mix the +, 00 and local forms
         * so that lookups of each form can be tested.
         */
        static final String[][] ROWS = {{"1", "Alice Smith", "+447911123456"}, {"2", "bob Brown", "0544123456"},
                {"3", "Bella", "0033612345678"}, {"4", "Carol", "0522222222"}, {"4", "Carol", "+12125551234"},
                {"5", "Dan", "+972541234567"}};

        /**
         * The selection, args and sort are ignored, so every query returns all rows. The one
         * exception is a phone_lookup query, which keeps only rows whose number equals the last
         * path segment, either as stored or with + written as 00.
         */
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(proj);
            // A null find means no filtering. For example, a lookup of 00447911123456 matches the
            // first row through its +-to-00 form.
            String find = uri.getPathSegments().contains("phone_lookup") ? uri.getLastPathSegment() : null;
            for (String[] r : ROWS) {
                if (find != null && !find.equals(r[2].replace("+", "00")) && !find.equals(r[2])) continue;
                Object[] row = new Object[proj.length];
                for (int i = 0; i < proj.length; i++)
                    row[i] = proj[i].equals("display_name") ? r[1] : proj[i].equals("data1") ? r[2] : r[0];
                c.addRow(row);
            }
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    @Before
    public void phone() {
        // Registered under the contacts authority before each test, so every contacts query the
        // app makes during a test reaches Phones.
        Robolectric.setupContentProvider(Phones.class, "com.android.contacts");
        // Marks the user as logged in. The static isPassed16Seconds is reset because static state
        // carries over from earlier tests in the same run.
        prefs().setString("login", String.valueOf(SystemHelper.Login.isLogin));
        FragmentCompare.isPassed16Seconds = false;
    }

    /**
     * Sets up a MainActivity and switches to the given tab, calling idle() after setup and after
     * the tab change. In these tests tab 1 is contacts and tab 2 is last calls.
     */
    static MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainActivity.tabHost.setCurrentTab(tab);
        idle();
        return main;
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and calling idle() each round, so it waits about five
     * seconds at most. It then asserts the condition, so a result that never arrives fails the
     * test instead of hanging it.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads the static ContactAdapter, whose items include the section headers. A header's
     * getName() is its letter, which is why the expected lists mix letters and names.
     */
    static List<String> names() {
        List<String> out = new ArrayList<>();
        MainActivity.ContactFragment.ContactAdapter a = MainActivity.ContactFragment.adapter;
        for (int i = 0; i < a.getCount(); i++) out.add(((Contact) a.getItem(i)).getName());
        return out;
    }

    /**
     * Passes the position as the item id as well. The row view is one built by row(), not one
     * attached to the list.
     */
    static void click(View row, ListView list, int pos) {
        list.performItemClick(row, pos, pos);
        idle();
    }

    /**
     * Builds a fresh row view with no view to recycle, so the list never has to be laid out.
     */
    static View row(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    /**
     * Writes a call row straight into the database, always with 972 as the fifth argument and null
     * as the last. Here provider is the carrier prefix at the start of phone, and length is in
     * seconds.
     */
    static void call(String date, String provider, String phone, int country, int length, double rate, double cost) {
        new AssetDatabaseOpenHelper(RuntimeEnvironment.getApplication())
                .insertCalls(date, provider, phone, country, "972", length, rate, cost, null);
    }

    /** Contacts tab loads the phone's contacts; search gated until loading ends; segments, headers, search, add-contact. */
    @Test
    public void contactsTab() throws Exception {
        // Every AsyncTask started after this line is queued in held instead of run. That keeps the
        // contact load pending, so the locked search can be tested.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MainActivity main = main(1);
        MainActivity.ContactFragment f = main.contactFragment;
        // While loading, the search field's tag is false, and a touch on it is consumed and
        // answered with a toast.
        assertTrue(MainActivity.isUpdatingContacts);
        assertEquals(false, f.etSearch.getTag());
        assertTrue(f.etSearch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        idle();
        assertEquals("Search will be available when finished updating contacts", ShadowToast.getTextOfLatestToast());

        // Runs the first queued task by hand. Afterwards the updating flag is cleared and the
        // search tag becomes true.
        held.remove(0).run();
        idle();
        assertFalse(MainActivity.isUpdatingContacts);
        assertEquals(true, f.etSearch.getTag());
        // The first segment shows three of the five contacts, and contact 4 appears only once even
        // though it has two phones.
        assertEquals(Arrays.asList("A", "Alice Smith", "B", "Bella", "C", "Carol"), names());

        // btnContacts lists all five contacts, giving nine rows. Position 4 is the second contact
        // under B, so getSectionForPosition gives section 1.
        f.btnContacts.performClick();
        idle();
        assertEquals(Arrays.asList("A", "Alice Smith", "B", "Bella", "bob Brown", "C", "Carol", "D", "Dan"), names());
        assertEquals(1, MainActivity.ContactFragment.adapter.getSectionForPosition(4));
        // The filter also matches header names, so "b" keeps the B header plus the two names
        // containing b in either case: three items. waitFor is used because the filtered rows
        // arrive after setText returns.
        f.etSearch.setText("b");
        waitFor(() -> names().size() == 3);
        assertEquals(Arrays.asList("B", "Bella", "bob Brown"), names());
        f.etSearch.setText("");
        waitFor(() -> names().size() == 9);

        // A favourite written straight to the database is what btnFavorites lists, under its own D
        // header.
        new AssetDatabaseOpenHelper(main).insertFavoriteContact("5", "Dan", "+972541234567");
        f.btnFavorites.performClick();
        idle();
        assertEquals(Arrays.asList("D", "Dan"), names());

        // The add-contact menu item starts the contacts insert screen for Contacts.CONTENT_URI.
        shadowOf(main).clickMenuItem(R.id.action_add_contact);
        Intent add = nextStarted();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());
    }

    /** A contacts row opens ContactActivity; phones, favourite on/off, international tap → compare, local → call prompt. */
    @Test
    public void contactScreen() throws Exception {
        MainActivity main = main(1);
        main.contactFragment.btnContacts.performClick();
        idle();
        // With all contacts listed, position 5 is the C header and position 6 is the contact with
        // id 4. Clicking the header starts nothing.
        ListView lv = MainActivity.ContactFragment.lvContacts;
        click(row(lv, 5), lv, 5);
        assertNull(nextStarted());
        click(row(lv, 6), lv, 6);
        // The contact screen receives the id and the contact's first phone as extras, and lists
        // both of its phones.
        ContactActivity contact = startNext(ContactActivity.class);
        assertEquals("4", contact.getIntent().getStringExtra("contactId"));
        assertEquals("0522222222", contact.getIntent().getStringExtra("contactPhone"));
        assertEquals("Carol", ((TextView) contact.findViewById(R.id.tvContactName)).getText().toString());
        ListView phones = contact.findViewById(R.id.listView);
        assertEquals(2, phones.getAdapter().getCount());
        assertEquals("+12125551234", ((TextView) row(phones, 1).findViewById(R.id.tvCellPhone)).getText().toString());

        TextView fav = contact.findViewById(R.id.tvFavorite);
        // The favourite toggle writes to the database at once. One click stores the id, first
        // phone and name. A new ContactActivity built from the same intent reads the stored state,
        // and its click deletes the row.
        assertEquals(contact.getString(R.string.addFavorite), fav.getText().toString());
        contact.findViewById(R.id.favoriteLayout).performClick();
        assertEquals(contact.getString(R.string.removeFavorite), fav.getText().toString());
        Cursor c = new AssetDatabaseOpenHelper(contact).getFavoriteContact();
        assertTrue(c.moveToFirst());
        assertEquals("4 0522222222 Carol", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        ContactActivity again = Robolectric.buildActivity(ContactActivity.class, contact.getIntent()).setup().get();
        assertEquals(contact.getString(R.string.removeFavorite), ((TextView) again.findViewById(R.id.tvFavorite)).getText().toString());
        again.findViewById(R.id.favoriteLayout).performClick();
        assertEquals(0, new AssetDatabaseOpenHelper(contact).getFavoriteContact().getCount());

        // The +1 phone is international, so tapping it opens FragmentCompare with withResult 2.
        // The local first phone raises the message_compare prompt, and the positive button dials
        // it unchanged.
        prefs().setString("packegeId", "13");
        prefs().setString("providerPackageId", "24");
        click(row(phones, 1), phones, 1);
        Intent compare = nextStarted();
        assertEquals(FragmentCompare.class.getName(), compare.getComponent().getClassName());
        assertEquals("+12125551234", compare.getStringExtra("number"));
        assertEquals(2, compare.getIntExtra("withResult", 0));

        click(row(phones, 0), phones, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(contact.getString(R.string.message_compare), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0522222222", dial.getDataString());
    }

    /**
     * Stores four calls out of day order: days 10, 20, 15 and 25. The day-15 call is local, with
     * rate and cost 0. The others have a carrier prefix before the international number. It then
     * opens the last-calls tab and waits for its adapter, which fills later, to hold all four.
     */
    static FragmentLastCall lastCalls() throws Exception {
        call("2024-03-10 10:00:00", "012", "012447911123456", 44, 125, 0.41, 0.85);
        call("2024-03-20 09:30:00", "014", "0143361234567", 33, 60, 0.5, 0.5);
        call("2024-03-15 12:00:00", "013", "0544123456", 972, 30, 0, 0);
        call("2024-03-25 08:00:00", "012", "0123361234567", 33, 90, 0.4, 0.6);
        FragmentLastCall f = main(2).lastCallFragment;
        waitFor(() -> f.adapter != null && f.adapter.getCount() == 4);
        return f;
    }

    /**
     * Takes characters 8 and 9 of each yyyy-MM-dd date, which are the day, and joins them with
     * spaces. An empty list gives an empty string.
     */
    static String days(FragmentLastCall f) {
        String out = "";
        for (int i = 0; i < f.adapter.getCount(); i++) out += ((Call) f.adapter.getItem(i)).getCallDate().substring(8, 10) + " ";
        return out.trim();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Stored calls newest first; tap international → compare, local → call prompt; arrow → FragmentCallDetails; clear (menu) hides them. */
    @Test
    public void lastCallsTab() throws Exception {
        FragmentLastCall f = lastCalls();
        MainActivity main = (MainActivity) f.getActivity();
        // Calls are listed newest first whatever order they were inserted in. Row 3 is the day-10
        // call: its name is found through phone_lookup, the amount shown is the stored cost 0.85,
        // and 125 s is shown as 2:05.
        assertEquals("25 20 15 10", days(f));
        View a = row(f.lvCalls, 3);
        assertEquals("Alice Smith 012 0.85 2:05", text(a, R.id.tv_recent_name) + " " + text(a, R.id.tv_recent_provider)
                + " " + text(a, R.id.tv_recent_amount) + " " + text(a, R.id.tv_recent_talkTime));
        // The local number matches the provider's stored form directly.
        assertEquals("bob Brown", text(row(f.lvCalls, 2), R.id.tv_recent_name));

        // The day-25 call went to France through 012. FragmentCompare is started for result with
        // request code 2 and withResult 1, and the prefix is removed: 0123361234567 becomes
        // 3361234567.
        click(row(f.lvCalls, 0), f.lvCalls, 0);
        ShadowActivity.IntentForResult compare = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FragmentCompare.class.getName(), compare.intent.getComponent().getClassName());
        assertEquals(2, compare.requestCode);
        assertEquals("3361234567", compare.intent.getStringExtra("number"));
        assertEquals(1, compare.intent.getIntExtra("withResult", 0));
        assertEquals("\u05e6\u05e8\u05e4\u05ea " + main.getString(R.string.IsMobileSuffix1), compare.intent.getStringExtra("name"));

        // The day-15 call is local, so tapping it shows a prompt, and the positive button dials
        // the stored number unchanged.
        click(row(f.lvCalls, 2), f.lvCalls, 2);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.MessageNotInternationalNumber), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_CALL + " tel:0544123456", dial.getAction() + " " + dial.getDataString());

        // The arrow puts FragmentCallDetails in tab_frag and passes the call through a static
        // field. Switching to tab 0 and back rebuilds the list fragment, so lastCallFragment has
        // to be read again.
        a.findViewById(R.id.imgNext).performClick();
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.tab_frag) instanceof FragmentCallDetails);
        assertEquals("012447911123456", FragmentCallDetails.call.getPhoneNumber());
        MainActivity.tabHost.setCurrentTab(0);
        MainActivity.tabHost.setCurrentTab(2);
        idle();
        FragmentLastCall back = main.lastCallFragment;
        waitFor(() -> back.adapter != null && back.adapter.getCount() == 4);

        // The clear menu item empties both the list and the stored calls at once, with no wait
        // needed.
        shadowOf(main).clickMenuItem(R.id.action_clear);
        assertEquals(0, back.lvCalls.getAdapter().getCount());
        assertEquals(0, new AssetDatabaseOpenHelper(main).getLastCall().getCount());
    }

    /**
     * The provider and country pickers share the countryPicker NumberPicker. The value is chosen
     * by the index of its displayed label and then confirmed.
     */
    static void pick(FragmentLastCall f, int button, String value) {
        f.getView().findViewById(button).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker p = d.findViewById(R.id.countryPicker);
        p.setValue(Arrays.asList(p.getDisplayedValues()).indexOf(value));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * DatePicker months count from zero, so month 2 with the seeded calls' year is the month they
     * fall in. The day is set and confirmed.
     */
    static void date(FragmentLastCall f, int button, int day) {
        f.getView().findViewById(button).performClick();
        idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(2024, 2, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Rule: provider, country, from and to date filters combine, a new pick replaces the old one, both picked days count. */
    @Test
    public void lastCallsFilters() throws Exception {
        // English is set so the country picker shows labels such as France.
        prefs().setString("language", "en");
        FragmentLastCall f = lastCalls();
        // A from-day of 15 keeps days 15, 20 and 25, so the from day itself is included.
        date(f, R.id.btn_last_fromDate, 15);
        assertEquals("25 20 15", days(f));
        // A to-day of 20 keeps days 15 and 20, so the range includes both ends.
        date(f, R.id.btn_last_toDate, 20);
        assertEquals("20 15", days(f));
        // Only the day-20 call used 014.
        pick(f, R.id.btn_last_provider, "014");
        assertEquals("20", days(f));
        // Filters combine: that call went to country 33, not Israel, so nothing is left.
        pick(f, R.id.btn_last_country, "Israel");
        assertEquals("", days(f));
        // A second country pick replaces Israel rather than adding to it.
        pick(f, R.id.btn_last_country, "France");
        assertEquals("20", days(f));
        // 013 replaces 014. Its only call, on day 15, was local, so with France still chosen
        // nothing matches.
        pick(f, R.id.btn_last_provider, "013");
        assertEquals("", days(f));
        // With the range widened to day 31, 012 matches only day 25, because the day-10 call is
        // before the from day.
        date(f, R.id.btn_last_toDate, 31);
        pick(f, R.id.btn_last_provider, "012");
        assertEquals("25", days(f));
        // Resetting provider and country to picker_all keeps the date range, so day 10 is still
        // excluded.
        pick(f, R.id.btn_last_provider, f.getString(R.string.picker_all));
        pick(f, R.id.btn_last_country, f.getString(R.string.picker_all));
        assertEquals("25 20 15", days(f));
        // After clear there is nothing left to filter.
        shadowOf(f.getActivity()).clickMenuItem(R.id.action_clear);
        assertEquals("", days(f));
    }

    /** Call details (date, length, prefix, rate, cost, contact), new-contact intent, number → compare with the stored packages' rates. */
    @Test
    public void callDetails() throws Exception {
        // Stored package ids 11 and 21 come back as ProviderId keys in the rates passed to
        // compare, each with its own rate.
        prefs().setString("packegeId", "11");
        prefs().setString("providerPackageId", "21");
        FragmentLastCall f = lastCalls();
        MainActivity main = (MainActivity) f.getActivity();
        // Opens the details of the day-10 call: its date, 125 s as 2:05, carrier 012, rate, cost
        // and the looked-up contact name.
        row(f.lvCalls, 3).findViewById(R.id.imgNext).performClick();
        idle();
        View v = main.getFragmentManager().findFragmentById(R.id.tab_frag).getView();
        assertEquals("2024-03-10 10:00:00 2:05 012 0.41 0.85 Alice Smith", text(v, R.id.tvDate) + " " + text(v, R.id.tvLength) + " "
                + text(v, R.id.tvProviderDialog) + " " + text(v, R.id.tvRate) + " " + text(v, R.id.tvCost) + " " + text(v, R.id.tvContactName));

        // New-contact starts the contacts insert screen for result with the stored number, carrier
        // prefix included.
        v.findViewById(R.id.new_contact).performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("012447911123456", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Tapping the number opens compare the same way the list does: prefix 012 removed, request
        // code 2, withResult 1, plus the flag, the mobile marker and the rates.
        v.findViewById(R.id.tvPhone).performClick();
        ShadowActivity.IntentForResult compare = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FragmentCompare.class.getName(), compare.intent.getComponent().getClassName());
        assertEquals(2, compare.requestCode);
        assertEquals(1, compare.intent.getIntExtra("withResult", 0));
        assertEquals("447911123456", compare.intent.getStringExtra("number"));
        assertEquals(R.drawable.gb, compare.intent.getIntExtra("imageRes", 0));
        assertEquals(1, compare.intent.getIntExtra("isMobile", 0));
        JSONArray rates = new JSONArray(compare.intent.getStringExtra("rate"));
        List<String> got = new ArrayList<>();
        for (int i = 0; i < rates.length(); i++)
            got.add(rates.getJSONObject(i).getString("ProviderId") + "=" + rates.getJSONObject(i).getDouble("Rate"));
        // containsAll is used instead of equality because the rates list can also hold other
        // carriers; the list is printed if the check fails.
        assertTrue(got.toString(), got.containsAll(Arrays.asList("11=0.38", "21=0.36", "5=0.4")));

        // Adds a newest call with an empty number and country 0, whose details show no contact
        // name. The day-15 local call, now at position 3, opens no compare when its number is
        // tapped.
        call("2024-03-30 10:00:00", "012", "", 0, 10, 0, 0);
        assertEquals("", text(details(main, 0), R.id.tvContactName));
        details(main, 3).findViewById(R.id.tvPhone).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Back to the last-calls tab, which then holds five calls, and the details of the call at pos. */
    static View details(MainActivity main, int pos) throws Exception {
        // Switching to tab 0 and back rebuilds the last-calls fragment from the database, so calls
        // added after the first load appear.
        MainActivity.tabHost.setCurrentTab(0);
        MainActivity.tabHost.setCurrentTab(2);
        idle();
        FragmentLastCall f = main.lastCallFragment;
        waitFor(() -> f.adapter != null && f.adapter.getCount() == 5);
        row(f.lvCalls, pos).findViewById(R.id.imgNext).performClick();
        idle();
        return main.getFragmentManager().findFragmentById(R.id.tab_frag).getView();
    }

    /** Rules: ContactAdapter sections and their positions, grey header rows, filter is a case-insensitive substring, no match empties, empty restores. */
    @Test
    public void contactAdapterRules() throws Exception {
        MainActivity main = main(1);
        main.contactFragment.btnContacts.performClick();
        idle();
        MainActivity.ContactFragment.ContactAdapter a = MainActivity.ContactFragment.adapter;
        // The sections are the header letters. getPositionForSection returns the header's row
        // among the nine: B at 2, D at 7, and 0 for section 4, which is past the last.
        assertArrayEquals(new Object[] {"A", "B", "C", "D"}, a.getSections());
        assertEquals(2, a.getPositionForSection(1));
        assertEquals(7, a.getPositionForSection(3));
        assertEquals(0, a.getPositionForSection(4));
        ListView lv = MainActivity.ContactFragment.lvContacts;
        // Header rows get a grey 0xFFE8E8E8 name background, and contact rows get white.
        assertEquals(0xFFE8E8E8, ((ColorDrawable) row(lv, 7).findViewById(R.id.tvContact_name).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(lv, 8).findViewById(R.id.tvContact_name).getBackground()).getColor());

        EditText search = main.contactFragment.etSearch;
        // The filter ignores case, and here the A header is dropped because "smith" is not in "A".
        search.setText("SMITH");
        waitFor(() -> names().size() == 1);
        assertEquals("Alice Smith", names().get(0));
        // No match gives an empty list, and an empty query restores all nine rows with their
        // headers in place.
        search.setText("xyz");
        waitFor(() -> names().isEmpty());
        search.setText("");
        waitFor(() -> names().size() == 9);
        assertEquals("D", names().get(7));
    }
}
