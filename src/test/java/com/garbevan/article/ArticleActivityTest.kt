/*
 * Checks ArticleActivity's RecyclerView of articles and its WeChat share. Setup stores user id 7,
 * and the test expects the shared link to carry that id as upid. A second test checks that the
 * close menu item finishes the activity.
 */
package com.garbevan.article

import WeChatApp
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import com.garbevan.PubClass.PubClass
import com.garbevan.R
import com.garbevan.setUpDevice
import com.garbevan.waitFor
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest {
    @Before
    fun device() {
        setUpDevice()
        WeChatApp.install()
        // The stored id is read when a share is built. With "7" here, the link expected below ends
        // in upid=7.
        PubClass().savePrefer(RuntimeEnvironment.getApplication(), "id", "7")
    }

    @Test
    fun listsTheArticlesAndATapSharesOneToAChatWithTheUserId() {
        val articles = Robolectric.buildActivity(ArticleActivity::class.java).setup().get()
        val list = articles.findViewById<RecyclerView>(R.id.articleRv)
        // Rows exist only once the adapter has data and the RecyclerView has laid it out, so the
        // test waits for both rows.
        waitFor { list.childCount == 2 }
        val row = list.getChildAt(1)
        assertEquals("分享赚佣金", row.findViewById<TextView>(R.id.tvItemArticleTitle).text)
        assertEquals("把好物分享给朋友", row.findViewById<TextView>(R.id.tvItemArticleContent).text)
        // The picture is waited for on its own because it can arrive after the text is bound.
        waitFor { row.findViewById<ImageView>(R.id.imgItemArticle).drawable != null }

        // The click goes to the row view itself, so the listener must be set on each item view.
        row.performClick()
        waitFor { WeChatApp.requests().isNotEmpty() }
        val sent = WeChatApp.lastMessage()
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene)
        // The expected link is the second article's address followed by ?upid= and the stored id,
        // exactly as written.
        assertEquals("https://www.shop.example/newmt/article.php?aid=2?upid=7", (sent.message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("分享赚佣金" to "把好物分享给朋友", sent.message.title to sent.message.description)
    }

    @Test
    fun theCloseItemFinishes() {
        val articles = Robolectric.buildActivity(ArticleActivity::class.java).setup().get()
        // clickMenuItem returns true only if the activity handled R.id.close.
        assertTrue(shadowOf(articles).clickMenuItem(R.id.close))
        assertTrue(articles.isFinishing)
    }
}
