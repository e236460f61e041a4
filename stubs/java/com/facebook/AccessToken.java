/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only what the app calls. It
 * uses no network; sign-in always succeeds for the one local user that GraphRequest holds.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }
}
