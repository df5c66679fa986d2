/*
 * Drives the app end to end under Robolectric from main. It starts the local web service, points
 * the app's base URL at it and launches SplashActivity. Each pass of the loop then prints the
 * visible texts of the current screen and saves a numbered PNG. next runs the main looper for
 * about three seconds and starts whichever activity the app asked for. The loop ends when nothing
 * was requested or the request has no component, that is, an implicit intent meant for another
 * app, and the exit code reports the JUnit result.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.WebServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric from the manifest's launcher activity against the web
 * service stand-in, doing only the host's part. It runs the main looper and the background tasks,
 * starts each activity the app asks for, prints each screen's activity and visible texts, writes a
 * screenshot to target/screens/, and stops when the app waits for the user.
 */
public class AppStart {

    /**
     * Runs the test class through JUnitCore, so the program starts like any main class; any
     * failure prints its trace and exits with 1.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        /**
         * Counts screens so the file names sort in the order they were visited:
         * 01-SplashActivity.png, then 02-, and so on.
         */
        int screen = 0;

        @Test
        public void launch() throws Exception {
            // Set before the first activity is built, because the app reads this static when it
            // sends each request.
            HttpMethodHelper.BASE_API_URL = WebServiceStandIn.start();
            System.out.println("web service stand-in: " + HttpMethodHelper.BASE_API_URL);
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            while (activity != null) {
                show(activity);
                activity = next();
            }
            System.out.println("The app waits for the user.");
        }

        /** Runs the looper and background work until the app is quiet, then starts the activity it asked for. */
        Activity next() throws Exception {
            // 30 rounds of a 100 ms real sleep plus 100 ms of looper time. The real time lets
            // background threads finish, and the looper time fires posted work delayed by up to
            // about 3 s.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Takes only the oldest pending request; later ones stay queued for the next pass.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                return null;
            }
            if (intent.getComponent() == null) {
                System.out.println("The app asks the phone for " + intent.getAction() + " " + intent.getData());
                return null;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, resume and visible, so the window is laid out before show
            // draws it.
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        void show(Activity activity) throws Exception {
            View root = activity.getWindow().getDecorView();
            String name = activity.getClass().getSimpleName();
            System.out.println("== " + name + " ==");
            printTexts(root);
            File dir = new File("target/screens");
            dir.mkdirs();
            // Math.max keeps each side at least 1, because createBitmap rejects a zero width or
            // height from a view that is not laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The pre-increment names the first file 01-.
            File file = new File(dir, String.format("%02d-%s.png", ++screen, name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + file.getPath());
        }

        void printTexts(View view) {
            // Skips whole subtrees: isShown is false when the view or any ancestor is not visible,
            // so hidden texts never print.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("   " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
