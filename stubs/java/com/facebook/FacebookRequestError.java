package com.facebook;

/** Stand-in for a Graph API error (Facebook is a sign-in service, not served here). */
public class FacebookRequestError {
    private final int code;
    private final String message;

    public FacebookRequestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() { return code; }

    public String getErrorMessage() { return message; }
}
