/*
 * Sends a web page to a WeChat chat; share is just a second name for share2WeChatSession.
 */
package com.garbevan.share

import android.content.Context
import com.garbevan.PubClass.CustProgsDialog
import com.garbevan.PubClass.CustWeiXingServ

/**
 * Shares a web page to a WeChat chat through CustWeiXingServ.
 */
object ShareHelper {
    fun share(context: Context, url: String, title: String, description: String, imageUrl: String) =
        share2WeChatSession(context, url, title, description, imageUrl)

    /**
     * shareWebPage takes imageUrl before description, unlike this method's own parameter order. A
     * new progress dialog is made for each call.
     */
    fun share2WeChatSession(context: Context, url: String, title: String, description: String, imageUrl: String) =
        CustWeiXingServ(context).shareWebPage(url, title, imageUrl, description, CustProgsDialog(context))
}
