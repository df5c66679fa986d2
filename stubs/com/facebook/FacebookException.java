// Stand-in for the sign-in SDK's error type, as the share callbacks receive it.
package com.facebook;

public class FacebookException extends RuntimeException {
}
