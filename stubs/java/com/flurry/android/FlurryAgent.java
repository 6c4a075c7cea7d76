package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flurry analytics (not served here): it keeps the events it is given, in order,
 * each with its parameters, once a session was built with an API key.
 */
public class FlurryAgent {
    public static class Event {
        public final String name;
        public final Map<String, String> parameters;

        Event(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    private static String apiKey;
    private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static class Builder {
        private boolean logEnabled = true;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public void build(Context context, String key) {
            apiKey = key;
        }
    }

    public static void logEvent(String event) {
        logEvent(event, new HashMap<String, String>());
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        if (apiKey != null) events.add(new Event(event, new HashMap<>(parameters)));
    }

    /** The events kept so far. */
    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static String getApiKey() { return apiKey; }
}
