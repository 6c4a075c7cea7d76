package com.manage.managesdk.json;

/** Stand-in for the Manage SDK's JSON parse error (the SDK is not served here). */
public class ParseException extends Exception {
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
