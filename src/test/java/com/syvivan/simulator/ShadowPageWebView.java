/*
 * Robolectric shadow for WebView that records the object registered as AndroidHost each time
 * loadUrl runs. hostAnswersTheGame reads it to prove that the interface was added before the first
 * page load.
 */
package com.syvivan.simulator;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Notes the AndroidHost interface that a page gets, as a real WebView gives a page only the interfaces added before it loads. */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    Object pageHost;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Overwritten on every load, and null when the interface had not been added before that
        // load.
        pageHost = getJavascriptInterface("AndroidHost");
    }
}
