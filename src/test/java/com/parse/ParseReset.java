package com.parse;

/** Each Robolectric test starts a new application, which sets Parse up again. */
public final class ParseReset {
    private ParseReset() {}

    public static void afterTest() {
        Parse.destroy();
    }
}
