package com.dravilix.game;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.parse.ParsePushBroadcastReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushReceiver extends ParsePushBroadcastReceiver {

    /**
     * Looks up the localized text for a message key and fills in its placeholders. Returns null
     * when the key is null or has no entry.
     */
    protected static String formatLocalizedPushMessage(String message, ArrayList<String> args, ArrayList<Pair<String, String>> messages)
    {
        String localizedMessage = null;

        // find the matching message string
        if (message != null) {
            // The first pair whose key matches wins, so later duplicate keys are never used.
            for (Pair<String, String> pair : messages)
                if (pair.first.equals(message)) {
                    localizedMessage = pair.second;
                    break;
                }
        }

        // replace any replaceable message arguments
        if (localizedMessage != null) {
            for (int i = 0; i < args.size(); ++i) {
                // Placeholders are one-based. For example, with args ["Bob"], "%1$@ won" becomes
                // "Bob won".
                String regex = Pattern.quote("%" + (i + 1) + "$@");
                localizedMessage = localizedMessage.replaceAll(regex, Matcher.quoteReplacement(args.get(i)));
            }
        }

        return localizedMessage;
    }

	/**
	 * Parses a raw resource of lines like "key" = "value"; into key/value pairs, skipping comments
	 * and blank lines. Any failure yields an empty list, never null.
	 */
	protected static ArrayList<Pair<String, String>> loadLocalizedPushMessages(Context context, int resId)
	{
		ArrayList<Pair<String, String>> messages = null;

		try {
			// input stream from resource
			Resources res = context.getResources();
			InputStream is = res.openRawResource(resId);
	
			// message array
			messages = new ArrayList<Pair<String, String>>();
	
			// line regex
			String lineEqualsRegex = "(?<!\\\\)" + Pattern.quote("=");
			
			// read line by line
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = reader.readLine();
			boolean commentEncountered = false;
			while (line != null) {
	
				// trim whitespace
				line = line.trim();
	
				// single line comment, restart loop
				if (line.startsWith("//")) {
					line = reader.readLine();
					continue;
				}
	
				// start comment block (a block closed on the same line ends right away)
				if (line.startsWith("/*")) {
					// A block that opens and closes on the same line does not start comment mode.
					commentEncountered = !line.endsWith("*/");
					line = reader.readLine();
					continue;
				}
	
				// end comment block
				if (commentEncountered && line.endsWith("*/")) {
					commentEncountered = false;
					line = reader.readLine();
					continue;
				}
	
				// ignore everything until the comment is done
				if (commentEncountered) {
					line = reader.readLine();
					continue;
				}
	
				// ignore empty lines
				if (line.isEmpty()) {
					line = reader.readLine();
					continue;
				}
	
				// split into key/value pair
				String [] parts = line.split(lineEqualsRegex);
	
				// trim whitespace
				parts[0] = parts[0].trim();
				// A line without an unescaped "=" throws here, which discards every pair read so
				// far.
				parts[1] = parts[1].trim();
	
				// trim off the quotes
				String key = parts[0].substring(1, parts[0].length() - 1);
				// This drops the opening quote and the last two characters, so "Hi"; gives Hi.
				String value = parts[1].substring(1, parts[1].length() - 2);

				messages.add(new Pair<String, String>(key, value));
	
				// read the next line
				line = reader.readLine();
			}
			reader.close();
		}
		// error encountered
		catch (Exception e) {
			
			// print stack trace
			e.printStackTrace();
			
			// set to empty message array
			messages = new ArrayList<Pair<String, String>>();
		}
		
		return messages;
	}

	/**
	 * Returns false on any failure, including when no task is returned.
	 */
	protected static boolean isPackageActive(Context context, String packageName)
	{
		boolean isRunning = false;

		try {
			// get top activity
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;
			
			
			// check if package is top activity
			isRunning = topActivity.getPackageName().equalsIgnoreCase(packageName);
		}
		catch (Exception e) {
		}
		
		return isRunning;
	}
}
