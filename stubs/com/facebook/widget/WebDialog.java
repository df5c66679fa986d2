// Stand-in for the sign-in SDK's web feed dialog. Only reached with an opened session, which the
// Session stand-in never gives; show() does nothing.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public void show() {
    }

    public static class FeedDialogBuilder {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
        }

        /**
         * The listener is dropped, so onComplete never runs; the SDK calls it when the dialog
         * closes.
         */
        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            return this;
        }

        public WebDialog build() {
            return new WebDialog();
        }
    }
}
