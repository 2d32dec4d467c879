// STAND-IN for the ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// classes and members the app calls. Ads "load" and "show" as a plain view over the screen, and
// report their callbacks as the SDK would; no ad network is involved.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {
    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    static TTAdConfig config;
    static boolean started;
    static final Handler main = new Handler(Looper.getMainLooper());

    private TTAdSdk() {}

    public static void init(Context context, TTAdConfig config) {
        TTAdSdk.config = config;
    }

    /** Starts the SDK after init; answers on the main thread. */
    public static void start(Callback callback) {
        main.post(() -> {
            if (config == null || config.appId == null || config.appId.isEmpty()) {
                callback.fail(4000, "SDK未初始化");
            } else {
                started = true;
                callback.success();
            }
        });
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
