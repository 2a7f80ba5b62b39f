/*
 * WebView result callback whose handler discards the delivered string, null included.
 */
package com.symeNix.sunny.shoolini

import android.webkit.ValueCallback

object OneTouchLoginValueCallback2 : ValueCallback<String> {
    override fun onReceiveValue(s: String?) {

    }
}
