/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only what the app calls. It
 * uses no network; sign-in always succeeds for the one local user that GraphRequest holds.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
