/*
 * Stand-in for the WeChat app (package com.tencent.mm) under Robolectric, for the tests and the
 * start command. install() puts the package, with the signature the OpenSDK checks, on the
 * device, so the real SDK sends to it; requests() reads back what the SDK sent; payAnswer()
 * answers a pay request the way WeChat does, with an Intent for the app's WXPayEntryActivity:
 * unpaid (errCode -2) unless a test sets paid.
 */
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object WeChatApp {
    const val PACKAGE = "com.tencent.mm"
    private const val SDK_VERSION = 638058496
    /** Only a test's own call sets this; WeChat's user otherwise leaves the payment. */
    var paid = false
    private val sent = ArrayList<Intent>()

    fun install() {
        sent.clear()
        paid = false
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }
        val info = PackageInfo().apply {
            packageName = PACKAGE
            signatures = arrayOf(Signature(field.get(null) as String))
            applicationInfo = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "$PACKAGE.pay.PayEntry") }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /**
     * Every Intent the app has started for WeChat so far, in order: requests and launches. Takes
     * them from the front of the started-activity queue; an Intent for another app stops it.
     */
    fun requests(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.peekNextStartedActivity()?.component?.packageName == PACKAGE) sent.add(app.nextStartedActivity)
        return sent
    }

    /** What the SDK sent with the last request of [type] (2 message, 1 sign-in, 5 pay), as a bundle. */
    fun last(type: Int): Bundle = requests().last { it.getIntExtra("_wxapi_command_type", 0) == type }.extras!!

    /** The last message shared to WeChat, read back with the SDK's own classes. */
    fun lastMessage(): SendMessageToWX.Req = SendMessageToWX.Req().apply { fromBundle(last(2)) }

    /** WeChat's answer to the last pay request it got, addressed to the app's WXPayEntryActivity. */
    fun payAnswer(): Intent {
        val req = PayReq().apply { fromBundle(last(5)) }
        val resp = PayResp().apply {
            errCode = if (paid) 0 else -2
            prepayId = req.prepayId
            extData = req.extData
        }
        val content = "weixin://sendresp?appid=" + req.appId
        return Intent().setClassName("com.garbevan", "com.garbevan.wxapi.WXPayEntryActivity")
            .putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", SDK_VERSION)
            .putExtra("_mmessage_appPackage", PACKAGE)
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, SDK_VERSION, PACKAGE))
            .putExtra("_wxapi_command_type", 5)
    }
}
