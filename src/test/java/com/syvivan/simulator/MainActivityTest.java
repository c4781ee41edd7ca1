/*
 * Checks MainActivity's host side through AppTest. It covers the WebView settings and inset
 * margins, the rule that only https localhost loads, the back and exit paths that flush the game
 * before finishing, the AndroidHost and WebViewDiagnostics interfaces, and when setActive(true) or
 * setActive(false) is sent. Robolectric runs no page script, so the tests read the last evaluated
 * script and answer its callback by hand to let the app take its next step.
 */
package com.syvivan.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {
    /**
     * Both back-before-play and the exit dialog send exactly this script, and the activity
     * finishes only once its callback answers.
     */
    private static final String FLUSH = "window.AndroidGameRuntime&&AndroidGameRuntime.flush();";

    @Test
    public void startLocksDownTheWebViewBehindTheCover() throws Exception {
        launch();
        assertNotNull(activity.getBridge());
        WebSettings settings = webView.getSettings();
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        // Neither bar uses the light appearance.
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), webView);
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
        // Before login the WebView is hidden behind the visible cover, while the page has already
        // been loaded from the localhost origin.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        // System bars give top 24 and bottom 48, and the keyboard gives bottom 900. The margins
        // come out at top 24 and bottom 900, so the keyboard's inset takes the place of the bars'
        // 48 at the bottom.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                .build();
        ViewCompat.dispatchApplyWindowInsets(webView, insets);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(24, margins.topMargin);
        assertEquals(900, margins.bottomMargin);
    }

    @Test
    public void onlyLocalhostLoads() throws Exception {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the WebView is kept from loading. Another host and plain http on localhost
        // are both refused, while https localhost loads. Both overloads are checked, the request
        // form and the deprecated String form.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/next.html")));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/"));

        // Any other host gets a 403 with an empty body, since read() returns -1 at once. The
        // localhost root is served with status 200 and an HTML page.
        WebResourceResponse refused = client.shouldInterceptRequest(webView, request("https://cdn.example.com/a.js"));
        assertEquals(403, refused.getStatusCode());
        assertEquals("Offline only", refused.getReasonPhrase());
        assertEquals(-1, refused.getData().read());
        WebResourceResponse local = client.shouldInterceptRequest(webView, request("https://localhost/"));
        assertEquals(200, local.getStatusCode());
        assertTrue(new String(local.getData().readAllBytes()).contains("<head>"));
    }

    @Test
    public void backBeforePlayFlushesThenFinishes() throws Exception {
        launch();
        // Before play, back only sends the flush script; the activity is not finishing until that
        // script's callback is answered.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(FLUSH, lastScript());
        assertFalse(activity.isFinishing());
        answerScript();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringPlayGoesToTheGame() throws Exception {
        launch();
        login(500);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // During play, back goes to the page: the game's own handler if it defines one, or else
        // the host's exit dialog.
        assertEquals("if(window.androidGameBack)androidGameBack();else if(window.AndroidHost)AndroidHost.confirmExit();", lastScript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitDialogKeepsPlayingOrFlushesThenFinishes() throws Exception {
        launch();
        login(500);
        // A second confirmExit while the dialog is showing opens no new dialog; one dialog is
        // shown in total.
        js("AndroidHost", "confirmExit");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        js("AndroidHost", "confirmExit");
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The negative button closes the dialog and play goes on.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        js("AndroidHost", "confirmExit");
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("退出", second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runOneTask runs just the first queued task, which evaluates the flush script. The later
        // idle() drains the queue and the activity still is not finishing, so the finish waits for
        // the callback, not for time or queued work.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(FLUSH, lastScript());
        ValueCallback<String> flushed = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        idle();
        assertFalse(activity.isFinishing());
        // isFinishing is true right after the callback with no idle, so finish() is called inside
        // the callback.
        flushed.onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hostAnswersTheGame() throws Exception {
        launch();
        // The first page loads during super.onCreate and must already see the host.
        assertNotNull(((ShadowPageWebView) shadowOf(webView)).pageHost);
        // false before login and true after compliance answers 500.
        assertEquals(false, js("AndroidHost", "isPlayAllowed"));
        login(500);
        assertEquals(true, js("AndroidHost", "isPlayAllowed"));
        js("AndroidHost", "ready");
        // ready() during play sends setActive(true) and then the tap-achievements-sync event in
        // one script.
        assertEquals("window.AndroidGameRuntime&&AndroidGameRuntime.setActive(true);window.dispatchEvent(new Event('tap-achievements-sync'));", lastScript());

        JSONObject diagnostics = new JSONObject((String) js("WebViewDiagnostics", "read"));
        assertEquals("com.google.android.webview", diagnostics.getString("provider"));
        assertEquals("120.0.6099.230", diagnostics.getString("versionName"));
        assertEquals(35, diagnostics.getInt("sdk"));
        assertTrue(diagnostics.has("android"));
        assertTrue(diagnostics.has("model"));
    }

    @Test
    public void gameIsActiveOnlyWhileResumedFocusedAndAllowed() throws Exception {
        launch();
        // After launch, play is not yet allowed, so the start ends with setActive(false).
        assertEquals("window.AndroidGameRuntime&&AndroidGameRuntime.setActive(false);", lastScript());
        login(500);
        assertTrue(lastScript().contains("setActive(true)"));
        assertTrue(lastScript().contains("tap-achievements-sync"));
        // Play also resumes the WebView.
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        answerScript();
        assertFalse(shadowOf(webView).wasOnPauseCalled());

        // Losing focus sends setActive(false) and regaining it sends setActive(true), so being
        // resumed and allowed is not enough without focus.
        activity.onWindowFocusChanged(false);
        assertEquals("window.AndroidGameRuntime&&AndroidGameRuntime.setActive(false);", lastScript());
        activity.onWindowFocusChanged(true);
        assertTrue(lastScript().contains("setActive(true)"));

        // On pause, setActive(false) is sent first and WebView.onPause runs only after its
        // callback, so the page hears it is inactive before it is paused.
        controller.pause();
        assertEquals("window.AndroidGameRuntime&&AndroidGameRuntime.setActive(false);", lastScript());
        assertFalse(shadowOf(webView).wasOnPauseCalled());
        answerScript();
        assertTrue(shadowOf(webView).wasOnPauseCalled());

        controller.stop().destroy();
        // After destroy, isPlayAllowed reads false again.
        assertEquals(false, js("AndroidHost", "isPlayAllowed"));
    }

    /**
     * A GET main-frame request with no redirect, gesture or headers; only the URL changes between
     * calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
