/*
 * Tests the More tab and the carrier selection flow through real fragments, dialogs and HTTP calls
 * to the local web service. Each test builds a confirmed user by calling the registration requests
 * directly, launches through SplashActivity, and taps list rows and dialog buttons as a user
 * would. offline points the base URL at a closed port to force the connection-failure paths, and a
 * later line restores the saved address. The assertions check the stored preferences, the next
 * started activity, the toasts and dialog texts, and the user record the server kept.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CarrierSettingsTest extends AppTestBase {

    /**
     * Calls doInBackground directly, so the three requests run one after another on the test
     * thread: register the phone, fetch the code the server issued for that user, post the code
     * back. It then stores the details the settings screens read.
     */
    private static String confirmedUser() throws Exception {
        JSONObject type = new JSONObject().put("type", "2");
        // The reply's Data.UserId is the new user's id, which the later requests and standInUser
        // use.
        String id = new JSONObject(new HttpMethodHelper.Post().doInBackground(new JSONObject().put("Phone", "0501234567"), type))
                .getJSONObject("Data").getString("UserId");
        // The Get argument is appended after the base URL's "type=", so for user 7 the request
        // ends in type=1&UserId=7.
        String code = new JSONObject(new HttpMethodHelper.Get().doInBackground("1&UserId=" + id)).getJSONObject("Data").getString("CoderRegister");
        new HttpMethodHelper.Post().doInBackground(new JSONObject().put("UserID", Integer.valueOf(id)).put("CodeRegister", code), type);
        prefs().setString("userId", id);
        prefs().setString("UserNameNew", "Dana");
        // A non-Latin last name, which the tests compare after each save to check it reaches the
        // server unchanged.
        prefs().setString("UserLastNameNew", "לוי");
        prefs().setString("UserEmailNew", "dana@example.com");
        prefs().setString("UserPhoneNew", "0501234567");
        return id;
    }

    /** Points the app at a port nobody listens on (no connection); returns the stand-in's address. */
    private static String offline() {
        String url = HttpMethodHelper.BASE_API_URL;
        // Nothing listens on port 1, so the connection is refused at once and the failure paths
        // run without waiting for a timeout.
        HttpMethodHelper.BASE_API_URL = "http://127.0.0.1:1/JsonServicePage.aspx?type=";
        return url;
    }

    private static JSONObject standInUser(String id) throws Exception {
        return AppTestBase.<Map<String, JSONObject>>standIn("users").get(id);
    }

    private static Fragment shown(Activity a) {
        // Runs queued transactions and then the looper first, so the fragment found is the one a
        // click just switched to.
        a.getFragmentManager().executePendingTransactions();
        idle();
        return a.getFragmentManager().findFragmentById(R.id.tab_frag);
    }

    private static Fragment tap(Activity a, int row) {
        ListView list = (ListView) shown(a).getView().findViewById(R.id.lvProviders);
        // Builds a fresh row view and clicks it with position and id both equal to row; row 0 is
        // the list header, so row p stands for items[p-1].
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shown(a);
    }

    private static void press(int button) {
        // Clicks a button on the newest dialog only, then runs the looper so its handler's
        // follow-up work takes effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static <T extends Activity> T launch(Class<T> type) {
        // Set as TutorialActivity's button sets it, so the launch goes past the tutorial.
        prefs().setBoolean("tutorial", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        // Two seconds of looper time let delayed work the splash posted run before the requested
        // activity is taken.
        idleFor(2000);
        return startNext(type);
    }

    private static MainActivity moreTab() {
        // The stored state of a finished sign-up, with which the launch leads to MainActivity.
        prefs().setBoolean("firstTime", false);
        prefs().setString("login", "isLogin");
        MainActivity main = launch(MainActivity.class);
        // Tab 3 is More, whose root fragment is FragmentSettings.
        MainActivity.tabHost.setCurrentTab(3);
        assertTrue(shown(main) instanceof FragmentSettings);
        return main;
    }

    private static Fragment openRow(MainActivity main, int id) {
        shown(main).getView().findViewById(id).performClick();
        return shown(main);
    }

    /** Carrier choice from sign-up: SIM prompt, package, carrier, plan; stored, posted, ends in MainActivity. */
    @Test
    public void carrierChoiceFromSignUp() throws Exception {
        String id = confirmedUser();
        // With a SIM operator set, the carrier screen opens with a prompt that names the matching
        // carrier.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("42503");
        SignUpActivity signUp = launch(SignUpActivity.class);
        assertTrue(shown(signUp) instanceof FragmentCarrier);
        assertTrue(dialogMessage().contains("Pelephone"));
        // Accepting stores that carrier as providerId 128 and goes straight to its packages,
        // skipping the carrier list.
        press(DialogInterface.BUTTON_POSITIVE);
        FragmentCarrierPackage packages = (FragmentCarrierPackage) shown(signUp);
        assertEquals("128", prefs().getString("providerId", ""));
        assertEquals("Pelephone Abroad", packages.items.get(0).getEnglishName());
        assertEquals(3, packages.items.size());
        // Row 1 picks items[0], stores packegeId 11 and asks whether an international carrier is
        // used.
        FragmentCarrierProvider carriers = (FragmentCarrierProvider) tap(signUp, 1);
        assertEquals("11", prefs().getString("packegeId", ""));
        assertEquals("Do you use an international carrier?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Answering No while offline shows the Connection Problem toast; the international carrier
        // list still opens, with six entries.
        String url = offline();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Connection Problem", ShadowToast.getTextOfLatestToast());
        HttpMethodHelper.BASE_API_URL = url;
        assertEquals(6, carriers.items.size());
        FragmentCarrierPlan plans = (FragmentCarrierPlan) tap(signUp, 3);
        assertEquals("014", prefs().getString("carrierId", ""));
        // Looks up the plan row by English name; the +1 offset comes from the header row.
        int row = 1;
        while (!plans.items.get(row - 1).getPlanNameEn().equals("World Talk")) row++;
        // The first plan tap fails offline: a toast, no activity started, and the sign-up screen
        // stays.
        offline();
        tap(signUp, row);
        assertEquals("Connection Problem", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        HttpMethodHelper.BASE_API_URL = url;
        // Retried online, the choice is stored, all four ids reach the server, and MainActivity
        // starts with login set.
        tap(signUp, row);
        assertEquals("23", prefs().getString("providerPackageId", ""));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("isLogin", prefs().getString("login", ""));
        JSONObject user = standInUser(id);
        assertEquals(128, user.getInt("CellProviderId"));
        assertEquals(11, user.getInt("PlanId"));
        assertEquals("014", user.getString("ProviderId"));
        assertEquals("23", user.getString("ProviderPlanId"));
        // The last name is unchanged by the carrier update.
        assertEquals("לוי", user.getString("LastName"));
    }

    /** Carrier choice from the More tab: no-SIM notice, no-packages dialog, plan; ends in FragmentSettings. */
    @Test
    public void carrierChoiceFromMoreTab() throws Exception {
        String id = confirmedUser();
        MainActivity main = moreTab();
        openRow(main, R.id.tv_settings_carrier);
        // No SIM operator is set in this test, so the carrier screen opens with the no-SIM notice.
        assertEquals("No SIM card found. Choose your network from the list.", dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        String url = offline();
        // Offline, tapping a carrier fails with a toast and the screen does not move on.
        tap(main, 1);
        assertEquals("Connection Problem", ShadowToast.getTextOfLatestToast());
        HttpMethodHelper.BASE_API_URL = url;
        // Back out, tap row 1 again online, and pop twice to return to a fresh carrier list.
        main.getFragmentManager().popBackStackImmediate();
        ListView list = (ListView) shown(main).getView().findViewById(R.id.lvProviders);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        main.getFragmentManager().executePendingTransactions();
        main.getFragmentManager().popBackStackImmediate();
        assertTrue(shown(main) instanceof FragmentCarrier);
        // Row 3 is a carrier with no packages: providerId 130 is stored, packegeId is reset to
        // "0", and a dialog says so.
        tap(main, 3);
        assertEquals("130", prefs().getString("providerId", ""));
        assertEquals("Your network has no international packages.", dialogMessage());
        assertEquals("0", prefs().getString("packegeId", ""));
        // The first OK moves on to the international carrier list; the second answers that
        // screen's question with Yes.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(main) instanceof FragmentCarrierProvider);
        press(DialogInterface.BUTTON_POSITIVE);
        FragmentCarrierPlan plans = (FragmentCarrierPlan) tap(main, 2);
        assertEquals("013", prefs().getString("carrierId", ""));
        int row = 1;
        while (!plans.items.get(row - 1).getPlanNameEn().equals("Link World")) row++;
        // Coming from the More tab, the plan tap returns to FragmentSettings and starts no
        // activity.
        assertTrue(tap(main, row) instanceof FragmentSettings);
        assertEquals("22", prefs().getString("providerPackageId", ""));
        assertNull(nextStarted());
        JSONObject user = standInUser(id);
        assertEquals(130, user.getInt("CellProviderId"));
        // The server record has no PlanId, since no package was chosen.
        assertFalse(user.has("PlanId"));
        assertEquals("013", user.getString("ProviderId"));
        assertEquals("22", user.getString("ProviderPlanId"));
    }

    /** Rule: carrier-list header offset (row p picks items[p-1], row 0 does nothing; No picks the last row, None). */
    @Test
    public void carrierListHeaderOffset() throws Exception {
        String id = confirmedUser();
        // With this SIM operator no prompt appears, so the plain carrier list shows.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("31026");
        MainActivity main = moreTab();
        FragmentCarrier carrier = (FragmentCarrier) openRow(main, R.id.tv_settings_carrier);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Row 0 is the header: the same fragment stays and nothing is stored.
        assertSame(carrier, tap(main, 0));
        assertEquals("", prefs().getString("providerId", ""));
        // Row 8 picks items[7], here providerId 135.
        FragmentCarrierPackage packages = (FragmentCarrierPackage) tap(main, 8);
        assertEquals("135", prefs().getString("providerId", ""));
        press(DialogInterface.BUTTON_POSITIVE);
        FragmentCarrierProvider carriers = (FragmentCarrierProvider) shown(main);
        // On the international carrier list too, row 0 does nothing.
        assertSame(carriers, tap(main, 0));
        // Answering No stores carrierId "-1" and ends the flow at FragmentSettings.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("-1", prefs().getString("carrierId", ""));
        assertTrue(shown(main) instanceof FragmentSettings);
        // The update keeps the user's last name on the server.
        assertEquals("לוי", standInUser(id).getString("LastName"));
    }

    /** The four More rows open personal details, carrier, language and about. */
    @Test
    public void moreRowsOpenTheirScreens() {
        MainActivity main = moreTab();
        assertTrue(openRow(main, R.id.tv_settings_personal) instanceof FragmentPersonalInfo);
        main.getFragmentManager().popBackStackImmediate();
        // A flag left over from sign-up; opening the carrier row from More has to clear it, as
        // FragmentCarrierPlan then reports.
        FragmentCarrier.setFromLogin(true);
        assertTrue(openRow(main, R.id.tv_settings_carrier) instanceof FragmentCarrier);
        assertFalse(FragmentCarrierPlan.getFromLogin());
        main.getFragmentManager().popBackStackImmediate();
        assertTrue(openRow(main, R.id.tv_settings_language) instanceof FragmentLanguage);
        main.getFragmentManager().popBackStackImmediate();
        assertTrue(openRow(main, R.id.tv_settings_about) instanceof FragmentAbout);
    }

    /** Stored details shown; bad email toasts; save posts, stores and returns to More. */
    @Test
    public void personalDetails() throws Exception {
        String id = confirmedUser();
        MainActivity main = moreTab();
        Fragment info = openRow(main, R.id.tv_settings_personal);
        EditText name = info.getView().findViewById(R.id.et_more_info_name);
        EditText email = info.getView().findViewById(R.id.et_more_info_email);
        EditText phone = info.getView().findViewById(R.id.et_more_info_phone);
        assertEquals("Dana", name.getText().toString());
        assertEquals("dana@example.com", email.getText().toString());
        assertEquals("0501234567", phone.getText().toString());
        // The phone is shown but cannot be edited.
        assertFalse(phone.isEnabled());
        name.setText("Noa");
        email.setText("noa@");
        // An invalid email is rejected before any request: a toast, and the stored name is
        // unchanged.
        info.getView().findViewById(R.id.btn_more_info_signIn).performClick();
        assertEquals("Email is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("Dana", prefs().getString("UserNameNew", ""));
        email.setText("noa@example.com");
        // An offline save keeps this screen and toasts that nothing was saved.
        String url = offline();
        info.getView().findViewById(R.id.btn_more_info_signIn).performClick();
        HttpMethodHelper.BASE_API_URL = url;
        assertSame(info, shown(main));
        assertEquals("Your details were not saved", ShadowToast.getTextOfLatestToast());
        // The online save posts, stores the new values locally and pops back to the settings menu.
        info.getView().findViewById(R.id.btn_more_info_signIn).performClick();
        assertTrue(shown(main) instanceof FragmentSettings);
        assertEquals("Noa", prefs().getString("UserNameNew", ""));
        assertEquals("noa@example.com", prefs().getString("UserEmailNew", ""));
        assertEquals("Noa", standInUser(id).getString("FirstName"));
        assertEquals("לוי", standInUser(id).getString("LastName"));
        // Back as the platform's Activity runs it (Robolectric's shadow only finishes): the back stack is popped.
        main.getFragmentManager().popBackStackImmediate();
        // After the pop only one fragment view is left in the container, so screens do not pile
        // up.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.tab_frag)).getChildCount());
        // Saving with no changes and then going Back still lands on the settings menu.
        info = openRow(main, R.id.tv_settings_personal);
        info.getView().findViewById(R.id.btn_more_info_signIn).performClick();
        main.getFragmentManager().popBackStackImmediate();
        assertTrue(shown(main) instanceof FragmentSettings);
    }

    /** Hebrew / English stored and applied to the resources. */
    @Test
    public void language() {
        MainActivity main = moreTab();
        Fragment language = openRow(main, R.id.tv_settings_language);
        // Hebrew is stored as "iw", the platform's language code for Hebrew, and the activity's
        // resources switch at once.
        language.getView().findViewById(R.id.tv_language_hebrew).performClick();
        assertEquals("iw", prefs().getString("language", ""));
        assertEquals("עוד", main.getString(R.string.action_bar_more));
        // After a second the main screen is back on tab 0.
        idleFor(1000);
        assertEquals(0, MainActivity.tabHost.getCurrentTab());
        MainActivity.tabHost.setCurrentTab(3);
        language = openRow(main, R.id.tv_settings_language);
        // English is stored as "en", and the resources switch back.
        language.getView().findViewById(R.id.tv_language_english).performClick();
        assertEquals("en", prefs().getString("language", ""));
        assertEquals("More", main.getString(R.string.action_bar_more));
    }
}
