package com.dravilix.version1Ads;

/**
 * What an advertiser reports back to while its ad is on screen.
 */
public interface AdListener {
    void adComplete();
    void adClickedOut();
    int getRequestCode();
}
