/*
 * Static helpers for what the device supplies at a start. online() sets the capabilities of the
 * active network, launch() names a WebView provider package and starts the launcher activity, and
 * cover() and webView() find the two views that the tests drive. AppTest.reset() calls
 * online(true) before every test, so a launch sees validated internet unless a test changes it.
 */
package com.syvivan.simulator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** The host's part of a start, as a device does it: a WebView provider, validated internet, the launcher. */
final class Device {
    private Device() {}

    static void online(boolean validated) {
        ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // INTERNET is always present; VALIDATED is added only for online(true). online(false)
        // therefore gives a network that claims internet but is not validated, which the gate
        // treats as offline.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only the stored capabilities change; registered NetworkCallbacks are not told, so a test
        // that needs a live change calls them itself.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
    }

    /**
     * Launches the activity that the manifest's launcher intent names, through create, start and
     * resume, and gives its window the focus.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        // ShadowWebView reports this package as the current WebView provider;
        // WebViewDiagnostics.read returns its name and versionName.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(provider);
        // The class comes from the manifest's launcher intent rather than being named here. The
        // cast assumes that class is MainActivity.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume and makes the activity visible. Window
        // focus is then given, because the game is only set active while the window has focus.
        return Robolectric.buildActivity(activity, launcher).setup().windowFocusChanged(true);
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    static WebView webView(MainActivity activity) { return activity.getBridge().getWebView(); }

    /**
     * Only direct children of the content view are searched; the result is null when no
     * AuthEntryView sits there.
     */
    static AuthEntryView cover(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AuthEntryView cover) return cover;
        }
        return null;
    }
}
