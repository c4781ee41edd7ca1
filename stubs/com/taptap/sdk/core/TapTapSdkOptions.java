// Stand-in for the TapTap SDK (not served by any registry here): the options that init() reads.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    final String clientId;
    final String clientToken;

    /**
     * The region is ignored in this stub, while the SDK uses it.
     */
    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }

    public void setScreenOrientation(int orientation) {}

    public void setEnableLog(boolean enable) {}
}
