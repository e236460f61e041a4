/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only what the app calls. It
 * uses no network; sign-in always succeeds for the one local user that GraphRequest holds.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        /** The stand-in answers sign-in at once, so no activity result is ever its own. */
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
