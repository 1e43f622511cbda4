/*
 * Drives the login screen and hands network work to a presenter created in onCreate. Startup reads
 * the remember-me flag, restores the switch and saved fields, then attaches listeners, cancels and
 * reschedules the background sync job and clears the launcher badge. Pressing login first asks for
 * camera, phone-state and storage permissions. Once they are granted, the presenter checks the app
 * version and calls back onVersionChecked, which either offers an update download or validates the
 * fields and passes them to presenter.login. The presenter reports back through the other
 * LoginView methods for messages, the waiting overlay, opening the main screen and installing a
 * downloaded APK.
 */
package com.garbevan.login

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SnackbarUtils
import com.garbevan.JobClass.BaseActivity
import com.garbevan.JobClass.DataSyncJobService
import com.garbevan.R
import com.garbevan.bean.VersionCheckBean
import com.garbevan.main.MainActivity

import me.leolin.shortcutbadger.ShortcutBadger

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange
import org.jetbrains.anko.sdk25.coroutines.onClick

import java.io.File
import java.util.HashMap

class LoginActivity : BaseActivity(), LoginContract.LoginView {

    /**
     * Created lazily on the first lookup.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var rememberMe: Boolean = false

    lateinit var presenter: LoginContract.LoginPresenter

    /**
     * Looks each id up once and reuses the result; an id that finds no view stores null, which
     * reads as a miss, so it is searched again on the next call.
     */
    override fun findViewCached(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap<Int, View?>()
        var view = viewCache!!.get(id)
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!!.put(id, view)
        }
        return view
    }

    private fun restoreRememberState() {
        // getPreferences is this activity's own preference file, and the isRemember, acc and psd
        // keys all live there; an absent flag reads as false.
        rememberMe = getPreferences(Context.MODE_PRIVATE).getBoolean("isRemember", false)
    }

    private fun restoreViews() {
        supportActionBar?.hide()

        (findViewCached(R.id.verCodeTv) as TextView).text = "3.5"

        //restore switch
        (findViewCached(R.id.rememberSw) as Switch).isChecked = rememberMe
        //restore accout and password
        if (rememberMe){
            // Fields are filled only when the flag is set; a missing key yields an empty field.
            val acc = getPreferences(Context.MODE_PRIVATE).getString("acc", "")
            val psd = getPreferences(Context.MODE_PRIVATE).getString("psd", "")
            (findViewCached(R.id.accEt) as TextInputEditText).setText(acc)
            (findViewCached(R.id.psdEt) as TextInputEditText).setText(psd)
        }
    }
    /**
     * Must run after restoreViews. The switch is set there before this listener exists, so
     * restoring it does not write back to preferences or clear saved credentials.
     */
    private fun bindListeners() {
        //onCheckedChanged
        (findViewCached(R.id.rememberSw) as Switch).onCheckedChange { _, isChecked ->
            rememberMe = isChecked
            getPreferences(Context.MODE_PRIVATE).edit().putBoolean("isRemember", rememberMe).apply()
            // Turning the switch off erases the saved account and password at once; turning it on
            // saves nothing until the next login attempt passes validation.
            if (!rememberMe) getPreferences(Context.MODE_PRIVATE).edit().remove("acc").remove("psd").apply()
        }

        (findViewCached(R.id.loginBtn) as Button).onClick {
            // Login work starts only after all three permissions are granted; a denial shows a
            // message and leaves the form unchanged.
            PermissionUtils.permission(Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        presenter.checkVersion(packageName)
                    }
                    override fun onDenied() {
                        showInfo(getString(R.string.pleaseGivePermission))
                    }
                })
                .request()
        }
    }
    /**
     * Both errors are cleared first, so a field corrected since the last attempt loses its old
     * message.
     */
    private fun validateInputs(): Boolean {
        (findViewCached(R.id.accTil) as TextInputLayout).isErrorEnabled = false
        (findViewCached(R.id.psdTil) as TextInputLayout).isErrorEnabled = false

        if ((findViewCached(R.id.psdEt) as TextInputEditText).text.isEmpty()) {
            (findViewCached(R.id.psdTil) as TextInputLayout).error = getString(R.string.pleaseInputPsd)
            (findViewCached(R.id.psdEt) as TextInputEditText).requestFocus()
        }
        // Checked after the password, so when both are empty the account field takes focus last:
        // both errors show, focus lands on the account, and the method returns false.
        if ((findViewCached(R.id.accEt) as TextInputEditText).text.isEmpty()){
            (findViewCached(R.id.accTil) as TextInputLayout).error = getString(R.string.pleaseInputAcc)
            (findViewCached(R.id.accEt) as TextInputEditText).requestFocus()
        }
        // Re-reads both fields instead of tracking flags; returns true only when neither is empty.
        return !(findViewCached(R.id.accEt) as TextInputEditText).text.isEmpty()
                && !(findViewCached(R.id.psdEt) as TextInputEditText).text.isEmpty()
    }

    /**
     * 错误提示
     */
    override fun showError(msg: String) {
        // Anchors the snackbar to the first child of the content frame, which is the inflated
        // layout's root, and shows it for 2000 ms.
        val view = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        SnackbarUtils.with(view!!)
            .setDuration(2000)
            .setMessage(msg)
            .showError()
    }

    /**
     * 提示信息
     */
    override fun showInfo(msg: String) {
        val view = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        SnackbarUtils.with(view!!)
            .setDuration(2000)
            .setMessage(msg)
            .show()
    }

    override fun openMainActivity() {
        startActivity(intentFor<MainActivity>())
    }

    override fun installApk(apkFile: File) {
        AppUtils.installApp(apkFile)
    }

    override fun onVersionChecked(upToDate: Boolean, versionCheckBean: VersionCheckBean) {
        // An outdated version blocks login: the dialog offers a download or closes the screen, and
        // the early return skips the credential check.
        if (!upToDate) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.newVersionTip))
                .setMessage(getString(R.string.haveNerVersion, versionCheckBean.result.ver))
                .setPositiveButton(getString(R.string.update), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val downloadUrl = versionCheckBean.result.downloadURL
                        // Writing the APK to the public Downloads folder relies on the storage
                        // permission requested before the version check.
                        val savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        presenter.downloadApk(downloadUrl, savePath)
                        dialog.dismiss()
                    }
                })
                .setNegativeButton(getString(R.string.close), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Closing without updating finishes the login screen.
                        finish()
                    }
                })
                .setCancelable(false) //设置不能取消，即必须点一个按钮
                .show()
            return
        }
        if (validateInputs()) {
            // The account is upper-cased with the default locale, so ab12 becomes AB12, and that
            // form is what is saved and sent.
            val account: String = (findViewCached(R.id.accEt) as TextInputEditText).text
                .toString().toUpperCase()
            val password: String = (findViewCached(R.id.psdEt) as TextInputEditText).text.toString()
            // Credentials are stored only when remember-me is on, and they are stored before the
            // login result is known.
            if (rememberMe) {
                getPreferences(Context.MODE_PRIVATE).edit().putString("acc", account).apply()
                getPreferences(Context.MODE_PRIVATE).edit().putString("psd", password).apply()
            }
            presenter.login(account, password, packageName)
        }
    }

    /**
     *  touch blocker when waiting
     */
    override fun showWaiting(show: Boolean, msg: String) {
        // waitingView must exist in the layout; each call resets the message and the touch
        // listener before it toggles visibility.
        findViewCached(R.id.waitingView)!!.findViewById<TextView>(R.id.msgTv).text = msg
        // While the overlay is visible it consumes all touches, so the form underneath cannot be
        // used.
        findViewCached(R.id.waitingView)!!.setOnTouchListener(TouchBlocker)
        findViewCached(R.id.waitingView)!!.visibility = if (show) View.VISIBLE else View.GONE
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Created before listeners are bound, because the login button and the dialogs call it.
        presenter = LoginPresenterImpl(this)
        restoreRememberState()
        restoreViews()
        bindListeners()

        if ("http://www.agent.example/app/".contains("http://public.agent.example/")) {
            (findViewCached(R.id.verCodeTv) as TextView).setTextColor(Color.RED)
            (findViewCached(R.id.verCodeTv) as TextView).textSize = 18f
        }

        // Cancelling first drops any pending job under the shared id, so the newly scheduled job
        // uses the current period and constraints; the badge set by the job is cleared whenever
        // this screen opens.
        DataSyncJobService.cancelJob(this)
        DataSyncJobService.scheduleJob(this)
        ShortcutBadger.removeCount(this)
    }
}
