package com.manage.managesdk.model;

import java.io.Serializable;

/** Stand-in for the Manage SDK's interstitial ad, handed to its ad screen (the SDK is not served here). */
public class InterstitialAdActivityEntity implements Serializable {
    private final String html;
    private final int width;
    private final int height;
    private final int orientation;
    private final String winUrl;
    private final String clickUrl;
    private final String appStoreUrl;
    private final String externalArguments;
    private final String controllerId;

    public InterstitialAdActivityEntity(String html, int width, int height, int orientation, String winUrl,
            String clickUrl, String appStoreUrl, String externalArguments, String controllerId) {
        this.html = html;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.winUrl = winUrl;
        this.clickUrl = clickUrl;
        this.appStoreUrl = appStoreUrl;
        this.externalArguments = externalArguments;
        this.controllerId = controllerId;
    }

    public String getHtml() { return html; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getOrientation() { return orientation; }
    public String getWinUrl() { return winUrl; }
    public String getClickUrl() { return clickUrl; }
    public String getAppStoreUrl() { return appStoreUrl; }
    public String getExternalArguments() { return externalArguments; }
    public String getControllerId() { return controllerId; }
}
