/*
 * Keeps an in-memory set of cached placements: loadModuleToCache hands AdScreen.loaded a task that
 * adds one, or reports failure without a session; loadModule takes a cached placement out, shows
 * it through AdScreen, and recaches it under auto-cache.
 */
package com.apptracker.android.track;

import android.app.Activity;
import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;

import java.util.HashSet;
import java.util.Set;

import standin.AdScreen;

/** Stand-in for Leadbolt's static SDK (the SDK is not served here). */
public class AppTracker {
    public static final int ENABLE_AUTO_CACHE = 1;

    private static String apiKey;
    private static boolean autoCache;
    private static AppModuleListener listener;
    private static final Set<String> cached = new HashSet<>();

    public static void startSession(Context context, String key, int options) {
        apiKey = key;
        autoCache = (options & ENABLE_AUTO_CACHE) != 0;
    }

    public static void setModuleListener(AppModuleListener l) { listener = l; }

    public static void loadModuleToCache(Context context, final String placement) {
        AdScreen.loaded(new Runnable() {
            public void run() {
                if (apiKey == null) {
                    if (listener != null) listener.onModuleFailed(placement, "No session", true);
                    return;
                }
                cached.add(placement);
                if (listener != null) listener.onModuleCached(placement);
            }
        });
    }

    public static boolean isAdReady(String placement) { return cached.contains(placement); }

    public static void loadModule(Context context, final String placement) {
        if (!cached.remove(placement)) {
            if (listener != null) listener.onModuleFailed(placement, "Not cached", false);
            return;
        }
        final AppModuleListener l = listener;
        if (l != null) l.onModuleLoaded(placement);
        AdScreen.show("leadbolt", new Runnable() {
            public void run() { if (l != null) l.onModuleClosed(placement, false); }
        }, new Runnable() {
            public void run() { if (l != null) l.onModuleClicked(placement); }
        });
        if (autoCache) loadModuleToCache(context, placement);
    }
}
