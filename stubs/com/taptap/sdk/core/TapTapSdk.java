// Stand-in for the TapTap SDK (not served by any registry here): init succeeds when the client id
// and token are not blank and answers every registered callback.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

public final class TapTapSdk {
    private static final List<TapInitCallback> callbacks = new ArrayList<>();
    private static int failNextInit;

    private TapTapSdk() {}

    /** A test's own call: the next init fails with this code (0: it answers as usual). */
    public static void failNextInit(int code) { failNextInit = code; }

    public static void addInitCallback(TapInitCallback callback) { callbacks.add(callback); }

    public static void removeInitCallback(TapInitCallback callback) { callbacks.remove(callback); }

    /**
     * Context and the compliance and achievement options are ignored in this stub, while the SDK
     * uses them to start those modules.
     */
    public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions compliance,
                            TapTapAchievementOptions achievement) {
        int code = failNextInit;
        failNextInit = 0;
        if (code == 0 && (blank(options.clientId) || blank(options.clientToken))) code = 400;
        for (TapInitCallback callback : new ArrayList<>(callbacks)) {
            if (code == 0) callback.onInitSuccess();
            else callback.onInitFail(code, "client id or token rejected");
        }
    }

    private static boolean blank(String value) { return value == null || value.trim().isEmpty(); }
}
