package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Facebook account behind the Facebook stand-ins (Facebook is a sign-in service, not
 * served here): the account a run or test signs in with, and the Graph error it should answer.
 */
public final class StandInAccount {
    static JSONObject profile;
    static JSONArray friends = new JSONArray();
    static String token;
    static FacebookRequestError graphError;

    private StandInAccount() {}

    /** The person who signs in on Facebook's login screen; friends are {id, first_name} objects. */
    public static void signIn(String id, String firstName, String email, JSONArray friendList, String accessToken) {
        try {
            profile = new JSONObject().put("id", id).put("first_name", firstName).put("email", email);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        friends = friendList;
        token = accessToken;
    }

    /** Nobody signs in; the login screen is canceled. */
    public static void signOut() {
        profile = null;
        token = null;
        AccessToken.setCurrentAccessToken(null);
    }

    /** Every Graph request answers this error until it is set back to null. */
    public static void failGraphRequests(FacebookRequestError error) {
        graphError = error;
    }

    /** The token of the signed-in account, as the login screen hands it back; null when none. */
    public static AccessToken login() {
        if (profile == null) return null;
        return new AccessToken(token, profile.optString("id"));
    }
}
