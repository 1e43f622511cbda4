/*
 * Checks how MainHome runs the shop page: loading, progress and back navigation, the version check
 * and update install, and logout. It also covers WeChat promotion and sharing routes, routes that
 * open other screens, and how a pending payment holds later routes. Setup stores acc 7 in
 * preferences before each test. open builds the screen, waits for the version-check dialog shown
 * on resume to close, and clears the permission request, so started() returns only what the test
 * causes. route calls shouldOverrideUrlLoading directly and returns whether the screen took the
 * URL.
 */
package com.garbevan.MainHome

import ShopServer
import WeChatApp
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.view.KeyEvent
import android.webkit.WebView
import com.garbevan.Program.ArticleShare
import com.garbevan.PubClass.PubClass
import com.garbevan.R
import com.garbevan.SysConfig
import com.garbevan.latestDialog
import com.garbevan.press
import com.garbevan.setUpDevice
import com.garbevan.waitFor
import com.garbevan.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainHomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var home: MainHome
    private lateinit var web: WebView

    @Before
    fun device() {
        setUpDevice()
        // The uid=7 in the share URLs asserted below matches this stored value.
        PubClass().savePrefer(app, "acc", "7")
    }

    private fun open() {
        home = Robolectric.buildActivity(MainHome::class.java).setup().get()
        web = home.findViewById(R.id.webMain)
        waitFor { !ShadowDialog.getShownDialogs()[0].isShowing } // the version check on resume is answered
        shadowOf(app).clearNextStartedActivities() // the permission request
    }

    private fun route(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)

    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Update prompts are found by their exact message text, so a change to that text must also be
     * made here.
     */
    private fun updateDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .filter { shadowOf(it).message == "有新版本是否更新?" }

    @Test
    fun loadsTheShopWithItsInterfaceShowsProgressWhileAPageLoadsAndBackGoesBackInIt() {
        open()
        // The page URL carries v=5.5, and the screen itself is the AndroidInterface object the
        // page calls.
        assertEquals(SysConfig.D_URL_WEB + "?v=5.5", shadowOf(web).lastLoadedUrl)
        assertSame(home, shadowOf(web).getJavascriptInterface("AndroidInterface"))
        // A page start shows the loading dialog, and the matching finish hides it.
        shadowOf(web).webViewClient.onPageStarted(web, SysConfig.D_URL_WEB, null)
        assertTrue(latestDialog()!!.isShowing)
        shadowOf(web).webViewClient.onPageFinished(web, SysConfig.D_URL_WEB)
        assertFalse(latestDialog()!!.isShowing)
        shadowOf(web).setCanGoBack(true)
        // With history to go back to, the back key is consumed and WebView.goBack runs exactly
        // once.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun aHigherServerVersionOffersTheUpdateWhichDownloadsAndInstalls() {
        // Server version 56 is higher than the installed one, so the update dialog appears on
        // resume.
        ShopServer.data.put("version", "56")
        open()
        waitFor { updateDialogs().isNotEmpty() }
        updateDialogs().single().press(DialogInterface.BUTTON_POSITIVE)
        val progress = latestDialog() as ProgressDialog
        waitFor { shadowOf(app).peekNextStartedActivity() != null }

        val install = started()!!
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "StoreHM.apk")
        // The downloaded APK must match the server's stub file byte for byte.
        assertTrue(apk.readBytes().contentEquals(File("stubs/host/shop-data/StoreHM.apk").readBytes()))
        // Progress counts whole kilobytes, so a 10,500-byte file gives max 10 by integer division.
        // The bar must end full.
        assertEquals(apk.length().toInt() / 1024, progress.max)
        assertEquals(progress.max, progress.progress)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent uses the APK MIME type and a FileProvider content URI for the file in
        // Downloads. The screen finishes after starting it.
        assertEquals("content://com.garbevan.fileprovider/external/Download/StoreHM.apk", install.data.toString())
        assertTrue(home.isFinishing)
    }

    @Test
    fun theSameServerVersionShowsNothing() {
        open()
        // With equal versions, no update prompt is shown.
        assertTrue(updateDialogs().isEmpty())
    }

    @Test
    fun logoutAsksThenLoadsTheLogoutPage() {
        open()
        assertTrue(route(SysConfig.D_URL_WEB + "?po=logout"))
        // Logout asks first. After the positive button, the logout URL is loaded with the version
        // parameter appended.
        latestDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(SysConfig.D_URL_WEB + "?po=logout&v=5.5", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun wechatPromotionCopiesTheTitleSavesThePicturesAndOpensWeChat() {
        WeChatApp.install()
        open()
        assertTrue(route(SysConfig.D_URL_WEB + "?act=wechat&id=12"))
        // Confirming copies the title, saves both pictures to Downloads and opens WeChat's
        // launcher screen.
        latestDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        waitFor { WeChatApp.requests().isNotEmpty() }

        assertEquals("com.tencent.mm.ui.LauncherUI", WeChatApp.requests().single().component!!.className)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("今日推广：有机茶礼盒", clip.getItemAt(0).text)
        val download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertTrue(File(download, "wechat1.png").isFile && File(download, "wechat2.png").isFile)
    }

    @Test
    fun wechatPromotionWithoutWeChatSaysSo() {
        open()
        route(SysConfig.D_URL_WEB + "?act=wechat&id=12")
        latestDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        // Without the fake WeChat installed, the confirm step ends in the err_nowechatmsg dialog
        // instead.
        assertEquals(home.getString(R.string.err_nowechatmsg), shadowOf(latestDialog() as AlertDialog).message)
    }

    @Test
    fun goodsShareToAFriendAsAWebPageAndToMomentsAsAPicture() {
        WeChatApp.install()
        open()
        assertTrue(route(SysConfig.D_URL_WEB + "?act=goods&shopname=小王的店&title=有机茶礼盒&content=限时七折&pic=goods1.png&timelinepic=timeline1.png&pid=31"))
        // Item 0 sends the goods to a chat as a web page, and item 1 sends a picture to Moments.
        shadowOf(latestDialog() as AlertDialog).clickOnItem(0)
        waitFor { WeChatApp.requests().isNotEmpty() }
        val page = WeChatApp.lastMessage()
        assertEquals(SendMessageToWX.Req.WXSceneSession, page.scene)
        // The shared link is share.php with uid and pid. The title joins the shop name and goods
        // title with a hyphen, and content becomes the description.
        assertEquals(SysConfig.D_URL_WEB + "share.php?uid=7&pid=31", (page.message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("小王的店-有机茶礼盒", page.message.title)
        assertEquals("限时七折", page.message.description)
        // The thumbnail must be non-empty and under 32 KB.
        assertTrue(page.message.thumbData.size in 1 until 32 * 1024)

        route(SysConfig.D_URL_WEB + "?act=goods&shopname=小王的店&title=有机茶礼盒&content=限时七折&pic=goods1.png&timelinepic=timeline1.png&pid=31")
        shadowOf(latestDialog() as AlertDialog).clickOnItem(1)
        waitFor { WeChatApp.requests().size == 2 }
        val picture = WeChatApp.lastMessage()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, picture.scene)
        assertTrue((picture.message.mediaObject as WXImageObject).imageData.isNotEmpty())
    }

    @Test
    fun shopPushjoinAndFriendGroupShareToWeChat() {
        WeChatApp.install()
        open()
        // The shop route sends the minishop link at once, with no choice dialog, and the title
        // includes the shop name.
        assertTrue(route(SysConfig.D_URL_WEB + "?act=shop&photo=Y&shopname=小王的店"))
        waitFor { WeChatApp.requests().size == 1 }
        var sent = WeChatApp.lastMessage().message
        assertEquals(SysConfig.D_URL_MINISHOP + "?uid=7", (sent.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("欢迎来到小王的店的云商城！", sent.title)

        // pushjoin shares the baodan page for the given phone number, with the minishop_joinmsg
        // text as description.
        assertTrue(route(SysConfig.D_URL_WEB + "?act=pushjoin&tel=13800000000"))
        waitFor { WeChatApp.requests().size == 2 }
        sent = WeChatApp.lastMessage().message
        assertEquals(SysConfig.D_URL_MINISHOP + "?po=baodan&tel=13800000000", (sent.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals(home.getString(R.string.minishop_joinmsg), sent.description)

        // For friend_group, item 0 goes to a chat.
        assertTrue(route(SysConfig.D_URL_WEB + "?act=friend_group&pic=witness1.png"))
        shadowOf(latestDialog() as AlertDialog).clickOnItem(0)
        waitFor { WeChatApp.requests().size == 3 }
        assertEquals(SendMessageToWX.Req.WXSceneSession, WeChatApp.lastMessage().scene)

        assertTrue(route(SysConfig.D_URL_WEB + "?act=wechat_login"))
        // wechat_login sends an auth request with scope snsapi_userinfo.
        assertEquals("snsapi_userinfo", SendAuth.Req().apply { fromBundle(WeChatApp.last(1)) }.scope)
    }

    @Test
    fun routesThatOpenOtherScreens() {
        open()
        // Routes the screen handles itself return true: article opens ArticleShare, downloadfile
        // opens the given URL, and tel: links open a VIEW intent.
        assertTrue(route(SysConfig.D_URL_WEB + "?act=article"))
        assertEquals(ArticleShare::class.java.name, started()!!.component!!.className)
        assertTrue(route(SysConfig.D_URL_WEB + "?act=downloadfile&url=https://downloads.example/shop/StoreHM.apk"))
        assertEquals("https://downloads.example/shop/StoreHM.apk", started()!!.dataString)
        assertTrue(route("tel:13800000000"))
        assertEquals(Intent.ACTION_VIEW to "tel:13800000000", started()!!.let { it.action to it.dataString })
        // page=coursedetail and page=list are left to the WebView, but each sets the orientation:
        // unspecified for course detail and portrait for list.
        assertFalse(route(SysConfig.D_URL_WEB + "?page=coursedetail"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.requestedOrientation)
        assertFalse(route(SysConfig.D_URL_WEB + "?page=list"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.requestedOrientation)
    }

    @Test
    fun aPayResourceOpensPayAndHoldsLaterRoutesUntilTheStoreIndex() {
        open()
        // A pay resource starts WXPayEntryActivity with the invoice id and total as extras.
        shadowOf(web).webViewClient.onLoadResource(web, SysConfig.D_URL_WEB + "?act=wechatpay&invo_id=A1&total=100")
        val pay = started()!!
        assertEquals(WXPayEntryActivity::class.java.name, pay.component!!.className)
        assertEquals("A1" to "100", pay.getStringExtra("invo_id") to pay.getStringExtra("total"))

        // While the payment is pending, routes are still taken but open nothing.
        assertTrue(route(SysConfig.D_URL_WEB + "?act=article"))
        assertNull(started())
        // The store index URL is not taken and ends the hold, after which article opens
        // ArticleShare again.
        assertFalse(route("https://www.shop.example/store/index.php"))
        assertTrue(route(SysConfig.D_URL_WEB + "?act=article"))
        assertEquals(ArticleShare::class.java.name, started()!!.component!!.className)
    }
}
