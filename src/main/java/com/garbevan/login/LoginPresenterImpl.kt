/*
 * Does the login screen's server work. Each call shows waiting, sends one request or download,
 * hides waiting and then reports to the view. checkVersion compares whole-number versions, and
 * downloadApk hands a finished file to installApk. login stores the account data in preferences
 * before opening the main screen.
 */
package com.garbevan.login

import android.content.Context
import android.webkit.URLUtil
import com.garbevan.PubClass.HttpConn
import com.garbevan.PubClass.PubClass
import com.garbevan.PubClass.SaveUrlimgToLocal
import com.garbevan.R
import com.garbevan.bean.VersionCheckBean
import com.garbevan.util.AppHelper
import org.json.JSONObject
import java.io.File

/**
 * Version check, APK download and login against the agent server.
 */
class LoginPresenterImpl(private val view: LoginContract.LoginView) : LoginContract.LoginPresenter {
    /**
     * Throws ClassCastException when the view is not a Context.
     */
    private val mContext = view as Context
    private val pubClass = PubClass()

    override fun checkVersion(packageName: String) {
        view.showWaiting(true, mContext.getString(R.string.datatransfering))
        HttpConn(mContext).StartConn(AppHelper.baseUrl + "version.php", hashMapOf("app_id" to packageName), false,
            object : HttpConn.LstnHttpRespon {
                override fun onHttpRespon(strRespon: String) {
                    view.showWaiting(false, "")
                    try {
                        val result = JSONObject(strRespon).getJSONObject("result")
                        val bean = VersionCheckBean(VersionCheckBean.Result(result.getString("ver"), result.getString("downloadURL")))
                        // Both versions must be plain integers. A server "56" against a local 55
                        // gives 56 <= 55, which is false, so the view is told an update exists. A
                        // value such as "5.5" makes toInt throw and ends in dataerr.
                        val current = pubClass.getVersionData(mContext)["ver"].toString().toInt()
                        view.onVersionChecked(bean.result.ver.toInt() <= current, bean)
                    } catch (e: Exception) {
                        view.showError(mContext.getString(R.string.dataerr))
                    }
                }
            })
    }

    override fun downloadApk(downloadUrl: String, savePath: File) {
        // The file name is guessed from the URL, so .../StoreHM.apk gives StoreHM.apk. After
        // saving, success is judged only by whether that file exists in savePath.
        val apkFile = File(savePath, URLUtil.guessFileName(downloadUrl, null, null))
        SaveUrlimgToLocal(mContext).start(arrayListOf(downloadUrl), savePath.path + "/", object : SaveUrlimgToLocal.LstnAsyncFilesave {
            override fun onStart() {
                view.showWaiting(true, mContext.getString(R.string.datatransfering))
            }

            override fun onFinished() {
                view.showWaiting(false, "")
                if (apkFile.exists()) view.installApk(apkFile) else view.showError(mContext.getString(R.string.dataerr))
            }
        })
    }

    override fun login(account: String, password: String, packageName: String) {
        view.showWaiting(true, mContext.getString(R.string.datatransfering))
        HttpConn(mContext).StartConn(AppHelper.baseUrl + "login.php",
            hashMapOf("acc" to account, "psd" to password, "app_id" to packageName), false,
            object : HttpConn.LstnHttpRespon {
                override fun onHttpRespon(strRespon: String) {
                    view.showWaiting(false, "")
                    try {
                        val json = JSONObject(strRespon)
                        // A false result shows the server's msg. A missing result, id or msg field
                        // throws and shows dataerr instead.
                        if (json.getBoolean("result")) {
                            // acc, psd and id are the same keys that UserIdHelper reads and
                            // MainPresenterImpl.logout clears.
                            pubClass.savePrefer(mContext, "acc", account)
                            pubClass.savePrefer(mContext, "psd", password)
                            pubClass.savePrefer(mContext, "id", json.getString("id"))
                            view.openMainActivity()
                        } else {
                            view.showError(json.getString("msg"))
                        }
                    } catch (e: Exception) {
                        view.showError(mContext.getString(R.string.dataerr))
                    }
                }
            })
    }
}
