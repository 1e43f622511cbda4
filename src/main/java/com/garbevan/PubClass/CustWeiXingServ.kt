/*
 * Wraps the WeChat open SDK for the app: sharing web pages and images, opening WeChat after saving
 * a post's images, asking for login authorization, and starting and recording payments. Each
 * instance creates and registers one IWXAPI, and every SDK send goes through it. Moments-style
 * sharing takes a title and image URLs, either from the server or from a given JSON object, and
 * hands the URLs to SaveUrlimgToLocal. When that task calls onFinished, the title is copied to the
 * clipboard and WeChat is opened. Payment takes two calls: startWeChatPay builds and sends a
 * PayReq from server data, and savePayResultToDB later reports the result code and posts an
 * order-done form into a WebView.
 */
package com.garbevan.PubClass

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Environment
import android.webkit.WebView

import com.garbevan.R
import com.garbevan.SysConfig
import com.garbevan.SysConfig.Companion.D_ISDEBUG
import com.garbevan.SysConfig.Companion.D_URL_WEB
import com.garbevan.PubClass.PubClass.Companion.xxLog
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class CustWeiXingServ(val mContext: Context){

    val pubClass = PubClass()
    val mWechatApi: IWXAPI = WXAPIFactory.createWXAPI(mContext, SysConfig.D_APIID_WECHAT, true)

    init {
        // Runs once per instance right after mWechatApi is built, so each sendReq below goes
        // through an API object that is already registered.
        mWechatApi.registerApp(SysConfig.D_APIID_WECHAT)
    }

    /**
     * Stops with a prompt when WeChat is not installed. Otherwise it asks the server (po=wechat,
     * uid, id) for a title, an error message and a list of image URLs. It then downloads those
     * images into the Download folder and calls doWeChatShareProc.
     */
    fun shareToMonents(strAcc:String, strID:String, mProgDialog: CustProgsDialog){

        if (!mWechatApi.isWXAppInstalled) {
            pubClass.PopIsee(mContext, mContext.getString(R.string.sysprompt), mContext.getString(R.string.err_nowechatmsg))
            return
        }

        val mHttpConn = HttpConn(mContext)
        val mParam = HashMap<String,String>()
        mParam["po"] = "wechat"
        mParam["uid"] = strAcc
        mParam["id"] = strID

        mHttpConn.StartConn(SysConfig.D_URL_APIWECHAT,mParam,true,object :HttpConn.LstnHttpRespon{
            override fun onHttpRespon(strRespon: String) {
                try{
                    // title, msg and content are all read before msg is checked, so a reply
                    // missing any of them throws and ends in the catch below with only a log line.
                    val mJObj = JSONObject(strRespon)
                    val strTitle = mJObj.getString("title")
                    val strErr = mJObj.getString("msg")
                    val arrImgs = mJObj.getJSONArray("content")

                    // An empty msg means success; any text is shown to the user as the error and
                    // nothing is downloaded.
                    if (strErr.isNotEmpty()){
                        pubClass.PopIsee(mContext, mContext.getString(R.string.sysprompt), strErr)
                        return
                    }

                    val aryUrls = ArrayList<String>()
                    // For an empty content array the range is 0..-1, so no URLs are collected and
                    // the download task receives an empty list.
                    for (i in 0..arrImgs.length() - 1){
                        aryUrls.add(arrImgs.getString(i))
                    }

                    val strDirPath = Environment.getExternalStorageDirectory().toString() + "/Download/"
                    val mSaveUrlTask = SaveUrlimgToLocal(mContext)
                    mSaveUrlTask.start(aryUrls,strDirPath, object : SaveUrlimgToLocal.LstnAsyncFilesave {
                        override fun onStart() {
                            mProgDialog.show()
                        }

                        // The dialog is dismissed before WeChat is opened, and the title taken
                        // from the reply is what goes to the clipboard.
                        override fun onFinished() {
                            mProgDialog.dismiss()
                            doWeChatShareProc(strTitle)
                        }
                    })



                }catch (e:Exception){
                    xxLog("mHttpConn error: "+e.toString())
                }
            }
        })

    }

    /**
     * WeChat is opened at its launcher screen rather than through an SDK request, so the title is
     * placed on the clipboard first for the user to paste. The clipboard step is skipped when the
     * service lookup yields null.
     */
    internal fun doWeChatShareProc(strTitle : String){
        //把文字加到剪貼板
        val mClipdata = ClipData.newPlainText("text", strTitle)
        val mClipBoard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        mClipBoard?.setPrimaryClip(mClipdata)

        val intent = Intent()
        //啟動微信主畫面
        val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Needed because mContext may be a non-Activity context, and starting an activity from one
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.component = cmp
        mContext.startActivity(intent)
    }


    //用WebPage的方式分享到微信
    fun shareWebPage(url:String,title:String, strImgURL:String, content:String, progdialog: CustProgsDialog){
        // A fresh task is built on every call because an AsyncTask instance can only be executed
        // once.
        asyncGetIconAndShare(strImgURL, url, title, content, progdialog).execute()
    }

    /**
     * Declared inner so the background work can reach mWechatApi. The dialog is shown on the UI
     * thread before the download and dismissed afterwards, whatever the result.
     */
    private inner class asyncGetIconAndShare (private val strURLImg:String,private val strURLWeb:String,private val strTitle: String,private val strContent:String,private val mProgDialog:CustProgsDialog) : AsyncTask<Void, Void, Boolean>(){
        override fun onPreExecute() {
            mProgDialog.show()
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // Any response other than 200, or a failed connection or read, returns false without
            // sending, and onPostExecute still dismisses the dialog.
            val mHttpURLConn = URL(strURLImg).openConnection() as HttpURLConnection
            try {
                if (mHttpURLConn.responseCode == HttpURLConnection.HTTP_OK){
                    val inputStream = mHttpURLConn.inputStream
                    // Reuses the stream if it is already buffered; otherwise it wraps it with an 8
                    // KiB buffer before reading the whole image into memory.
                    val buf = if (inputStream is BufferedInputStream) inputStream else BufferedInputStream(inputStream, 8 * 1024)
                    val byteData = buf.readBytes()

                    var mBitmap = BitmapFactory.decodeByteArray(byteData,0,byteData.size)
                    // Center-crops and scales the decoded image to a 200 by 200 thumbnail.
                    mBitmap = ThumbnailUtils.extractThumbnail(mBitmap,200,200)

                    //壓縮縮圖至 32k 以下
                    var options = 100
                    val mOutStream = ByteArrayOutputStream()
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, options, mOutStream)
                    // Integer division means the loop only stops once the JPEG is under 33 KiB. A
                    // 33,000-byte result gives 32 and ends the loop, while 34,000 bytes gives 33
                    // and triggers another pass. Each pass clears the buffer and recompresses 10
                    // quality points lower: 100, then 90, then 80.
                    while (mOutStream.size() / 1024 > 32){
                        mOutStream.reset()
                        options -= 10
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, options, mOutStream)
                    }

                    val wxWebObj = WXWebpageObject()
                    wxWebObj.webpageUrl = strURLWeb

                    val wxMediaMsg = WXMediaMessage()
                    wxMediaMsg.mediaObject = wxWebObj
                    wxMediaMsg.title = strTitle
                    wxMediaMsg.description = strContent
                    wxMediaMsg.thumbData = mOutStream.toByteArray()

                    val mSendMsgObj = SendMessageToWX.Req()
                    // Sent to a chat session; the transaction tag is the fixed string "webPage"
                    // rather than a value made for each request.
                    mSendMsgObj.transaction = "webPage"
                    mSendMsgObj.message = wxMediaMsg
                    mSendMsgObj.scene = SendMessageToWX.Req.WXSceneSession

                    mWechatApi.sendReq(mSendMsgObj)
                    // toByteArray already copied the thumbnail bytes into thumbData, so the bitmap
                    // is recycled only after sending.
                    mBitmap.recycle()
                    return true
                }
            } catch (e: Exception) {
                xxLog("asyncGetIconAndShare error: $e")
            } finally {
                // Runs on every path, including the early return true, so the connection is
                // released each time.
                mHttpURLConn.disconnect()
            }
            return false
        }

        override fun onPostExecute(result: Boolean) {
            mProgDialog.dismiss()
        }

    }

    /**
     * Asks the server (page=wechatpay, act=conn) to create an order for the invoice and total. It
     * then builds a PayReq from the returned content object and sends it to WeChat.
     */
    fun startWeChatPay(strId:String,strTotal:String){
        val mHttpconn = HttpConn(mContext)
        val mParam = HashMap<String,String>()
        mParam["page"] = "wechatpay"
        mParam["act"] = "conn"
        mParam["invo_id"] = strId
        mParam["total_fee"] = strTotal

        mHttpconn.StartConn(SysConfig.D_URL_NEWJOIN,mParam,true,object:HttpConn.LstnHttpRespon{
            override fun onHttpRespon(strRespon: String) {
                xxLog("startWeChatPay 本次交易資料: $strRespon")
                try {
                    val mJObj = JSONObject(strRespon)
                    val mJObj_Content = mJObj.getJSONObject("content")
                    // A missing field in content throws and is logged below, and no payment
                    // request is sent.
                    val strPrepay = mJObj_Content.getString("prepay_id")

                    val mPayReq = PayReq()
                    mPayReq.appId = mJObj_Content.getString("appid")
                    mPayReq.partnerId = mJObj_Content.getString("mch_id")
                    mPayReq.prepayId = strPrepay
                    mPayReq.packageValue = "Sign=WXPay"
                    mPayReq.nonceStr = mJObj_Content.getString("nonce_str")
                    mPayReq.timeStamp = mJObj_Content.getString("timestamp")
                    mPayReq.sign = mJObj_Content.getString("sign")

                    // Stores the invoice and prepay ids as JSON, e.g.
                    // {"invo_id":"A1","prepay_id":"wx123"}, under D_PRESERKEY_WXPay. This happens
                    // before sendReq, so the pair is saved before WeChat takes over.
                    val mResultObj = JSONObject()
                    mResultObj.put("invo_id",strId)
                    mResultObj.put("prepay_id", strPrepay)

                    //先存偏好Preferences 狀態
                    pubClass.savePrefer(mContext,SysConfig.D_PRESERKEY_WXPay,mResultObj.toString())

                    //進行付款
                    mWechatApi.sendReq(mPayReq)
                }catch (e:Exception){
                    xxLog("startWeChatPay mHttpConn error: "+e.toString())
                }
            }
        })
    }

    /**
     * Reports a payment result to the server (act=save) with the invoice and prepay ids, then
     * sends the WebView to the order-done page.
     */
    fun savePayResultToDB(invoiceId:String, prepayId:String, resultCode:Int, webView : WebView){
        val mHttpconn = HttpConn(mContext)
        val mParam = HashMap<String,String>()
        mParam["page"] = "wechatpay"
        mParam["act"] = "save"
        mParam["rs_code"] = "$resultCode"
        mParam["invo_id"] = invoiceId
        mParam["prepay_id"] = prepayId

        mHttpconn.StartConn(SysConfig.D_URL_NEWJOIN,mParam,true,object: HttpConn.LstnHttpRespon{
            override fun onHttpRespon(strRespon: String) {
                try{
                    val mJOBJ = JSONObject(strRespon)
                    // Parsing only feeds a debug log; a bad reply is logged in debug builds and
                    // does not stop the post below.
                    if (D_ISDEBUG) xxLog("savePayResultToDB => "+ mJOBJ.getBoolean("result"))
                }catch (e:Exception){
                    if (D_ISDEBUG) xxLog("wechatpay result save Respon err: "+e.toString())
                }

                // Built after the try/catch, so it runs for any reply the callback receives. For
                // invoice A1 and result code 0 the body is
                // po=product&op=order_done&act=wechatpay&id=A1&status=0, sent as the POST body to
                // D_URL_WEB.
                val strPostData = "po=product&op=order_done&act=wechatpay&id=$invoiceId&status=$resultCode"
                webView.postUrl(D_URL_WEB, strPostData.toByteArray())


            }
        })
    }

    /**
     * Sends an authorization request with snsapi_userinfo scope and a constant state string;
     * nothing in this class handles the answer.
     */
    fun weLogin(){
        val authReq = SendAuth.Req()
        authReq.scope = "snsapi_userinfo"
        authReq.state = "default_state"
        mWechatApi.sendReq(authReq)
    }

    fun weShareFriendGroup(imageMap: Bitmap, type:Int) {
        // A type of 0 shares to a chat session; any other value shares to the timeline.
        val nScene = if (type == 0) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        val imageObject = WXImageObject(imageMap)
        // The 60 by 60 thumbnail is made before imageMap is recycled, since a recycled bitmap can
        // no longer be read. Callers must not use imageMap after this call.
        val thumbBmp = Bitmap.createScaledBitmap(imageMap, 60, 60, true)
        imageMap.recycle()

        val msg = WXMediaMessage(imageObject).apply {
            // Passing true recycles thumbBmp once its PNG bytes are written.
            thumbData = bmpToByteArray(thumbBmp, true)
        }

        val req = SendMessageToWX.Req()
        // The current time in milliseconds gives each request its own transaction tag.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg

        req.scene = nScene
        mWechatApi.sendReq(req)
    }

    /**
     * Compresses to PNG, whose lossless format ignores the quality value of 100, and optionally
     * recycles the bitmap. It then returns the bytes; a failure closing the in-memory stream is
     * only printed.
     */
    private fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }
        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Follows the same flow as shareToMonents, but the title and image list come from the given
     * JSON object's title and aryimg keys. A missing key throws out of this method, since nothing
     * here catches it.
     */
    fun shareToMonentsElearn(jsonObj:JSONObject, mProgDialog: CustProgsDialog){

        if (!mWechatApi.isWXAppInstalled) {
            pubClass.PopIsee(mContext, mContext.getString(R.string.sysprompt), mContext.getString(R.string.err_nowechatmsg))
            return
        }

        val strTitle = jsonObj.getString("title")
        val aryImgs = jsonObj.getJSONArray("aryimg")

        val aryUrls = ArrayList<String>()
        for (i in 0..aryImgs.length() - 1){
            aryUrls.add(aryImgs.getString(i))
        }

        // Images go to the same Download folder under the external storage root that
        // shareToMonents uses.
        val strDirPath = Environment.getExternalStorageDirectory().toString() + "/Download/"
        val mSaveUrlTask = SaveUrlimgToLocal(mContext)
        mSaveUrlTask.start(aryUrls,strDirPath, object : SaveUrlimgToLocal.LstnAsyncFilesave {
            override fun onStart() {
                mProgDialog.show()
            }

            override fun onFinished() {
                mProgDialog.dismiss()
                doWeChatShareProc(strTitle)
            }
        })

    }

}
