/*
 * Achievement ids reported as a JSON array are stored in a per-account pending set in
 * SharedPreferences. Each pending id is sent with TapTapAchievement.unlock and stays pending until
 * a success callback with the completed code confirms it for the same account. SDK callbacks are
 * posted to the main-looper handler before they touch the in-memory maps. setActive(true) must run
 * first to bind the logged-in openId and register the callback, since report and flush do nothing
 * while inactive. While ids remain pending, a retry reruns flush every 30 seconds, and dispose
 * stops all of this permanently.
 */
package com.syvivan.simulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

final class TapAchievementBridge {
  private static final String PREFS = "tap-achievements-v1";
  private static final String PENDING = "pending:";
  private static final String DONE = "done:";
  private static final int COMPLETED_CODE = 70001;
  /**
   * Delay between flush attempts while ids remain pending.
   */
  private static final long RETRY_MS = 30_000L;
  /**
   * An unlock with no answer for at least this long counts as lost and is sent again.
   */
  private static final long FLIGHT_MS = 60_000L;

  private final SharedPreferences prefs;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Maps an id to the openId that sent it, so a reply arriving after an account switch is not
   * credited to the new account.
   */
  private final Map<String, String> inFlight = new HashMap<>();
  private final Map<String, Long> sentAt = new HashMap<>();
  /**
   * One shared Runnable instance lets removeCallbacks cancel exactly the queued retry.
   */
  private final Runnable retry = this::flush;
  private final TapAchievementCallback callback = new TapAchievementCallback() {
    @Override public void onAchievementSuccess(int code, TapTapAchievementResult result) {
      // Only this result code marks an achievement as confirmed.
      if (code == COMPLETED_CODE && result != null) {
        handler.post(() -> complete(result.getAchievementId()));
      }
    }

    @Override public void onAchievementFailure(String id, int code, String message) {
      // Clearing the in-flight entry lets the next flush send the id again, and schedule re-arms
      // the timer.
      handler.post(() -> {
        if (disposed) return;
        inFlight.remove(id);
        sentAt.remove(id);
        Log.w("TapAchievements", "Report failed: " + id + " code=" + code);
        schedule();
      });
    }
  };

  private String account = "";
  private boolean registered;
  private boolean disposed;
  private boolean active;

  TapAchievementBridge(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private boolean valid(String id) {
    // Accepts achievement1 through achievement15; achievement0 and achievement16 are rejected.
    return id != null && id.matches("achievement([1-9]|1[0-5])");
  }

  private Set<String> pending() {
    // Copied because the set returned by getStringSet must not be modified in place.
    return new HashSet<>(prefs.getStringSet(PENDING + account, new HashSet<>()));
  }

  void setActive(boolean value) {
    if (disposed) return;
    active = value;
    // Any queued retry is cancelled on both activation and deactivation; deactivating leaves none.
    handler.removeCallbacks(retry);
    if (value) {
      TapTapAccount tap = TapTapLogin.getCurrentTapAccount();
      if (tap == null || tap.getOpenId() == null) {
        active = false;
        return;
      }
      String next = tap.getOpenId();
      // Pending and done keys are per account, so only the in-memory tracking of the previous
      // account is dropped.
      if (!next.equals(account)) {
        account = next;
        inFlight.clear();
        sentAt.clear();
      }
      if (!registered) {
        TapTapAchievement.registerCallback(callback);
        registered = true;
      }
      flush();
    }
  }

  void report(String raw) {
    // Input over 2048 characters is ignored; malformed JSON is logged below and changes nothing.
    if (disposed || !active || account.isEmpty() || raw == null || raw.length() > 2048) return;
    try {
      JSONArray array = new JSONArray(raw);
      Set<String> next = pending();
      for (int i = 0; i < array.length(); i++) {
        String id = array.optString(i, "");
        // Ids already marked done for this account are not queued again.
        if (valid(id) && !prefs.getBoolean(DONE + account + ":" + id, false)) {
          next.add(id);
        }
      }
      prefs.edit().putStringSet(PENDING + account, next).apply();
      flush();
    } catch (JSONException error) {
      Log.w("TapAchievements", "Invalid achievement list", error);
    }
  }

  private void complete(String id) {
    if (disposed || !valid(id)) return;
    String owner = inFlight.remove(id);
    sentAt.remove(id);
    TapTapAccount tap = TapTapLogin.getCurrentTapAccount();
    // If the sender, the bridge account and the SDK login differ, the id stays pending and the
    // next flush resends it.
    if (owner == null || !owner.equals(account) || tap == null || !owner.equals(tap.getOpenId())) return;
    Set<String> next = pending();
    next.remove(id);
    prefs.edit().putBoolean(DONE + owner + ":" + id, true)
        .putStringSet(PENDING + owner, next)
        .apply();
  }

  private void schedule() {
    handler.removeCallbacks(retry);
    // No timer is kept when nothing is pending.
    if (!active || disposed || account.isEmpty() || pending().isEmpty()) return;
    handler.postDelayed(retry, RETRY_MS);
  }

  private void flush() {
    if (!active || disposed || account.isEmpty()) return;
    TapTapAccount tap = TapTapLogin.getCurrentTapAccount();
    // Skips sending if the SDK login changed since setActive bound the account.
    if (tap == null || !account.equals(tap.getOpenId())) return;
    for (String id : pending()) {
      // Requests without an answer for too long are sent again.
      if (inFlight.containsKey(id)
          && SystemClock.elapsedRealtime() - sentAt.getOrDefault(id, 0L) >= FLIGHT_MS) {
        inFlight.remove(id);
        sentAt.remove(id);
      }
      if (!valid(id) || inFlight.containsKey(id)) continue;
      inFlight.put(id, account);
      sentAt.put(id, SystemClock.elapsedRealtime());
      try {
        TapTapAchievement.unlock(id);
      } catch (RuntimeException error) {
        // A throwing unlock leaves the id untracked, so the scheduled retry sends it again.
        inFlight.remove(id);
        sentAt.remove(id);
        Log.w("TapAchievements", "Report deferred: " + id, error);
      }
    }
    schedule();
  }

  void dispose() {
    disposed = true;
    active = false;
    // A null token removes every queued callback and message, including posted SDK replies.
    handler.removeCallbacksAndMessages(null);
    if (registered) TapTapAchievement.unregisterCallback(callback);
    inFlight.clear();
    sentAt.clear();
  }
}
