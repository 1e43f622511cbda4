/*
 * Hosts the app's web front end in a WebView and turns special navigation URLs and page script
 * calls into native actions such as WeChat sharing, login, payment, file viewing, phone calls and
 * screen orientation changes. onCreate loads the saved account, registers the payment broadcast
 * receiver, asks for permissions, sets up the WebView through CustWebClient, exposes this activity
 * to scripts as "AndroidInterface" and loads the site with the version name. Navigations go
 * through urlparmAnaly and resource loads go through webLoadResource. Both parse into the shared
 * mUrlParmAnaly and share the isWechatPay flag. WeChatPayReceiver records the payment result, and
 * every onResume compares the installed version with the server's.
 */
package com.garbevan.MainHome

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import com.garbevan.Program.ArticleShare
import com.garbevan.PubClass.ChkVer
import com.garbevan.PubClass.ClkImgAndShare
import com.garbevan.PubClass.CustProgsDialog
import com.garbevan.PubClass.CustWebClient
import com.garbevan.PubClass.CustWeiXingServ
import com.garbevan.PubClass.HttpConn
import com.garbevan.PubClass.PubClass
import com.garbevan.PubClass.SysPermission
import com.garbevan.R
import com.garbevan.SysConfig
import com.garbevan.wxapi.WXPayEntryActivity

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder

import org.json.JSONObject

/**
 * Extends SysPermission, whose PerformCodeWithPermission drives the runtime permission request in
 * chkMobilePermission.
 */
class MainHome : SysPermission() {
    /**
     * Request code given to CustWebClient; onActivityResult forwards a result back to that client
     * only when it carries this code.
     */
    private var D_ACTRSCODE_MAINHOME = 8001
    private lateinit var mCustProgsDialog: CustProgsDialog
    private lateinit var webMain: WebView
    private lateinit var mCustWeiXingServ: CustWeiXingServ
    /**
     * One parser is shared by urlparmAnaly and webLoadResource, so getURLParmVal always reads the
     * query of whichever URL was parsed most recently.
     */
    private val mUrlParmAnaly = UrlQuerySanitizer()
    private lateinit var mWebClient: CustWebClient
    private val mContext = this
    /**
     * Account id used as the uid in share and mini-shop URLs. It stays empty until it is read from
     * the "acc" preference in onCreate or set by loginSuccess.
     */
    private var strAcc = ""
    /**
     * The index of the chosen label is the `which` value the share dialogs branch on: 0 shares to
     * a friend and 1 posts to moments.
     */
    private val shareList = listOf("好友", "朋友圈")
    private var strVerName = ""
    private var mClkImgAndShare: ClkImgAndShare? = null
    private val pubClass =  PubClass()
    /**
     * Set when webLoadResource starts a payment. While it is true, urlparmAnaly cancels every
     * navigation until the store index URL resets it.
     */
    private var isWechatPay = false; //是否执行微信支付流程
    private val weChatPayReceiver = WeChatPayReceiver()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main_home)
        webMain = findViewById(R.id.webMain)
        mCustProgsDialog = CustProgsDialog(this)
        // Keeps parameters that have no registered sanitizer, so "act", "po", "id" and the other
        // names can be looked up without registering each one.
        mUrlParmAnaly.setAllowUnregisteredParamaters(true)
        mCustWeiXingServ = CustWeiXingServ(mContext)
        mClkImgAndShare = ClkImgAndShare(mContext, mCustProgsDialog)

        //取得帳號
        val strTmpAcc = pubClass.getPrefData(this, "acc")
        // When no account is saved, strAcc keeps its empty default.
        if (strTmpAcc != null) strAcc = strTmpAcc

        //register wechatpay receiver
        val filter = IntentFilter(SysConfig.D_BROADCASTKEY_WECHAT)
        // Only senders holding SysConfig.D_PERMISSION_WECHAT can deliver the payment broadcast.
        // onDestroy must unregister this receiver.
        registerReceiver(weChatPayReceiver, filter, SysConfig.D_PERMISSION_WECHAT, null)

        //判斷手機使用權
        chkMobilePermission()
        //init WebView Widget
        initWebView()
        //WebView addJavascriptInterface
        webMain.addJavascriptInterface(this, "AndroidInterface")

        // The version name becomes the "v" query value. For example, name "1.2" loads D_URL_WEB +
        // "?v=1.2", and the logout URL reuses the same value.
        strVerName = pubClass.getVersionData(this)["name"].toString()
        val strUrl = String.format(SysConfig.D_URL_WEB + "?v=" + strVerName)
        //WebView load url
        webMain.loadUrl(strUrl)
    }//end - onCreate

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the update prompt can appear again after the
        // user comes back from another screen.
        checkVer()
    }

    //------------------------------------------------
    //判斷手機使用權, 套件權限要求
    //------------------------------------------------
    private fun chkMobilePermission() {
        val perList = arrayOf(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE)

        // The hasPermission branch does nothing and noPermission only shows a notice with an empty
        // OK handler, so the WebView setup that follows does not depend on the outcome.
        PerformCodeWithPermission(
                getString(R.string.appneedpermission),
                object : SysPermission.PermissionCallback {
                    override fun hasPermission() {

                    }
                    override fun noPermission() {
                        //若無權限則開啟warn
                        pubClass.PopIsee(mContext, getString(R.string.sysprompt),
                                getString(R.string.appneedpermission),
                                DialogInterface.OnClickListener { _, _ ->

                                })
                    }//end - noPermission
                }, perList)

    }//end - chkMobilePermission

    //-----------------------------------------------
    //init WebView Widget
    //-----------------------------------------------
    private fun initWebView() {
        // CustWebClient receives the request code so that results of activities it starts can come
        // back through onActivityResult.
        mWebClient = CustWebClient(mContext, D_ACTRSCODE_MAINHOME)
        // Wires the client's callbacks: page start shows the progress dialog, page finish hides
        // it, URL overrides are decoded and passed to urlparmAnaly, and resource loads go to
        // webLoadResource.
        mWebClient.setLstnWebClien(object: CustWebClient.LstnWebClient {
            override fun custOnPageStarted(url: String) {
                webloadStart(url)
            }
            override fun custOnFinished(url: String) {
                mCustProgsDialog.dismiss()
                webloadFinished(url)
            }
            override fun custShouldOverrideUrlLoading(url: String): Boolean {
                mCustProgsDialog.dismiss()
                // Decoding as UTF-8 before parsing turns percent-encoded values, such as Chinese
                // shop names, into plain text for the checks and share titles.
                val strUrl = URLDecoder.decode(url,"UTF-8")
                return   urlparmAnaly(strUrl)
            }
            override fun custOnLoadResource(url: String) {
                webLoadResource(url)
            }
        }) //end - setLstnWebClien

        // The field is reassigned to the view that setWebView returns, and all later settings and
        // calls apply to that instance.
        webMain = mWebClient.setWebView(webMain)
        // Together with LOAD_NO_CACHE and a disabled app cache, this makes every load fetch from
        // the network instead of from stored copies.
        webMain.clearCache(true)//清除cach

        val ws = webMain.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.setAppCachePath(applicationContext.cacheDir.absolutePath)
        ws.allowFileAccess = true
        ws.setAppCacheEnabled(false)
        ws.cacheMode = WebSettings.LOAD_NO_CACHE
        //web長按
        registerForContextMenu(webMain)
    }//end - initWebView

    private fun webloadFinished(url: String) {
        mCustProgsDialog.dismiss()
    }

    private fun webloadStart(url: String) {
        // Shown on every page start; custOnFinished, custShouldOverrideUrlLoading and urlparmAnaly
        // dismiss it.
        mCustProgsDialog.show()
    }

    /**
     * Runs for each resource the page requests, so a resource URL with act=wechatpay opens
     * WXPayEntryActivity. Missing invo_id or total values are passed as empty strings.
     */
    private fun webLoadResource(url: String) {
        mUrlParmAnaly.parseUrl(url)
        val strAct = getURLParmVal("act")

        //WeChatPay 當action = "WeChatPay"
        if(strAct.equals("wechatpay", true)){
            val invoId = getURLParmVal("invo_id")
            val strTotal = getURLParmVal("total")
            //start WeChatPay
            val intent = Intent()
            intent.setClass(this, WXPayEntryActivity::class.java)
            intent.putExtra("invo_id", invoId)
            intent.putExtra("total", strTotal)
            startActivity(intent)
            isWechatPay = true  //設定旗標，有執行微信支付流程
        }
    }

    //-----------------------------------------------------
    //分析WebView post參數,  傳入網址, 若true, 表示OverrideUrlLoading
    //-----------------------------------------------------
    private fun urlparmAnaly(url: String): Boolean {

        mCustProgsDialog.dismiss()
        mUrlParmAnaly.parseUrl(url)
        val po = getURLParmVal("po")
        val act = getURLParmVal("act")
        val strTmpid = getURLParmVal("id")
        val page = getURLParmVal("page") //確認是否為e-learning課程




        //回到商城首頁時, 重置微信支付旗標
        if(url == "https://www.shop.example/store/index.php"){
            isWechatPay = false
        }


        //----------------------------------
        //若isWechatPay == true, 表示執行完微信支付流程, 則直接返回true OverrideUrlLoading
        //----------------------------------
        if(isWechatPay){
            return true
        }


        //確認是否為 e-learning course 頁面, 是則螢幕轉向
        if(page == "coursedetail"){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }else{
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }



        //--------------------
        //動作:logout
        //--------------------
        if(po.equals("logout", true)){
            pubClass.PopConfirm(mContext,
                    getString(R.string.sysprompt),
                    getString(R.string.mksurelogout),
                    DialogInterface.OnClickListener { _, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                setResult(Activity.RESULT_OK, null)
                                val strUrl = String.format(SysConfig.D_URL_WEB + "?po=logout&v=" + strVerName)
                                webMain.loadUrl(strUrl)
                            }
                        } //end - which
                    })
            return true
        }


        //----------------------------------------
        //WebView, 我要推广, 分享至微信
        //----------------------------------------
        if(act.equals("wechat", true) && strTmpid.isNotEmpty()){
            pubClass.showWSMomentIntro(mContext, DialogInterface.OnClickListener { _, _ ->
                mCustWeiXingServ.shareToMonents(strAcc, strTmpid, mCustProgsDialog)
            }) //end - show

            return true
        }



        //------------------------------------------------------------
        //WebView, 我要學習, 转发至客户
        //------------------------------------------------------------
        if(url.contains("act=article")){
            val intent = Intent()
            intent.setClass(this, ArticleShare::class.java)
            startActivity(intent)

            return true
        }


        //------------------------------------------------------------------
        //web, 我要推广, 点击转发
        //------------------------------------------------------------------
        if(act.equals("goods", true)){
            // Share values are read only when the user picks an entry, and getURLParmVal then
            // reads whatever the shared parser holds at that moment.
            val builder = AlertDialog.Builder(this)
            builder.setItems(shareList.toTypedArray(), DialogInterface.OnClickListener { _, which ->
                val shopname = Uri.parse(url).getQueryParameter("shopname") ?: ""
                val prod_name = Uri.parse(url).getQueryParameter("title") ?: ""
                val content = Uri.parse(url).getQueryParameter("content") ?: ""
                val picname_minipg = getURLParmVal("pic")
                val picname_timeshare = getURLParmVal("timelinepic")
                val strPid = getURLParmVal("pid")

                val strURLWeb = SysConfig.D_URL_WEB
                // For example, strAcc "123" and pid "45" give D_URL_WEB +
                // "share.php?uid=123&pid=45".
                val url_wetch = strURLWeb + "share.php?uid=" + strAcc + "&pid=" + strPid
                val picURL_wetch = strURLWeb + "upload/product/" + picname_minipg
                val picURL_Timeline =  strURLWeb + "upload/wxtimeline/" + picname_timeshare
                val title_wetch = "$shopname-$prod_name"
                val content_wetch = content.toString()

                // Index 0 sends a link card to a friend. Index 1 downloads the timeline image and
                // posts it through shareWechat.
                if(which == 0){
                    mCustWeiXingServ.shareWebPage(url_wetch, title_wetch, picURL_wetch, content_wetch, mCustProgsDialog)//分享
                } else {
                    shareWechat(picURL_Timeline, which)
                }

            })
            builder.setNegativeButton("取消", DialogInterface.OnClickListener{ dialog, which ->
                dialog.cancel()
            })
            val dlg = builder.create()
            dlg.setTitle("分享至微信")
            dlg.show()
            return true
        } //end - WebView, 我要推广, 点击转发




        //---------------------------
        //動作:轉往showshop
        //---------------------------
        if(act.equals("shop", true)){
            val url_minisho = SysConfig.D_URL_MINISHOP
            val strURL = "$url_minisho?uid=$strAcc"
            val has_photo = getURLParmVal("photo")         //從server端判斷是否已有個人照片
            val strTmpHasPhoto = SysConfig.D_URL_WEB + "upload/avatar/yushetu.jpg"
            // If the server reports photo=Y, the user's own avatar <acc>.jpeg is used; otherwise
            // the default image is used.
            val strPhotoURL = if(has_photo.equals("Y", true)) SysConfig.D_URL_WEB + "upload/avatar/" + strAcc + ".jpeg" else strTmpHasPhoto
            val shopname = Uri.parse(url).getQueryParameter("shopname")
            // The shop name is inserted into the minishop_title format string.
            val title = String.format(getString(R.string.minishop_title), shopname)
            val content = getString(R.string.minishop_content)
            mCustWeiXingServ.shareWebPage(strURL, title, strPhotoURL, content, mCustProgsDialog)//分享
            return true
        }


        //--------------------------
        //加入会员
        //--------------------------
        if(act.equals("pushjoin", true)){
            val tel = getURLParmVal("tel")
            val msg = getString(R.string.minishop_joinmsg)
            val url_minisho = SysConfig.D_URL_MINISHOP
            // For example, tel=13800000000 shares D_URL_MINISHOP + "?po=baodan&tel=13800000000"
            // with an empty title.
            val strURL = "$url_minisho?po=baodan&tel=$tel"
            val picWX = url_minisho + "upload/avatar/yushetu.jpg"
            mCustWeiXingServ.shareWebPage(strURL, "", picWX, msg, mCustProgsDialog)//分享
            return true
        }


        //--------------------------
        //下载档案
        //--------------------------
        if(act.equals("downloadfile", true)){
            // The link in the "url" parameter is passed to ACTION_VIEW, so another app on the
            // device opens or downloads the file.
            val strFileURL = getURLParmVal("url")
            val uri = Uri.parse(strFileURL)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
            return true
        }


        //撥打電話
        if(url.startsWith("tel:")){
            // Checked only after all the act-based branches, so a tel: URL is dialled only when
            // none of them matched.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        }


        //綁定微信
        if(act.equals("wechat_login", true)){
            // Starts WeChat account binding through CustWeiXingServ.
            mCustWeiXingServ.weLogin()
            return true
        }


        //Web 點選分享图片
        if(act.equals("friend_group", true)){
            val builder = AlertDialog.Builder(this)
            builder.setItems(shareList.toTypedArray(), DialogInterface.OnClickListener { _, which ->
                val picURL_wetch = Uri.parse(url).getQueryParameter("pic")
                shareWechat(SysConfig.D_URL_WEB + "upload/witness/" + picURL_wetch, which)
            })
            builder.setNegativeButton("取消", DialogInterface.OnClickListener{ dialog, _ ->
                dialog.cancel()
            })
            val dlg = builder.create()
            dlg.setTitle("分享至微信")
            dlg.show()
            return true
        }


        // No rule matched, so the WebView loads the URL itself.
        return false
    }//end - urlparmAnaly


    //------------------------------------------------------
    //取回網址參數
    //------------------------------------------------------
    private fun getURLParmVal(fieldname: String): String {
        // Returns "" instead of null so callers can use equals and isNotEmpty without null checks.
        return if(mUrlParmAnaly.getValue(fieldname)!=null)  mUrlParmAnaly.getValue(fieldname) else ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (SysConfig.D_ISDEBUG) {
            PubClass.xxLog("MainHome onActivityResult: req=$requestCode")
        }
        if(requestCode == D_ACTRSCODE_MAINHOME){
            mWebClient.custOnActivityResult(resultCode, data)
        }
    }//end - onActivityResult

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first steps through the WebView history. With no history left, the default handling
        // applies, which normally closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webMain.canGoBack()) {
            webMain.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }//end - onKeyDown

    //web長按圖片分享
    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // ClkImgAndShare receives the pressed view and handles image sharing from there.
        mClkImgAndShare?.start(v)
    }


    override fun onDestroy() {
        super.onDestroy()
        //取消註冊
        unregisterReceiver(weChatPayReceiver)
    }



    ///////////////////////////////////////////////////////////////////
    //
    // 以下用於Web javascript 呼叫
    //
    ///////////////////////////////////////////////////////////////////
    //WebView Function, WeChat Login Success
    @JavascriptInterface
    fun loginSuccess(strJSON: String){
        // Called by page script with a JSON string. optString returns "" for any missing key.
        if(SysConfig.D_ISDEBUG) PubClass.xxLog("瀏覽器端 user 登入成功, 取得瀏覽器端參數: acc, psd, id")
        val jsonData = JSONObject(strJSON)
        jsonData.optString("acc")
        val strTmpPsd = jsonData.optString("psd")
        val strTmpId = jsonData.optString("id")

        //儲存帳號,密碼,id
        pubClass.savePrefer(mContext, "acc", strTmpId)
        pubClass.savePrefer(mContext, "psd", strTmpPsd)
        pubClass.savePrefer(mContext, "id", strTmpId)

        //更新global strAcc
        strAcc = strTmpId
    }


    //WebView Function,  Share Picture to friend_group
    @JavascriptInterface
    fun SharePictToWechat(urlPict: String){
        // The picture URL from the page is used as given, for either share target.
        val builder = AlertDialog.Builder(this)
        builder.setItems(shareList.toTypedArray(), DialogInterface.OnClickListener { _, which ->
            shareWechat(urlPict, which)
        })
        builder.setNegativeButton("取消", DialogInterface.OnClickListener{ dialog, _ ->
            dialog.cancel()
        })
        val dlg = builder.create()
        dlg.setTitle("分享至微信")
        dlg.show()
    }


    //WebView Function,  E-Leaning course calsse detail -> Share
    @JavascriptInterface
    fun ElearnCourseShare(strJSON: String){
        // The keys title, content, img, img1 and url are read with getString only after a choice
        // is made, so a missing key throws at that point.
        val jsonData = JSONObject(strJSON)
        val builder = AlertDialog.Builder(this)
        builder.setItems(shareList.toTypedArray(), DialogInterface.OnClickListener { _, which ->
            val title = jsonData.getString("title")
            val content = jsonData.getString("content")
            val img = jsonData.getString("img")
            val img1 = jsonData.getString("img1")
            val url = jsonData.getString("url")

            // Each share gets its own progress dialog instead of the activity's shared
            // mCustProgsDialog.
            val dialog: CustProgsDialog  = CustProgsDialog(this)

            if (which == 0) {
                //---------分享至微信-----------
                mCustWeiXingServ.shareWebPage(url, title, img, content, dialog)//
            } else {
                //---------分享至朋友圈----------
                shareWechat(img1, which)
            }

        })

        builder.setNegativeButton("取消", DialogInterface.OnClickListener { dialog, _ ->
            dialog.cancel()
        })
        val dlg = builder.create()
        dlg.setTitle("分享至微信")
        dlg.show()
    }



    //WeChat Function,  學苑执行微信分享[发圈分享]
    @JavascriptInterface
    fun ElearnWeChatShare(strJSON: String){
        if(SysConfig.D_ISDEBUG) PubClass.xxLog("Acme學苑執行[發圈分享], 取得瀏覽器端參數: key: title, aryimg, uid")
        val strWebVal = JSONObject(strJSON)

        // The whole JSON object is handed to shareToMonentsElearn only after the user confirms the
        // moments intro dialog.
        val dialog: CustProgsDialog  = CustProgsDialog(this)
        //詢問
        pubClass.showWSMomentIntro(mContext, DialogInterface.OnClickListener { _, _ ->
            mCustWeiXingServ.shareToMonentsElearn(strWebVal, dialog) //確定 show
        }) //end - show
    }//end - ElearnWeChatShare



    ///////////////////////////////////////////////////////////
    //
    //  微信支付回调
    //
    ///////////////////////////////////////////////////////////
    inner class WeChatPayReceiver : BroadcastReceiver() {
        /**
         * Expects an "errCode" extra, and the !! throws if the broadcast has no extras. Matches
         * the result with the invo_id and prepay_id stored under D_PRESERKEY_WXPay.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            val errCode = bundle!!.getInt("errCode")
            val strobj = pubClass.getPrefData(context, SysConfig.D_PRESERKEY_WXPay)

            if(!strobj.isNullOrEmpty()){
                val obj = JSONObject(strobj)
                val invoID = obj.getString("invo_id")
                val prepayId = obj.getString("prepay_id")

                //清空preference
                pubClass.savePrefer(context, SysConfig.D_PRESERKEY_WXPay, "")

                //儲存付款結果至DB
                mCustWeiXingServ.savePayResultToDB(invoID, prepayId, errCode, webMain)

            } else {

                // Shown when no payment data was stored, with a fixed suffix that identifies this
                // case.
                pubClass.PopIsee(context,
                        getString(R.string.sysprompt),
                        getString(R.string.dataerr) + "(get_pref_json_str_err)")
            }//end - if
        }//end - onReceive
    }//end - private class




    //------------------------------------------------------------
    //確保非UI Thread 分享圖片到微信
    //------------------------------------------------------------
    private fun shareWechat(picUrl: String, type: Int){
        // Downloads on a new thread because Android does not allow network I/O on the main thread.
        // A malformed URL ends the thread silently, and I/O errors are only printed.
        Thread(Runnable {
            val picURL = try {
                URL(picUrl)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return@Runnable
            }
            try {
                //開啟連接
                val conn: HttpURLConnection = picURL.openConnection() as HttpURLConnection
                //設置由getInputStream像服務器獲取數據
                conn.doInput = true
                //打開連接交互
                conn.connect()
                //獲得圖片的數據流
                val iss = conn.inputStream

                //實現數據流的轉化
                val bitmap = BitmapFactory.decodeStream(iss)
                iss.close()
                // The decoded bitmap and the share type index (0 for friend, 1 for moments) are
                // passed to WeChat from this background thread.
                mCustWeiXingServ.weShareFriendGroup(bitmap, type)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }).start()
    }



    //-------------------------------------------------
    //確認是否是最新版本
    //-------------------------------------------------
    private fun checkVer(){
        // The "ver" value from getVersionData is compared as an integer with the server's
        // plain-text reply.
        val strObj = pubClass.getVersionData(this)
        val ver = strObj["ver"].toString()


        //現有版本取得線上版本判別是否需要更新
        HttpConn(mContext).StartConn(SysConfig.D_SERVER_VERSION, null, true, object: HttpConn.LstnHttpRespon {
                    override fun onHttpRespon(strRespon: String) {
                        try {
                            // For example, local "12" and server "13" open the update dialog,
                            // while equal values do nothing. A non-numeric value on either side
                            // throws, and the catch below skips the prompt.
                            if (ver.toInt() < strRespon.toInt()) {
                                ChkVer(mContext).dialogAskUpdate()
                            }
                        } catch (e:Exception) {
                            return
                        }
                    }
                }) //end -
    }//end - checkVer








}//class
