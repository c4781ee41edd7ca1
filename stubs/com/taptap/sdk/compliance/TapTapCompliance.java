// Stand-in for the TapTap SDK (not served by any registry here). It cannot verify anyone, so
// startup answers 9002 (real-name not completed) unless a test's own call sets another code.
package com.taptap.sdk.compliance;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TapTapCompliance {
    private static final List<TapTapComplianceCallback> callbacks = new ArrayList<>();
    private static int answer = 9002;

    private TapTapCompliance() {}

    /** A test's own call: the code that startup answers. */
    public static void answer(int code) { answer = code; }

    public static void registerComplianceCallback(TapTapComplianceCallback callback) { callbacks.add(callback); }

    public static void unregisterComplianceCallback(TapTapComplianceCallback callback) { callbacks.remove(callback); }

    public static void startup(Activity activity, String openId) { report(answer); }

    /** Sends a result to every registered callback, as the service does when play time or a check changes. */
    public static void report(int code) {
        for (TapTapComplianceCallback callback : new ArrayList<>(callbacks)) {
            callback.onComplianceResult(code, Collections.emptyMap());
        }
    }
}
