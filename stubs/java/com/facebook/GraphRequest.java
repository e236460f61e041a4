/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only what the app calls. It
 * uses no network; sign-in always succeeds for the one local user that GraphRequest holds.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    /** The local user has every field, so the fields asked for change nothing. */
    public void setParameters(Bundle parameters) {
    }

    /** Answers at once with the local user. */
    public void executeAsync() {
        try {
            callback.onCompleted(new JSONObject().put("id", "100000000000001").put("name", "Local Guest")
                    .put("email", "guest@localhost")
                    .put("picture", new JSONObject().put("data", new JSONObject()
                            .put("url", "http://localhost/guest.jpg"))), new GraphResponse());
        } catch (JSONException e) {
            throw new FacebookException();
        }
    }
}
