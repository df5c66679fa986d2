// Stand-in for the sign-in SDK's AppEventsLogger: app activation events are not reported.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
