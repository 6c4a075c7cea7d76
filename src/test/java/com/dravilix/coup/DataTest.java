/*
 * Drives Coup's gameUtility_ calls the way the engine does, against the Parse backend that
 * CoupTest starts, and checks the values and callbacks the engine would receive. Tests that touch
 * the server first sign up a fresh player, then build objects, queries or cloud parameters, run
 * them in the background, and wait in dispatched() or until(). A finished background call is
 * queued on Coup and reaches Engine only when gameUtility_DispatchParseCallbacks runs, which
 * queued() checks by reading that queue directly. The private helpers at the end build tag-scoped
 * queries, so each test sees only the objects it saved.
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
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J1-J5: game data, time helpers, queries, saves and cloud functions through Parse. */
public class DataTest extends CoupTest {
    /** J1: every kind of field is set through the engine's calls, saved, fetched back and read. */
    @Test
    public void fieldsOfAGameObjectSurviveASaveAndAFetch() throws Exception {
        // The random suffix keeps each run's user name distinct on the shared backend. The
        // signed-up user is then used as the owner pointer and for the ACL.
        ParseUser user = signUpPlayer(unique("data"));
        Object game = coup.gameUtility_GetNewParseObject("GameData");
        coup.gameUtility_SetStringOnParseObject(game, "name", "table");
        coup.gameUtility_SetIntOnParseObject(game, "coins", 2);
        // Adds 3 to the 2 set above, so the fetched copy reads 5.
        coup.gameUtility_IncrementKeyOnParseObject(game, "coins", 3);
        coup.gameUtility_SetBoolOnParseObject(game, "open", true);
        // Stores a Double through the generic setter. The float getter later reads it back as
        // 1.5f.
        coup.gameUtility_SetSubObjectOnParseObject(game, "ratio", 1.5);
        Date when = new Date(1700000000000L);
        coup.gameUtility_SetDateOnParseObject(game, "when", when);
        // The names array becomes a, b, c. AddUnique with "a" leaves it unchanged because "a" is
        // already present, so the count read back is 3.
        coup.gameUtility_SetStringArrayOnParseObject(game, "names", new String[] { "a", "b" });
        coup.gameUtility_AddStringToParseArray(game, "names", "c");
        coup.gameUtility_AddUniqueStringToParseArray(game, "names", "a");
        coup.gameUtility_AddUniqueIntToParseArray(game, "cards", 4);
        // Adding 4 a second time as unique leaves cards as the single element [4].
        coup.gameUtility_AddUniqueIntToParseArray(game, "cards", 4);
        // Three keys but only two values. The map read back has size 2, holding x=7 and y=9, and z
        // is dropped.
        coup.gameUtility_SetIntMapOnParseObject(game, "scores", new String[] { "x", "y", "z" }, new int[] { 7, 9 });
        coup.gameUtility_SetEmptyArrayOnParseObject(game, "empty");
        coup.gameUtility_SetEmptyMapOnParseObject(game, "emptyMap");
        // Set and then removed before the save, so the fetched copy reports count 0 and a null
        // key.
        coup.gameUtility_SetStringOnParseObject(game, "gone", "soon");
        coup.gameUtility_RemoveKeyFromParseObject(game, "gone");
        coup.gameUtility_SetSubObjectOnParseObject(game, "owner", user);
        // The three-byte file is uploaded with the object. After the fetch, its URL is expected to
        // start with http.
        coup.gameUtility_SetSubObjectOnParseObject(game, "picture", new ParseFile("p.png", new byte[] { 1, 2, 3 }));
        // With true, the ACL read back grants public read, denies public write, and gives the user
        // write access.
        coup.gameUtility_SetACLOnParseObject(game, coup.gameUtility_GetNewACL(user, true));
        // New fields leave the object dirty. saved() waits for an id and a clean object, so after
        // the save it is no longer dirty.
        assertTrue(coup.gameUtility_ParseObjectIsDirty(game));
        String id = saved(game).getObjectId();
        assertFalse(coup.gameUtility_ParseObjectIsDirty(game));

        // A pointer holding only class and id has no data until it is fetched.
        Object copy = coup.gameUtility_GetParseObjectWithoutData("GameData", id);
        assertFalse(coup.gameUtility_IsParseDataAvailable(copy));
        coup.gameUtility_FetchInBackgroundWithBlock(copy, 5);
        // The finished call carries the tag 5, the same copy object that was fetched, and a null
        // error.
        Engine.Call fetched = dispatched("FetchInBackgroundWithBlockFinished");
        assertEquals(5, fetched.arg(0));
        assertSame(copy, fetched.arg(1));
        assertNull(fetched.arg(2));

        assertEquals(id, coup.gameUtility_GetObjectIdFromParseObject(copy));
        assertEquals("table", coup.gameUtility_GetStringFromParseObject(copy, "name"));
        assertEquals(5, coup.gameUtility_GetIntFromParseObject(copy, "coins"));
        assertTrue(coup.gameUtility_GetBoolFromParseObject(copy, "open"));
        assertEquals(1.5f, coup.gameUtility_GetFloatFromParseObject(copy, "ratio"), 0);
        assertEquals(when, coup.gameUtility_GetDateFromParseObject(copy, "when"));
        assertArrayEquals(new String[] { "a", "b", "c" }, coup.gameUtility_GetStringArrayFromParseObject(copy, "names"));
        assertEquals(3, coup.gameUtility_GetCountFromParseObject(copy, "names"));
        assertEquals(0, coup.gameUtility_GetCountFromParseObject(copy, "gone"));
        assertArrayEquals(new int[] { 4 }, coup.gameUtility_GetIntArrayFromParseObject(copy, "cards"));
        Object scores = coup.gameUtility_GetIntMapFromParseObject(copy, "scores");
        assertEquals(2, coup.gameUtility_GetSizeFromIntMap(scores));
        Map<String, Integer> read = new HashMap<>();
        // Index order in the map isn't asserted, so entries are collected into a HashMap before
        // comparing.
        for (int i = 0; i < 2; i++) {
            read.put(coup.gameUtility_GetKeyFromIntMapIndex(scores, i), coup.gameUtility_GetValueFromIntMapIndex(scores, i));
        }
        assertEquals(Map.of("x", 7, "y", 9), read);
        // Index 2 is past the two entries, so the key getter returns null rather than throwing.
        assertNull(coup.gameUtility_GetKeyFromIntMapIndex(scores, 2));
        // An empty array set through the engine reads back as null from the string-array getter.
        assertNull(coup.gameUtility_GetStringArrayFromParseObject(copy, "empty"));
        assertTrue(coup.gameUtility_IsKeyNullOnParseObject(copy, "gone"));
        // The owner comes back as a pointer, so it is compared by object id.
        assertEquals(user.getObjectId(), ((ParseObject) coup.gameUtility_GetSubObjectFromParseObject(copy, "owner")).getObjectId());
        assertTrue(coup.gameUtility_GetUrlFromParseFile(coup.gameUtility_GetParseFileFromParseObject(copy, "picture")).startsWith("http"));
        ParseACL acl = (ParseACL) coup.gameUtility_GetACLFromParseObject(copy);
        assertTrue(acl.getPublicReadAccess());
        assertFalse(acl.getPublicWriteAccess());
        assertTrue(acl.getWriteAccess(user));
        assertNotNull(coup.gameUtility_GetCreatedAtFromParseObject(copy));
        assertNotNull(coup.gameUtility_GetUpdatedAtFromParseObject(copy));
    }

    /** J1: the HashMap fallbacks and the parameter list setters, and null and missing keys. */
    @Test
    public void parameterListsAreReadThroughTheParseObjectGetters() {
        // The parameter list is a Map (see the casts below). This lets the ParseObject getters and
        // SetBoolOnParseObject work on it through their map fallback.
        Object params = coup.gameUtility_GetCloudParameterList(1);
        coup.gameUtility_SetStringOnParameterList(params, "s", "text");
        coup.gameUtility_SetIntOnParameterList(params, "i", 3);
        coup.gameUtility_SetBoolOnParseObject(params, "b", true);
        coup.gameUtility_SetObjectOnParameterList(params, "o", "sub");
        // A key mapped to null counts as present, so IsKeyNull reports false for "nothing" below.
        coup.gameUtility_SetObjectOnParameterList(params, "nothing", null);
        coup.gameUtility_AddObjectToArrayOnParameterList(params, "list", "one");
        coup.gameUtility_AddObjectToArrayOnParameterList(params, "list", "two");
        // The string array is stored as a List ["p"].
        coup.gameUtility_SetStringArrayOnParameterList(params, "sa", new String[] { "p" });
        // One key and two values give {k=1}, and the spare value is ignored.
        coup.gameUtility_SetIntMapOnParameterList(params, "m", new String[] { "k" }, new int[] { 1, 2 });
        coup.gameUtility_SetObjectArrayOnParameterList(params, "oa", new Object[] { 1 });
        coup.gameUtility_SetObjectOnParameterList(params, "d", new Date(0));

        assertEquals("text", coup.gameUtility_GetStringFromParseObject(params, "s"));
        assertEquals(3, coup.gameUtility_GetIntFromParseObject(params, "i"));
        assertTrue(coup.gameUtility_GetBoolFromParseObject(params, "b"));
        assertEquals("sub", coup.gameUtility_GetSubObjectFromParseObject(params, "o"));
        assertArrayEquals(new Object[] { "one", "two" }, coup.gameUtility_GetObjectArrayFromParseObject(params, "list"));
        assertEquals(new Date(0), coup.gameUtility_GetDateFromParseObject(params, "d"));
        assertEquals(Map.of("k", 1), ((Map<?, ?>) params).get("m"));
        assertEquals(List.of("p"), ((Map<?, ?>) params).get("sa"));
        // Missing keys read as empty values; a key mapped to null is present on a map.
        assertEquals("", coup.gameUtility_GetStringFromParseObject(params, "missing"));
        assertEquals(0, coup.gameUtility_GetIntFromParseObject(params, "missing"));
        assertFalse(coup.gameUtility_GetBoolFromParseObject(params, "missing"));
        assertNull(coup.gameUtility_GetObjectArrayFromParseObject(params, "missing"));
        // "s" holds a String, so the date getter gives null instead of a Date.
        assertNull(coup.gameUtility_GetDateFromParseObject(params, "s"));
        assertTrue(coup.gameUtility_IsKeyNullOnParseObject(params, "missing"));
        assertFalse(coup.gameUtility_IsKeyNullOnParseObject(params, "nothing"));
        // A null object reads as a null key and an empty string, and a null user yields no ACL.
        assertTrue(coup.gameUtility_IsKeyNullOnParseObject(null, "s"));
        assertEquals("", coup.gameUtility_GetStringFromParseObject(null, "s"));
        assertNull(coup.gameUtility_GetNewACL(null, true));
    }

    /** J2: the time helpers count from 2001-01-01 local midnight and clamp added time to now. */
    @Test
    public void timeHelpersCountFromTheReferenceDateAndClampToNow() {
        // Month 0 is January, so this is local midnight at the start of 2001.
        Date reference = new GregorianCalendar(2001, 0, 1).getTime();
        // The date is 86,400,500 ms after the reference, which the helper returns as 86400.5
        // seconds.
        assertEquals(86400.5, coup.gameUtility_GetSecondsSinceReferenceData(new Date(reference.getTime() + 86400500L)), 0.0001);
        // This variant takes seconds since the epoch. The reference in seconds plus 60 yields 60.
        assertEquals(60.0, coup.gameUtility_GetSecondsSinceReferenceDateWithSeconds(reference.getTime() / 1000.0 + 60), 0.0001);
        double sinceReference = (System.currentTimeMillis() - reference.getTime()) / 1000.0;
        assertEquals(sinceReference, coup.gameUtility_GetSecondsSinceReferenceDate(), 5);
        // A date 90.7 s in the past reads as about 90 seconds. A future date reads as a negative
        // value.
        assertEquals(90, coup.gameUtility_GetSecondsSinceNowFromDate(new Date(System.currentTimeMillis() - 90700)), 1);
        assertTrue(coup.gameUtility_GetSecondsSinceNowFromDate(new Date(System.currentTimeMillis() + 60000)) < 0);

        // Starting 10 s ago and adding 5 s stays before now. The same Date is returned, moved
        // forward by exactly 5000 ms in place.
        Date past = new Date(System.currentTimeMillis() - 10000);
        long before = past.getTime();
        assertSame(past, coup.gameUtility_AddSecondsToDateAndClampToNow(past, 5.0f));
        assertEquals(before + 5000, past.getTime());
        // Starting 10 s ago and adding 30 s would land 20 s ahead. The result is a different Date
        // no later than now.
        Date late = new Date(System.currentTimeMillis() - 10000);
        Date clamped = (Date) coup.gameUtility_AddSecondsToDateAndClampToNow(late, 30.0f);
        assertTrue(clamped != late && clamped.getTime() <= System.currentTimeMillis());
        // The argument itself was still moved 20 s into the future, so the addition mutates it
        // before the clamp is applied.
        assertTrue(late.getTime() > System.currentTimeMillis());

        Object object = coup.gameUtility_GetNewParseObject("GameData");
        // Reading back the current date just stored gives about 0 seconds since now.
        coup.gameUtility_SetCurrentDateOnParseObject(object, "now");
        assertEquals(0, coup.gameUtility_GetSecondsSinceNowFromDate(coup.gameUtility_GetDateFromParseObject(object, "now")), 1);
    }

    /** J3: queries are built with every condition and their results reach the engine only on dispatch. */
    @Test
    public void queriesFindAndGetObjectsOnlyThroughDispatch() throws Exception {
        signUpPlayer(unique("query"));
        String tag = unique("tag");
        // Three items are saved in order: card0, card1 and zed2 with rank 0 to 2. Only card1 is
        // closed, and only card0 holds both duke and captain.
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            Object item = coup.gameUtility_GetNewParseObject("QueryItem");
            coup.gameUtility_SetStringOnParseObject(item, "tag", tag);
            coup.gameUtility_SetStringOnParseObject(item, "name", (i == 2 ? "zed" : "card") + i);
            coup.gameUtility_SetIntOnParseObject(item, "rank", i);
            coup.gameUtility_SetBoolOnParseObject(item, "open", i != 1);
            coup.gameUtility_SetStringArrayOnParseObject(item, "cards", i == 0 ? new String[] { "duke", "captain" } : new String[] { "duke" });
            coup.gameUtility_SetSubObjectOnParseObject(item, "owner", coup.gameUtility_LocalUser());
            ids[i] = saved(item).getObjectId();
        }

        Object query = coup.gameUtility_GetParseQuery("QueryItem");
        coup.gameUtility_SetParseQueryWhereEqualToString(query, "tag", tag);
        // The prefix "card" matches card0 and card1, and ordering by rank descending gives ids[1],
        // then ids[0].
        coup.gameUtility_SetParseQueryWhereHasPrefix(query, "name", "card");
        coup.gameUtility_SetParseOrderByDescending(query, "rank");
        // Including owner lets the result's owner pointer arrive with data, which the check below
        // relies on.
        coup.gameUtility_SetParseQueryIncludeKey(query, "owner");
        coup.gameUtility_FindObjectsInBackgroundWithBlock(query, 7);
        // The result is already waiting in Coup's queue, yet Engine has no finish call. Delivery
        // happens only on dispatch, which also empties the queue.
        until(() -> queued() > 0);
        assertNull(Engine.find("FindObjectsInBackgroundWithBlockFinished"));
        Engine.Call found = dispatched("FindObjectsInBackgroundWithBlockFinished");
        // For a find, the tag is the second argument and the object array is the first.
        assertEquals(7, found.arg(1));
        assertEquals(Arrays.asList(ids[1], ids[0]), idsOf((Object[]) found.arg(0)));
        assertTrue(((ParseObject) ((ParseObject) ((Object[]) found.arg(0))[0]).get("owner")).isDataAvailable());
        assertEquals(0, queued());

        // The name is not card0 and the rank is not 1, which leaves only zed2.
        assertEquals(Arrays.asList(ids[2]), find(tag, q -> coup.gameUtility_SetParseQueryWhereNotEqualToString(q, "name", "card0"),
                q -> coup.gameUtility_SetParseQueryWhereNotEqualToInt(q, "rank", 1)));
        assertEquals(Arrays.asList(ids[0], ids[2]), find(tag, q -> coup.gameUtility_SetParseQueryWhereEqualToBool(q, "open", true)));
        // Rank 1 with a name other than zed2 matches card1 alone.
        assertEquals(Arrays.asList(ids[1]), find(tag, q -> coup.gameUtility_SetParseQueryWhereEqualTo(q, "rank", 1),
                q -> coup.gameUtility_SetParseQueryWhereNotEqualTo(q, "name", "zed2")));
        assertEquals(Arrays.asList(ids[0], ids[2]), find(tag, q -> coup.gameUtility_SetParseQueryWhereKeyContainedIn(q, "name", new String[] { "card0", "zed2" })));
        // The rank is not in {0, 2} and is in {1, 2}, which leaves rank 1.
        assertEquals(Arrays.asList(ids[1]), find(tag, q -> coup.gameUtility_SetParseQueryWhereKeyNotContainedInObjects(q, "rank", new Object[] { 0, 2 }),
                q -> coup.gameUtility_SetParseQueryWhereKeyContainedInObjects(q, "rank", new Object[] { 1, 2 })));
        // Only item 0's cards contain both duke and captain.
        assertEquals(Arrays.asList(ids[0]), find(tag, q -> coup.gameUtility_SetParseQueryWhereContainsAllObjectsInArray(q, "cards", new Object[] { "duke", "captain" })));

        Object first = query(tag, q -> coup.gameUtility_SetParseQueryWhereEqualTo(q, "rank", 0));
        Object last = query(tag, q -> coup.gameUtility_SetParseQueryWhereEqualTo(q, "rank", 2));
        // The null middle query is passed along with the two real ones, and the expected result is
        // just the union of ranks 0 and 2, listed ranks 2 then 0.
        Object or = coup.gameUtility_GetOrParseQueryWithSubQueries(first, null, last);
        coup.gameUtility_SetParseOrderByDescending(or, "rank");
        coup.gameUtility_FindObjectsInBackgroundWithBlock(or, 8);
        assertEquals(Arrays.asList(ids[2], ids[0]), idsOf((Object[]) dispatched("FindObjectsInBackgroundWithBlockFinished").arg(0)));

        // A get by id reports the object first and the tag 9 second.
        coup.gameUtility_GetObjectInBackgroundWithBlock(coup.gameUtility_GetParseQuery("QueryItem"), ids[1], 9);
        Engine.Call got = dispatched("GetObjectInBackgroundWithBlockFinished");
        assertEquals(ids[1], ((ParseObject) got.arg(0)).getObjectId());
        assertEquals(9, got.arg(1));

        // An unknown id gives a null object and an exception with OBJECT_NOT_FOUND and a non-empty
        // message. A null exception gives code 0.
        coup.gameUtility_GetObjectInBackgroundWithBlock(coup.gameUtility_GetParseQuery("QueryItem"), "noSuchObject", 10);
        Engine.Call missing = dispatched("GetObjectInBackgroundWithBlockFinished");
        assertNull(missing.arg(0));
        assertEquals(ParseException.OBJECT_NOT_FOUND, coup.gameUtility_GetCodeFromParseException(missing.arg(2)));
        assertFalse(coup.gameUtility_GetStringFromParseException(missing.arg(2)).isEmpty());
        assertEquals(0, coup.gameUtility_GetCodeFromParseException(null));
    }

    /** J4: a user saves with its callback, objects save eventually or all at once, and fetch back. */
    @Test
    public void savesAndFetchesReachTheServer() {
        ParseUser user = signUpPlayer(unique("save"));
        coup.gameUtility_SetIntOnParseObject(user, "userGroup", 3);
        // The save callback reports tag 11 and success. Afterwards GetUserGroup reads the 3 set on
        // the signed-up user.
        coup.gameUtility_SaveInBackgroundWithBlock(user, 11);
        Engine.Call save = dispatched("SaveInBackgroundWithBlockFinished");
        assertEquals(11, save.arg(0));
        assertEquals(true, save.arg(1));
        assertEquals(3, coup.gameUtility_GetUserGroup());

        Object eventually = coup.gameUtility_GetNewParseObject("GameData");
        coup.gameUtility_SetStringOnParseObject(eventually, "name", "later");
        // No callback is expected from this save, so the test polls for the object id instead of
        // dispatching.
        coup.gameUtility_SaveParseObjectEventually(eventually);
        until(() -> ((ParseObject) eventually).getObjectId() != null);

        Object a = coup.gameUtility_GetNewParseObject("GameData");
        Object b = coup.gameUtility_GetNewParseObject("GameData");
        // A null entry in the array is passed through, and both real objects still get ids.
        coup.gameUtility_SaveAllInBackground(new Object[] { a, null, b });
        until(() -> ((ParseObject) a).getObjectId() != null && ((ParseObject) b).getObjectId() != null);

        Object copy = coup.gameUtility_GetParseObjectWithoutData("GameData", ((ParseObject) eventually).getObjectId());
        // This fetch has no block, so the test waits on data availability rather than a dispatched
        // call.
        coup.gameUtility_FetchInBackground(copy);
        until(() -> coup.gameUtility_IsParseDataAvailable(copy));
        assertEquals("later", coup.gameUtility_GetStringFromParseObject(copy, "name"));
    }

    /** J5: a cloud function gets the parameter list and answers; an unknown one reports an error. */
    @Test
    public void cloudFunctionsAnswerThroughDispatch() {
        signUpPlayer(unique("cloud"));
        // The users and version parameters go to follow_user_v2. Its answer is the map
        // {followed=[]} with tag 12 and no error.
        Object params = coup.gameUtility_GetCloudParameterList(2);
        coup.gameUtility_SetObjectArrayOnParameterList(params, "users", new Object[0]);
        coup.gameUtility_SetIntOnParameterList(params, "version", 1);
        coup.gameUtility_CallCloudFunctionInBackground("follow_user_v2", params, 12);
        Engine.Call answer = dispatched("CallCloudFunctionInBackgroundFinished");
        assertEquals(12, answer.arg(0));
        assertEquals(Map.of("followed", List.of()), answer.arg(1));
        assertNull(answer.arg(2));

        // An unknown function name gives a null result and a SCRIPT_ERROR code.
        coup.gameUtility_CallCloudFunctionInBackground("no_such_function", params, 13);
        Engine.Call error = dispatched("CallCloudFunctionInBackgroundFinished");
        assertNull(error.arg(1));
        assertEquals(ParseException.SCRIPT_ERROR, coup.gameUtility_GetCodeFromParseException(error.arg(2)));
    }

    /**
     * Reads Coup's private _ParseCallbacks list by reflection to count finished background calls
     * not yet dispatched.
     */
    private int queued() {
        try {
            Field field = Coup.class.getDeclaredField("_ParseCallbacks");
            field.setAccessible(true);
            return ((List<?>) field.get(coup)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Every query starts filtered by this test's tag, so objects from other runs never match. The
     * conditions are applied in the order given.
     */
    private Object query(String tag, java.util.function.Consumer<Object>... conditions) {
        Object query = coup.gameUtility_GetParseQuery("QueryItem");
        coup.gameUtility_SetParseQueryWhereEqualToString(query, "tag", tag);
        for (java.util.function.Consumer<Object> condition : conditions) condition.accept(query);
        return query;
    }

    @SafeVarargs
    private List<String> find(String tag, java.util.function.Consumer<Object>... conditions) {
        Object query = query(tag, conditions);
        coup.gameUtility_SetParseOrderByDescending(query, "createdAt");
        coup.gameUtility_FindObjectsInBackgroundWithBlock(query, 1);
        List<String> ids = idsOf((Object[]) dispatched("FindObjectsInBackgroundWithBlockFinished").arg(0));
        java.util.Collections.reverse(ids);
        return ids;
    }

    /**
     * Maps the found objects to their ids and keeps the result order.
     */
    private static List<String> idsOf(Object[] objects) {
        List<String> ids = new java.util.ArrayList<>();
        for (Object o : objects) ids.add(((ParseObject) o).getObjectId());
        return ids;
    }
}
