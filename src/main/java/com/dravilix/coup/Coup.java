/*
 * Bridges a native game engine to Parse, the Facebook Graph API and Google Play sign-in from a
 * single Android activity. Native code calls the public gameUtility_ methods, passing Parse
 * objects, queries, maps and dates back and forth as opaque Object handles. Results of background
 * work come back through static native ...Finished callbacks, keyed by a handler or callback index
 * supplied by the caller. Many completions are wrapped in Runnables on _ParseCallbacks and reach
 * native code only when gameUtility_DispatchParseCallbacks runs; others post to _View's event
 * queue, run on the UI thread, or call native code straight from the Parse completion. Null input
 * to the getters gives 0, false, an empty string or null rather than an error.
 */
package com.dravilix.coup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.dravilix.game.BaseActivity;
import com.dravilix.game.GooglePlay;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements GooglePlay.SignInListener so that gameUtility_AuthenticateGameCenter can register
 * this activity and have googlePlaySignInComplete called when sign-in finishes.
 */
public class Coup extends BaseActivity implements GooglePlay.SignInListener {
	private static String LOG_TAG = "CoupAndroidJava";

	/**
	 * Finished background work waits here as Runnables: Parse and Facebook completion threads add
	 * to it, and gameUtility_DispatchParseCallbacks runs and clears it. The synchronized wrapper
	 * uses the list itself as its lock, which is the same monitor the dispatch loop holds, so no
	 * add can land between running the entries and clearing them.
	 */
	private List<Runnable> _ParseCallbacks = Collections.synchronizedList(new ArrayList<>(8));

	private ParseUser _LocalUser = null;
	private boolean _LocalUserHasBeenRefreshed = false;
	/**
	 * Sent as the "version" parameter to the follow_user_v2 cloud function in
	 * gameUtility_ImportContacts.
	 */
	private final static int API_VERSION = 1;

	private int _DispatchParseCallCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks the activity to portrait orientation for its whole lifetime.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Hands this activity to CoupPushReceiver through a static setter, so that class holds a
		// reference to the running instance.
		CoupPushReceiver.setCoup(this);

		//register the local resource ids (before you try and use them)
		this.registerResourceId("tutorial-subs", R.raw.tutorial_subs);
		this.registerResourceId("skip", R.mipmap.skip);

		_Version1Ads.setMediationUrl("https://mediation.example/AppMediation", "coupandroid");
		_Version1Ads.initializeFlurry("YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passed on so that Facebook login and link flows started with this activity, such as
		// logInWithReadPermissionsInBackground and linkWithReadPermissionsInBackground, receive
		// the activity result they need to complete.
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
	}

	// The local user is always read from ParseUser.getCurrentUser(), so there is nothing to store here.
	private void SetLocalUser(Object localUser) {}

	private ParseUser LocalUser() {
		return ParseUser.getCurrentUser();
	}

	/**
	 * Throws ClassCastException for anything other than a String; a null argument passes through
	 * as null.
	 */
	public String gameUtility_CastObjectToString(Object o) {
		return (String) o;
	}

	public void gameUtility_DispatchParseCallbacks() {
		// The count stops at Integer.MAX_VALUE instead of wrapping round to a negative number.
		if (_DispatchParseCallCount < Integer.MAX_VALUE) {
			_DispatchParseCallCount = _DispatchParseCallCount + 1;
		}
		// Runs each queued completion on the calling thread, so every native ...Finished callback
		// fed through the queue fires on whichever thread drives this method. size() is re-read on
		// each pass, so a runnable added by this same thread during the loop also runs in this
		// pass; other threads block on the list until clear() has finished.
		synchronized (_ParseCallbacks) {
			for (int i = 0; i < _ParseCallbacks.size(); ++i) {
				_ParseCallbacks.get(i).run();
			}
			_ParseCallbacks.clear();
		}
	}

	/**
	 * Null input gives 0; any argument that is not a ParseException throws ClassCastException.
	 */
	public int gameUtility_GetCodeFromParseException(Object ex) {
		ParseException exception = (ParseException) ex;
		if (exception != null) {
			return exception.getCode();
		}
		return 0;
	}

	/**
	 * Returns the exception's localized message, or an empty string for null input.
	 */
	public String gameUtility_GetStringFromParseException(Object ex) {
		ParseException exception = (ParseException) ex;
		if (exception != null) {
			return exception.getLocalizedMessage();
		}
		return "";
	}

	/**
	 * An object that was never saved has no objectId, and that null comes back as an empty string.
	 */
	public String gameUtility_GetObjectIdFromParseObject(Object obj) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			fetchObject(pobj);
			String ret = pobj.getObjectId();
			if (ret != null) {
				return ret;
			}
		}
		return "";
	}

	/**
	 * Non-ParseObject input is handed to gameUtility_GetIntFromHashMap, which casts it to HashMap,
	 * so any other type throws there. A ParseObject without the key gives getInt's default of 0,
	 * the same as null input.
	 */
	public int gameUtility_GetIntFromParseObject(Object obj, String key) {
		if (obj != null) {
			if (!(obj instanceof ParseObject)) {
				return gameUtility_GetIntFromHashMap(obj, key);
			}

			ParseObject pobj = (ParseObject) obj;
			if (pobj != null) {
				fetchObject(pobj);
				return pobj.getInt(key);
			}
		}
		return 0;
	}

	/**
	 * Accepts only ParseObjects; the stored double is narrowed to float, so values beyond float
	 * precision are rounded.
	 */
	public float gameUtility_GetFloatFromParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			fetchObject(pobj);
			return (float)pobj.getDouble(key);
		}
		return 0.0f;
	}

	/**
	 * Counts the elements of the list stored under key; a missing key, a value that is not a list
	 * and null input all give 0.
	 */
	public int gameUtility_GetCountFromParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			fetchObject(pobj);
			List list = pobj.getList(key);
			return list == null ? 0 : list.size();
		}
		return 0;
	}

	/**
	 * Routed like the int getter: non-ParseObject input goes to gameUtility_GetBoolFromHashMap,
	 * and a missing key or null input gives false.
	 */
	public boolean gameUtility_GetBoolFromParseObject(Object obj, String key) {
		if (obj != null) {
			if (!(obj instanceof ParseObject)) {
				return gameUtility_GetBoolFromHashMap(obj, key);
			}

			ParseObject pobj = (ParseObject) obj;
			if (pobj != null) {
				fetchObject(pobj);
				return pobj.getBoolean(key);
			}
		}
		return false;
	}

	/**
	 * Never returns null: null input, a missing key and a null string value all come back as an
	 * empty string, whether read from a ParseObject or from a HashMap.
	 */
	public String gameUtility_GetStringFromParseObject(Object obj, String key) {
		if (obj != null) {
			if (!(obj instanceof ParseObject)) {
				return gameUtility_GetStringFromHashMap(obj, key);
			}

			ParseObject pobj = (ParseObject) obj;
			if (pobj != null) {
				fetchObject(pobj);
				String ret = pobj.getString(key);
				if (ret != null) {
					return ret;
				}
			}
		}
		return "";
	}

	/**
	 * Returns the raw value under key with no type conversion, from either a ParseObject or a
	 * HashMap; null when the key is absent.
	 */
	public Object gameUtility_GetSubObjectFromParseObject(Object obj, String key) {
		if (obj != null) {
			if (!(obj instanceof ParseObject)) {
				return gameUtility_GetSubObjectFromHashMap(obj, key);
			}

			ParseObject pobj = (ParseObject) obj;
			if (pobj != null) {
				fetchObject(pobj);
				return pobj.get(key);
			}
		}
		return null;
	}

	public Object gameUtility_GetACLFromParseObject(Object obj) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			fetchObject(pobj);
			return pobj.getACL();
		}
		return null;
	}

	private void fetchObject(Object obj) {
	}

	/**
	 * Each element must be a Number and is truncated by intValue(), so a stored 2.9 becomes 2.
	 * Unlike the String and Object array getters, an empty list gives a zero-length array rather
	 * than null.
	 */
	public int[] gameUtility_GetIntArrayFromParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			fetchObject(pobj);
			List list = pobj.getList(key);
			if (list != null) {
				int[] array = new int[list.size()];
				for (int i = 0; i < list.size(); ++i) {
					array[i] = ((Number)list.get(i)).intValue();
				}
				return array;
			}
		}
		return null;
	}

	/**
	 * Both a missing key and an empty list give null. Every element must be a String, or toArray
	 * throws ArrayStoreException.
	 */
	public String[] gameUtility_GetStringArrayFromParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			fetchObject(pobj);
			List list = pobj.getList(key);
			if (list != null && list.size() > 0) {
				return (String[]) list.toArray(new String[0]);
			}
		}
		return null;
	}

	/**
	 * Copies the list under key into an Object array; an empty or missing list gives null.
	 * Non-ParseObject input is read as a HashMap.
	 */
	public Object[] gameUtility_GetObjectArrayFromParseObject(Object obj, String key) {
		if (obj != null) {
			if (!(obj instanceof ParseObject)) {
				return gameUtility_GetObjectArrayFromHashMap(obj, key);
			}

			ParseObject pobj = (ParseObject) obj;
			if (pobj != null) {
				fetchObject(pobj);
				List list = pobj.getList(key);
				if (list != null && list.size() > 0) {
					return list.toArray(new Object[0]);
				}
			}
		}
		return null;
	}

	/**
	 * Each element must be a ParseObject and is replaced by its objectId, so unsaved elements
	 * contribute null ids. An empty result, including a missing key, gives null.
	 */
	public String[] gameUtility_GetObjectIdArrayFromParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			fetchObject(pobj);
			List<String> objectIdList = new ArrayList<String>();
			List list = pobj.getList(key);
			if (list != null) {
				for (int i = 0; i < list.size(); ++i) {
					objectIdList.add(((ParseObject)list.get(i)).getObjectId());
				}
			}

			if (objectIdList.size() > 0) {
				return objectIdList.toArray(new String[0]);
			}
		}
		return null;
	}

	/**
	 * Returns the Map stored under key as an opaque handle for gameUtility_GetSizeFromIntMap and
	 * the two index helpers below.
	 */
	public Object gameUtility_GetIntMapFromParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			fetchObject(pobj);
			return pobj.getMap(key);
		}
		return null;
	}

	public int gameUtility_GetSizeFromIntMap(Object obj) {
		Map map = (Map) obj;
		if (map != null) {
			return map.size();
		}
		return 0;
	}

	/**
	 * Builds a fresh key list on every call and picks by position. While the map is not modified
	 * its iteration order stays fixed, so index i here and in gameUtility_GetValueFromIntMapIndex
	 * name the same entry; walk 0 to size-1. Only the upper bound is checked, so a negative index
	 * throws.
	 */
	public String gameUtility_GetKeyFromIntMapIndex(Object obj, int index) {
		Map map = (Map) obj;
		if (map != null) {
			List<String> keyList = new ArrayList<String>(map.keySet());
			if (index < keyList.size()) {
				return keyList.get(index);
			}
		}
		return null;
	}

	/**
	 * The value must be an Integer; a null or non-Integer value throws on the cast or the
	 * unboxing. An index at or past the end gives 0.
	 */
	public int gameUtility_GetValueFromIntMapIndex(Object obj, int index) {
		Map map = (Map) obj;
		if (map != null) {
			List<String> keyList = new ArrayList<String>(map.keySet());
			if (index < keyList.size()) {
				return (Integer)map.get(keyList.get(index));
			}
		}
		return 0;
	}

	/**
	 * Records an increment that Parse applies on the server at the next save, instead of writing a
	 * total computed on the device.
	 */
	public void gameUtility_IncrementKeyOnParseObject(Object obj, String key, int amount) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.increment(key, amount);
		}
	}

	public void gameUtility_RemoveKeyFromParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.remove(key);
		}
	}

	/**
	 * Unlike the getters above, this reads only ParseObjects and does not send HashMap input
	 * elsewhere.
	 */
	public Object gameUtility_GetObjectForKeyFromParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			return pobj.get(key);
		}
		return null;
	}

	public Object gameUtility_GetParseFileFromParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			return pobj.getParseFile(key);
		}
		return null;
	}

	/**
	 * Gives an empty string when the file or its URL is null.
	 */
	public String gameUtility_GetUrlFromParseFile(Object obj) {
		ParseFile pobj = (ParseFile) obj;
		if (pobj != null) {
			String url = pobj.getUrl();
			if (url != null) {
				return url;
			}
		}
		return "";
	}

	public boolean gameUtility_IsFacebookLinkedWithCurrentUser() {
		return ParseFacebookUtils.isLinked(ParseUser.getCurrentUser());
	}

	/**
	 * A value read from a HashMap must be a Date instance; any other value gives null.
	 */
	public Object gameUtility_GetDateFromParseObject(Object obj, String key) {
		if (obj != null) {
			if (!(obj instanceof ParseObject)) {
				return gameUtility_GetDateFromHashMap(obj, key);
			}

			ParseObject pobj = (ParseObject) obj;
			if (pobj != null) {
				return pobj.getDate(key);
			}
		}
		return null;
	}

	public Object gameUtility_GetUpdatedAtFromParseObject(Object obj) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			return pobj.getUpdatedAt();
		}
		return null;
	}

	public Object gameUtility_GetCreatedAtFromParseObject(Object obj) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			return pobj.getCreatedAt();
		}
		return null;
	}

	/**
	 * Whole seconds from the date to now, truncated toward zero: a date 90,500 ms ago gives 90. A
	 * future date gives a negative count, and the long result is cast to int, so spans longer than
	 * about 68 years overflow.
	 */
	public int gameUtility_GetSecondsSinceNowFromDate(Object obj) {
		Date date = (Date) obj;
		if (date != null) {
			long dateMilliseconds = date.getTime();
			long secondsSince = (System.currentTimeMillis() - dateMilliseconds) / 1000;
			return (int) secondsSince;
		}
		return 0;
	}

	/**
	 * Seconds from the fixed reference date below to the given date, with fractions kept by
	 * dividing by 1000.0: a date 1,500 ms after the reference gives 1.5. The reference is built in
	 * the device's default time zone, so the same Date can give different results on devices set
	 * to different zones.
	 */
	public double gameUtility_GetSecondsSinceReferenceData(Object obj) {
		Date date = (Date) obj;
		if (date != null) {
			GregorianCalendar referenceCal = new GregorianCalendar(2001, 0, 1); //month is zero indexed, 0=Jan
			long referenceMilliseconds = referenceCal.getTime().getTime();
			return ((date.getTime() - referenceMilliseconds) / 1000.0);
		}
		return 0.0;
	}

	/**
	 * Same reference date as above, measured up to the current time.
	 */
	public double gameUtility_GetSecondsSinceReferenceDate() {
		GregorianCalendar referenceCal = new GregorianCalendar(2001, 0, 1); //month is zero indexed, 0=Jan
		long referenceMilliseconds = referenceCal.getTime().getTime();
		GregorianCalendar now = new GregorianCalendar();
		long nowMilliseconds = now.getTime().getTime();
		return ((nowMilliseconds - referenceMilliseconds) / 1000.0);
	}

	/**
	 * Treats the argument as seconds since the Unix epoch and re-expresses it relative to the
	 * reference date. The long cast drops anything below a millisecond: 1.0005 seconds becomes
	 * 1000 ms.
	 */
	public double gameUtility_GetSecondsSinceReferenceDateWithSeconds(double seconds) {
		long milliseconds = (long)(seconds*1000.0);
		GregorianCalendar referenceCal = new GregorianCalendar(2001, 0, 1); //month is zero indexed, 0=Jan
		long referenceMilliseconds = referenceCal.getTime().getTime();
		return ((milliseconds - referenceMilliseconds) / 1000.0);
	}

	/**
	 * True once the object's fields are held locally; a pointer made with createWithoutData
	 * reports false until it is fetched.
	 */
	public boolean gameUtility_IsParseDataAvailable(Object obj) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			return pobj.isDataAvailable();
		}
		return false;
	}

	/**
	 * For a ParseObject a key stored with a null value counts as null; for a HashMap only an
	 * absent key does. Null input counts as null.
	 */
	public boolean gameUtility_IsKeyNullOnParseObject(Object obj, String key) {
		if (obj != null) {
			if (!(obj instanceof ParseObject)) {
				return gameUtility_IsKeyNullOnHashMap(obj, key);
			}

			ParseObject pobj = (ParseObject) obj;
			if (pobj != null) {
				Object keyVal = pobj.get(key);
				return (keyVal == null);
			}
		}
		return true;
	}

	/**
	 * Tests whether the key is present, not its value: a key stored with a null value gives false.
	 */
	public boolean gameUtility_IsKeyNullOnHashMap(Object obj, String key) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			boolean isNull = true;
			if (map.containsKey(key)) {
				isNull = false;
			}
			return isNull;
		}
		return true;
	}

	/**
	 * The value must be an Integer; a key stored with null throws NullPointerException when it is
	 * unboxed.
	 */
	public int gameUtility_GetIntFromHashMap(Object obj, String key) {
		HashMap map = (HashMap) obj;
		if (map != null && map.containsKey(key)) {
			return (Integer) map.get(key);
		}
		return 0;
	}

	/**
	 * The value must be a Boolean; a key stored with null throws NullPointerException when it is
	 * unboxed.
	 */
	public boolean gameUtility_GetBoolFromHashMap(Object obj, String key) {
		HashMap map = (HashMap) obj;
		if (map != null && map.containsKey(key)) {
			return (Boolean) map.get(key);
		}
		return false;
	}

	public void gameUtility_SetBoolOnHashMap(Object obj, String key, boolean value) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			map.put(key, value);
		}
	}

	public String gameUtility_GetStringFromHashMap(Object obj, String key) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			String ret = (String) map.get(key);
			if (ret != null) {
				return ret;
			}
		}
		return "";
	}

	public Object gameUtility_GetSubObjectFromHashMap(Object obj, String key) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			return map.get(key);
		}
		return null;
	}

	public Date gameUtility_GetDateFromHashMap(Object obj, String key) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			Object obj2 = map.get(key);
			if (obj2 instanceof Date) {
				return (Date) obj2;
			}
		}
		return null;
	}

	/**
	 * The value under key must be a List; an empty or missing list gives null.
	 */
	public Object[] gameUtility_GetObjectArrayFromHashMap(Object obj, String key) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			List list = (List) map.get(key);
			if (list != null && list.size() > 0) {
				return list.toArray(new Object[0]);
			}
		}
		return null;
	}

	public Object gameUtility_LocalUser() {
		return LocalUser();
	}

	public void gameUtility_SetLocalUser(Object localUser) {
		SetLocalUser(localUser);
	}

	/**
	 * Only checks that a current Parse user exists locally; nothing is asked of the server.
	 */
	public boolean gameUtility_IsUserValid() {
		if (LocalUser() != null) {
			return true;
		}
		return false;
	}

	/**
	 * No current user and a user without a userGroup value both give 0.
	 */
	public int gameUtility_GetUserGroup() {
		ParseUser user = LocalUser();
		if (user == null) {
			return 0;
		}

		return user.getInt("userGroup");
	}

	/**
	 * isNew is Parse's flag for a user created during this session, by sign-up or by a login
	 * through a linked service.
	 */
	public boolean gameUtility_IsNewUser(Object localUser) {
			ParseUser user = (ParseUser)localUser;
			if (user != null) {
					return user.isNew();
			}

			return false;
	}

	public void gameUtility_SetEmailOnParseUser(Object localUser, String email) {
		ParseUser parseUser = (ParseUser) localUser;
		if (parseUser != null) {
			parseUser.setEmail(email);
		}
	}

	private static native void LoadUserFinished(int callbackIndex, ParseException e);

	/**
	 * Refreshes the current user, then fetches its userDetails, userStats and friendList pointers
	 * one after another. Each onSuccessTask step runs only if the one before it succeeded; the
	 * final continueWithTask always runs and reports either the current user or a ParseException
	 * with code -1, so the caller cannot tell which step failed. A null pointer field makes its
	 * step throw inside then(), which faults the task and leads to the failure report. A current
	 * user must exist, since the first fetch is called on it directly.
	 */
	protected void loadUser(final GetCallback<ParseObject> callback) {
		//first refresh the local user
		ParseUser.getCurrentUser().fetchInBackground().onSuccessTask(new Continuation<ParseObject, Task<ParseObject>>() {
			@Override
			public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
				return ParseUser.getCurrentUser().getParseObject("userDetails").fetchInBackground();
			}
		}).onSuccessTask(new Continuation<ParseObject, Task<ParseObject>>() {
			@Override
			public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
				return ParseUser.getCurrentUser().getParseObject("userStats").fetchInBackground();
			}
		}).onSuccessTask(new Continuation<ParseObject, Task<ParseObject>>() {
			@Override
			public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
				return ParseUser.getCurrentUser().getParseObject("friendList").fetchInBackground();
			}
		}).continueWithTask(new Continuation<ParseObject, Task<ParseObject>>() {
			@Override
			public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
				if (task.isFaulted()) {
					callback.done(null, new ParseException(-1, "Load User Failed."));
				} else {
					callback.done(ParseUser.getCurrentUser(), null);
				}
				// No step follows this one, so returning null as the next task is enough.
				return null;
			}
		});
	}

	private static native void AuthenticateFacebook(int callbackIndex);

	/**
	 * Requests the Facebook profile and reconciles it with the current Parse user. The token is
	 * captured before the request, so a token that differs when the callback runs is linked to the
	 * user. A Graph error leads to unlink, a relink with user_friends and a user reload; otherwise
	 * id and first name are copied to the user. Each path that finishes queues
	 * AuthenticateFacebook on _View, and that call carries only the index, so native code sees
	 * success and failure alike. An exception while reading the response is logged and nothing is
	 * queued.
	 */
	public void gameUtility_authenticateFacebook(final int callbackIndex) {
		// make the API call

		final AccessToken previousAccessToken = AccessToken.getCurrentAccessToken();
		GraphRequest request = GraphRequest.newMeRequest(
			AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject jsonObject, GraphResponse response) {
					final AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
					final ParseUser localUser = ParseUser.getCurrentUser();

					if (currentAccessToken != null && !currentAccessToken.equals(previousAccessToken))
					{
						// user has logged in with a different Facebook account, not the one associated with their Parse user (if any).
						// Create the new association.
						ParseFacebookUtils.linkInBackground(localUser, currentAccessToken);
					}

					ParseException exception = null;
					// Only an error with a nonzero code counts as a failure.
					if (response.getError() != null && response.getError().getErrorCode() != 0) {
						exception = new ParseException(response.getError().getErrorCode(), response.getError().getErrorMessage());
					}

					if (exception != null)
					{
						//The current Facebook Access Token is no longer valid, so remove it's association from the parse API
						//This means that Parse doesn't get out of sync with the facebook API
						ParseFacebookUtils.unlinkInBackground(localUser, new SaveCallback() {
							@Override
							public void done(ParseException e) {
								List<String> permissions = Arrays.asList("user_friends");
								ParseFacebookUtils.linkWithReadPermissionsInBackground(localUser, Coup.this, permissions, new SaveCallback() {
									@Override
									public void done(ParseException e) {
										loadUser(new GetCallback<ParseObject>() {
											public void done(ParseObject object, ParseException ex) {
												_View.queueEvent(new Runnable() {
													public void run() {
														AuthenticateFacebook(callbackIndex);
													}
												});
											}
										});
									}
								});
							}
						});
					}
					else
					{
						try {
							// The Facebook id is stored under facebookId and the first name under
							// displayName; missing fields leave those keys as they were.
							if (jsonObject.has("id")) {
								String facebookId = jsonObject.getString("id");
								localUser.put("facebookId", facebookId);
							}
							if (jsonObject.has("first_name")) {
								String name = jsonObject.getString("first_name");
								localUser.put("displayName", name);
							}
							// saveEventually queues the save and sends it when the network allows,
							// so native code is notified before the save is confirmed.
							localUser.saveEventually();
							_View.queueEvent(new Runnable() {
								public void run() {
									AuthenticateFacebook(callbackIndex);
								}
							});
						} catch (Exception e) {
							Log.e("Game", e.toString());
						}
					}
				}
			}
		);

		// Limits the /me response to these fields; the parameters must be set before executeAsync
		// sends the request.
		Bundle parameters = request.getParameters();
		parameters.putString("fields", "id,first_name,email");
		request.executeAsync();
	}

	/**
	 * The native side receives the callback index and the error, or null on success; the loaded
	 * user itself is not passed back.
	 */
	public void gameUtility_LoadUser(final int callbackIndex) {
		loadUser(new GetCallback<ParseObject>() {
					 @Override
					 public void done(ParseObject parseObject, ParseException e) {
							 LoadUserFinished(callbackIndex, e);
					 }
		});
	}

	/**
	 * SetLocalUser does nothing, so signing out relies on ParseUser.logOut clearing the current
	 * user.
	 */
	public void gameUtility_SignOut() {
		SetLocalUser(null);
		ParseUser.logOut();
	}

	public String gameUtility_GetRandomUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The new user exists only on the device until it is signed up through
	 * gameUtility_SignUpInBackgroundWithBlock.
	 */
	public Object gameUtility_GetNewParseUser() {
		return new ParseUser();
	}

	public void gameUtility_SetUserNameOnUser(Object parseUser, String name) {
		ParseUser user = (ParseUser) parseUser;
		if (user != null) {
			user.setUsername(name);
		}
	}

	/**
	 * Sets both credentials locally; nothing is sent until sign-up. The log lines print the name
	 * and object id but not the password.
	 */
	public void gameUtility_SetUserNameAndPassword(Object parseUser, String name, String password) {
		ParseUser user = (ParseUser) parseUser;
		if (user != null) {
			Log.d(LOG_TAG, "!!! SignUp Set Username: " + name);
			Log.d(LOG_TAG, "!!! Signup: " + user.getObjectId());
			user.setUsername(name);
			user.setPassword(password);
			Log.d(LOG_TAG, "!!! SignUp Get Username: " + user.getUsername());
		}
	}

	/**
	 * This setter and the ones below change only the object's local state; nothing reaches the
	 * server until one of the save calls. Null objects are ignored.
	 */
	public void gameUtility_SetStringOnParseObject(Object obj, String key, String value) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.put(key, value);
		}
	}

	public void gameUtility_SetIntOnParseObject(Object obj, String key, int value) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.put(key, value);
		}
	}

	/**
	 * Mirrors the bool getter: non-ParseObject input is treated as a HashMap and written there.
	 */
	public void gameUtility_SetBoolOnParseObject(Object obj, String key, boolean value) {
		if (obj != null) {
			if (!(obj instanceof ParseObject)) {
				gameUtility_SetBoolOnHashMap(obj, key, value);
				return;
			}

			ParseObject pobj = (ParseObject) obj;
			if (pobj != null) {
				pobj.put(key, value);
			}
		}
	}

	public void gameUtility_SetSubObjectOnParseObject(Object obj, String key, Object subObj) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.put(key, subObj);
		}
	}

	/**
	 * Stores a fixed-size empty list, so the key is saved as an empty array instead of being left
	 * missing.
	 */
	public void gameUtility_SetEmptyArrayOnParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.put(key, Arrays.asList(new String[0]));
		}
	}

	/**
	 * Stores an empty map, so the key exists as an empty object once saved.
	 */
	public void gameUtility_SetEmptyMapOnParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.put(key, new HashMap<String, Object>());
		}
	}

	/**
	 * The access handle must be a ParseACL, such as one from gameUtility_GetNewACL; a null ACL is
	 * passed on to setACL as it is.
	 */
	public void gameUtility_SetACLOnParseObject(Object obj, Object access) {
		ParseObject pobj = (ParseObject) obj;
		ParseACL acl = (ParseACL) access;
		if (pobj != null) {
			pobj.setACL(acl);
		}
	}

	/**
	 * Stamps the device clock's current time, not the server's.
	 */
	public void gameUtility_SetCurrentDateOnParseObject(Object obj, String key) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.put(key, new Date());
		}
	}

	/**
	 * Shifts the given date in place by the seconds given, then returns the earlier of it and now.
	 * Example: a date 10 s ago plus 30 s moves to 20 s ahead, so a new Date for now is returned
	 * while the passed object keeps the later, unclamped time. Null input returns null.
	 */
	public Object gameUtility_AddSecondsToDateAndClampToNow(Object obj, float seconds) {
		Date date = (Date) obj;
		if (date != null) {
			long dateMilliseconds = date.getTime();
			long offsetMilliseconds = (long)(seconds*1000);
			dateMilliseconds += offsetMilliseconds;
			date.setTime(dateMilliseconds); //set the date to the return value in case return from gameUtility_AddSecondsToDate does not get stored in variable (eg anonymous param)
			Date now = new Date();
			if (date.getTime() <= now.getTime()) {
				return date;
			} else {
				return now;
			}
		}
		return obj;
	}

	/**
	 * A null date leaves the key untouched rather than clearing it.
	 */
	public void gameUtility_SetDateOnParseObject(Object obj, String key, Object date) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			Date d = (Date) date;
			if (d != null) {
				pobj.put(key, d);
			}
		}
	}

	/**
	 * The array is wrapped with Arrays.asList; a null array throws NullPointerException.
	 */
	public void gameUtility_SetStringArrayOnParseObject(Object obj, String key, String[] array) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.put(key, Arrays.asList(array));
		}
	}

	/**
	 * Keys and values are paired only up to the shorter array: three keys with two values store
	 * two entries and drop the third key. A repeated key keeps its last value, and a null array
	 * throws.
	 */
	public void gameUtility_SetIntMapOnParseObject(Object obj, String key, String[] memberKeys, int[] memberValues) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			Map map = new HashMap();
			int arraySize = memberKeys.length < memberValues.length ? memberKeys.length : memberValues.length;
			for (int i = 0; i < arraySize; ++i) {
				map.put(memberKeys[i], memberValues[i]);
			}
			pobj.put(key, map);
		}
	}

	/**
	 * add appends even when the value is already present; the addUnique variants below leave out
	 * values the array already holds.
	 */
	public void gameUtility_AddStringToParseArray(Object obj, String key, String value) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.add(key, value);
		}
	}

	public void gameUtility_AddUniqueStringToParseArray(Object obj, String key, String value) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.addUnique(key, value);
		}
	}

	public void gameUtility_AddUniqueIntToParseArray(Object obj, String key, int value) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.addUnique(key, value);
		}
	}

	public void gameUtility_AddUniqueObjectToParseArray(Object obj, String key, Object value) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.addUnique(key, value);
		}
	}

	/**
	 * The argument is the Parse class name for the new, unsaved object.
	 */
	public Object gameUtility_GetNewParseObject(String key) {
		return new ParseObject(key);
	}

	/**
	 * The ACL gives read and write access to the given user only; defaultPublic also lets everyone
	 * read. A null user gives null.
	 */
	public Object gameUtility_GetNewACL(Object user, boolean defaultPublic) {
		ParseUser parseUser = (ParseUser) user;
		if (parseUser != null) {
			Log.d(LOG_TAG, "!!! GetNewACL: " + parseUser.getUsername());
			Log.d(LOG_TAG, "!!! GetNewACL: " + parseUser.getObjectId());
			ParseACL acl = new ParseACL(parseUser);
			if (defaultPublic) {
				acl.setPublicReadAccess(true);
			}
			return acl;
		}
		return null;
	}

	/**
	 * Creates a pointer that holds only the class and id; its fields must be fetched before they
	 * can be read.
	 */
	public Object gameUtility_GetParseObjectWithoutData(String className, String objectId) {
		return ParseObject.createWithoutData(className, objectId);
	}

	public Object gameUtility_GetParseQuery(String objectClass) {
		return ParseQuery.getQuery(objectClass);
	}

	public Object gameUtility_GetParseUserQuery() {
		return ParseUser.getQuery();
	}

	/**
	 * Null subqueries are skipped, so one to three queries are combined; the result matches
	 * objects that satisfy any of them.
	 */
	public Object gameUtility_GetOrParseQueryWithSubQueries(Object aQuery, Object bQuery, Object cQuery) {
		ParseQuery queryA = (ParseQuery) aQuery;
		ParseQuery queryB = (ParseQuery) bQuery;
		ParseQuery queryC = (ParseQuery) cQuery;
		List queryList = new ArrayList();
		if (queryA != null) {
			queryList.add(queryA);
		}
		if (queryB != null) {
			queryList.add(queryB);
		}
		if (queryC != null) {
			queryList.add(queryC);
		}

		return ParseQuery.or(queryList);
	}

	/**
	 * Query setters like this one change the passed query in place and ignore a null query;
	 * constraints added to the same query must all hold for an object to match.
	 */
	public void gameUtility_SetParseQueryWhereEqualTo(Object obj, String key, Object value) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereEqualTo(key, value);
		}
	}

	public void gameUtility_SetParseQueryWhereEqualToBool(Object obj, String key, boolean value) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereEqualTo(key, value);
		}
	}

	public void gameUtility_SetParseQueryWhereEqualToString(Object obj, String key, String value) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereEqualTo(key, value);
		}
	}

	/**
	 * Matches objects whose string under key starts with the given prefix.
	 */
	public void gameUtility_SetParseQueryWhereHasPrefix(Object obj, String key, String value) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereStartsWith(key, value);
		}
	}

	public void gameUtility_SetParseQueryWhereNotEqualTo(Object obj, String key, Object value) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereNotEqualTo(key, value);
		}
	}
	public void gameUtility_SetParseQueryWhereNotEqualToInt(Object obj, String key, int value) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereNotEqualTo(key, value);
		}
	}
	public void gameUtility_SetParseQueryWhereNotEqualToString(Object obj, String key, String value) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereNotEqualTo(key, value);
		}
	}

	/**
	 * Matches objects whose value under key equals any of the given strings.
	 */
	public void gameUtility_SetParseQueryWhereKeyContainedIn(Object obj, String key, String[] userIdFriends) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereContainedIn(key, Arrays.asList(userIdFriends));
		}
	}


	public void gameUtility_SetParseQueryWhereKeyContainedInObjects(Object obj, String key, Object[] containedItems) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereContainedIn(key, Arrays.asList(containedItems));
		}
	}

	public void gameUtility_SetParseQueryWhereKeyNotContainedInObjects(Object obj, String key, Object[] containedItems) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereNotContainedIn(key, Arrays.asList(containedItems));
		}
	}

	/**
	 * Matches objects whose array under key contains every one of the listed items.
	 */
	public void gameUtility_SetParseQueryWhereContainsAllObjectsInArray(Object obj, String key, Object[] containedItems) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.whereContainsAll(key, Arrays.asList(containedItems));
		}
	}

	/**
	 * Makes results carry the object pointed to by key with its data, not just a pointer.
	 */
	public void gameUtility_SetParseQueryIncludeKey(Object obj, String key) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.include(key);
		}
	}

	public void gameUtility_SetParseOrderByDescending(Object obj, String key) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {
			query.orderByDescending(key);
		}
	}

	private static native void FindObjectsInBackgroundWithBlockFinished(Object[] objects, int handlerIndex, ParseException e);

	/**
	 * Runs the query in the background; its result is held in a runnable on _ParseCallbacks and
	 * reaches FindObjectsInBackgroundWithBlockFinished only on the next
	 * gameUtility_DispatchParseCallbacks. A null query starts nothing, so that handler is never
	 * called.
	 */
	public void gameUtility_FindObjectsInBackgroundWithBlock(final Object obj, final int handlerIndex) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {

			// A local class carries the handler index into the completion; the index is set on it
			// after construction, before the query starts.
			class FindObjectsInBackgroundCallback implements FindCallback<ParseObject> {
				int HandlerIndex;
				@Override
				public void done(final List<ParseObject> list, final ParseException e) {
					_ParseCallbacks.add(new Runnable() {
						@Override
						public void run() {
							// A null result list is passed on as a null array, together with the
							// exception.
							ParseObject[] array = (list != null) ? list.toArray(new ParseObject[list.size()]) : null;
							FindObjectsInBackgroundWithBlockFinished(array, HandlerIndex, e);
						}
					});
				}
			}

			FindObjectsInBackgroundCallback callback = new FindObjectsInBackgroundCallback();
			callback.HandlerIndex = handlerIndex;
			query.findInBackground(callback);
		}
	}

	private static native void GetObjectInBackgroundWithBlockFinished(Object object, int handlerIndex, ParseException e);

	/**
	 * Fetches one object by id under the query's constraints and includes, and returns it through
	 * the same queued path as the find above.
	 */
	public void gameUtility_GetObjectInBackgroundWithBlock(Object obj, String objectId, final int handlerIndex) {
		ParseQuery query = (ParseQuery) obj;
		if (query != null) {

			class GetObjectInBackgroundCallback implements GetCallback<ParseObject> {
				int HandlerIndex;
				@Override
				public void done(final ParseObject ob, final ParseException e) {
					_ParseCallbacks.add(new Runnable() {
						@Override
						public void run() {
							GetObjectInBackgroundWithBlockFinished(ob, HandlerIndex, e);
						}
					});
				}
			}

			GetObjectInBackgroundCallback callback = new GetObjectInBackgroundCallback();
			callback.HandlerIndex = handlerIndex;
			query.getInBackground(objectId, callback);
		}
	}

	public Object gameUtility_GetCurrentParseInstallation() {
		return ParseInstallation.getCurrentInstallation();
	}

	private static native void RequestPasswordResetForEmailInBackgroundFinished(boolean succeeded, int handlerIndex, ParseException e);

	/**
	 * Asks Parse to send a password reset email; success is reported as e == null, with the
	 * exception passed along as well.
	 */
	public void gameUtility_RequestPasswordResetForEmailInBackground(String email, final int handlerIndex) {
		class RequestPasswordResetForEmailInBackground implements RequestPasswordResetCallback {
			int HandlerIndex;

			@Override
			public void done(final ParseException e) {
				_ParseCallbacks.add(new Runnable() {
					@Override
					public void run() {
						RequestPasswordResetForEmailInBackgroundFinished(e == null, HandlerIndex, e);
					}
				});
			}
		}

		RequestPasswordResetForEmailInBackground callback = new RequestPasswordResetForEmailInBackground();
		callback.HandlerIndex = handlerIndex;
		ParseUser.requestPasswordResetInBackground(email, callback);
	}

	private static native void SignUpInBackgroundWithBlockFinished(boolean succeeded, int handlerIndex, ParseException e);

	/**
	 * Signs up the given unsaved user; on success Parse makes it the current user, which the
	 * queued runnable logs before reporting success as e == null. A null user starts nothing and
	 * no callback follows.
	 */
	public void gameUtility_SignUpInBackgroundWithBlock(final Object obj, final int handlerIndex) {
		ParseUser user = (ParseUser) obj;
		if(user != null) {
			Log.d(LOG_TAG, "!!! Signup: " + user.getUsername());
			Log.d(LOG_TAG, "!!! Signup: " + user.getObjectId());

			class SignUpInBackgroundCallback implements SignUpCallback {
				int HandlerIndex;

				@Override
				public void done(final ParseException e) {
					_ParseCallbacks.add(new Runnable() {
						@Override
						public void run() {
							ParseUser lUser = ParseUser.getCurrentUser();
							Log.d(LOG_TAG, "!!! Signup: LocalUser is " + lUser);
							if(lUser != null) {
								Log.d(LOG_TAG, "!!! Signup!: " + lUser.getUsername());
								Log.d(LOG_TAG, "!!! Signup!: " + lUser.getObjectId());
							}
							SignUpInBackgroundWithBlockFinished(e == null, HandlerIndex, e);
						}
					});
				}
			}

			SignUpInBackgroundCallback callback = new SignUpInBackgroundCallback();
			callback.HandlerIndex = handlerIndex;
			user.signUpInBackground(callback);
		}
	}

	private static native void LogInWithUsernameInBackgroundFinished(Object parseUser, int handlerIndex, ParseException e);

	/**
	 * The logged-in user, or null on failure, is passed to native code as an opaque handle
	 * together with the exception.
	 */
	public void gameUtility_LogInWithUsernameInBackground(String username, String password, final int handlerIndex) {

		class LogInWithUsernameInBackgroundCallback implements LogInCallback {
			int HandlerIndex;

			@Override
			public void done(final ParseUser parseUser, final ParseException e) {
				_ParseCallbacks.add(new Runnable() {
					@Override
					public void run() {
						LogInWithUsernameInBackgroundFinished(parseUser, HandlerIndex, e);
					}
				});
			}
		}

		LogInWithUsernameInBackgroundCallback callback = new LogInWithUsernameInBackgroundCallback();
		callback.HandlerIndex = handlerIndex;
		ParseUser.logInInBackground(username, password, callback);
	}

	private static native void LogInFacebookInBackgroundWithReadPermissionsFinished(Object parseUser, int handlerIndex, ParseException e);

	/**
	 * Starts the Facebook login with this activity; the activity result comes back through
	 * onActivityResult, and the resulting Parse user is then queued for native code.
	 */
	public void gameUtility__LogInFacebookInBackgroundWithReadPermissions(String[] permissions, final int handlerIndex) {

		class LogInFacebookInBackgroundWithReadPermissionsCallback implements LogInCallback {
			int HandlerIndex;

			@Override
			public void done(final ParseUser parseUser, final ParseException e) {
				_ParseCallbacks.add(new Runnable() {
					@Override
					public void run() {
						LogInFacebookInBackgroundWithReadPermissionsFinished(parseUser, HandlerIndex, e);
					}
				});
			}
		}

		LogInFacebookInBackgroundWithReadPermissionsCallback callback = new LogInFacebookInBackgroundWithReadPermissionsCallback();
		callback.HandlerIndex = handlerIndex;
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this, Arrays.asList(permissions), callback);
	}

	private static native void InitializeFacebookInfoFinished(int handlerIndex, ParseException e, Object parseUser, String firstName, String id, String email);

	/**
	 * Fetches id, first name and email from the Graph /me endpoint and returns them together with
	 * the parseUserObject handle, which is passed back unchanged.
	 */
	public void gameUtility_InitializeFacebookInfo(final int handlerIndex, final Object parseUserObject) {

		class InitializeFacebookInfoCallback implements GraphRequest.GraphJSONObjectCallback {
			int HandlerIndex;
			Object ParseUser;

			@Override
			public void onCompleted(final JSONObject jsonObject, final GraphResponse response) {
				_ParseCallbacks.add(new Runnable() {
					@Override
					public void run() {
						ParseException e = null;
						if (response.getError() != null && response.getError().getErrorCode() != 0) {
							e = new ParseException(response.getError().getErrorCode(), response.getError().getErrorMessage());
						}
						String id = "";
						String first_name = "";
						String email = "";

						// Missing fields stay empty strings. A null jsonObject makes has() throw
						// into the empty catch, so all three stay empty and only the error reports
						// the failure.
						try {
							first_name = (jsonObject.has("first_name")) ? jsonObject.getString("first_name") : "";
							id = (jsonObject.has("id")) ? jsonObject.getString("id") : "";
							email = (jsonObject.has("email")) ? jsonObject.getString("email") : "";
						}
						catch (Exception ex) {
						}

						InitializeFacebookInfoFinished(HandlerIndex, e, ParseUser, first_name, id, email);
					}
				});
			}
		}

		InitializeFacebookInfoCallback callback = new InitializeFacebookInfoCallback();
		callback.HandlerIndex = handlerIndex;
		callback.ParseUser = parseUserObject;

		// make the API call
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callback);
		Bundle parameters = request.getParameters();
		parameters.putString("fields", "id,first_name,email");
		request.executeAsync();
	}

	private static native void LinkUserWithFacebookFinished(int handlerIndex, boolean succeeded, ParseException e);

	/**
	 * Links the Facebook account to the given user with the listed read permissions; success is
	 * reported as e == null. A null user starts nothing and no callback follows.
	 */
	public void gameUtility_LinkUserWithFacebook(final int handlerIndex, final Object parseObject, String[] permissions) {
		final ParseUser user = (ParseUser)parseObject;
		if (user != null)
		{
			ParseFacebookUtils.linkWithReadPermissionsInBackground(user, this, Arrays.asList(permissions), new SaveCallback() {
				@Override
				public void done(final ParseException e) {
					_ParseCallbacks.add(new Runnable() {
						@Override
						public void run() {
							LinkUserWithFacebookFinished(handlerIndex, e == null, e);
						}
					});
				}
			});
		}
	}

	private static native void SaveInBackgroundWithBlockFinished(int handlerIndex, boolean succeeded, ParseException e);

	/**
	 * obj must be a ParseUser, and handlerIndex is passed back. For a null obj
	 * nothing is saved and the handler is never called.
	 */
	public void gameUtility_SaveInBackgroundWithBlock(Object obj, final int handlerIndex) {
		class SaveInBackgroundCallback implements SaveCallback {
			int HandlerIndex;

			@Override
			public void done(final ParseException e) {
				_ParseCallbacks.add(new Runnable() {
					@Override
					public void run() {
						SaveInBackgroundWithBlockFinished(HandlerIndex, e == null, e);
					}
				});
			}
		}

		SaveInBackgroundCallback callback = new SaveInBackgroundCallback();
		callback.HandlerIndex = handlerIndex;

		ParseUser user = (ParseUser) obj;
		if (user != null) {
			// Saving sends the user's pending local changes, such as values written by the setters
			// above.
			user.saveInBackground(callback);
		}
	}

	/**
	 * Refreshes the object from the server without reporting back; reads made before the fetch
	 * completes still see the old data.
	 */
	public void gameUtility_FetchInBackground(Object obj) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.fetchInBackground();
		}
	}

	private static native void FetchInBackgroundWithBlockFinished(int handlerIndex, Object object, ParseException e);

	/**
	 * Like gameUtility_FetchInBackground but reports the refreshed object, or the error, through
	 * the queued path; a null object starts nothing.
	 */
	public void gameUtility_FetchInBackgroundWithBlock(Object obj, final int handlerIndex) {
		class FetchInBackgroundCallback implements GetCallback<ParseObject> {
			int HandlerIndex;

			@Override
			public void done(final ParseObject parseObject, final ParseException e) {
				_ParseCallbacks.add(new Runnable() {
					@Override
					public void run() {
						FetchInBackgroundWithBlockFinished(HandlerIndex, parseObject, e);
					}
				});
			}
		}

		FetchInBackgroundCallback callback = new FetchInBackgroundCallback();
		callback.HandlerIndex = handlerIndex;

		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.fetchInBackground(callback);
		}
	}

	public void  gameUtility_FetchGame(String gameId, int handlerIndex) {
	}

	/**
	 * saveEventually queues the save and retries it when the network allows; no result is
	 * reported.
	 */
	public void gameUtility_SaveParseObjectEventually(Object obj) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			pobj.saveEventually();
		}
	}

	/**
	 * Null entries are skipped and the rest are saved in one batch, with no result reported; a
	 * null array throws.
	 */
	public void gameUtility_SaveAllInBackground(Object[] objects) {
		List<ParseObject> list = new ArrayList<>(objects.length);
		int num = objects.length;
		for (int i = 0; i < num; ++i) {
			ParseObject pobj = (ParseObject) objects[i];
			if (pobj != null) {
				list.add(pobj);
			}
		}

		ParseObject.saveAllInBackground(list);
	}

	/**
	 * Dirty means the object has local changes that have not yet been saved.
	 */
	public boolean gameUtility_ParseObjectIsDirty(Object obj) {
		ParseObject pobj = (ParseObject) obj;
		if (pobj != null) {
			if (pobj.isDirty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cloud parameters are a plain HashMap, the exact type
	 * gameUtility_CallCloudFunctionInBackground casts to.
	 */
	public Object gameUtility_GetCloudParameterList(int capacity) {
		return new HashMap<String,Object>(capacity);
	}

	public void gameUtility_SetStringOnParameterList(Object obj, String key, String value) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			map.put(key, value);
		}
	}

	public void gameUtility_SetObjectOnParameterList(Object obj, String key, Object value) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			map.put(key, value);
		}
	}

	/**
	 * Appends to the ArrayList already stored under key, or starts a new one. An existing value of
	 * another type, such as the Arrays.asList view stored by
	 * gameUtility_SetStringArrayOnParameterList, throws ClassCastException.
	 */
	public void gameUtility_AddObjectToArrayOnParameterList(Object obj, String key, Object value) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			ArrayList array;
			if (map.containsKey(key)) {
				array = (ArrayList)map.get(key);
			}
			else {
				array = new ArrayList<Object>();
			}
			array.add(value);
			// Needed when the list is new; for an existing list it stores the same list again.
			map.put(key, array);
		}
	}

	public void gameUtility_SetIntOnParameterList(Object obj, String key, int value) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			map.put(key, value);
		}
	}

	public void gameUtility_SetStringArrayOnParameterList(Object obj, String key, String[] array) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			map.put(key, Arrays.asList(array));
		}
	}

	/**
	 * Pairs keys and values like gameUtility_SetIntMapOnParseObject, up to the shorter array with
	 * the last duplicate winning, and stores the map as one nested parameter.
	 */
	public void gameUtility_SetIntMapOnParameterList(Object obj, String key, String[] mapKeys, int[] mapValues) {
		HashMap parameters = (HashMap) obj;
		if (parameters != null) {
			Map map = new HashMap();
			int arraySize = mapKeys.length < mapValues.length ? mapKeys.length : mapValues.length;
			for (int i = 0; i < arraySize; ++i) {
				map.put(mapKeys[i], mapValues[i]);
			}
			parameters.put(key, map);
		}
	}

	public void gameUtility_SetBoolOnParameterList(Object obj, String key, boolean value) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			map.put(key, value);
		}
	}

	public void gameUtility_SetObjectArrayOnParameterList(Object obj, String key, Object[] oArray) {
		HashMap map = (HashMap) obj;
		if (map != null) {
			map.put(key, Arrays.asList(oArray));
		}
	}

	private static native void CallCloudFunctionInBackgroundFinished(int handlerIndex, Object result, ParseException e);

	/**
	 * Calls the named cloud function with the HashMap parameters; its result, of whatever type the
	 * function returns, is queued for CallCloudFunctionInBackgroundFinished. A null map starts
	 * nothing and no callback follows.
	 */
	public void gameUtility_CallCloudFunctionInBackground(String key, Object obj, final int handlerIndex)
	{
		class CallCloudFunctionCallback implements FunctionCallback<Object> {
			int HandlerIndex;

			@Override
			public void done(final Object o, final ParseException e) {
				_ParseCallbacks.add(new Runnable() {
					@Override
					public void run() {
						CallCloudFunctionInBackgroundFinished(HandlerIndex, o, e);
					}
				});
			}
		}

		CallCloudFunctionCallback callback = new CallCloudFunctionCallback();
		callback.HandlerIndex = handlerIndex;

		HashMap map =(HashMap) obj;
		if (map != null) {
			ParseCloud.callFunctionInBackground(key, map, callback);
		}
	}

	private static native void GetNameFromFacebookFinished(int handlerIndex, ParseException e, String first, String id);

	/**
	 * Same pattern as gameUtility_InitializeFacebookInfo, but only the first name and id are
	 * reported, even though email is requested too.
	 */
	public void gameUtility__GetNameFromFacebook(final int handlerIndex) {

		class GetNameFromFacebookCallback implements GraphRequest.GraphJSONObjectCallback {
			int HandlerIndex;

			@Override
			public void onCompleted(final JSONObject jsonObject, final GraphResponse response) {
				_ParseCallbacks.add(new Runnable() {
					@Override
					public void run() {
						ParseException e = null;
						if (response.getError() != null && response.getError().getErrorCode() != 0) {
							e = new ParseException(response.getError().getErrorCode(), response.getError().getErrorMessage());
						}
						String id = "";
						String first = "";

						try {
							id = (jsonObject.has("id")) ? jsonObject.getString("id") : "";
							first = (jsonObject.has("first_name")) ? jsonObject.getString("first_name") : "";
						}
						catch (Exception ex) {
						}

						GetNameFromFacebookFinished(HandlerIndex, e, first, id);
					}
				});
			}
		}

		GetNameFromFacebookCallback callback = new GetNameFromFacebookCallback();
		callback.HandlerIndex = handlerIndex;

		// make the API call
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callback);
		Bundle parameters = request.getParameters();
		parameters.putString("fields", "id,first_name,email");
		request.executeAsync();
	}

	private static native void GetFriendsFromFacebookFinished(int handlerIndex, ParseException e, Object[] result);

	/**
	 * Requests the user's Facebook friends and reports their ids as a String array. After a Graph
	 * error the loop is skipped and an empty array goes out with the exception; entries without an
	 * id, or that fail to parse, are left out silently.
	 */
	public void gameUtility__GetFriendsFromFacebook(final int handlerIndex) {

		class GetFriendsFromFacebookCallback implements GraphRequest.GraphJSONArrayCallback {
			int HandlerIndex;
			@Override
			public void onCompleted(final JSONArray callbackJsonArray, final GraphResponse response) {
				_ParseCallbacks.add(new Runnable() {
					@Override
					public void run() {
						ParseException e = null;
						if (response.getError() != null && response.getError().getErrorCode() != 0) {
							e = new ParseException(response.getError().getErrorCode(), response.getError().getErrorMessage());
						}

						ArrayList<String> list = new ArrayList<String>();
						if (e == null)
						{
							for(int i=0;i<callbackJsonArray.length();i++){
								try {
									JSONObject obj = callbackJsonArray.getJSONObject(i);
									if (obj != null && obj.has("id")) {
										list.add(obj.getString("id"));
									}
								}
								catch (Exception ex) {
								}
							}
						}
						String[] array = list.toArray(new String[0]);

						GetFriendsFromFacebookFinished(HandlerIndex, e, array);
					}
				});
			}
		}

		GetFriendsFromFacebookCallback callback = new GetFriendsFromFacebookCallback();
		callback.HandlerIndex = handlerIndex;

		// make the API call
		GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), callback);
		Bundle parameters = request.getParameters();
		// Only id and first name are requested, and only the id is read.
		parameters.putString("fields", "id,first_name");
		request.executeAsync();
	}

	public boolean gameUtility_IsCurrentUserLinkedToFacebook() {
		return (ParseFacebookUtils.isLinked(LocalUser()));
	}

	private static native void LoadTextureFromURLFinished(int callbackIndex, byte[] pixels, int rowBytes, int height);

	/**
	 * Downloads an image on an AsyncTask background thread, decodes it to a Bitmap and hands its
	 * raw pixel rows to native code on _View's event queue. A network or decode failure is logged
	 * and reported as a null array with zero row bytes and height.
	 */
	public void gameUtility_LoadTextureFromURL(final int callbackIndex, String url)
	{
		/*
			The class that actually carries out the image download and processing
		 */
		class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

			int CallbackIndex = 0;
			public DownloadImageTask(int callbackIdx) {
				CallbackIndex = callbackIdx;
			}

			/*
				Method called on a background thread, operates async.
			 */
			@Override
			protected Bitmap doInBackground(String... urls) {
				String url = urls[0];
				Bitmap bitmap = null;

				try {
					URL aURL = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
					conn.setDoInput(true);
					conn.connect();
					// decodeStream returns null for data it cannot decode, which leads to the
					// failure branch in onPostExecute.
					bitmap = BitmapFactory.decodeStream(conn.getInputStream());
					conn.disconnect();
				}
				catch (Exception e) {
					Log.e("Error", String.valueOf(e.getMessage()));
					e.printStackTrace();
				}

				return bitmap;
			}

			/*
				Method called back on the main thread, should contain any
				completion handlers.
			 */
			@Override
			protected void onPostExecute(final Bitmap result) {
				_View.queueEvent(new Runnable() {
					public void run() {
						if(result != null) {
							// The buffer holds exactly rowBytes times height bytes in the bitmap's
							// own pixel format: a 64×32 ARGB_8888 bitmap has 256 row bytes and
							// needs 8,192 bytes. Width is not passed, so native code has only row
							// bytes and height to size the image.
							ByteBuffer pixels = ByteBuffer.allocate(result.getRowBytes() * result.getHeight());
							result.copyPixelsToBuffer(pixels);

							LoadTextureFromURLFinished(CallbackIndex, pixels.array(), result.getRowBytes(), result.getHeight());
							// Recycled right after the copy, since only the byte array is handed
							// on.
							result.recycle();
						}
						else {
							LoadTextureFromURLFinished(CallbackIndex, null, 0, 0);
						}
					}
				});
			}
		}

		//Used to call the DownloadImageTask class above.
		new DownloadImageTask(callbackIndex).execute(url);
	}

	private static native void UploadFileCallback(boolean failed, long callback);

	/**
	 * Attaches the bytes to the current user as a ParseFile labelled image/jpeg under keyName,
	 * then saves the user, which uploads the unsaved file along with it. A current user must
	 * exist. The result reaches native code on the UI thread, not through _ParseCallbacks, as the
	 * opaque callback handle with a failed flag.
	 */
	public void gameUtility_uploadFile(final long callback, byte[] byteArray, String keyName) {

		ParseUser user = LocalUser();
		ParseFile file = new ParseFile(byteArray, "image/jpeg");
		user.put(keyName, file);

		user.saveInBackground(new SaveCallback() {
			@Override
			public void done(final ParseException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean failed = false;
						if (e != null) {
							failed = true;
						}

						UploadFileCallback(failed, callback);
					}
				});
			}
		});
	}

	private static native void PostGameActionCallback(long callbackIndex, Object object, boolean revisionMismatch, boolean roundEnded);

	/**
	 * A missing key, a non-Boolean value and a null value all give false: a null value throws
	 * NullPointerException on unboxing, which the catch turns into false. The map itself must not
	 * be null.
	 */
	protected boolean getBooleanFromMap(HashMap<String, Object> map, String key) {
		if (map.containsKey(key)) {
			try {
				return (Boolean) map.get(key);
			} catch (Exception exception) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The include paths make one request return the game with its player actions and their stats,
	 * and its users with their stats.
	 */
	protected void getGame(String objectId, final GetCallback<ParseObject> callback) {
		final ParseQuery<ParseObject> query = new ParseQuery<>("Game");
		query.include("playerActions");
		query.include("playerActions.stats");
		query.include("users");
		query.include("users.userStats");
		query.getInBackground(objectId, callback);
	}

	/**
	 * Posts a game action through the post_action_v2 cloud function and reports the refreshed
	 * game. actionParams needs at least eight entries, sent in order as gameAction, target,
	 * actionChallenger, counterActionChallenger, revision, revealCard, exchangeCardA and
	 * exchangeCardB; fewer throws before any request is made. Results go to native code directly
	 * from the Parse callbacks, not through _ParseCallbacks.
	 */
	public void gameUtility_PostGameAction(final long callback, String objectId, String actionCardId, int revision, int version, int[] actionParams) {
		HashMap<String, Object> arguments = new HashMap<>();
		HashMap<String, Object> data = new HashMap<>();
		arguments.put("data", data);
		data.put("gameAction", actionParams[0]);
		data.put("target", actionParams[1]);
		data.put("actionChallenger", actionParams[2]);
		data.put("counterActionChallenger", actionParams[3]);
		data.put("revision", actionParams[4]);
		data.put("revealCard", actionParams[5]);
		data.put("exchangeCardA", actionParams[6]);
		data.put("exchangeCardB", actionParams[7]);
		// The top-level revision comes from the argument, while data.revision comes from
		// actionParams[4]; both are sent.
		arguments.put("revision", revision);
		arguments.put("action", actionCardId);
		arguments.put("game", objectId);
		arguments.put("version", version);

		ParseCloud.callFunctionInBackground("post_action_v2", arguments, new FunctionCallback<Object>() {
			@Override
			public void done(Object o, final ParseException e) {
				// Each failure path reports a null game with both flags false.
				if (e != null) {
					PostGameActionCallback(callback, null, false, false);
				} else {
					// A successful result must be a HashMap holding a game object under "game".
					HashMap<String, Object> map = (HashMap) o;
					// When the result flags a revision mismatch, the server's copy of the game is
					// fetched and reported with the mismatch flag set, and the user is not
					// reloaded.
					if (getBooleanFromMap(map, "revisonMissMatch")) {
						ParseObject resultGameObject = (ParseObject) map.get("game");
						getGame(resultGameObject.getObjectId(), new GetCallback<ParseObject>() {
							@Override
							public void done(final ParseObject gameObject, ParseException e) {
								if (e != null) {
									PostGameActionCallback(callback, null, false, false);
								} else {
									PostGameActionCallback(callback, gameObject, true, false);
								}
							}
						});
					} else {
						// Otherwise the game is fetched and the user reloaded, refreshing its
						// details, stats and friend list, before reporting with the roundEnded
						// flag.
						final boolean roundEnded = getBooleanFromMap(map, "roundEnded");
						ParseObject resultGameObject = (ParseObject) map.get("game");
						getGame(resultGameObject.getObjectId(), new GetCallback<ParseObject>() {
							@Override
							public void done(final ParseObject gameObject, ParseException e) {
								if (e != null) {
									PostGameActionCallback(callback, null, false, false);
								} else {
									loadUser(new GetCallback<ParseObject>() {
										@Override
										public void done(ParseObject object, ParseException e) {
											if (e != null) {
												PostGameActionCallback(callback, null, false, false);
											} else {
												PostGameActionCallback(callback, gameObject, false, roundEnded);
											}
										}
									});

								}
							}
						});
					}
				}
			}
		});
	}

	private static native void ImportContactsCallback(long callbackHandle, boolean fail, boolean permissionsDenied, Object[] userArray);

	/**
	 * Matches the device's contact emails against Parse users and follows the matches through the
	 * follow_user_v2 cloud function. Users already in the local user's friend list and the local
	 * user are left out. The callback gets a fail flag and, on success, the matched users.
	 */
	public void gameUtility_ImportContacts(final long callback) {
		final ArrayList<String> emails = _Contacts.getAllContactEmails();
		// With no contact emails there is nothing to look up, so an empty, non-failed result is
		// queued on _View straight away.
		if (emails.size() <= 0) {
			_View.queueEvent(new Runnable() {
				public void run() {
					ImportContactsCallback(callback, false, false, null);
				}
			});
		} else {
			final ParseUser localUser = LocalUser();
			ParseQuery<ParseUser> query = new ParseQuery<>(ParseUser.class);
			query.whereContainedIn("email", emails);
			// friendList.friends is read as a list of user objectIds; the friendList pointer must
			// already hold data, as loadUser fetches it.
			query.whereNotEqualTo("objectId", localUser.getObjectId());
			if (localUser.getParseObject("friendList").getList("friends") != null) {
				query.whereNotContainedIn("objectId", localUser.getParseObject("friendList").getList("friends"));
			}
			// Each matched user brings its friendList, so that list's objectId can be sent as
			// listId; a matched user without a friendList throws here.
			query.include("friendList");
			query.findInBackground(new FindCallback<ParseUser>() {
				@Override
				public void done(final List<ParseUser> list, ParseException e) {
					if (e != null) {
						ImportContactsCallback(callback, true, false, null);
					} else if (list.size() == 0) {
						ImportContactsCallback(callback, false, false, null);
					} else {
						ArrayList<HashMap<String, String>> userArray = new ArrayList<>();
						for (ParseUser user : list) {
							HashMap<String, String> map = new HashMap<>();
							map.put("userId", user.getObjectId());
							ParseObject friendList = user.getParseObject("friendList");
							map.put("listId", friendList.getObjectId());
							userArray.add(map);
						}
						// follow_user_v2 receives one userId and listId pair per matched user.
						HashMap<String, Object> parameters = new HashMap<>();
						parameters.put("users", userArray);
						parameters.put("version", API_VERSION);
						parameters.put("auto", Boolean.TRUE);
						ParseCloud.callFunctionInBackground("follow_user_v2", parameters, new FunctionCallback<Object>() {
							@Override
							public void done(final Object o, final ParseException e) {
								if (e != null) {
									ImportContactsCallback(callback, true, false, null);
								} else {
									// On success the matched ParseUser objects themselves are
									// returned; permissionsDenied is false on every path in this
									// method.
									ImportContactsCallback(callback, false, false, list.toArray());
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * True when the current user holds a googlePlay value, as written by googlePlaySignInComplete.
	 */
	public boolean gameUtility_IsGameCenterPreviouslyAuthenticated() {
		ParseUser user = LocalUser();
		return user != null && user.get("googlePlay") != null;
	}

	public void gameUtility_AuthenticateGameCenter() {
		// The listener is set before start, so a completed sign-in reaches
		// googlePlaySignInComplete.
		_GooglePlay.setSignInListener(this);
		_GooglePlay.start(true);
	}

	/**
	 * Points this device's installation record at the current user and saves it, so installations
	 * can be looked up by user.
	 */
	public void gameUtility_signInComplete() {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("user", ParseUser.getCurrentUser());
		installation.saveInBackground();
	}

	private static native void LoadUsersCallback(Object[] users, boolean failed, long callback);

	/**
	 * Builds pointer-only users from the ids and fetches the ones lacking data in one batch; the
	 * list, or null, goes to native code on the UI thread with a failed flag.
	 */
	public void gameUtility_loadUsers(String[] ids, final long callback) {
		List<ParseUser> users = new ArrayList<>();
		for (String id : ids) {
			ParseUser user = ParseUser.createWithoutData(ParseUser.class, id);
			users.add(user);
		}

		ParseObject.fetchAllIfNeededInBackground(users, new FindCallback<ParseUser>() {
			@Override
			public void done(final List<ParseUser> list, final ParseException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadUsersCallback(list != null ? list.toArray() : null, e != null, callback);
					}
				});
			}
		});
	}

	/**
	 * Requires a current user; the player id is saved with saveEventually, so the write is queued
	 * even while offline.
	 */
	@Override
	public void googlePlaySignInComplete(GooglePlay googlePlay) {
		ParseUser user = LocalUser();
		user.put("googlePlay", googlePlay.getPlayerId());
		user.saveEventually();
	}
}
