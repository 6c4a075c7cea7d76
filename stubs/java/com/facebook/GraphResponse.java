package com.facebook;

/** Stand-in for a Graph API response (Facebook is a sign-in service, not served here). */
public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() { return error; }
}
