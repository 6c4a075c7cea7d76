package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.StandInAccount;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Stand-in for ParseFacebookUtils (served only as an aar that signs in against Facebook, a
 * sign-in service). The Facebook side is the StandInAccount behind the Facebook stand-ins; the
 * Parse side is the real ParseUser authData log-in, link and unlink against the game's server.
 * A log-in or link with read permissions starts Facebook's login screen for a result, which
 * onActivityResult finishes.
 */
public final class ParseFacebookUtils {
    static final String AUTH_TYPE = "facebook";
    static final int REQUEST_LOGIN = 64206;

    private static Continuation<AccessToken, Void> pendingLogin;

    private ParseFacebookUtils() {}

    /**
     * Does nothing in this stub; the real initialize sets up the Facebook SDK and registers
     * Parse's Facebook authentication callback.
     */
    public static void initialize(Context context) {}

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isLinked(AUTH_TYPE);
    }

    /**
     * The permissions are ignored here and nothing checks that initialize ran; the real class asks
     * Facebook for these permissions and throws IllegalStateException if it was not initialized.
     */
    public static Task<ParseUser> logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, final LogInCallback callback) {
        final TaskCompletionSource<ParseUser> result = new TaskCompletionSource<>();
        startLogin(activity, new Continuation<AccessToken, Void>() {
            public Void then(Task<AccessToken> token) {
                if (token.isFaulted()) {
                    finish(result, token.getError(), null, callback);
                    return null;
                }
                ParseUser.logInWithInBackground(AUTH_TYPE, authData(token.getResult())).continueWith(new Continuation<ParseUser, Void>() {
                    public Void then(Task<ParseUser> login) {
                        finish(result, login.getError(), login.getResult(), callback);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
                return null;
            }
        });
        return result.getTask();
    }

    public static Task<Void> linkWithReadPermissionsInBackground(final ParseUser user, Activity activity, Collection<String> permissions, final SaveCallback callback) {
        final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        startLogin(activity, new Continuation<AccessToken, Void>() {
            public Void then(Task<AccessToken> token) {
                if (token.isFaulted()) {
                    finish(result, token.getError(), null, callback);
                    return null;
                }
                linkInBackground(user, token.getResult()).continueWith(new Continuation<Void, Void>() {
                    public Void then(Task<Void> link) {
                        finish(result, link.getError(), null, callback);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
                return null;
            }
        });
        return result.getTask();
    }

    public static Task<Void> linkInBackground(ParseUser user, AccessToken token) {
        return user.linkWithInBackground(AUTH_TYPE, authData(token));
    }

    public static Task<Void> unlinkInBackground(ParseUser user, final SaveCallback callback) {
        final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        user.unlinkFromInBackground(AUTH_TYPE).continueWith(new Continuation<Void, Void>() {
            public Void then(Task<Void> unlink) {
                finish(result, unlink.getError(), null, callback);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
        return result.getTask();
    }

    /**
     * Finishes a pending log-in or link with what Facebook's login screen handed back. Other
     * request codes are not Facebook's and are ignored.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN || pendingLogin == null) {
            return false;
        }
        Continuation<AccessToken, Void> login = pendingLogin;
        pendingLogin = null;
        // The token comes from StandInAccount and the Intent data is ignored, whereas the real
        // class reads Facebook's login result.
        AccessToken token = resultCode == Activity.RESULT_OK ? StandInAccount.login() : null;
        AccessToken.setCurrentAccessToken(token);
        Task<AccessToken> outcome = token != null ? Task.forResult(token)
                : Task.<AccessToken>forError(new ParseException(ParseException.OTHER_CAUSE, "Log in canceled"));
        outcome.continueWith(login);
        return true;
    }

    private static void startLogin(Activity activity, Continuation<AccessToken, Void> login) {
        pendingLogin = login;
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").setPackage("com.facebook.katana"), REQUEST_LOGIN);
    }

    private static Map<String, String> authData(AccessToken token) {
        Map<String, String> authData = new HashMap<>();
        authData.put("id", token.getUserId());
        authData.put("access_token", token.getToken());
        return authData;
    }

    private static <T> void finish(TaskCompletionSource<T> result, Exception error, ParseUser user, Object callback) {
        final ParseException e = error == null ? null
                : error instanceof ParseException ? (ParseException) error : new ParseException(error);
        if (callback instanceof LogInCallback) {
            ((LogInCallback) callback).done(user, e);
        } else if (callback instanceof SaveCallback) {
            ((SaveCallback) callback).done(e);
        }
        if (e != null) {
            result.setError(e);
        } else {
            // The task's result is always null here, even after a successful log-in, whereas the
            // real log-in task completes with the ParseUser.
            result.setResult(null);
        }
    }
}
