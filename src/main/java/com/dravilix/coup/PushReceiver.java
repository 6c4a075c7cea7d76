/*
 * Supplies static push helpers that share no state. One parses a raw resource of quoted key/value
 * lines into an ordered list of pairs. Another looks a key up in such a list and fills in numbered
 * placeholders. A third checks whether a package owns the top running activity. Callers keep the
 * loaded list and pass it to the formatter.
 */
package com.dravilix.coup;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Pair;

import com.parse.ParsePushBroadcastReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushReceiver extends ParsePushBroadcastReceiver
{	
	protected static String formatLocalizedPushMessage(String key, ArrayList<String> args, ArrayList<Pair<String, String>> localizedMessages)
	{
		String localizedMessage = null;
		if (key != null)
		{
			// Linear search that takes the first pair whose key matches; a null key or no match
			// returns null.
			for (Pair<String, String> pair : localizedMessages)
			{
				String localizedKey = pair.first;
				if (localizedKey.equals(key))
				{
					localizedMessage = pair.second;
					break;
				}
			}
		}
		
		if (localizedMessage != null)
		{
			int index = 0;
			// Replaces "%1$@", "%2$@" and so on with the arguments in order; for example "%2$@
			// beat %1$@" with args X, Y becomes "Y beat X". Pattern.quote makes the "$" literal in
			// the search, and quoteReplacement keeps "$" or "\" in an argument from being read as
			// group references.
			for (String formattedArg : args)
			{
				index += 1; // Substitution indices are "1-based".   
				String formatStr = "%" + index + "$@";
				Pattern formatPattern = Pattern.compile(Pattern.quote(formatStr));
				localizedMessage = localizedMessage.replaceAll(formatPattern.pattern(), Matcher.quoteReplacement(formattedArg));
			}
		}
		
		return localizedMessage;
	}
	
	protected static ArrayList<Pair<String, String>> loadLocalizedPushMessages(Context androidContext, int id)
	{
		try
		{
			InputStream stream = androidContext.getResources().openRawResource(id);
			ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
	
			// Splits on "=" only when it is not preceded by a backslash, so escaped equals signs
			// stay inside keys or values.
			String equalPattern = "(?<!\\\\)" + Pattern.quote("=");
			BufferedReader r = new BufferedReader(new InputStreamReader(stream));
			String line = r.readLine();
			boolean comment = false;
			while (line != null)
			{
				line = line.trim();
				if (line.startsWith("/*"))
				{
					// A block comment that opens and closes on the same line does not set the
					// flag.
					comment = !line.endsWith("*/");
				}
				else if (line.startsWith("//"))
				{
					// Line is a comment.
				}
				else if (!comment)
				{
					if (!line.isEmpty())
					{
						String[] parts = line.split(equalPattern);
						String key = parts[0].trim();
						String value = parts[1].trim();
						// Strips the surrounding quotes. For a line "KEY" = "Text"; the key
						// becomes KEY, and the value loses its opening quote plus the trailing
						// quote and semicolon, giving Text.
						key = key.substring(1, key.length() - 1);
						value = value.substring(1, value.length() - 2);
						pairs.add(new Pair<String, String>(key, value));
					}
				}
				else
				{
					if (line.endsWith("*/"))
					{
						comment = false;
					}
				}
				line = r.readLine();
			}
			r.close();
			return pairs;
		}
		catch (Exception e)
		{
			// Any malformed line, such as one without "=", aborts the whole parse, and an empty
			// list is returned rather than the pairs read so far.
			e.printStackTrace();
		}
		return new ArrayList<Pair<String, String>>();
	}
	
	protected static boolean isPackageActive(Context context, String activeTestPackageName) 
	{
		boolean isActive = false;
		try 
		{
		    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    // Looks only at the single most recent task and compares its top activity's package
		    // case-insensitively; any failure counts as not active.
		    List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1); 
		     
		    ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
		    isActive = componentInfo.getPackageName().equalsIgnoreCase(activeTestPackageName);
		} 
		catch(Exception e) 
		{
			return false;
		}
		if (isActive)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
