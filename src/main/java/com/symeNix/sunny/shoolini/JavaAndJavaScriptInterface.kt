package com.symeNix.sunny.shoolini

import android.location.LocationManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * The portal page's bridge, added to the WebView as "AndroidHandler". askPageState asks the page for
 * its session ("0" when expired, else "10|11&username&...") and face-id state ("0,code,id"); the page
 * answers through the two @JavascriptInterface methods, which run on the WebView's bridge thread and
 * hand the answer to the activity on the UI thread.
 */
class JavaAndJavaScriptInterface(val activity: WebViewActivity, val webView: WebView, val locationManager: LocationManager) {

    fun askPageState() {
        webView.evaluateJavascript(
                "if (typeof androidSession === 'function') AndroidHandler.javaScriptCallFinished(String(androidSession()));" +
                "if (typeof androidFaceId === 'function') AndroidHandler.javaScriptFaceCallFinished(String(androidFaceId()));", null)
    }

    @JavascriptInterface
    fun javaScriptCallFinished(value: String?) {
        activity.runOnUiThread { activity.javaScriptCallFinished(value ?: "0") }
    }

    @JavascriptInterface
    fun javaScriptFaceCallFinished(value: String?) {
        activity.runOnUiThread { activity.javaScriptFaceCallFinished(value) }
    }
}
