// Stand-in for the ad SDK's rewarded video (an ad service, not rebuilt): a show plays through and
// verifies the request's reward.
package com.tapsdk.tapad;

import android.app.Activity;

public class TapRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd ad);

        void onAdClick(TapRewardVideoAd ad);

        void onAdClose(TapRewardVideoAd ad);

        void onVideoComplete(TapRewardVideoAd ad);

        void onVideoError(TapRewardVideoAd ad);

        void onRewardVerify(TapRewardVideoAd ad, boolean rewardVerify, int rewardAmount,
                            String rewardName, int code, String msg);

        void onSkippedVideo(TapRewardVideoAd ad);

        void onAdValidShow(TapRewardVideoAd ad);
    }

    private final AdRequest request;
    private RewardAdInteractionListener listener;

    TapRewardVideoAd(AdRequest request) {
        this.request = request;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Fires every callback in order within this call, unlike the real SDK, whose callbacks follow
     * actual video playback.
     */
    public void showRewardVideoAd(Activity activity) {
        listener.onAdShow(this);
        listener.onAdValidShow(this);
        listener.onVideoComplete(this);
        listener.onRewardVerify(this, true, request.rewardAmount, request.rewardName, 0, "");
        listener.onAdClose(this);
    }
}
