/*
 * Dialog button listener that calls cancel on the held SSL error handler, refusing the request.
 */
package com.garbevan.PubClass

import android.content.DialogInterface
import android.webkit.SslErrorHandler

internal class SslCancelListener(private val handler: SslErrorHandler): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) { handler.cancel() }
}
