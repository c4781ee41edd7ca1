// Stand-in for the TapTap SDK (not served by any registry here): unlock(id) answers 70001 for
// that id while an account is signed in, else a failure; a test's own call may make it answer
// failure or nothing. Every unlock it is sent is kept in sent().
package com.taptap.sdk.achievement;

import com.taptap.sdk.login.TapTapLogin;

import java.util.ArrayList;
import java.util.List;

public final class TapTapAchievement {
    public enum Answer { UNLOCK, FAIL, NONE }

    private static final List<TapAchievementCallback> callbacks = new ArrayList<>();
    private static final List<String> sent = new ArrayList<>();
    private static Answer answer = Answer.UNLOCK;

    private TapTapAchievement() {}

    /** A test's own call: how unlocks answer from now on. */
    public static void answer(Answer value) { answer = value; }

    /** The ids that unlock() was sent, in order. */
    public static List<String> sent() { return sent; }

    public static void registerCallback(TapAchievementCallback callback) { callbacks.add(callback); }

    public static void unregisterCallback(TapAchievementCallback callback) { callbacks.remove(callback); }

    public static void unlock(String id) {
        sent.add(id);
        if (answer == Answer.NONE) return;
        boolean unlocked = answer == Answer.UNLOCK && TapTapLogin.getCurrentTapAccount() != null;
        for (TapAchievementCallback callback : new ArrayList<>(callbacks)) {
            if (unlocked) callback.onAchievementSuccess(70001, new TapTapAchievementResult(id));
            else callback.onAchievementFailure(id, 80000, "achievement not unlocked");
        }
    }
}
