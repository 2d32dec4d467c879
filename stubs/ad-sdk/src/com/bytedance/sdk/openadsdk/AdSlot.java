// STAND-IN for the ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// classes and members the app calls. Ads "load" and "show" as a plain view over the screen, and
// report their callbacks as the SDK would; no ad network is involved.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    private final String codeId;

    private AdSlot(String codeId) {
        this.codeId = codeId;
    }

    public String getCodeId() {
        return codeId;
    }

    public static final class Builder {
        private String codeId;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(codeId);
        }
    }
}
