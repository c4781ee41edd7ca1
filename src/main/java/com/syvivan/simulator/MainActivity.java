package com.syvivan.simulator;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private TapAchievementBridge achievements;
    private TapAuthGate auth;
    private AlertDialog exitDialog;
    private boolean resumed = false;

    /**
     * Returns null until Capacitor has created its bridge, so every caller checks for null.
     */
    private WebView game() {
        if (bridge == null) return null;
        return bridge.getWebView();
    }

    private boolean local(Uri uri) {
        return "https".equals(uri.getScheme()) && "localhost".equals(uri.getHost());
    }

    @Override
    protected void load() {
        // The interfaces are added before super.load() so they exist when the first page loads.
        // WebView exposes new interfaces only from the next page load.
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        // Exposed to page scripts as window.WebViewDiagnostics and window.AndroidHost. Both are
        // skipped if the layout has no webview view.
        if (webView != null) webView.addJavascriptInterface(new WebViewDiagnostics(), "WebViewDiagnostics");
        if (webView != null) webView.addJavascriptInterface(new Host(), "AndroidHost");
        super.load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = game();
        // Without a WebView none of the setup below runs, so auth and achievements stay null,
        // which the null checks in the other methods allow for.
        if (webView == null) return;
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.rgb(17, 23, 28));
        getWindow().setNavigationBarColor(Color.rgb(17, 23, 28));
        WindowCompat.getInsetsController(getWindow(), webView).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), webView).setAppearanceLightNavigationBars(false);
        webView.setBackgroundColor(Color.rgb(17, 23, 28));
        // File and content URLs are refused, and insecure subresources are never mixed into the
        // secure page.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets game audio start without a tap first.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Only the bundled https://localhost content may load; everything else is refused.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so non-local links are dropped rather
                // than opened elsewhere.
                return !local(request.getUrl());
            }
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !local(Uri.parse(url));
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (!local(request.getUrl())) {
                    // Non-local requests get an empty 403 response; local ones fall through to
                    // Capacitor's own asset handling.
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Offline only", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
        ViewCompat.setOnApplyWindowInsetsListener(webView, (target, rawInsets) -> {
            Insets insets = rawInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = rawInsets.getInsets(WindowInsetsCompat.Type.ime());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
            // The keyboard inset replaces the navigation bar when larger. For example, a 48px bar
            // and a 900px keyboard give a 900px bottom margin.
            int bottom = Math.max(insets.bottom, keyboard.bottom);
            // Layout params are only reset when a margin actually changes, so repeated identical
            // insets cause no extra layout pass.
            if (params.leftMargin != insets.left || params.topMargin != insets.top || params.rightMargin != insets.right || params.bottomMargin != bottom) {
                params.setMargins(insets.left, insets.top, insets.right, bottom);
                target.setLayoutParams(params);
            }
            // Consuming the insets stops them from being applied again inside the WebView, which
            // is already offset by margins.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests a first inset pass so the margins are set before any inset change occurs.
        ViewCompat.requestApplyInsets(webView);
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Before play is allowed, Back exits after a flush. Afterwards the page
                    // decides: its androidGameBack handler runs if defined, otherwise the native
                    // exit dialog opens.
                    if (auth == null || !auth.allowed()) {
                        exitSafely();
                        return;
                    }
                    WebView view = game();
                    if (view != null) view.evaluateJavascript("if(window.androidGameBack)androidGameBack();else if(window.AndroidHost)AndroidHost.confirmExit();", null);
                }
            }
        );
        achievements = new TapAchievementBridge(this);
        auth = new TapAuthGate(this);
        authChanged();
    }

    /**
     * Package-visible so other classes can re-apply visibility and activity. INVISIBLE, unlike
     * GONE, keeps the WebView laid out at full size while hidden.
     */
    void authChanged() {
        WebView view = game();
        if (view != null) view.setVisibility(auth != null && auth.allowed() ? View.VISIBLE : View.INVISIBLE);
        active(resumed && hasWindowFocus());
    }

    /**
     * finish() runs only in the evaluateJavascript callback, after the page's flush script has
     * returned.
     */
    void exitSafely() {
        WebView view = game();
        if (view != null) view.evaluateJavascript("window.AndroidGameRuntime&&AndroidGameRuntime.flush();", value -> finish());
        else finish();
    }

    /**
     * The wanted flag is re-checked against resumed, focus and auth, so active(true) can still
     * yield false. The WebView is resumed only when active. It is paused only in the script
     * callback when not resumed, so the page hears setActive(false) before pausing. Losing focus
     * while resumed marks the page inactive but leaves the WebView running. Being active also
     * fires tap-achievements-sync.
     */
    private void active(boolean wanted) {
        WebView view = game();
        if (view == null) return;
        boolean active = wanted && resumed && hasWindowFocus() && auth != null && auth.allowed();
        if (achievements != null) achievements.setActive(active);
        if (active) view.onResume();
        view.evaluateJavascript("window.AndroidGameRuntime&&AndroidGameRuntime.setActive(" + active + ");" + (active ? "window.dispatchEvent(new Event('tap-achievements-sync'));" : ""), value -> {
            if (!active && !resumed) view.onPause();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed must be true before active(true) runs, or the recomputed flag would stay false.
        resumed = true;
        if (auth != null) auth.onResume();
        active(true);
    }

    @Override
    public void onPause() {
        // resumed is cleared first so the callback in active pauses the WebView.
        resumed = false;
        active(false);
        if (auth != null) auth.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismissing the dialog keeps it from outliving the activity window. Nulling auth makes
        // Host.isPlayAllowed return false for any later bridge call.
        if (exitDialog != null) exitDialog.dismiss();
        if (achievements != null) achievements.dispose();
        if (auth != null) {
            auth.dispose();
            auth = null;
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes only matter while resumed. For example, the exit dialog takes focus, so
        // the page is told it is inactive while the dialog shows.
        if (resumed) active(hasFocus);
    }

    /**
     * Page scripts call read on a WebView background thread. It returns a JSON string. If a put
     * fails, the fields added before it are still returned and the error is logged.
     */
    private final class WebViewDiagnostics {
        @JavascriptInterface
        public String read() {
            JSONObject value = new JSONObject();
            try {
                PackageInfo info = WebView.getCurrentWebViewPackage();
                value.put("provider", info == null ? "无法识别" : info.packageName);
                value.put("versionName", info == null ? "无法识别" : info.versionName);
                value.put("android", Build.VERSION.RELEASE);
                value.put("sdk", Build.VERSION.SDK_INT);
                value.put("model", Build.MODEL);
            } catch (Exception exception) {
                Log.e("WebViewDiagnostics", "Cannot read WebView provider", exception);
            }
            return value.toString();
        }
    }

    /**
     * WebView calls these methods on its own background thread, so anything touching views or
     * lifecycle state is posted to the UI thread.
     */
    private final class Host {
        @JavascriptInterface
        public boolean isPlayAllowed() {
            // auth is read once, as onDestroy may clear it on the UI thread meanwhile.
            TapAuthGate gate = auth;
            return gate != null && gate.allowed();
        }

        @JavascriptInterface
        public void ready() {
            // Called once the page runtime exists, so the current active state, which may have
            // been sent before the page could receive it, is pushed again.
            runOnUiThread(() -> active(resumed && hasWindowFocus()));
        }

        @JavascriptInterface
        public void reportAchievements(String snapshot) {
            runOnUiThread(() -> {
                // Snapshots are forwarded only while play is allowed. The check runs on the UI
                // thread, after any onDestroy has already cleared auth.
                if (auth != null && auth.allowed() && achievements != null) achievements.report(snapshot);
            });
        }

        @JavascriptInterface
        public void confirmExit() {
            runOnUiThread(() -> {
                // Repeated Back presses reuse the dialog already showing instead of stacking
                // another.
                if (exitDialog != null && exitDialog.isShowing()) return;
                exitDialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle("退出游戏？")
                    .setMessage("当前进度会保留，下次可继续游戏。")
                    .setNegativeButton("继续游玩", (dialog, which) -> {})
                    .setPositiveButton("退出", (dialog, which) -> {
                        WebView view = game();
                        if (view != null) view.evaluateJavascript("window.AndroidGameRuntime&&AndroidGameRuntime.flush();", value -> finish());
                        else finish();
                    })
                    .create();
                exitDialog.show();
            });
        }
    }
}
