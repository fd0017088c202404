// Stand-in for the Facebook SDK's Graph API (Facebook's servers can't be had here): the "me"
// request answers, on the main thread after executeAsync returns, with the fields asked for
// ("fields" parameter) that the person the stand-in login screen issued the token to has given.
// An unknown or logged-out token gets an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject person = FacebookActivity.personFor(accessToken.getToken());
                if (person == null) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Invalid OAuth access token.")));
                    return;
                }
                JSONObject answer = new JSONObject();
                try {
                    for (String field : parameters.getString("fields").split(",")) {
                        answer.putOpt(field.trim(), person.opt(field.trim()));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(answer, new GraphResponse(null));
            }
        });
    }
}
