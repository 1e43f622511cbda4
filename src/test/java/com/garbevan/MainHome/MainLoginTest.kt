/*
 * Checks how MainLogin reacts to the answer to the permission request it makes on start. A shared
 * helper launches the activity and answers every requested permission with one result. Granting is
 * expected to start MainHome for a result with MainLogin's request code. Refusing is expected to
 * show an alert with the appneedpermission text, and its positive button is expected to finish the
 * screen.
 */
package com.garbevan.MainHome

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.garbevan.R
import com.garbevan.latestDialog
import com.garbevan.press
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainLoginTest {
    /**
     * setup() runs MainLogin through create, start and resume, so the activity must already have
     * asked for permissions by then, or lastRequestedPermission has nothing to answer. Every slot
     * of the result array gets the same value: for example, three requested permissions answered
     * with PERMISSION_GRANTED give [GRANTED, GRANTED, GRANTED].
     */
    private fun answerPermissions(result: Int): MainLogin {
        val login = Robolectric.buildActivity(MainLogin::class.java).setup().get()
        val asked = shadowOf(login).lastRequestedPermission
        // The request code and permission names are echoed back exactly as the activity sent them,
        // so the activity can match the answer to its own request.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        return login
    }

    @Test
    fun grantedOpensMainHome() {
        // This finds the start only if MainLogin used startActivityForResult; a plain
        // startActivity would leave nothing here.
        val started = shadowOf(answerPermissions(PERMISSION_GRANTED)).nextStartedActivityForResult
        assertEquals(MainHome::class.java.name, started.intent.component!!.className)
        assertEquals(MainLogin.D_ACTRSCODE_MAINLOGIN, started.requestCode)
    }

    @Test
    fun refusedShowsDialogWhoseOkClosesTheScreen() {
        val login = answerPermissions(PERMISSION_DENIED)
        // The cast fails the test if the newest dialog is not an android.app.AlertDialog.
        val dialog = latestDialog() as AlertDialog
        assertEquals(login.getString(R.string.appneedpermission), shadowOf(dialog).message)
        // press also idles the main looper, so the button's handler has run before isFinishing is
        // read.
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(login.isFinishing)
    }
}
