// Stand-in for the sign-in SDK's SessionState: the only state is the refused (closed) one.
package com.facebook;

public enum SessionState {
    CLOSED;

    public boolean isOpened() {
        return false;
    }

    public boolean isClosed() {
        return true;
    }
}
