package com.dravilix.coup;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseFacebookUtils;

/**
 * Sets Parse up against the game's server, named by the parse_* settings, before any activity or
 * receiver runs.
 */
public class CoupApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
		ParseFacebookUtils.initialize(this);
	}
}
