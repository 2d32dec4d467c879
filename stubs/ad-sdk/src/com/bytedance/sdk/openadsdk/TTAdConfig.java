// STAND-IN for the ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// classes and members the app calls. Ads "load" and "show" as a plain view over the screen, and
// report their callbacks as the SDK would; no ad network is involved.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    final String appId;
    final String appName;

    private TTAdConfig(String appId, String appName) {
        this.appId = appId;
        this.appName = appName;
    }

    public static final class Builder {
        private String appId;
        private String appName;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(appId, appName);
        }
    }
}
