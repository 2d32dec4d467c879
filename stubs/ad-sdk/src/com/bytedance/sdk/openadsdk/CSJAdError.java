// STAND-IN for the ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// classes and members the app calls. Ads "load" and "show" as a plain view over the screen, and
// report their callbacks as the SDK would; no ad network is involved.
package com.bytedance.sdk.openadsdk;

public final class CSJAdError {
    private final int code;
    private final String msg;

    CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
