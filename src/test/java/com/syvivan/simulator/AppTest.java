/*
 * Base for the Robolectric tests that start MainActivity the way Device does and then drive it
 * from outside. reset() runs before each test and puts back the static state that outlives a test:
 * TapAuthGate's readiness flag, the answers the TapTap classes will give, the recorded unlocks and
 * the network. launch() must be called before the other helpers, because they read the activity,
 * cover and webView fields it fills. Each helper that acts then runs the main looper, so work the
 * app posted has finished before a test asserts.
 */
package com.syvivan.simulator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapLogin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Launches the app as the launcher does, online, with the TapTap stand-in at its defaults. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    AuthEntryView cover;
    WebView webView;

    @Before
    public void reset() throws Exception {
        // sdkReady is set with a null target, which works only for a static field, so it holds
        // across launches and is put back to false here before every test.
        Field sdkReady = TapAuthGate.class.getDeclaredField("sdkReady");
        sdkReady.setAccessible(true);
        sdkReady.set(null, false);
        TapTapSdk.failNextInit(0);
        TapTapLogin.logout();
        // player-a is the default openId; the achievement tests read it back in preference keys
        // such as done:player-a:<id>.
        TapTapLogin.answerNext(TapTapLogin.Answer.SIGN_IN, "player-a");
        // 9002 is the compliance answer the cover shows as a cancelled check, so a bare launch()
        // stays on the cover until a test calls login with another code.
        TapTapCompliance.answer(9002);
        TapTapAchievement.answer(TapTapAchievement.Answer.UNLOCK);
        // sent() returns the live list, so clearing it empties the record of unlocks left by an
        // earlier test.
        TapTapAchievement.sent().clear();
        Device.online(true);
    }

    @After
    public void close() {
        // controller is null when a test never launched, and the activity is already destroyed
        // when the test ended with its own pause().stop().destroy(); destroying it twice would
        // fail.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * The fields are read in order: cover and webView come from the started activity, then idle()
     * runs the work queued during start so the first status and scripts are in place.
     */
    void launch() throws Exception {
        controller = Device.launch();
        activity = controller.get();
        cover = Device.cover(activity);
        webView = Device.webView(activity);
        idle();
    }

    /** Consents and logs in; with code 500 from the stand-in's compliance check, play is allowed. */
    void login(int compliance) {
        // The answer is set before the click, so the compliance result that the click leads to
        // carries this code, for example 500 for play or 9002 for a cancelled check.
        TapTapCompliance.answer(compliance);
        cover.consent.setChecked(true);
        cover.login.performClick();
        idle();
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /**
     * idleFor moves the looper clock and runs the delayed tasks that fall due on the way, so
     * after(29) followed by after(1) reaches a task posted 30 seconds ahead.
     */
    static void after(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    String status() { return cover.status.getText().toString(); }

    /**
     * The shadow keeps only the latest evaluateJavascript call, so any script sent before it can
     * no longer be seen.
     */
    String lastScript() { return shadowOf(webView).getLastEvaluatedJavascript(); }

    /** The page's answer to the last script. */
    void answerScript() {
        // "null" is the JSON value a script that returns nothing reports, which is what the app
        // waits for before its next step.
        ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue("null");
        idle();
    }

    /**
     * The method is matched by name only, so the first declared overload wins and args must fit
     * its parameters. The call goes straight to the Java object rather than through a page, and
     * idle() then runs whatever it posted.
     */
    Object js(String name, String method, Object... args) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(name);
        for (Method candidate : target.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                Object result = candidate.invoke(target, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The text view or button below view that shows text. */
    static TextView labelled(View view, String text) {
        // Searches depth first and returns the first exact match, or null. A Button is a TextView,
        // so buttons match too.
        if (view instanceof TextView label && text.equals(label.getText().toString())) return label;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = labelled(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
