/*
 * Drives the ArticleShare screen the way the app reaches it, by making MainHome's web client
 * handle an act=article address and then launching the intent it started. The tests wait on
 * background work through waitFor. One test checks the article list, the saved pictures and the
 * WeChat web-page message sent for a tapped row. One checks that article data which is not a list
 * gives a dataerr alert that closes the screen. One checks that the go-home control closes the
 * screen.
 */
package com.garbevan.Program

import ShopServer
import WeChatApp
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.garbevan.MainHome.MainHome
import com.garbevan.R
import com.garbevan.SysConfig
import com.garbevan.latestDialog
import com.garbevan.press
import com.garbevan.setUpDevice
import com.garbevan.waitFor
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArticleShareTest {
    /**
     * This prepares the shop server and the Downloads and Pictures folders before each test. The
     * saved article pictures are looked for in Downloads.
     */
    @Before
    fun device() = setUpDevice()

    /** ArticleShare as MainHome's act=article route opens it. */
    private fun openFromMainHome(): ArticleShare {
        val home = Robolectric.buildActivity(MainHome::class.java).setup().get()
        val web = home.findViewById<android.webkit.WebView>(R.id.webMain)
        // Starts left over from building MainHome are dropped, so the next started activity read
        // below is the one produced by the route.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        // The navigation is simulated by calling the client directly with the app's web address
        // plus ?act=article.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, SysConfig.D_URL_WEB + "?act=article")
        val intent: Intent = shadowOf(home).nextStartedActivity
        // The screen is built from MainHome's own intent, so it receives whatever extras that
        // route put on it.
        return Robolectric.buildActivity(ArticleShare::class.java, intent).setup().get()
    }

    @Test
    fun listsTheArticlesWithTheirPicturesAndATapSharesOne() {
        WeChatApp.install()
        val articles = openFromMainHome()
        val list = articles.findViewById<ListView>(R.id.listArticle)
        val download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The wait needs three things: the adapter is set, the second picture exists as
        // article2.png in Downloads, and a dialog has been created and is no longer showing. With
        // no dialog at all, the check compares null with false and keeps waiting.
        waitFor { list.adapter != null && File(download, "article2.png").isFile && latestDialog()?.isShowing == false }

        // The server's article data holds two entries, so the adapter must report 2 rows.
        assertEquals(2, list.adapter.count)
        val row = list.getChildAt(0) // the row on screen, bound before the pictures were saved
        assertEquals("新人必读", row.findViewById<TextView>(R.id.tvItemArticleTitle).text)
        assertEquals("三分钟了解云商城", row.findViewById<TextView>(R.id.tvItemArticleContent).text)
        assertNotNull(row.findViewById<ImageView>(R.id.imgItemArticle).drawable)

        // performItemClick with position 0 goes through the list's item-click listener, as a tap
        // on the first article would.
        list.performItemClick(row, 0, 0)
        waitFor { WeChatApp.requests().isNotEmpty() }
        val sent = WeChatApp.lastMessage()
        // The share must go to a single chat (the session scene). It must carry the first
        // article's address and title, and a thumbnail between 1 byte and 32 * 1024 = 32768 bytes.
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene)
        assertEquals("https://www.shop.example/newmt/article.php?aid=1", (sent.message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("新人必读", sent.message.title)
        assertTrue(sent.message.thumbData.size in 1 until 32 * 1024)
    }

    @Test
    fun dataThatIsNotTheListShowsDataerrWhoseOkCloses() {
        // The articles value becomes a plain string, so the response no longer holds the list the
        // screen expects.
        ShopServer.data.put("articles", "maintenance")
        val articles = openFromMainHome()
        // The safe cast gives null while no AlertDialog exists, so polling goes on until the
        // dataerr message is shown.
        waitFor { (latestDialog() as? AlertDialog)?.let { shadowOf(it).message } == articles.getString(R.string.dataerr) }
        latestDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(articles.isFinishing)
    }

    @Test
    fun goHomeCloses() {
        // The screen is built without MainHome's intent, which shows that the go-home control
        // works without those extras.
        val articles = Robolectric.buildActivity(ArticleShare::class.java).setup().get()
        articles.findViewById<TextView>(R.id.tvGoHome).performClick()
        assertTrue(articles.isFinishing)
    }
}
