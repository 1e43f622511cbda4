/*
 * Drives MainHome's native jobs with a fake WeChat app and the local ShopServer. It covers the
 * WeChat pay round trip, a pay result with no stored order, the page's AndroidInterface calls, and
 * saving a long-pressed picture. Setup opens the screen, waits for the first dialog to close and
 * clears started activities, so started() returns only what each test causes. Results are read
 * from shadows, preferences, the clipboard and files on external storage.
 */
package com.garbevan.MainHome

import ShopServer
import WeChatApp
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import com.garbevan.DeviceShadows
import com.garbevan.PubClass.PubClass
import com.garbevan.R
import com.garbevan.SysConfig
import com.garbevan.latestDialog
import com.garbevan.press
import com.garbevan.setUpDevice
import com.garbevan.waitFor
import com.garbevan.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainHomeJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pubClass = PubClass()
    private lateinit var home: MainHome
    private lateinit var web: WebView

    @Before
    fun open() {
        setUpDevice()
        WeChatApp.install()
        home = Robolectric.buildActivity(MainHome::class.java).setup().get()
        // webMain is the WebView the shop page runs in. Its shadow gives access to the installed
        // WebViewClient and JavaScript interface.
        web = home.findViewById(R.id.webMain)
        waitFor { !ShadowDialog.getShownDialogs()[0].isShowing }
        shadowOf(app).clearNextStartedActivities()
    }

    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun wechatPayRoundTripSavesTheResultAndPostsItToThePage() {
        // Feeding a resource URL with act=wechatpay is what starts the pay screen. started() takes
        // that intent, and it is used to build WXPayEntryActivity.
        shadowOf(web).webViewClient.onLoadResource(web, SysConfig.D_URL_WEB + "?act=wechatpay&invo_id=A7&total=100")
        val pay = Robolectric.buildActivity(WXPayEntryActivity::class.java, started()).setup()
        waitFor { WeChatApp.requests().isNotEmpty() }

        // The server must have made order A7 with total_fee 100, and the PayReq sent to WeChat
        // must carry that order's prepay_id.
        val order = ShopServer.orders.getValue("A7")
        assertEquals("100", order.getString("total_fee"))
        assertEquals(order.getString("prepay_id"), PayReq().apply { fromBundle(WeChatApp.last(5)) }.prepayId)
        // The invoice and prepay ids are kept in preferences so that onPayResult can report them
        // once WeChat answers.
        val kept = JSONObject(pubClass.getPrefData(app, SysConfig.D_PRESERKEY_WXPay))
        assertEquals("A7" to order.getString("prepay_id"), kept.getString("invo_id") to kept.getString("prepay_id"))
        // A result broadcast from WeChat's package context without the permission must not be
        // taken: the stored order is still there afterwards.
        app.createPackageContext(WeChatApp.PACKAGE, 0).sendBroadcast(Intent(SysConfig.D_BROADCASTKEY_WECHAT).putExtra("errCode", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(kept.toString(), pubClass.getPrefData(app, SysConfig.D_PRESERKEY_WXPay))

        // The pay answer delivered through newIntent finishes the pay screen and makes the page
        // receive the result as a form post.
        pay.newIntent(WeChatApp.payAnswer())
        assertTrue(pay.get().isFinishing)
        val page = Shadow.extract<DeviceShadows.PostingWebView>(web)
        waitFor { page.postedData != null }
        // The server stores the code as -2. The page gets it as status=-2 together with the
        // invoice id, posted to D_URL_WEB.
        assertEquals("-2", order.getString("rs_code"))
        assertEquals(SysConfig.D_URL_WEB, page.postedUrl)
        assertEquals("po=product&op=order_done&act=wechatpay&id=A7&status=-2", page.postedData)
    }

    @Test
    fun aPayResultWithNoStoredOrderShowsDataerr() {
        // Sent to this package with D_PERMISSION_WECHAT, the result is accepted. With no stored
        // order, the error dialog shows dataerr plus the suffix asserted below.
        app.sendBroadcast(Intent(SysConfig.D_BROADCASTKEY_WECHAT).setPackage(app.packageName).putExtra("errCode", 0), SysConfig.D_PERMISSION_WECHAT)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(home.getString(R.string.dataerr) + "(get_pref_json_str_err)", shadowOf(latestDialog() as AlertDialog).message)
    }

    @Test
    fun javascriptInterfaceAsThePageCallsIt() {
        val js = shadowOf(web).getJavascriptInterface("AndroidInterface") as MainHome
        js.loginSuccess("""{"acc":"TEST01","psd":"pass01","id":"7"}""")
        // The asserts expect acc to hold the id value 7, not TEST01 from the JSON, while psd and
        // id hold their own fields.
        assertEquals(listOf("7", "pass01", "7"), listOf("acc", "psd", "id").map { pubClass.getPrefData(app, it) })

        js.SharePictToWechat(SysConfig.D_URL_WEB + "upload/witness/witness1.png")
        // Item 1 of the choice dialog sends the picture to Moments as an image.
        shadowOf(latestDialog() as AlertDialog).clickOnItem(1)
        waitFor { WeChatApp.requests().size == 1 }
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WeChatApp.lastMessage().scene)
        assertTrue(WeChatApp.lastMessage().message.mediaObject is WXImageObject)

        js.ElearnCourseShare("""{"title":"t","content":"c","url":"u","img":"https://img.unknown.example/1.png","img1":""}""")
        shadowOf(latestDialog() as AlertDialog).clickOnItem(0)
        // The unreachable picture host ends the share with the dialog closed and no request sent,
        // which the count of 2 below confirms.
        waitFor { latestDialog()?.isShowing == false } // the picture host is out of reach: nothing is sent
        js.ElearnCourseShare("""{"title":"直播课","content":"今晚八点","url":"https://www.shop.example/elearn/?cid=3",
            "img":"https://www.shop.example/elearn/timeline1.png","img1":"https://www.shop.example/elearn/witness1.png"}""")
        shadowOf(latestDialog() as AlertDialog).clickOnItem(0)
        waitFor { WeChatApp.requests().size == 2 }
        val course = WeChatApp.lastMessage().message
        assertEquals("https://www.shop.example/elearn/?cid=3", (course.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("直播课" to "今晚八点", course.title to course.description)

        js.ElearnWeChatShare("""{"title":"学苑发圈","aryimg":["https://www.shop.example/elearn/wechat1.png"],"uid":"7"}""")
        // The positive button saves the pictures, copies the title and opens WeChat's main screen.
        latestDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        waitFor { WeChatApp.requests().size == 3 }
        assertEquals("com.tencent.mm.ui.LauncherUI", WeChatApp.requests().last().component!!.className)
        assertEquals("学苑发圈", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "wechat1.png").isFile)
    }

    @Test
    fun longPressOnAPictureSavesItAsPngAndOpensTheChooser() {
        // A long press on something that is not an image starts nothing.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        web.showContextMenu() // what WebView's engine does on a long press
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(started())

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
            SysConfig.D_URL_WEB + "upload/product/goods1.png"))
        val png = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "myShareImg.png")
        // A directory in place of myShareImg.png makes writing fail, so nothing is shared. The
        // picture is saved under that fixed name whatever the URL's file name is.
        png.mkdir() // a picture that can't be written is not shared
        web.showContextMenu()
        waitFor { latestDialog()?.isShowing == false }
        assertNull(started())
        png.delete()
        web.showContextMenu()
        // With the path free, saving ends in a chooser whose inner share intent streams a content
        // URI.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        // The first four bytes must be the PNG signature, so the picture is written as PNG.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.readBytes().take(4).map { it.toInt() and 0xff })
    }
}
