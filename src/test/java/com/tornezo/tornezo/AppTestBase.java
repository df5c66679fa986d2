/*
 * Prepares every test the same way: a fresh local web service as the app's base URL, AsyncTasks
 * run inline, and the app's static contact state reset. The static helpers let a test run the main
 * looper, take and start the activity the app asked for, read the server's records by reflection,
 * and reach the preferences.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.WebServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the web service stand-in on 127.0.0.1, background tasks run in
 * turn, the main looper run on request, and the activities the app asks for started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void host() {
        HttpMethodHelper.BASE_API_URL = WebServiceStandIn.start();
        // Runs each AsyncTask's background work on the calling thread, so it is done when execute
        // returns; its main-thread callback still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app keeps its lists in statics, which outlive one test in the same sandbox.
        MainActivity.contactList = new ArrayList<Contact>();
        MainActivity.ContactFragment.adapter = null;
        MainActivity.isUpdatingContacts = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity the app asked for last, as the phone would. */
    static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = nextStarted();
        // Fails with a clear class-name mismatch when the app asked for a different activity; when
        // nothing was asked for, the null intent throws instead.
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the web service stand-in keeps ("users" by id, or "calls"), as the server's own record. */
    @SuppressWarnings("unchecked")
    static <T> T standIn(String field) throws Exception {
        // Reads a private static field by its name, so renaming that field breaks the tests only
        // when they run.
        java.lang.reflect.Field f = WebServiceStandIn.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    static SharedPreferencesHelper prefs() {
        return SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication());
    }
}
