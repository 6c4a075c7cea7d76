package com.mobvista.msdk.out;

/** Stand-in for Mobvista's reward video listener (the SDK is not served here). */
public interface RewardVideoListener {
    void onVideoLoadSuccess(String unitId);
    void onVideoLoadFail(String message);
    void onAdShow();
    void onAdClose(boolean isComplete, String rewardName, float rewardAmount);
    void onShowFail(String message);
    void onVideoAdClicked(String unitId);
}
