// STAND-IN for the ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// classes and members the app calls. Ads "load" and "show" as a plain view over the screen, and
// report their callbacks as the SDK would; no ad network is involved.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public final class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    private RewardAdInteractionListener listener;

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Plays the video to its end, verifies the reward, then closes; a tap before the end skips it unrewarded. */
    public void showRewardVideoAd(Activity activity) {
        TextView view = AdView.show(activity, "激励视频广告");
        if (listener != null) listener.onAdShow();
        Runnable end = () -> {
            AdView.remove(view);
            if (listener == null) return;
            listener.onVideoComplete();
            // The reward amount and name are fixed here. The ad SDK passes the values configured
            // for the ad slot.
            listener.onRewardVerify(true, 1, "reward", 0, null);
            listener.onRewardArrived(true, 0, new Bundle());
            listener.onAdClose();
        };
        view.setOnClickListener(v -> {
            TTAdSdk.main.removeCallbacks(end);
            AdView.remove(view);
            if (listener == null) return;
            listener.onSkippedVideo();
            listener.onAdClose();
        });
        TTAdSdk.main.postDelayed(end, AdView.DURATION_MS);
    }
}
