package com.manage.managesdk.net;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in for the Manage SDK's tracking request (the SDK is not served here): one GET of the URL. */
public class WinURLPageTask extends AsyncTask<String, Void, Integer> {
    @Override
    protected Integer doInBackground(String... urls) {
        if (urls[0] == null || urls[0].isEmpty()) return -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (Exception e) {
            return -1;
        }
    }
}
