package com.smaato.soma.video;

import android.content.Context;

import com.smaato.soma.AdSettings;

import standin.AdScreen;

/** Stand-in for Smaato's video ad (the SDK is not served here). */
public class Video {
    private final AdSettings settings = new AdSettings();
    private VASTAdListener listener;
    private boolean playable;

    public Video(Context context) {}

    public AdSettings getAdSettings() { return settings; }

    public void setVastAdListener(VASTAdListener l) { listener = l; }

    /**
     * Positive publisher and adspace ids make a video playable here without any ad request; the
     * real SDK downloads one.
     */
    public void asyncLoadNewBanner() {
        AdScreen.loaded(new Runnable() {
            public void run() {
                playable = settings.getPublisherId() > 0 && settings.getAdspaceId() > 0;
                if (listener == null) return;
                if (playable) listener.onReadyToShow();
                else listener.onFailedToLoadAd();
            }
        });
    }

    public boolean isVideoPlayable() { return playable; }

    public void show() {
        if (!playable) return;
        playable = false;
        if (listener != null) listener.onWillShow();
        AdScreen.show("smaatoVideo", new Runnable() {
            public void run() { if (listener != null) listener.onWillClose(); }
        }, new Runnable() {
            public void run() { if (listener != null) listener.onWillOpenLandingPage(); }
        });
    }
}
