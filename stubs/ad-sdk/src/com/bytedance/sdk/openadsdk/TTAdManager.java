// STAND-IN for the ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// classes and members the app calls. Ads "load" and "show" as a plain view over the screen, and
// report their callbacks as the SDK would; no ad network is involved.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
