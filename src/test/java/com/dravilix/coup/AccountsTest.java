/*
 * Drives account operations through the game activity's gameUtility_ calls against a running Parse
 * server. It checks each result as the engine receives it, through the Engine.Call records that
 * dispatched or Engine.await return. Each test makes fresh names with unique, so tests never share
 * users. The inherited signUpPlayer supplies a signed-in user where one is needed. Callback ids
 * passed in come back unchanged among the callback's arguments, which is how a reply is matched to
 * its request.
 */
package com.dravilix.coup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dravilix.engine.Engine;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** J6-J11: accounts on the game's server, as the engine drives them. */
public class AccountsTest extends CoupTest {
    /** J6: a new user signs up; a taken user name reports the server's error. */
    @Test
    public void signUpCreatesTheUserAndRefusesATakenName() {
        // Unique per run, so the first sign-up cannot collide with a user left from an earlier
        // run.
        String name = unique("new");
        Object user = coup.gameUtility_GetNewParseUser();
        // Overwritten by the name-and-password call; the later username assertion checks that the
        // second value wins.
        coup.gameUtility_SetUserNameOnUser(user, "placeholder");
        coup.gameUtility_SetUserNameAndPassword(user, name, "secret");
        coup.gameUtility_SetEmailOnParseUser(user, name + "@example.com");
        coup.gameUtility_SignUpInBackgroundWithBlock(user, 21);
        // The arguments are the success flag, the callback id and the exception; index 2 holds the
        // error when sign-up fails.
        Engine.Call done = dispatched("SignUpInBackgroundWithBlockFinished");
        assertEquals(true, done.arg(0));
        assertEquals(21, done.arg(1));
        assertTrue(coup.gameUtility_IsUserValid());
        assertEquals(name, ((ParseUser) coup.gameUtility_LocalUser()).getUsername());
        // Right after sign-up the user counts as new; a user who logged in does not, as the login
        // test checks.
        assertTrue(coup.gameUtility_IsNewUser(user));
        assertFalse(coup.gameUtility_GetObjectIdFromParseObject(user).isEmpty());

        // Same name with a different password must be refused with USERNAME_TAKEN.
        Object again = coup.gameUtility_GetNewParseUser();
        coup.gameUtility_SetUserNameAndPassword(again, name, "other");
        coup.gameUtility_SignUpInBackgroundWithBlock(again, 22);
        Engine.Call taken = dispatched("SignUpInBackgroundWithBlockFinished");
        assertEquals(false, taken.arg(0));
        assertEquals(ParseException.USERNAME_TAKEN, coup.gameUtility_GetCodeFromParseException(taken.arg(2)));
    }

    /** J7: log in with name and password, the user state calls, a wrong password and sign-out. */
    @Test
    public void logInWithNameAndPasswordAndSignOut() {
        String name = unique("login");
        signUpPlayer(name);
        // After sign-out the local user is null, and the user group reads 0 both with no user and
        // after logging back in.
        coup.gameUtility_SignOut();
        assertFalse(coup.gameUtility_IsUserValid());
        assertNull(coup.gameUtility_LocalUser());
        assertEquals(0, coup.gameUtility_GetUserGroup());

        // A wrong password comes back as OBJECT_NOT_FOUND with a null user, not as a
        // password-specific error.
        coup.gameUtility_LogInWithUsernameInBackground(name, "wrong", 23);
        Engine.Call refused = dispatched("LogInWithUsernameInBackgroundFinished");
        assertNull(refused.arg(0));
        assertEquals(ParseException.OBJECT_NOT_FOUND, coup.gameUtility_GetCodeFromParseException(refused.arg(2)));

        coup.gameUtility_LogInWithUsernameInBackground(name, "secret", 24);
        Engine.Call done = dispatched("LogInWithUsernameInBackgroundFinished");
        assertEquals(24, done.arg(1));
        assertNull(done.arg(2));
        // The returned user is the very object held as the local user.
        assertSame(done.arg(0), coup.gameUtility_LocalUser());
        assertTrue(coup.gameUtility_IsUserValid());
        assertFalse(coup.gameUtility_IsNewUser(done.arg(0)));
        // Null is accepted and counts as not new.
        assertFalse(coup.gameUtility_IsNewUser(null));
        assertEquals(0, coup.gameUtility_GetUserGroup());
    }

    /** J8: a reset mail reaches the stand-in mail adapter; an empty e-mail fails. */
    @Test
    public void passwordResetMailsTheUser() throws Exception {
        String name = unique("reset");
        signUpPlayer(name);
        coup.gameUtility_RequestPasswordResetForEmailInBackground(name + "@example.com", 25);
        Engine.Call done = dispatched("RequestPasswordResetForEmailInBackgroundFinished");
        assertEquals(true, done.arg(0));
        assertEquals(25, done.arg(1));
        Path mail = Path.of(System.getProperty("user.dir"), "stubs/parse-server/data/mail.jsonl");
        // The mail is written asynchronously, so the check polls until the address appears in the
        // file.
        until(() -> Files.exists(mail) && read(mail).contains(name + "@example.com"));

        // An empty address fails, with a non-null exception in argument 2.
        coup.gameUtility_RequestPasswordResetForEmailInBackground("", 26);
        Engine.Call failed = dispatched("RequestPasswordResetForEmailInBackgroundFinished");
        assertEquals(false, failed.arg(0));
        assertNotNull(failed.arg(2));
    }

    /** J9: the user is loaded with userDetails, userStats and friendList; without them, error -1. */
    @Test
    public void loadUserFetchesItsObjectsOrFailsWithMinusOne() {
        ParseUser user = signUpPlayer(unique("load"));
        coup.gameUtility_LoadUser(27);
        // LoadUserFinished carries the callback id first and the error second, unlike the sign-up
        // and login callbacks.
        Engine.Call loaded = Engine.await("LoadUserFinished", PARSE_WAIT_MS);
        assertEquals(27, loaded.arg(0));
        assertNull(loaded.arg(1));
        // Success is checked by the friendList pointer on the user now having its data fetched.
        assertTrue(user.getParseObject("friendList").isDataAvailable());

        coup.gameUtility_SignOut();
        // A user made with only a name and password lacks the linked objects, so loading it fails
        // with code -1.
        Object bare = coup.gameUtility_GetNewParseUser();
        coup.gameUtility_SetUserNameAndPassword(bare, unique("bare"), "secret");
        coup.gameUtility_SignUpInBackgroundWithBlock(bare, 28);
        dispatched("SignUpInBackgroundWithBlockFinished");
        coup.gameUtility_LoadUser(29);
        Engine.Call failed = Engine.await("LoadUserFinished", PARSE_WAIT_MS);
        assertEquals(-1, coup.gameUtility_GetCodeFromParseException(failed.arg(1)));
    }

    /** J10: uploaded bytes become a file on the user, readable back from its URL. */
    @Test
    public void uploadFileStoresThePictureOnTheUser() throws Exception {
        ParseUser user = signUpPlayer(unique("upload"));
        byte[] picture = "picture bytes".getBytes(StandardCharsets.UTF_8);
        // 30L comes back as argument 1, and argument 0 is false on success, the reverse of the
        // sign-up flag.
        coup.gameUtility_uploadFile(30L, picture, "picture");
        Engine.Call done = Engine.await("UploadFileCallback", PARSE_WAIT_MS);
        assertEquals(false, done.arg(0));
        assertEquals(30L, done.arg(1));
        String url = coup.gameUtility_GetUrlFromParseFile(coup.gameUtility_GetParseFileFromParseObject(user, "picture"));
        // The stored file is fetched from its URL and must match byte for byte.
        assertArrayEquals(picture, new URL(url).openStream().readAllBytes());
        // A file that was never saved has no URL, which the call returns as an empty string.
        assertEquals("", coup.gameUtility_GetUrlFromParseFile(new ParseFile(picture)));
    }

    /** J11: users are loaded by id. */
    @Test
    public void loadUsersFetchesEachId() {
        ParseUser first = signUpPlayer(unique("first"));
        ParseUser second = signUpPlayer(unique("second"));
        // The argument order here is users, error flag, callback id.
        coup.gameUtility_loadUsers(new String[] { first.getObjectId(), second.getObjectId() }, 31L);
        Engine.Call done = Engine.await("LoadUsersCallback", PARSE_WAIT_MS);
        assertEquals(false, done.arg(1));
        assertEquals(31L, done.arg(2));
        HashSet<String> names = new HashSet<>();
        // Compared as a set of names, so the check does not depend on the order in which users
        // come back.
        for (Object u : (Object[]) done.arg(0)) names.add(((ParseUser) u).getUsername());
        assertEquals(new HashSet<>(Arrays.asList(first.getUsername(), second.getUsername())), names);
    }

    /**
     * Any read failure, such as a file that is missing or still being written, yields "" so the
     * polling check keeps waiting instead of throwing.
     */
    private static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (Exception e) {
            return "";
        }
    }
}
