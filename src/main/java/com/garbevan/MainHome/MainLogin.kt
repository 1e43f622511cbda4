/*
 * Shows the app version on the login screen, then asks for camera, storage, phone-state and
 * Wi-Fi-state permissions through the inherited PerformCodeWithPermission. Its callback opens
 * MainHome when the permissions are held; otherwise it shows a prompt whose button closes this
 * activity.
 */
package com.garbevan.MainHome

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.garbevan.PubClass.PubClass
import com.garbevan.PubClass.SysPermission
import com.garbevan.R

class MainLogin: SysPermission() {
    private val mContext = this
    private val pubClass = PubClass()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main_loginnew)

        // 顯示Version編號
        val versionInfo = pubClass.getVersionData(mContext)
        // The version map is read by its "name" key; if that entry is null, Kotlin's toString()
        // turns it into the text "null", which is then displayed.
        val strVer = versionInfo["name"].toString()
        val tvVersionMSg = findViewById<TextView>(R.id.tvVer)
        // The format resource receives the version name as its single argument.
        tvVersionMSg.text = String.format(getString(R.string.format_versionmsg), strVer)

        // 確認權限是否正確, 並往下一步移動
        chkMobilePermission()
    }

    // 權限確認
    private fun chkMobilePermission() {
        // All five permissions are requested together, and one callback answers for the whole set.
        val permissions: Array<String> = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
        )

        // 建立權限Callback
        val cb = object : SysPermission.PermissionCallback{
            override fun hasPermission() {
                goMainPage()
            }
            override fun noPermission() {
                pubClass.PopIsee(mContext, getString(R.string.sysprompt), getString(R.string.appneedpermission),
                    object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Closing the login screen here stops the app from going on without
                            // the needed permissions.
                            finish()
                        }
                    }
                )
            }
        }
        PerformCodeWithPermission(getString(R.string.appneedpermission), cb, permissions)
    }

    // 移動到 Main Page
    fun goMainPage() {
        val goMainHome = Intent()
        goMainHome.setClass(this, MainHome::class.java)
        // Request code 8000 tags the MainHome launch, but onActivityResult below only passes the
        // result to the superclass.
        startActivityForResult(goMainHome, D_ACTRSCODE_MAINLOGIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object { val D_ACTRSCODE_MAINLOGIN = 8000 }
}
