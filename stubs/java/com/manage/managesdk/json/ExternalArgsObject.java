package com.manage.managesdk.json;

/** Stand-in for the Manage SDK's external arguments of an ad (the SDK is not served here). */
public class ExternalArgsObject {
    private final boolean externalBrowser;

    public ExternalArgsObject(boolean externalBrowser) {
        this.externalBrowser = externalBrowser;
    }

    /** True when the ad's links open in the device's browser rather than the SDK's. */
    public boolean getExternalBrowser() { return externalBrowser; }
}
