/*
 * Tests MainActivity's WebView routing. Setup stores acc, psd and id before launch, and the
 * activity posts them to the agent site. Each route is then driven through
 * shouldOverrideUrlLoading, or onPageStarted for payment. Results are read from the recorded
 * WeChat requests, started intents, preferences and the page's last POST. The tests also cover the
 * clipboard and the WeChat button, sharing a long-pressed picture, the double back press, and
 * returning a picked file to the page.
 */
package com.garbevan.main

import ShopServer
import WeChatApp
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.garbevan.DeviceShadows
import com.garbevan.PubClass.PubClass
import com.garbevan.R
import com.garbevan.SysConfig
import com.garbevan.article.ArticleActivity
import com.garbevan.setUpDevice
import com.garbevan.texts
import com.garbevan.waitFor
import com.garbevan.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the http agent address that all routed URLs are built on, and the one payment
     * results are posted back to.
     */
    private val agent = "http://www.shop.example/newmtagent/"
    private lateinit var main: MainActivity
    private lateinit var web: WebView

    @Before
    fun open() {
        setUpDevice()
        WeChatApp.install()
        // Values are stored before the activity is built because it reads them during creation.
        // The password holds '&' and '=' to test encoding.
        for ((key, value) in listOf("acc" to "TEST01", "psd" to "pa&s=01", "id" to "7")) PubClass().savePrefer(app, key, value)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = main.findViewById(R.id.webView)
    }

    /**
     * Returns whether the activity's web client took over the address instead of letting the
     * WebView load it.
     */
    private fun route(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)

    /**
     * The installed custom shadow records the URL and body of the last postUrl call.
     */
    private fun page() = Shadow.extract<DeviceShadows.PostingWebView>(web)

    /**
     * The count is cumulative within a test: the second share waits for 2 requests, the third for
     * 3.
     */
    private fun sharedPage(count: Int): Pair<String, String> {
        waitFor { WeChatApp.requests().size == count }
        val sent = WeChatApp.lastMessage().message
        return (sent.mediaObject as WXWebpageObject).webpageUrl to sent.title
    }

    @Test
    fun postsTheUserToTheAgentSite() {
        // The stored id, not the account name, is posted as acc. The password is URL-encoded, so
        // "pa&s=01" becomes "pa%26s%3D01".
        assertEquals("https://www.shop.example/newmtagent/" to "acc=7&psd=pa%26s%3D01", page().postedUrl to page().postedData)
    }

    @Test
    fun wechatRouteCopiesTheTitleAndItsButtonOpensWeChatOrSaysItIsMissing() {
        assertTrue(route("$agent?act=wechat&id=12"))
        val shareView = main.findViewById<View>(R.id.shareView)
        // The share view is shown after the route's request completes, so the test waits for it.
        waitFor { shareView.visibility == View.VISIBLE }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("今日推广：有机茶礼盒", clip.getItemAt(0).text)
        main.findViewById<View>(R.id.activeWechat).performClick()
        // The button must open WeChat's launcher screen and hide the share view.
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, shareView.visibility)

        // With WeChat's package removed, the same button must show the noInstallWeChat text
        // instead.
        shadowOf(app.packageManager).removePackage(WeChatApp.PACKAGE)
        main.findViewById<View>(R.id.activeWechat).performClick()
        waitFor { main.getString(R.string.noInstallWeChat) in main.findViewById<View>(android.R.id.content).texts() }
    }

    @Test
    fun shareRoutesSendWebPagesToWeChat() {
        assertTrue(route("$agent?act=shop&photo=Y&shopname=小王的店"))
        // The shop route builds a minishop link with uid set to the stored id and a title
        // containing the shop name.
        assertEquals("http://www.shop.example/minishop/?uid=7" to "欢迎来到小王的店的云商城！", sharedPage(1))
        assertTrue(route("$agent?act=pushjoin&tel=13800000000"))
        // The pushjoin route carries tel into a baodan link and sends an empty title.
        assertEquals("http://www.shop.example/minishop/index.php?po=baodan&tel=13800000000" to "", sharedPage(2))
        assertTrue(route("$agent?act=share&po=1&pid=31"))
        assertEquals("http://www.shop.example/newmtagent/share.php?pid=31" to "有机茶礼盒", sharedPage(3))
        assertTrue(WeChatApp.lastMessage().message.thumbData.isNotEmpty())
    }

    @Test
    fun routesThatLeaveThePage() {
        assertTrue(route("$agent?act=article"))
        assertEquals(ArticleActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(route("tel:13800000000"))
        assertEquals("tel:13800000000", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(route("$agent?act=downloadfile&url=https://downloads.example/shop/StoreHM.apk"))
        assertEquals("https://downloads.example/shop/StoreHM.apk", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(route("$agent?act=logout"))
        // Logging out clears the stored id to "" and finishes the activity.
        assertEquals("", PubClass().getPrefData(app, "id"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun payOnPageStartAndOnlyThisAppsPayResultIsPostedToThePage() {
        // The pay route is not taken over at load time, so payment has to start from onPageStarted
        // instead.
        assertFalse(route("$agent?act=wechatpay&invo_id=B1&total=50"))
        shadowOf(web).webViewClient.onPageStarted(web, "$agent?act=wechatpay&invo_id=B1&total=50", null)
        waitFor { WeChatApp.requests().isNotEmpty() }
        // The result is broadcast from WeChat's package context. Only a broadcast from that
        // package is expected to count.
        app.createPackageContext(WeChatApp.PACKAGE, 0).sendBroadcast(Intent(SysConfig.D_BROADCASTKEY_WECHAT).putExtra("errCode", 0))
        shadowOf(Looper.getMainLooper()).idle()
        // The invoice id B1 must be recorded under the pay preference key after the result.
        assertTrue("B1" in PubClass().getPrefData(app, SysConfig.D_PRESERKEY_WXPay)!!)
        val order = ShopServer.orders.getValue("B1")
        // The prepay id sent to WeChat must be the one the server generated for order B1.
        assertEquals(order.getString("prepay_id"), PayReq().apply { fromBundle(WeChatApp.last(5)) }.prepayId)

        WeChatApp.paid = true
        // Launching the pay entry screen with a paid answer must lead to an order_done post to the
        // agent page with status 0.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, WeChatApp.payAnswer()).setup()
        waitFor { page().postedData?.contains("order_done") == true }
        assertEquals("0", order.getString("rs_code"))
        assertEquals(agent to "po=product&op=order_done&act=wechatpay&id=B1&status=0", page().postedUrl to page().postedData)
    }

    @Test
    fun longPressOnAPictureSharesIt() {
        // A long press on an image hit makes the activity save the picture and start a share
        // chooser.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, agent + "upload/product/goods1.png"))
        web.showContextMenu()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The picture is expected in the Pictures folder, shared through the app's FileProvider,
        // with the wrapped share intent carried as the chooser's EXTRA_INTENT.
        assertEquals("content://com.garbevan.fileprovider/external/Pictures/goods1.png",
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun backTwiceLeaves() {
        // The first back press is consumed without leaving. The second moves the task to the
        // background instead of finishing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null))
        assertFalse(shadowOf(main).isTaskMovedToBack)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }

    @Test
    fun aFileChooserRequestReturnsThePickedFileToThePage() {
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // The chooser request must be started for a result, and the picked URI returned to the
        // page's callback as a one-element array.
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, params)
        val request = shadowOf(main).nextStartedActivityForResult
        val file = Uri.parse("content://media/external/images/media/3")
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked?.toList())
    }
}
