// Stand-in for the sign-in SDK's "user cancelled" error type.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
