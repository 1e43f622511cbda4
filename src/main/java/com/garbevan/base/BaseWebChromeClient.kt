/*
 * Bridges a page's file input to the system picker. onShowFileChooser keeps the page's callback
 * and starts the picker for a result, and handleResult later answers that callback exactly once.
 */
package com.garbevan.base

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Opens the system file chooser for a page's file input and hands the picked file back to it.
 */
class BaseWebChromeClient(private val activity: Activity, private val requestCode: Int = 9000) : WebChromeClient() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>,
                                   params: FileChooserParams): Boolean {
        // Any callback still waiting is answered with null before it is replaced, so an earlier
        // input is released instead of left hanging.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        activity.startActivityForResult(params.createIntent(), requestCode)
        // Returning true tells WebView that this client will answer the callback.
        return true
    }

    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != this.requestCode) return
        val picked = data?.data
        // Only one file is returned, taken from data.data. A cancelled pick, or a result with no
        // URI, answers null. The callback is then dropped so it is never answered twice.
        filePathCallback?.onReceiveValue(if (resultCode == Activity.RESULT_OK && picked != null) arrayOf(picked) else null)
        filePathCallback = null
    }
}
