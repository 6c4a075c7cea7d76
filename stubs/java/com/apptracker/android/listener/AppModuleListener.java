package com.apptracker.android.listener;

/** Stand-in for Leadbolt's module listener (the SDK is not served here). */
public interface AppModuleListener {
    void onModuleLoaded(String placement);
    void onModuleFailed(String placement, String error, boolean cached);
    void onModuleCached(String placement);
    void onModuleClosed(String placement, boolean cached);
    void onModuleClicked(String placement);
}
