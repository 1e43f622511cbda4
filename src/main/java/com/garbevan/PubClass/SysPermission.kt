/*
 * Base Activity that runs a caller's callback once a set of runtime permissions is granted or
 * refused. PerformCodeWithPermission stores the callback and requests the permissions, first
 * showing msg in a dialog when the system says a rationale is due. onRequestPermissionsResult
 * matches the request code, calls hasPermission or noPermission and clears the callback so it
 * fires once. Only one pending callback is held, so a new request replaces an unanswered one.
 */
package com.garbevan.PubClass

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.app.ActivityCompat

open class SysPermission : Activity() {

    /**
     * Results carrying any other code are passed to super.
     */
    private var D_CODEACTRS_PERMISSIONREQ = 7000
    private var mPermissionCallback : PermissionCallback? = null

    interface PermissionCallback {
        fun hasPermission()
        fun noPermission()
    }


    fun PerformCodeWithPermission(msg: String, callback: PermissionCallback, aryPerms: Array<String>) {
        // An empty array returns without calling either callback.
        if (aryPerms.count() == 0)
            return

        mPermissionCallback = callback
        askPermission(msg, D_CODEACTRS_PERMISSIONREQ, aryPerms)
    }


    /**
     * Must be set before a request, because results are matched against the current value.
     */
    fun resetActRequestCode(code : Int) {
        D_CODEACTRS_PERMISSIONREQ = code
    }


    /**
     * True only if every listed permission is already granted; an empty array gives true.
     */
    private fun checkPermissionGranted(aryPermissions: Array<String>): Boolean {
        for (perm in aryPermissions) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PERMISSION_GRANTED)
                return false
        }

        return true
    }


    private fun askPermission(permissionDes:String, requestCode:Int, aryPermissions: Array<String>) {
        var blFlag = false
        for (perm in aryPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                blFlag = true
                break
            }
        }

        if (blFlag) {
            // The dialog has only a YES button; dismissing it requests nothing, so the stored
            // callback stays pending.
            val builder = AlertDialog.Builder(this).setMessage(permissionDes).setPositiveButton("YES") { _, _ ->
                requestPermissions(aryPermissions, requestCode)
            }
            builder.show()
        }
        else {
            requestPermissions(aryPermissions, requestCode)
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == D_CODEACTRS_PERMISSIONREQ) {
            if (verifyPermissions(grantResults)) {
                mPermissionCallback?.hasPermission()
                mPermissionCallback = null
            }
            else {
                mPermissionCallback?.noPermission()
                mPermissionCallback = null
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    fun verifyPermissions(grantResults: IntArray): Boolean {
        // At least one result must be checked.
        if (grantResults.count() < 1)
            // An empty result array, as after an interrupted request, counts as denied.
            return false

        for (r in grantResults) {
            if (r != PERMISSION_GRANTED)
                return false
        }

        return true
    }

}
