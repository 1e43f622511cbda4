/*
 * Dialog button listener that calls proceed on the held SSL error handler, continuing despite the
 * error.
 */
package com.garbevan.PubClass

import android.content.DialogInterface
import android.webkit.SslErrorHandler

internal class SslProceedListener(private val handler: SslErrorHandler): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) { handler.proceed() }
}
