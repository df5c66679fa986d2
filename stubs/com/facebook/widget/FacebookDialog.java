// Stand-in for the sign-in SDK's native share dialog: it can never be presented.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;

public class FacebookDialog {
    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public Object present() {
        return null;
    }

    public static class ShareDialogBuilder {
        public ShareDialogBuilder(Activity activity) {
        }

        /**
         * The setters ignore their values, unlike the SDK builder, which puts them into the share.
         */
        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public ShareDialogBuilder setPlace(String place) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }
}
