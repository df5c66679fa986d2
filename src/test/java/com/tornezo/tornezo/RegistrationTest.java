/*
 * Robolectric tests walk the sign-up path end to end: the splash screen's first-launch fetch and
 * routing, the tutorial pager, the registration form with its error dialogs and confirmation code,
 * the four-box code screen, and the about pages. Each test seeds or reads stored settings through
 * prefs(). It advances queued work with idle() and idleFor(), and checks the next launched screen
 * through nextStarted() or startNext(). The confirmation code is never written into a test:
 * codeOf() asks the server for the code it holds for a user id. So a form must be submitted, and
 * its userId stored, before the code can be typed.
 */
package com.tornezo.tornezo;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends AppTestBase {

    /**
     * The login setting holds the string form of this enum value once a user is logged in, so
     * assertions compare against it rather than against a literal.
     */
    static final String LOGIN = String.valueOf(SystemHelper.Login.isLogin);

    /** The first launch saves both provider lists, sets the language and routes to the tutorial after 2 s. */
    @Test
    public void firstLaunchFetchesListsAndOpensTutorial() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets the provider-list requests finish and write their files before they are read below.
        idle();
        assertTrue(FileHelper.getFile(splash, "cell_provider").getJSONObject("Data").toString().contains("Pelephone"));
        assertTrue(FileHelper.getFile(splash, "provider").getJSONObject("Data").toString().contains("012"));
        assertEquals("en", prefs().getString("language", null));
        assertFalse(prefs().getBoolean("firstTime", true));
        // 1900 + 100 = 2000 ms: nothing is launched at 1.9 s and the tutorial opens once the full
        // 2 s delay has passed, which pins the delay on both sides.
        idleFor(1900);
        assertNull(nextStarted());
        idleFor(100);
        startNext(TutorialActivity.class);
    }

    /** Rules: tutorial done and not logged in opens sign-up; logged in opens MainActivity. */
    @Test
    public void launchRoutesByTutorialAndLogin() {
        // Marking the first launch and the tutorial as done leaves the login setting as the only
        // value that decides the route.
        prefs().setBoolean("firstTime", false);
        prefs().setBoolean("tutorial", true);
        prefs().setString("login", String.valueOf(SystemHelper.Login.noLogin));
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleFor(2000);
        assertEquals(SignUpActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The same settings with the logged-in value; a fresh splash built from them now routes to
        // MainActivity.
        prefs().setString("login", LOGIN);
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleFor(2000);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Three tutorial pages with their images; finishing marks the tutorial done and opens registration. */
    @Test
    public void tutorialPagesThenRegistration() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        int[] images = {R.drawable.sc_tutorial_first, R.drawable.sc_1_new, R.drawable.sc_3_tutorial};
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            idle();
            // The pager's fragments carry the tag android:switcher:<pager id>:<position>, the
            // naming FragmentPagerAdapter uses, so each page is found by its index once
            // setCurrentItem and idle() have created it.
            TutorialFragment page = (TutorialFragment) tutorial.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
            ImageView image = page.getView().findViewById(R.id.imgTutorial);
            // getCreatedFromResId compares the drawable's source resource, so the check covers the
            // image order, not just that some image is shown.
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        // Skip both records the tutorial as seen and finishes this screen, so a back press does
        // not return to it.
        tutorial.findViewById(R.id.btnSkip).performClick();
        assertTrue(prefs().getBoolean("tutorial", false));
        startNext(FragmentLogin.class);
        assertTrue(tutorial.isFinishing());
    }

    /** A valid form registers, the code the server sent confirms it, and MainActivity opens logged in with the details stored. */
    @Test
    public void registrationConfirmsCodeAndLogsIn() throws Exception {
        FragmentLogin login = Robolectric.buildActivity(FragmentLogin.class).setup().get();
        // The code entry area stays hidden until a valid form has been sent.
        assertFalse(login.findViewById(R.id.layoutCodeSingIn).isShown());
        // The Hebrew surname checks that non-Latin text reaches both the stored settings and the
        // user record unchanged.
        fill(login, "Dana", "לוי", "0501234567", "dana@example.com", true);
        // The submit saves the new user id to the settings; the code is then fetched with that id.
        String id = prefs().getString("userId", null);
        assertNotNull(id);
        assertTrue(login.findViewById(R.id.layoutCodeSingIn).isShown());
        ((EditText) login.findViewById(R.id.etCode)).setText(codeOf(id));
        login.findViewById(R.id.btnEnter).performClick();
        idle();
        assertEquals(LOGIN, prefs().getString("login", null));
        assertEquals("Dana", prefs().getString("UserNameNew", null));
        assertEquals("לוי", prefs().getString("UserLastNameNew", null));
        // The users map from standIn, keyed by user id, must hold the surname too, not only the
        // local settings.
        assertEquals("לוי", AppTestBase.<Map<String, JSONObject>>standIn("users").get(id).getString("LastName"));
        assertEquals("dana@example.com", prefs().getString("UserEmailNew", null));
        assertEquals("0501234567", prefs().getString("UserPhoneNew", null));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** Rules: terms link, the four form error dialogs, and a wrong code showing the server's error without login. */
    @Test
    public void registrationRules() throws Exception {
        FragmentLogin login = Robolectric.buildActivity(FragmentLogin.class).setup().get();
        login.findViewById(R.id.tv_checkBox).performClick();
        Intent terms = nextStarted();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("TermsOfUse.html", terms.getStringExtra("name"));
        assertEquals(login.getString(R.string.webview_terms_title), terms.getStringExtra("title"));

        // Each submit below breaks exactly one rule, so each dialog is tied to one check: an empty
        // surname, an email with nothing after the domain name, a nine-digit phone, and the terms
        // box left unchecked.
        fill(login, "Dana", "", "0501234567", "dana@example.com", true);
        assertError(login, R.string.error_more_info);
        fill(login, "Dana", "Levi", "0501234567", "dana@example", true);
        assertError(login, R.string.error_invalid_email);
        fill(login, "Dana", "Levi", "050123456", "dana@example.com", true);
        assertError(login, R.string.error_invalid_phone);
        fill(login, "Dana", "Levi", "0501234567", "dana@example.com", false);
        assertError(login, R.string.error_terms);
        // None of the refused forms got as far as registering, so no userId was stored.
        assertNull(prefs().getString("userId", null));

        fill(login, "Dana", "Levi", "0501234567", "dana@example.com", true);
        String code = codeOf(prefs().getString("userId", null));
        ((EditText) login.findViewById(R.id.etCode)).setText(code.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.btnEnter).performClick();
        idle();
        // The toast carries the server's error message, while login and navigation both stay
        // untouched.
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("login", null));
        assertNull(nextStarted());
    }

    /** Typing the fourth code character confirms the user, posts the stored profile and opens sign-up. */
    @Test
    public void codeRegistrationConfirmsAndOpensSignUp() throws Exception {
        // Creates a user straight through the API (type 2 with only a phone) and waits on the
        // reply with get(). Its Data.UserId is the id the code screen receives as resultCode.
        String reply = new HttpMethodHelper.Post().execute(new JSONObject().put("Phone", "0501234567"),
                new JSONObject().put("type", "2")).get();
        String id = new JSONObject(reply).getJSONObject("Data").getString("UserId");
        String code = codeOf(id);
        // These names are what the screen posts to the user record once the code is confirmed, as
        // checked below.
        prefs().setString("UserNameNew", "Dana");
        prefs().setString("UserLastNameNew", "לוי");
        CodeRegisterActivity activity = Robolectric.buildActivity(CodeRegisterActivity.class,
                new Intent().putExtra("resultCode", id)).setup().get();
        int[] boxes = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        String url = HttpMethodHelper.BASE_API_URL;
        // Pointing the static base URL at port 1 on the loopback address makes the first
        // confirmation fail, which must give the Connection Problem toast; the URL is put back
        // before the retry.
        HttpMethodHelper.BASE_API_URL = "http://127.0.0.1:1/JsonServicePage.aspx?type=";
        // The boxes are filled in order; the fourth character is what sends the confirmation.
        for (int i = 0; i < 4; i++)
            ((EditText) activity.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        idle();
        assertEquals("Connection Problem", ShadowToast.getTextOfLatestToast());
        HttpMethodHelper.BASE_API_URL = url;
        ((EditText) activity.findViewById(R.id.code4)).setText(code.substring(3));
        idle();
        assertEquals(LOGIN, prefs().getString("login", null));
        // Confirming also marks the tutorial as seen, so the next launch skips it.
        assertTrue(prefs().getBoolean("tutorial", false));
        assertEquals(id, prefs().getString("userId", null));
        JSONObject user = AppTestBase.<Map<String, JSONObject>>standIn("users").get(id);
        assertTrue(user.getBoolean("IsRegister"));
        assertEquals("Dana", user.getString("FirstName"));
        assertEquals("לוי", user.getString("LastName"));
        Intent next = nextStarted();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        // Exact equality: the sign-up screen starts a new task with the old one cleared, and it
        // carries no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    /** More tab, about row; terms and privacy open WebViewActivity, which shows the title and loads the html asset. */
    @Test
    public void aboutOpensTermsAndPrivacy() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tabHost is static on MainActivity, and index 3 is the More tab. Each
        // executePendingTransactions makes the fragment's views exist before findViewById looks
        // them up.
        MainActivity.tabHost.setCurrentTab(3);
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(R.id.tv_settings_about).performClick();
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(R.id.tvTerms).performClick();
        // The terms intent is only inspected; the privacy intent below is actually launched.
        Intent terms = nextStarted();
        assertEquals("TermsOfUse.html", terms.getStringExtra("name"));
        assertEquals(main.getString(R.string.webview_terms_title), terms.getStringExtra("title"));
        main.findViewById(R.id.tvPrivacy).performClick();
        WebViewActivity web = startNext(WebViewActivity.class);
        assertEquals(main.getString(R.string.webview_privacy_title), web.getActionBar().getTitle());
        // The WebView is taken as the first child of the content view, so WebViewActivity is
        // expected to set it as its whole content.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/privacyPolicy.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(FileHelper.getFileFromAsset(web, "privacyPolicy.html").contains("Privacy"));
        assertTrue(FileHelper.getFileFromAsset(web, "TermsOfUse.html").contains("<html>"));
    }

    /**
     * Fills the form in field order, taps sign-in and runs idle(), so the dialog or server reply
     * has arrived before the caller checks it; every caller relies on that wait.
     */
    static void fill(FragmentLogin login, String name, String surname, String phone, String email, boolean terms) {
        ((EditText) login.findViewById(R.id.et_signIn_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_signIn_surname)).setText(surname);
        ((EditText) login.findViewById(R.id.et_signIn_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_signIn_email)).setText(email);
        ((CheckBox) login.findViewById(R.id.chb_signIn)).setChecked(terms);
        login.findViewById(R.id.btn_signIn).performClick();
        idle();
    }

    static void assertError(FragmentLogin login, int message) {
        // Takes the most recent dialog, so each call must follow a submit that showed one.
        // Clicking the positive button closes it before the next submit.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Asks the server (type 1 with the user id) for the user record, blocking until the reply
     * arrives, and returns its CoderRegister field, the code to be confirmed.
     */
    static String codeOf(String userId) throws Exception {
        String reply = new HttpMethodHelper.Get().execute("1&UserId=" + userId).get();
        return new JSONObject(reply).getJSONObject("Data").getString("CoderRegister");
    }
}
