// Stand-in for the ad-tracking SDK: nothing is tracked.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    public static void sendTracking(Context context) {
    }
}
