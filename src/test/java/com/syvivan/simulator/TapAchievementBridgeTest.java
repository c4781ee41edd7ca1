/*
 * Tests how AndroidHost.reportAchievements turns a JSON array of ids from the page into
 * TapTapAchievement.unlock calls. The app keeps per-account state in the tap-achievements-v1
 * preferences: done:<openId>:<id> for confirmed unlocks and pending:<openId> for ids still
 * waiting. TapTapAchievement records each unlock in sent() and answers as answer(...) was last
 * set, so the tests count sends and move the clock to check when unsent ids are retried.
 */
package com.syvivan.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TapAchievementBridgeTest extends AppTest {
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("tap-achievements-v1", Context.MODE_PRIVATE);
    }

    private void report(String snapshot) throws Exception {
        js("AndroidHost", "reportAchievements", snapshot);
    }

    @Test
    public void reportedAchievementsAreUnlockedAndConfirmedPerAccount() throws Exception {
        launch();
        login(500);
        // Of five ids only achievement3 and achievement15 are sent; achievement0, achievement16
        // and trophy are dropped before any unlock.
        report("[\"achievement3\", \"achievement15\", \"achievement16\", \"achievement0\", \"trophy\"]");
        assertEquals(Set.of("achievement3", "achievement15"), Set.copyOf(TapTapAchievement.sent()));
        assertTrue(prefs().getBoolean("done:player-a:achievement3", false));
        // The default Set.of("x") is not empty, so the check passes only if the pending key exists
        // and was emptied once both answers came back.
        assertTrue(prefs().getStringSet("pending:player-a", Set.of("x")).isEmpty());

        // An id already marked done is not sent again, so the count stays at 2.
        report("[\"achievement3\"]");
        assertEquals(2, TapTapAchievement.sent().size());
    }

    @Test
    public void failedUnlocksAreRetriedAfter30Seconds() throws Exception {
        launch();
        login(500);
        // With FAIL every unlock gets a failure answer. The retry falls at 30 seconds: after 29
        // the count is still 1 and one more second makes it 2. Once confirmed, the next 60 seconds
        // send nothing.
        TapTapAchievement.answer(TapTapAchievement.Answer.FAIL);
        report("[\"achievement5\"]");
        assertEquals(List.of("achievement5"), TapTapAchievement.sent());
        after(29);
        assertEquals(1, TapTapAchievement.sent().size());
        TapTapAchievement.answer(TapTapAchievement.Answer.UNLOCK);
        after(1);
        assertEquals(2, TapTapAchievement.sent().size());
        assertTrue(prefs().getBoolean("done:player-a:achievement5", false));
        after(60);
        assertEquals(2, TapTapAchievement.sent().size());
    }

    @Test
    public void unansweredUnlocksAreResentAfter60SecondsOrForAnotherAccount() throws Exception {
        launch();
        login(500);
        // With NONE no answer ever comes; 30 seconds brings no resend, and the resend comes at 60
        // seconds.
        TapTapAchievement.answer(TapTapAchievement.Answer.NONE);
        report("[\"achievement7\"]");
        after(30);
        assertEquals(1, TapTapAchievement.sent().size());
        after(30);
        assertEquals(2, TapTapAchievement.sent().size());

        // Code 1001 ends the session, and player-b's login sends nothing because the pending id
        // belongs to player-a. Signing player-a in again resends it, for a count of 3, and it
        // stays pending since NONE still gives no answer.
        TapTapCompliance.report(1001);
        idle();
        TapTapLogin.answerNext(TapTapLogin.Answer.SIGN_IN, "player-b");
        login(500);
        assertEquals(2, TapTapAchievement.sent().size());
        TapTapCompliance.report(1001);
        idle();
        TapTapLogin.answerNext(TapTapLogin.Answer.SIGN_IN, "player-a");
        login(500);
        assertEquals(3, TapTapAchievement.sent().size());
        assertEquals(Set.of("achievement7"), prefs().getStringSet("pending:player-a", Set.of()));
    }

    @Test
    public void nothingIsSentWhileInactive() throws Exception {
        // Reports are made before login, while paused and after destroy. Nothing is sent even
        // after resume, so a report made while inactive is dropped, not kept for later.
        launch();
        report("[\"achievement1\"]");
        login(500);
        controller.pause();
        report("[\"achievement2\"]");
        controller.resume();
        idle();
        controller.pause().stop().destroy();
        report("[\"achievement4\"]");
        assertEquals(List.of(), TapTapAchievement.sent());
    }
}
