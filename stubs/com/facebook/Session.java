// Stand-in for the sign-in SDK's Session (only the members the app calls): sign-in is always
// refused, so the session that openActiveSession reports is closed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 9000;
    private static Session active;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        active = new Session();
        // The callback runs at once, inside this call, with CLOSED; the SDK reports state changes
        // as login proceeds.
        callback.call(active, active.getState(), null);
    }

    public SessionState getState() {
        return SessionState.CLOSED;
    }

    public boolean isOpened() {
        return getState().isOpened();
    }

    public boolean isClosed() {
        return getState().isClosed();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
