/*
 * Carries out the main screen's native actions for the web page. Downloads go through saveThen,
 * which shows loading while SaveUrlimgToLocal runs and then calls a follow-up step. Server
 * requests use HttpConn and report parse failures as dataerr. Logout and the payment result use
 * the same preference store as the login screen, and onPayResult expects an order stored earlier
 * under D_PRESERKEY_WXPay.
 */
package com.garbevan.main

import android.content.Context
import android.os.Environment
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import com.garbevan.PubClass.CustWeiXingServ
import com.garbevan.PubClass.HttpConn
import com.garbevan.PubClass.PubClass
import com.garbevan.PubClass.SaveUrlimgToLocal
import com.garbevan.R
import com.garbevan.SysConfig
import com.garbevan.bean.ShareProductBean
import com.garbevan.user.UserIdHelper
import org.json.JSONObject
import java.io.File

/**
 * The agent site's native steps: picture sharing, WeChat share items, pay and logout.
 */
class MainPresenterImpl(private val view: MainContract.MainView) : MainContract.MainPresenter {
    private val mContext = view as Context
    private val pubClass = PubClass()

    /**
     * Loading is switched off before done runs, so the follow-up step may show its own dialog.
     */
    private fun saveThen(urls: ArrayList<String>, dir: File, done: () -> Unit) {
        SaveUrlimgToLocal(mContext).start(urls, dir.path + "/", object : SaveUrlimgToLocal.LstnAsyncFilesave {
            override fun onStart() = view.showLoading(true)
            override fun onFinished() {
                view.showLoading(false)
                done()
            }
        })
    }

    override fun onImageLongClick(url: String?) {
        if (url == null) return
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // The saved file is looked for under the URL's guessed name in the public Pictures folder.
        // Nothing is shared unless that file exists after saving.
        val file = File(dir, URLUtil.guessFileName(url, null, null))
        saveThen(arrayListOf(url), dir) {
            // The URI authority is the package name plus .fileprovider, and it must match the
            // provider declared for the app.
            if (file.exists()) view.shareImage(FileProvider.getUriForFile(mContext, mContext.packageName + ".fileprovider", file))
        }
    }

    override fun onPayRequest(orderId: String?, totalPrice: String?) {
        // Null or empty values stop here, and these checks let both be passed on as non-null
        // strings.
        if (orderId.isNullOrEmpty() || totalPrice.isNullOrEmpty()) return
        CustWeiXingServ(mContext).startWeChatPay(orderId, totalPrice)
    }

    override fun onWeChatRequest(id: String?) {
        val param = hashMapOf("po" to "wechat", "uid" to UserIdHelper.getUserId(), "id" to (id ?: ""))
        HttpConn(mContext).StartConn(SysConfig.D_URL_APIWECHAT, param, false, object : HttpConn.LstnHttpRespon {
            override fun onHttpRespon(strRespon: String) {
                try {
                    val json = JSONObject(strRespon)
                    // A non-empty msg means the server refused, so the error is shown and nothing
                    // is downloaded.
                    if (json.getString("msg").isNotEmpty()) return view.showError(json.getString("msg"))
                    val imgs = json.getJSONArray("content")
                    val urls = ArrayList<String>()
                    for (i in 0 until imgs.length()) urls.add(imgs.getString(i))
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // The title is copied only after all the pictures are saved to Downloads.
                    saveThen(urls, dir) { view.copyToClipboard(json.getString("title")) }
                } catch (e: Exception) {
                    view.showError(mContext.getString(R.string.dataerr))
                }
            }
        })
    }

    override fun onShareRequest(platformId: String?, thirdId: String?) {
        val param = hashMapOf("po" to (platformId ?: ""), "pid" to (thirdId ?: ""), "uid" to UserIdHelper.getUserId())
        HttpConn(mContext).StartConn(SysConfig.D_URL_MAIN + "newmtagent/share.php", param, false, object : HttpConn.LstnHttpRespon {
            override fun onHttpRespon(strRespon: String) {
                try {
                    val json = JSONObject(strRespon)
                    view.shareProduct(ShareProductBean(json.getString("url"), json.getString("title"),
                        json.getString("description"), json.optString("imageUrl").ifEmpty { null },
                        json.optString("imageName").ifEmpty { null }))
                } catch (e: Exception) {
                    view.showError(mContext.getString(R.string.dataerr))
                }
            }
        })
    }

    override fun logout() {
        // The keys are overwritten with empty strings rather than removed.
        for (key in listOf("acc", "psd", "id")) pubClass.savePrefer(mContext, key, "")
        view.closeView()
    }

    override fun onPayResult(errCode: Int) {
        val order = try {
            // An absent or cleared order fails to parse and ends here with dataerr, so a result
            // that arrives with no stored order posts nothing.
            JSONObject(pubClass.getPrefData(mContext, SysConfig.D_PRESERKEY_WXPay))
        } catch (e: Exception) {
            return view.showError(mContext.getString(R.string.dataerr))
        }
        // The stored order is cleared before posting, so the same order is never reported twice.
        pubClass.savePrefer(mContext, SysConfig.D_PRESERKEY_WXPay, "")
        val invoId = order.getString("invo_id")
        val param = hashMapOf("page" to "wechatpay", "act" to "save", "rs_code" to "$errCode",
            "invo_id" to invoId, "prepay_id" to order.getString("prepay_id"))
        HttpConn(mContext).StartConn(SysConfig.D_URL_NEWJOIN, param, false, object : HttpConn.LstnHttpRespon {
            // The view gets the code as text once the server answers, so errCode -2 becomes "-2".
            // The body of the answer is ignored.
            override fun onHttpRespon(strRespon: String) = view.postPaymentResult(invoId, "$errCode")
        })
    }
}
