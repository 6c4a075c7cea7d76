/*
 * Routes incoming push intents either to native game code or to the inherited notification
 * handling. onReceive loads the localized message table once into a static list, then asks the
 * static coup reference whether it is in the foreground. If it is, the intent's JSON payload (the
 * "com.parse.Data" extra) is classified by getPayloadType and sent to one of four handlers, each
 * of which localizes the alert and posts a native callback through coup.runOnUiThread. Otherwise
 * the alert is localized inside the intent and super.onReceive handles it. While coup is null,
 * every push takes the notification path.
 */
package com.dravilix.coup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoupPushReceiver extends com.dravilix.game.PushReceiver 
{
	/**
	 * Shared by all receiver instances and handlers; stays null until setCoup is called, and each
	 * handler skips its native callback while it is null.
	 */
	static Coup coup = null;
	
	public static void setCoup(Coup _coup)
	{
		coup = _coup;
	}
    
    
    static final int PAYLOAD_TYPE_GAME           = 0x00;
    static final int PAYLOAD_TYPE_CHAT           = 0x01;
    static final int PAYLOAD_TYPE_FRIEND_REQUEST = 0x02;
    static final int PAYLOAD_TYPE_MESSAGE        = 0x03;
    
    static final int PAYLOAD_TYPE_UNKNOWN        = 0x04;
    
    /**
     * Loaded lazily on the first onReceive and then reused for every later push, so the raw
     * resource is read once per process.
     */
    static ArrayList<Pair<String, String>> localizedMessages = null;
    
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (localizedMessages == null)
		{
			localizedMessages = this.loadLocalizedPushMessages(context, R.raw.localizable);
		}
		
		// If Coup is the foreground application, process the push notification internally.   
		// Otherwise we want Parse to issue a local notification for the push.
		if (this.isCoupForeground())
		{
			processPushNotification(intent);
		}
		else
		{
			localizePushMessage(intent);
			// Runs after localizePushMessage because that call rewrites the "com.parse.Data"
			// extra, so the superclass sees the localized alert string instead of the loc-key
			// object.
			super.onReceive(context, intent);
		}
		return;
	}
	
	private boolean isCoupForeground()
	{
		if (coup != null)
		{
			return coup.isForeground();
		}
		return false;
	}
	
	static void processPushNotification(Intent intent)
	{
		// If the extra is missing or not valid JSON, extractPayload returns an empty object, which
		// getPayloadType classifies as PAYLOAD_TYPE_MESSAGE.
		JSONObject payload = extractPayload(intent);
		int payloadType = getPayloadType(payload);
		
		switch (payloadType) 
		{
			case PAYLOAD_TYPE_GAME:
			{
				CoupPushReceiver.processPayloadGame(intent);
				break;
			}
			case PAYLOAD_TYPE_CHAT:
			{
				CoupPushReceiver.processPayloadChat(intent);
				break;
			}
			case PAYLOAD_TYPE_FRIEND_REQUEST:
			{
				CoupPushReceiver.processPayloadFriend(intent);
				break;
			}
			case PAYLOAD_TYPE_MESSAGE:
			{
				CoupPushReceiver.processPayloadMessage(intent);
				break;
			}
			default:
			{
				// Unknown push payload.  
				break;
			}
		}
		
		return;
	}
	
	/**
	 * Any failure, such as missing extras or malformed JSON, is printed and turned into an empty
	 * JSONObject, so callers never get null.
	 */
	protected static JSONObject extractPayload(Intent intent)
	{
		try 
		{
			Bundle extras = intent.getExtras();
			String payloadString = extras.getString("com.parse.Data");
			
			JSONObject payload = new JSONObject(payloadString);
			return payload;
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return new JSONObject();
	}
	
	protected static String localizePushMessage(Intent intent)
	{
		// Extract the "loc-key" and "loc-args" fields from the push payload and 
		// insert the localized text into the Intent "alert" field. 

		try 
		{
			JSONObject payload = extractPayload(intent);
			// Throws when "alert" is absent or is not an object, for example when this intent was
			// already localized; the catch then returns null.
			JSONObject alert = payload.getJSONObject("alert");
			if (alert == null) 
			{
				return null;
			}
			if (!alert.has("loc-key")) 
			{
				return null;
			}
	
			String key = alert.getString("loc-key");
			ArrayList<String> args = new ArrayList<String>();
			if (alert.has("loc-args"))
			{
				JSONArray jsonArgs = alert.getJSONArray("loc-args");
				for (int ii = 0; ii < jsonArgs.length(); ii++) 
				{
					String jsonArg = jsonArgs.getString(ii);
					args.add(jsonArg);
				}
			}
			
			// Yields null when the key has no entry in the table, and org.json's put with a null
			// value then removes "alert" from the payload.
			String localizedMessage = formatLocalizedPushMessage(key, args, localizedMessages);

			// Writes the payload back into the intent, so any later extractPayload on it sees
			// "alert" as a plain string.
			payload.put("alert", localizedMessage);
			intent.putExtra("com.parse.Data", payload.toString());

			return localizedMessage;
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	protected static int getPayloadType(JSONObject payload)
	{
		try 
		{
			// Order matters: a "friend" key wins over "gameId", and a "gameId" payload counts as
			// chat only when "message", "userIndex" and "time" are all present.
			if (payload.has("friend")) 
			{
				return PAYLOAD_TYPE_FRIEND_REQUEST;
			}
			if (payload.has("gameId")) 
			{
				if (payload.has("message") && payload.has("userIndex") && payload.has("time"))
				{
					return PAYLOAD_TYPE_CHAT;
				}
		    	return PAYLOAD_TYPE_GAME;
		    }
			// Anything without "friend" or "gameId", including an empty payload, is treated as a
			// plain message.
			return PAYLOAD_TYPE_MESSAGE;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return PAYLOAD_TYPE_UNKNOWN;
		}
	}
	
	protected static void processPayloadGame(Intent intent)
	{
		try
		{
			JSONObject payload = extractPayload(intent);

			// The payload is read before localizePushMessage rewrites the intent; a missing
			// "gameId" throws and the whole push is dropped in the catch.
			final String gameId = payload.getString("gameId");
			final String message = localizePushMessage(intent);
			String primaryPlayer = null;
			if (payload.has("primaryPlayer"))
			{
				primaryPlayer = payload.getString("primaryPlayer");
			}
			
			ArrayList<String> usernames = new ArrayList<String>();
			if (payload.has("u"))
			{
				JSONArray jsonUsernames = payload.getJSONArray("u");
				for (int ii = 0; ii < jsonUsernames.length(); ii++) 
				{
					String username = jsonUsernames.getString(ii);
					usernames.add(username);
				}
			}
			
			// The native call is posted through coup.runOnUiThread rather than made on the
			// receiver's thread.
			if (coup != null)
			{					
				final String primaryPlayerId = primaryPlayer;
				coup.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						PushGameReceived(message, gameId, primaryPlayerId, usernames.toArray());
					}
				});
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}  
	}
    private static native void PushGameReceived(String message, String gameId, String primaryPlayerId, Object[] usernames);

    

    
    protected static void processPayloadMessage(Intent intent)
    {
		// A null message, from a missing alert, missing loc-key or unknown key, means nothing is
		// forwarded.
		final String message = localizePushMessage(intent);
		if (message != null)
		{
			if (coup != null)
			{
				coup.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						PushMessageReceived(message);
					}
				});
			}
		}
    }
    private static native void PushMessageReceived(String message);
    
    

    
    protected static void processPayloadFriend(Intent intent)
    {
		try
		{
			JSONObject payload = extractPayload(intent);

			final String friendId = payload.getString("friend");
			final String message = localizePushMessage(intent);
			
			if (coup != null)
			{
				// Both values must be present before the native callback is posted.
				if (message != null && friendId != null)
				{
					coup.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							PushFriendReceived(message, friendId);
						}
					});
				}
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}  
    }
    private static native void PushFriendReceived(String message, String friendId);
    
    

    
    /**
     * Parses a UTC timestamp such as "2001-01-01T00:00:00.500Z" and returns the seconds between it
     * and the calendar reference below as a double, keeping the milliseconds as a fraction. With a
     * UTC default zone that example gives 0.5.
     */
    protected static double parseTime(String stringTime)
    {
    	try
    	{
    		// Reference time the returned seconds are counted from
    		Date epoch = new java.util.GregorianCalendar(2001, 0, 1).getTime();
        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        	format.setTimeZone(TimeZone.getTimeZone("UTC"));
        	Date time_date = format.parse(stringTime);
        	
    		return ((double)(time_date.getTime() - epoch.getTime())) / 1000.0;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	// Any parse failure, including a timestamp without milliseconds or without the literal Z,
    	// yields 0.0.
    	return 0.0;
    }
    
    protected static void processPayloadChat(Intent intent)
    {
		try
		{
			JSONObject payload = extractPayload(intent);
			
			final String message = localizePushMessage(intent);
			// Each of "gameId", "source", "userIndex" and "message" is required; if one is missing
			// getString or getInt throws and the chat push is dropped. "message" is read as an
			// integer index, not text.
			final String gameId  = payload.getString("gameId");
			final String source  = payload.getString("source");
			final int userIndex  = payload.getInt("userIndex");
			final int messageIndex = payload.getInt("message");
			// -1 stands for no target when the payload has no "target" key.
			int target = -1;
	    	if (payload.has("target"))
			{
				target = payload.getInt("target");
			}
			String stringTime = payload.getString("time");			
			final double time = CoupPushReceiver.parseTime(stringTime);
			
			if (coup != null)
			{
				if (message != null && gameId != null)
				{
					final int targetOpponent = target;
					coup.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							PushChatReceived(message, gameId, source, messageIndex, userIndex, targetOpponent, time);
						}
					});
				}
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}  
    }
    private static native void PushChatReceived(String message, String gameId, String source, int messageIndex, int userIndex, int targetOpponent, double time);
}
