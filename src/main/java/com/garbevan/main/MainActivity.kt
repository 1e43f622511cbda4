/*
 * Hosts one WebView shop page and connects it to native features. On creation it POSTs the stored
 * user id and password to the base URL. Page starts and link clicks are checked for "act="
 * markers, which are handed to the presenter or turned into native share, dial, download and
 * article actions. The presenter answers through the MainView methods, which show snackbars, a
 * waiting overlay or a share panel, or post a payment result back into the WebView. initWebView
 * must run first, because it creates the presenter that the WebView client and the payment
 * receiver both call.
 */
package com.garbevan.main

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.blankj.utilcode.util.SnackbarUtils
import com.garbevan.R
import com.garbevan.SysConfig
import com.garbevan.bean.ShareProductBean
import com.garbevan.article.ArticleActivity
import com.garbevan.user.UserIdHelper
import com.garbevan.base.BaseApp.Companion as BaseAppCompanion
import com.garbevan.base.BaseWebChromeClient
import com.garbevan.share.ShareHelper
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity
import java.net.URLDecoder
import java.net.URLEncoder

class MainActivity : AppCompatActivity(), MainContract.MainView {


    /**
     * Created with the activity, but it only receives broadcasts between registerReceiver in
     * initWebView and unregisterReceiver in onDestroy.
     */
    private val payResultReceiver = PayResultReceiver()
    /**
     * Assigned in initWebView; any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: MainContract.MainPresenter
    /**
     * Lazy single instance, so the client installed on the WebView is the same one that later gets
     * activity results through handleResult.
     */
    private val webChromeClient: BaseWebChromeClient by lazy { BaseWebChromeClient(this) }
    /**
     * Set by the first back press and cleared two seconds later; see onKeyDown.
     */
    private var pressedBackOnce: Boolean = false
    /**
     * Ends with a slash, so relative paths such as "upload/product/" can be appended directly.
     */
    private val baseUrl = "https://www.shop.example/newmtagent/"

    /**
     * Nullable because the cast allows null; copyToClipboard then skips the copy but still opens
     * the share panel.
     */
    private var clipboardManager: ClipboardManager? = null
    private var clipData: ClipData? = null


    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {

        // Created before the client is installed, since the client's callbacks call into it.
        presenter = MainPresenterImpl(this)


        val settings = webView.settings
        settings.javaScriptEnabled = true

        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webViewClient = CustomWebViewClient()
        webView.webChromeClient = this.webChromeClient
        // Without this registration, long presses on the WebView never reach onCreateContextMenu.
        this.registerForContextMenu(webView)

        WebView.setWebContentsDebuggingEnabled(false);

        // Only broadcasts with this action from senders holding this permission arrive; the null
        // handler means onReceive runs on the main thread.
        this.registerReceiver(this.payResultReceiver, IntentFilter(SysConfig.D_BROADCASTKEY_WECHAT), SysConfig.D_PERMISSION_WECHAT, null)
    }


    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    private fun setupButtons() {
        // The panel is hidden before launching the other app, so it is already gone when the user
        // returns.
        activeWechat.setOnClickListener { setShareViewVisible(false);shareToWeChat() }
        cancelShow.setOnClickListener { setShareViewVisible(false) }
    }


    override fun showError(msg: String ) {
        // Anchors the snackbar on the first child of the content frame, which is the layout root
        // set in onCreate; the !! throws if there is no such child.
        SnackbarUtils.with((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!)
                .setDuration(2000)
                .setMessage(msg)
                .showError()


    }


    override fun showMessage(msg: String) {
        SnackbarUtils.with((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!)
                .setDuration(2000)
                .setMessage(msg)
                .show()


    }


    /**
     * The text is set even when hiding, so the overlay keeps its last message until the next call.
     */
    override public fun showLoading(on:Boolean,info:String){
        val msgTv= waitingView.findViewById<TextView>(R.id.msgTv)
        msgTv.text=info
        waitingView.visibility=if (on)View.VISIBLE else View.GONE
    }


    fun setShareViewVisible(visible: Boolean) {
        shareView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun shareImage(uri: Uri) {
        Intent().apply {
            action = Intent.ACTION_SEND

            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the app picked in the chooser read the content URI passed as the stream.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "image/*"
        }.run {
            startActivity(Intent.createChooser(this, getString(R.string.shareTo)))
        }
    }


    fun shareToWeChat() {
        // Installation is checked first, because starting the hard-coded component without the app
        // installed would throw ActivityNotFoundException. Only the app's launcher screen is
        // opened and no content is passed.
        if (BaseAppCompanion.weChatApi.isWXAppInstalled) {
            Intent().apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                val cn = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                component = cn
            }.run {
                startActivity(this)
            }
        } else {
            val msg = BaseAppCompanion.instance.getString(R.string.noInstallWeChat)
            showMessage(msg)
        }
    }

    override fun shareProduct(shareProductBean: ShareProductBean) {

        // Picks the image in this order: imageUrl, then imageName under baseUrl (for example
        // "a.jpg" becomes baseUrl + "upload/product/a.jpg"), and otherwise a fixed default image.
        if (shareProductBean.imageUrl != null) {
            ShareHelper.share(this, shareProductBean.url, shareProductBean.title, shareProductBean.description, shareProductBean.imageUrl)

        } else if (shareProductBean.imageName != null) {

            val imgPath = "${baseUrl}upload/product/${shareProductBean.imageName}"

            ShareHelper.share(this, shareProductBean.url, shareProductBean.title, shareProductBean.description, imgPath)
        } else {
            ShareHelper.share(this, shareProductBean.url, shareProductBean.title, shareProductBean.description, "http://www.shop.example/newmtagent/upload/avatar/yushetu.jpg")
        }
    }


    override fun postPaymentResult(invoiceId: String, responseCode: String) {
        // For invoiceId "42" and code "0", the body is
        // "po=product&op=order_done&act=wechatpay&id=42&status=0". The marker is in the body, not
        // the URL, so onPageStarted does not raise a new pay request.
        webView.postUrl("http://www.shop.example/newmtagent/",
                "po=product&op=order_done&act=wechatpay&id=$invoiceId&status=$responseCode".toByteArray())

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the chrome client can consume results of activities it started.
        webChromeClient.handleResult(requestCode, resultCode, data)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initWebView()
        hideActionBar()
        setupButtons()

        // Each value is URL-encoded, so a & or = inside the id or password cannot split the form
        // fields.
        clipboardManager = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        webView.postUrl(baseUrl, "acc=${URLEncoder.encode(UserIdHelper.getUserId(), "UTF-8")}&psd=${URLEncoder.encode(UserIdHelper.getPassword(), "UTF-8")}".toByteArray())
    }


    override   fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Only the WebView gets the image long-press handling.
        if (v == null || v.id != R.id.webView) {
            return
        }


        // Describes the element last touched; for the two image types, extra holds the image's
        // source URL.
        val result = (v as WebView).hitTestResult
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            val url = result.extra

            presenter.onImageLongClick(url)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in initWebView; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(this.payResultReceiver)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {

                // A second press within two seconds moves the task to the back instead of
                // finishing, so the activity and its page stay alive.
                if (pressedBackOnce)

                    moveTaskToBack(true)
                else {
                    val msg = getString(R.string.pressAgainToLeave)
                    showMessage(msg)
                    pressedBackOnce = true
                    Handler().postDelayed({ pressedBackOnce = false }, 2000)

                }

                // Back is always consumed, so it never navigates the WebView's history.
                return true

            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun copyToClipboard(title: String) {
        // Copies the text, then opens the panel whose button opens the other app, where the user
        // can paste it.
        clipData=ClipData.newPlainText("text",title)
        clipboardManager?.primaryClip=clipData
        setShareViewVisible(true)

    }

    override fun closeView(){
        this.finish()
    }

    private inner class CustomWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Runs for every finished page, so the overlay shown in onPageStarted is hidden again.
            showLoading(false)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showLoading(true)
            if (url == null) {
                return
            }

            val uri = Uri.parse(url)

            // Pay links are detected when the page starts and still load normally;
            // getQueryParameter returns null for a missing invo_id or total.
            if (url.contains("act=wechatpay")) {
                val orderId = uri.getQueryParameter("invo_id")
                val totalPrice = uri.getQueryParameter("total")

                presenter.onPayRequest(orderId, totalPrice)
            }

        }


        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url == null) {
                return false
            }

            val uri = Uri.parse(url)


            when {


                // "act=wechat" is also a prefix of "act=wechatpay", so pay URLs are excluded here.
                // They fall through every branch and are loaded, which lets onPageStarted handle
                // them.
                url.contains("act=wechat") && !url.contains("act=wechatpay") -> {
                    val id = uri.getQueryParameter("id")
                    presenter.onWeChatRequest(id)
                    return true
                }
                url.contains("act=shop&photo") -> {

                    val link = "http://www.shop.example/minishop/?uid=${UserIdHelper.getUserId()}"
                    val decodeUrl = URLDecoder.decode(url,"UTF-8")
                    // The shop name is the value of the last decoded parameter:
                    // "...&photo=Y&name=Ann" gives "Ann". A value that itself contains & or = is
                    // cut short.
                    val shopName = decodeUrl.split("&").last().split("=").last()
                    // photo=Y uses the avatar named after the user id; any other value uses the
                    // default image.
                    val imgPath: String = if (url.contains("photo=Y")) {
                        "${baseUrl}upload/avatar/${UserIdHelper.getUserId()}.jpeg"
                    } else {
                        "${baseUrl}upload/avatar/yushetu.jpg"
                    }
                    ShareHelper.share(this@MainActivity,
                            link,
                            "欢迎来到${shopName}的云商城！",
                            "商城云服务，更多优惠，惊喜选购！",
                            imgPath)
                    return true
                }
                url.contains("act=pushjoin") -> {

                    // The tel parameter is copied into the link without re-encoding.
                    val miniShopLink = "http://www.shop.example/minishop/index.php?po=baodan&tel=${uri.getQueryParameter("tel")}"
                    val imgPath = "${baseUrl}upload/avatar/yushetu.jpg"
                    ShareHelper.share(this@MainActivity,
                            miniShopLink,
                            "",
                            "恭喜您！您已经获得“示例商城”7折优惠资格！点此抢注，升级云商，畅享云商城！",
                            imgPath)
                    return true
                }
                url.contains("act=share") -> {
                    // Both parameters may be null if absent; they are printed to stdout before
                    // being passed on.
                    val platformId = uri.getQueryParameter("po")
                    val thirdId = uri.getQueryParameter("pid")
                    println(platformId)
                    println(thirdId)

                    presenter.onShareRequest(platformId,thirdId)
                    return true
                }
                url.contains("act=article") -> {
                    println("新人推薦")
                    this@MainActivity.startActivity<ArticleActivity>()
                    return true
                }
                url.contains("act=logout") ->{
                    presenter.logout()
                    return true
                }
                url.startsWith("tel:")->{
                    // ACTION_VIEW on a tel: URI opens the dialer with the number filled in but
                    // does not place the call.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)

                    this@MainActivity.startActivity(intent)
                    return true
                }
                url.contains("act=downloadfile")->{
                    // The url parameter is opened by whichever app handles its scheme, such as a
                    // browser that performs the download.
                    val downloadUrl=Uri.parse(uri.getQueryParameter("url"))

                    val intent=Intent(Intent.ACTION_VIEW,downloadUrl)

                    this@MainActivity.startActivity(intent)


                    return true
                }
            }

            // Returning false lets the WebView load every other URL itself.
            return false
        }
    }


    inner class PayResultReceiver : BroadcastReceiver() {
        /**
         * 接收广播
         */
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            // getInt returns 0 when errCode is missing; the !! throws if the intent carries no
            // extras.
            val errCode = extras!!.getInt("errCode")
            presenter.onPayResult(errCode)
        }
    }
}
