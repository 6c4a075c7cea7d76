package com.facebook;

/** Stand-in for Facebook's access token (Facebook is a sign-in service, not served here). */
public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    /**
     * The token is kept only in memory here, whereas Facebook's SDK also caches it and broadcasts
     * the change.
     */
    public static void setCurrentAccessToken(AccessToken token) { current = token; }

    public String getToken() { return token; }

    public String getUserId() { return userId; }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccessToken && token.equals(((AccessToken) o).token) && userId.equals(((AccessToken) o).userId);
    }

    @Override
    public int hashCode() { return token.hashCode(); }
}
