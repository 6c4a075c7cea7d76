package com.mobvista.msdk.out;

import android.app.Activity;

import standin.AdScreen;

/** Stand-in for Mobvista's reward video handler (the SDK is not served here). */
public class MVRewardVideoHandler {
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;

    public MVRewardVideoHandler(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener l) { listener = l; }

    public void load() {
        AdScreen.loaded(new Runnable() {
            public void run() {
                if (!MobVistaSDKFactory.getMobVistaSDK().isInitialized()) {
                    if (listener != null) listener.onVideoLoadFail("not initialized");
                    return;
                }
                ready = true;
                if (listener != null) listener.onVideoLoadSuccess(unitId);
            }
        });
    }

    public boolean isReady() { return ready; }

    public void show(String rewardId) {
        if (!ready) {
            if (listener != null) listener.onShowFail("no video");
            return;
        }
        ready = false;
        if (listener != null) listener.onAdShow();
        AdScreen.show("mobvistaVideo", new Runnable() {
            // Always reports a completed view with a fixed reward here; the real SDK passes the
            // reward configured for the unit.
            public void run() { if (listener != null) listener.onAdClose(true, "reward", 1.0f); }
        }, new Runnable() {
            public void run() { if (listener != null) listener.onVideoAdClicked(unitId); }
        });
    }
}
