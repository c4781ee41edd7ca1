// Stand-in for the TapTap SDK (not served by any registry here): a login signs in one stand-in
// account until logout(); a test's own call may make the next login fail, cancel or not answer,
// or sign in another open id.
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

public final class TapTapLogin {
    public enum Answer { SIGN_IN, FAIL, CANCEL, NONE }

    private static Answer next = Answer.SIGN_IN;
    private static String openId = "stand-in-player";
    private static TapTapAccount current;

    private TapTapLogin() {}

    /** A test's own call: how the next login answers, and the open id that logins sign in. */
    public static void answerNext(Answer answer, String nextOpenId) {
        next = answer;
        openId = nextOpenId;
    }

    /**
     * Answers at once and ignores the activity and scopes, while the SDK opens TapTap
     * authorization on that activity and asks for those scopes.
     */
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        Answer answer = next;
        next = Answer.SIGN_IN;
        switch (answer) {
            case FAIL -> callback.onFail(new TapTapException("login failed"));
            case CANCEL -> callback.onCancel();
            case NONE -> {}
            default -> {
                current = new TapTapAccount(openId);
                callback.onSuccess(current);
            }
        }
    }

    public static TapTapAccount getCurrentTapAccount() { return current; }

    public static void logout() { current = null; }
}
