package com.parse;

/** Each Robolectric test starts a new application, which sets Parse up again. */
public final class ParseReset {
    private ParseReset() {}

    public static void afterTest() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // The eventually queue of a run without network callbacks has no notifier to leave.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
