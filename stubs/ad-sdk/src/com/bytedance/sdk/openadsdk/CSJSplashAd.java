// STAND-IN for the ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// classes and members the app calls. Ads "load" and "show" as a plain view over the screen, and
// report their callbacks as the SDK would; no ad network is involved.
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;
import android.widget.TextView;

public final class CSJSplashAd {
    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    private SplashAdListener listener;

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    /** Shows the splash in the container until its countdown ends. */
    public void showSplashView(ViewGroup container) {
        TextView view = AdView.show(container, "开屏广告");
        if (listener != null) listener.onSplashAdShow(this);
        // onSplashAdClick is never called here, although the ad SDK reports a tap on the splash
        // through it.
        TTAdSdk.main.postDelayed(() -> {
            AdView.remove(view);
            if (listener != null) listener.onSplashAdClose(this, 3); // 3: the countdown ended
        }, AdView.DURATION_MS);
    }
}
