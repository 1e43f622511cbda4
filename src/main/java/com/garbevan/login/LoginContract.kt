/*
 * Splits the login screen into a view that shows outcomes and a presenter that checks the version,
 * downloads the APK and logs in.
 */
package com.garbevan.login

import com.garbevan.bean.VersionCheckBean
import java.io.File

interface LoginContract {
    interface LoginView {
        fun showError(msg: String)
        fun showInfo(msg: String)
        fun openMainActivity()
        fun installApk(apkFile: File)
        /**
         * upToDate is true when the server version is not higher than the installed one. The bean
         * carries the download URL in both cases.
         */
        fun onVersionChecked(upToDate: Boolean, versionCheckBean: VersionCheckBean)
        fun showWaiting(show: Boolean, msg: String)
    }

    interface LoginPresenter {
        fun checkVersion(packageName: String)
        fun downloadApk(downloadUrl: String, savePath: File)
        fun login(account: String, password: String, packageName: String)
    }
}
