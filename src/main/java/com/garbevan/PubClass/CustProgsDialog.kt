/*
 * Wraps a Dialog holding an inflated layout with a tvMsg text and a title. The init block fills in
 * the default strings, and each show call replaces them, falling back to the defaults when given
 * null.
 */
package com.garbevan.PubClass

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.garbevan.R

/**
 * 自訂進度視窗
 */
class CustProgsDialog(context: Context) {
    private val mCntx = context
    private val mDialog = Dialog(mCntx)
    private val mView = LayoutInflater.from(mCntx).inflate(R.layout.v_dataprogdialog, null, false) as LinearLayout

    init {
        mView.findViewById<TextView>(R.id.tvMsg).text = mCntx.getString(R.string.datatransfering)
        mDialog.setContentView(mView)
        mDialog.setTitle(mCntx.getString(R.string.sysprompt))
    }

    /**
     * The view set in init is the dialog content, so looking up tvMsg through mDialog finds that
     * same TextView.
     */
    fun show(title: String?, msg: String?) {
        val mTitle = title ?: mCntx.getString(R.string.sysprompt)
        val mMsg = msg ?: mCntx.getString(R.string.datatransfering)

        mDialog.findViewById<TextView>(R.id.tvMsg).text = mMsg
        mDialog.setTitle(mTitle)
        mDialog.show()
    }

    fun show(){show(null, null)}

    fun dismiss() {mDialog.dismiss()}
}
