package com.manage.managesdk.json;

import org.json.JSONObject;

/** Stand-in for the Manage SDK's response parser (the SDK is not served here). */
public class JsonResponseFactory {
    /** Reads {"externalBrowser": true|false}; anything that is not a JSON object fails. */
    public ExternalArgsObject parseExternalArgs(String json) throws ParseException {
        try {
            return new ExternalArgsObject(new JSONObject(json).optBoolean("externalBrowser", false));
        } catch (Exception e) {
            throw new ParseException("Invalid external arguments: " + json, e);
        }
    }
}
