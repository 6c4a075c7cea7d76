/*
 * Drives the Facebook and Google Play sign-in paths of the activity and checks what each one
 * reports to the engine and stores on the Parse user. Before each test, StandInAccount is set up
 * with a fresh Facebook id, a fixed name, an email and two friends. Graph failures are cleared and
 * no Facebook token or Google account is signed in. Login and sign-in screens are started for a
 * result, so each test takes the started intent from the shadow and answers it before waiting for
 * the callback. Setting failGraphRequests turns later Graph calls into errors until it is cleared
 * again.
 */
package com.dravilix.coup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dravilix.engine.Engine;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.StandInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** J15-J20: Facebook and Google Play sign-in. */
public class SignInTest extends CoupTest {
    /**
     * Made unique per test, so the Parse users linked to this Facebook id do not collide between
     * tests.
     */
    private String facebookId;

    @Before
    public void facebookAccount() throws Exception {
        facebookId = unique("fb");
        JSONArray friends = new JSONArray().put(new JSONObject().put("id", "f1").put("first_name", "Bo"))
                .put(new JSONObject().put("id", "f2").put("first_name", "Cy"));
        // The email and token are both derived from the same id, so the asserts can rebuild them
        // from facebookId.
        StandInAccount.signIn(facebookId, "Ann", facebookId + "@example.com", friends, "token-" + facebookId);
        // null clears any Graph failure a previous test left set.
        StandInAccount.failGraphRequests(null);
        // With the current token and Google account cleared, each test begins signed out of both.
        AccessToken.setCurrentAccessToken(null);
        GoogleSignIn.signInAs(null);
    }

    /** Facebook's login screen, started for a result, hands back what the user did there. */
    private void finishFacebookLogin(int resultCode) {
        // The login screen has to be started before this is called; taking it here also clears it,
        // so the next login is seen fresh.
        ShadowActivity.IntentForResult login = shadowOf(coup).getNextStartedActivityForResult();
        assertEquals("com.facebook.LOGIN", login.intent.getAction());
        shadowOf(coup).receiveResult(login.intent, resultCode, new Intent());
    }

    /** J15: logging in with Facebook returns a Parse user linked to Facebook. */
    @Test
    public void facebookLogInReturnsALinkedParseUser() {
        coup.gameUtility__LogInFacebookInBackgroundWithReadPermissions(new String[] { "public_profile", "user_friends" }, 71);
        finishFacebookLogin(Activity.RESULT_OK);
        // Argument 0 is the Parse user, argument 1 the callback id, and argument 2 the error,
        // which is null on success.
        Engine.Call done = dispatched("LogInFacebookInBackgroundWithReadPermissionsFinished");
        assertEquals(71, done.arg(1));
        assertNull(done.arg(2));
        assertSame(done.arg(0), coup.gameUtility_LocalUser());
        assertTrue(coup.gameUtility_IsFacebookLinkedWithCurrentUser());

        coup.gameUtility__LogInFacebookInBackgroundWithReadPermissions(new String[] { "public_profile" }, 72);
        finishFacebookLogin(Activity.RESULT_CANCELED);
        Engine.Call canceled = dispatched("LogInFacebookInBackgroundWithReadPermissionsFinished");
        assertNull(canceled.arg(0));
        // A canceled login gives no user, and its error carries a nonzero Parse code.
        assertTrue(coup.gameUtility_GetCodeFromParseException(canceled.arg(2)) != 0);
    }

    /** J16: an existing user links with Facebook. */
    @Test
    public void linkingAUserWithFacebook() {
        ParseUser user = signUpPlayer(unique("link"));
        // A freshly signed-up user is not linked until the login below completes.
        assertFalse(coup.gameUtility_IsCurrentUserLinkedToFacebook());
        coup.gameUtility_LinkUserWithFacebook(73, user, new String[] { "public_profile" });
        finishFacebookLogin(Activity.RESULT_OK);
        // Linking reports the callback id, true and no error.
        assertEquals(Arrays.asList(73, true, null), Arrays.asList(dispatched("LinkUserWithFacebookFinished").args));
        assertTrue(coup.gameUtility_IsFacebookLinkedWithCurrentUser());
        assertTrue(coup.gameUtility_IsCurrentUserLinkedToFacebook());
    }

    /** J17 and J18: the profile and friends come from Graph; a Graph error arrives as the ParseException. */
    @Test
    public void facebookProfileAndFriends() {
        // Graph calls need a current token, taken here from the logged-in account.
        AccessToken.setCurrentAccessToken(StandInAccount.login());
        Object user = new Object();
        coup.gameUtility_InitializeFacebookInfo(74, user);
        Engine.Call info = dispatched("InitializeFacebookInfoFinished");
        // The object passed in comes back as argument 2, followed by the name, Facebook id and
        // email from Graph.
        assertEquals(Arrays.asList(74, null, user, "Ann", facebookId, facebookId + "@example.com"), Arrays.asList(info.args));
        coup.gameUtility__GetNameFromFacebook(75);
        assertEquals(Arrays.asList(75, null, "Ann", facebookId), Arrays.asList(dispatched("GetNameFromFacebookFinished").args));
        coup.gameUtility__GetFriendsFromFacebook(76);
        Engine.Call friends = dispatched("GetFriendsFromFacebookFinished");
        // Friends arrive as their ids in Graph's order; first names are not passed on.
        assertArrayEquals(new Object[] { "f1", "f2" }, (Object[]) friends.arg(2));

        // From here on, every Graph request fails with code 190.
        StandInAccount.failGraphRequests(new FacebookRequestError(190, "Session has expired"));
        coup.gameUtility_InitializeFacebookInfo(77, user);
        Engine.Call failed = dispatched("InitializeFacebookInfoFinished");
        // The Graph error code and message travel inside the ParseException that is passed as
        // argument 1.
        assertEquals(190, coup.gameUtility_GetCodeFromParseException(failed.arg(1)));
        assertEquals("Session has expired", coup.gameUtility_GetStringFromParseException(failed.arg(1)));
        // On failure the name field is an empty string, not null.
        assertEquals("", failed.arg(3));
        coup.gameUtility__GetNameFromFacebook(78);
        assertEquals(190, coup.gameUtility_GetCodeFromParseException(dispatched("GetNameFromFacebookFinished").arg(1)));
        coup.gameUtility__GetFriendsFromFacebook(79);
        Engine.Call noFriends = dispatched("GetFriendsFromFacebookFinished");
        assertEquals(190, coup.gameUtility_GetCodeFromParseException(noFriends.arg(1)));
        // A failed friends request still passes an empty array, not null.
        assertEquals(0, ((Object[]) noFriends.arg(2)).length);
    }

    /** J19: the profile is stored on the user; a Graph error unlinks, relinks and reloads first. */
    @Test
    public void authenticateFacebookStoresTheProfileOrRelinks() {
        ParseUser user = signUpPlayer(unique("auth"));
        coup.gameUtility_LinkUserWithFacebook(80, user, new String[] { "public_profile" });
        finishFacebookLogin(Activity.RESULT_OK);
        dispatched("LinkUserWithFacebookFinished");

        // Authenticating reads the profile from Graph and stores facebookId and displayName on the
        // current user before it reports.
        coup.gameUtility_authenticateFacebook(81);
        assertEquals(81, Engine.await("AuthenticateFacebook", 15000).arg(0));
        assertEquals(facebookId, user.getString("facebookId"));
        assertEquals("Ann", user.getString("displayName"));

        // With Graph failing, authentication unlinks the user and starts a new Facebook login
        // instead of reporting.
        StandInAccount.failGraphRequests(new FacebookRequestError(190, "Session has expired"));
        coup.gameUtility_authenticateFacebook(82);
        until(() -> shadowOf(coup).peekNextStartedActivityForResult() != null);
        assertFalse(coup.gameUtility_IsCurrentUserLinkedToFacebook());
        // The failure is cleared before the login is answered, so the reload after relinking
        // succeeds.
        StandInAccount.failGraphRequests(null);
        finishFacebookLogin(Activity.RESULT_OK);
        Engine.Call relinked = Engine.await("AuthenticateFacebook", 15000);
        assertEquals(82, relinked.arg(0));
        // The callback arrives on the engine thread, not on the test thread.
        assertEquals("engine", relinked.thread);
        assertTrue(coup.gameUtility_IsCurrentUserLinkedToFacebook());
    }

    /** J20: Google Play signs the player in, its id is stored on the user; the installation points at the user. */
    @Test
    public void googlePlaySignInStoresThePlayer() {
        ParseUser user = signUpPlayer(unique("play"));
        // Nothing is signed in at the start, as the Before method cleared the Google account.
        assertFalse(coup.gameUtility_IsGameCenterPreviouslyAuthenticated());

        // Not signed in on the device: the sign-in screen is shown, and the player signs in there.
        coup.gameUtility_AuthenticateGameCenter();
        until(() -> shadowOf(coup).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(coup).getNextStartedActivityForResult();
        // With no signed-in account, the sign-in screen is started with request code 1004.
        assertEquals(1004, signIn.requestCode);
        shadowOf(coup).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("account", "g-player-7"));
        // The account id from the result is saved on the user in the background, so the test waits
        // for googlePlay to appear.
        until(() -> user.get("googlePlay") != null);
        assertEquals("g-player-7", user.getString("googlePlay"));
        assertTrue(coup.gameUtility_IsGameCenterPreviouslyAuthenticated());

        coup.gameUtility_signInComplete();
        ParseInstallation installation = (ParseInstallation) coup.gameUtility_GetCurrentParseInstallation();
        // The installation counts as stored once it has an objectId and no unsaved changes, and
        // only then is its user pointer compared.
        until(() -> installation.getObjectId() != null && !installation.isDirty());
        assertEquals(user.getObjectId(), installation.getParseUser("user").getObjectId());
    }
}
