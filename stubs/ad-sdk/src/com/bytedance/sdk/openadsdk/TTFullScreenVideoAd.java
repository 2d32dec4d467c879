// STAND-IN for the ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// classes and members the app calls. Ads "load" and "show" as a plain view over the screen, and
// report their callbacks as the SDK would; no ad network is involved.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.widget.TextView;

public final class TTFullScreenVideoAd {
    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private FullScreenVideoAdInteractionListener listener;

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Plays the video to its end, then closes. */
    public void showFullScreenVideoAd(Activity activity) {
        // Taps on this view do nothing here, whereas the ad SDK reports them through
        // onAdVideoBarClick.
        TextView view = AdView.show(activity, "插屏广告");
        if (listener != null) listener.onAdShow();
        TTAdSdk.main.postDelayed(() -> {
            AdView.remove(view);
            if (listener == null) return;
            listener.onVideoComplete();
            listener.onAdClose();
        }, AdView.DURATION_MS);
    }
}
