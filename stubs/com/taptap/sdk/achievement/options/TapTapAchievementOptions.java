// Stand-in for the TapTap SDK (not served by any registry here).
package com.taptap.sdk.achievement.options;

public class TapTapAchievementOptions {
    public TapTapAchievementOptions(boolean enableToast) {}
}
