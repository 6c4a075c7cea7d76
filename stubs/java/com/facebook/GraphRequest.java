package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Graph API requests (Facebook is a sign-in service, not served here). "me" and "my
 * friends" are answered from StandInAccount, with only the fields asked for; a token that is not
 * the signed-in account's gets error 190. Callbacks run on the main thread.
 */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;
    private final Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback me, GraphJSONArrayCallback friends) {
        this.token = token;
        this.meCallback = me;
        this.friendsCallback = friends;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    public Bundle getParameters() { return parameters; }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { execute(); }
        });
    }

    private void execute() {
        FacebookRequestError error = StandInAccount.graphError;
        if (error == null && (token == null || !token.equals(StandInAccount.login()))) {
            error = new FacebookRequestError(190, "Invalid OAuth access token.");
        }
        GraphResponse response = new GraphResponse(error);
        if (meCallback != null) {
            meCallback.onCompleted(error == null ? select(StandInAccount.profile) : null, response);
        } else {
            JSONArray friends = new JSONArray();
            for (int i = 0; error == null && i < StandInAccount.friends.length(); i++) {
                friends.put(select(StandInAccount.friends.optJSONObject(i)));
            }
            friendsCallback.onCompleted(error == null ? friends : null, response);
        }
    }

    private JSONObject select(JSONObject object) {
        JSONObject selected = new JSONObject();
        // With no fields parameter only id comes back, whereas the Graph API's default for a user
        // adds name.
        String fields = parameters.getString("fields", "id");
        try {
            for (String field : fields.split(",")) {
                if (object.has(field)) selected.put(field, object.get(field));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return selected;
    }
}
