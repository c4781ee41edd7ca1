// Stand-in for the TapTap SDK (not served by any registry here).
package com.taptap.sdk.achievement;

public class TapTapAchievementResult {
    private final String achievementId;

    TapTapAchievementResult(String achievementId) { this.achievementId = achievementId; }

    public String getAchievementId() { return achievementId; }
}
