/*
 * Connects a WebView to one listener for page events and to a BaseWebChromeClient for file inputs.
 * setWebView installs a WebViewClient that forwards page start, finish, resource loads and URL
 * overrides to the listener. The listener is read when each event fires, so setLstnWebClien may be
 * called before or after setWebView. A picked file comes back through the hosting activity, which
 * must pass its result to custOnActivityResult so the chrome client can answer the page.
 */
package com.garbevan.PubClass

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garbevan.R
import com.garbevan.base.BaseWebChromeClient

/**
 * WebView 設定: 頁面事件交給 LstnWebClient, 檔案選擇交給 BaseWebChromeClient
 */
class CustWebClient(val mContext: Context, val requestCode: Int) {
    private var mLstnWebClient: LstnWebClient? = null
    /**
     * The cast throws ClassCastException at construction when mContext is not an Activity, because
     * the chooser needs an Activity to start the picker for a result.
     */
    private val mChromeClient = BaseWebChromeClient(mContext as Activity, requestCode)

    interface LstnWebClient {
        fun custOnPageStarted(url: String)
        fun custOnFinished(url: String)
        fun custShouldOverrideUrlLoading(url: String): Boolean
        fun custOnLoadResource(url: String)
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setLstnWebClien(lstn: LstnWebClient) {
        mLstnWebClient = lstn
    }

    /**
     * Any client already set on the WebView is replaced, and the same WebView is returned so the
     * call can be chained.
     */
    fun setWebView(webView: WebView): WebView {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A null URL from WebView reaches the listener as an empty string, so listener
                // methods never see null. With no listener set, the event is dropped.
                mLstnWebClient?.custOnPageStarted(url ?: "")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                mLstnWebClient?.custOnFinished(url ?: "")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // With no listener the result is false, which lets the WebView load the URL
                // itself. True means the listener took the URL and the WebView does not navigate.
                return mLstnWebClient?.custShouldOverrideUrlLoading(url ?: "") ?: false
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                mLstnWebClient?.custOnLoadResource(url ?: "")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
                AlertDialog.Builder(mContext)
                    .setTitle(R.string.sysprompt)
                    .setMessage(error.toString())
                    .setPositiveButton(R.string.confirm_yes, SslProceedListener(handler))
                    .setNegativeButton(R.string.confirm_no, SslCancelListener(handler))
                    .setCancelable(false)
                    .show()
            }
        }
        // The chrome client is the instance kept in mChromeClient, so the pending file callback it
        // holds is the one custOnActivityResult later answers.
        webView.webChromeClient = mChromeClient
        return webView
    }

    fun custOnActivityResult(resultCode: Int, data: Intent?) {
        // This client's own request code is passed, so the code check in handleResult always
        // passes. The activity must send here only results of the request the chooser started.
        mChromeClient.handleResult(requestCode, resultCode, data)
    }
}
