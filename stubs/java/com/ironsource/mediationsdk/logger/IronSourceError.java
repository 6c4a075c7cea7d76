package com.ironsource.mediationsdk.logger;

/** Stand-in for ironSource's error (the SDK is not served here). */
public class IronSourceError {
    private final int code;
    private final String message;

    public IronSourceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() { return code; }

    public String getErrorMessage() { return message; }
}
