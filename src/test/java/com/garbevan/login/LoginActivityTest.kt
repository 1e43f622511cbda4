/*
 * Covers LoginActivity from creation through login. On create, it must schedule a periodic
 * persisted job and send a badge count of 0 to the launcher that setup installs. Further tests
 * cover empty-field errors, a refused login and the version-update download. The main test walks a
 * full login: a permission request made by the started screen, the waiting view, the stored
 * credentials, the start of MainActivity, and the "remember" switch restoring and clearing the
 * password on a later launch.
 */
package com.garbevan.login

import ShopServer
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.os.Environment
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.EditText
import android.widget.Switch
import com.garbevan.PubClass.PubClass
import com.garbevan.R
import com.garbevan.badgeCounts
import com.garbevan.installLauncher
import com.garbevan.latestDialog
import com.garbevan.main.MainActivity
import com.garbevan.press
import com.garbevan.setUpDevice
import com.garbevan.texts
import com.garbevan.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the permissions the login flow must request. They are checked later as an ordered
     * list, so the order matters.
     */
    private val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun device() {
        setUpDevice()
        // A launcher that receives badge broadcasts is installed so the app's badge update has
        // somewhere to go and is recorded.
        installLauncher()
        // Granting by default lets most tests skip the permission request. The full-login test
        // denies them again.
        shadowOf(app).grantPermissions(*asked)
    }

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.login(acc: String, psd: String) {
        findViewById<EditText>(R.id.accEt).setText(acc)
        findViewById<EditText>(R.id.psdEt).setText(psd)
        findViewById<View>(R.id.loginBtn).performClick()
    }

    /**
     * Gives the TextInputLayout's error text, or null when no error is set.
     */
    private fun LoginActivity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun onCreateSchedulesTheSyncJobAndClearsTheBadge() {
        open()
        // The test needs a pending job with this id that is both periodic and persisted, so it
        // survives reboots.
        val job = shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(37009)!!
        assertTrue(job.isPeriodic && job.isPersisted)
        // Exactly one badge broadcast is expected, with count 0.
        assertEquals(listOf(0), badgeCounts())
    }

    @Test
    fun emptyFieldsShowTheirErrors() {
        val login = open()
        login.login("", "")
        // The errors may be set after the click returns, so the test waits for the first one
        // before comparing both.
        waitFor { login.error(R.id.accTil) != null }
        assertEquals(login.getString(R.string.pleaseInputAcc), login.error(R.id.accTil))
        assertEquals(login.getString(R.string.pleaseInputPsd), login.error(R.id.psdTil))
    }

    @Test
    fun anAcceptedLoginAsksForPermissionsStoresTheUserOpensMainActivityAndIsRemembered() {
        // With the permissions denied, the started screen has to ask for them.
        shadowOf(app).denyPermissions(*asked)
        val login = open()
        // The switch is turned on before logging in, so the credentials should be remembered.
        login.findViewById<Switch>(R.id.rememberSw).performClick()
        login.login("test01", "pass01")
        val started = shadowOf(app).nextStartedActivity
        // The class of the started screen is not fixed here. It is loaded by name from the intent
        // and built with that intent.
        val screen = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(asked.toList(), request.requestedPermissions.toList())
        // Earlier starts are cleared so that the wait below sees only the start that follows the
        // permission answer.
        shadowOf(app).clearNextStartedActivities()
        shadowOf(app).grantPermissions(*asked)
        // IntArray(size) is all zeros, and 0 is PERMISSION_GRANTED, so this answers every
        // permission as granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(asked.size))
        val waiting = login.findViewById<View>(R.id.waitingView)
        // The waiting view must be shown while the login request is in progress and hidden once
        // MainActivity is started.
        assertEquals(View.VISIBLE, waiting.visibility)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }

        assertEquals(View.GONE, waiting.visibility)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // "test01" was typed but "TEST01" is stored, so the account is upper-cased. The id "7"
        // comes from the server's answer.
        assertEquals(listOf("TEST01", "pass01", "7"), listOf("acc", "psd", "id").map { PubClass().getPrefData(app, it) })
        val again = open()
        assertTrue(again.findViewById<Switch>(R.id.rememberSw).isChecked)
        assertEquals("TEST01", again.findViewById<EditText>(R.id.accEt).text.toString())
        assertEquals("pass01", again.findViewById<EditText>(R.id.psdEt).text.toString())
        // Turning the switch off must remove the password from the activity's own private
        // preferences.
        again.findViewById<Switch>(R.id.rememberSw).performClick()
        assertEquals(null, again.getPreferences(0).getString("psd", null))
    }

    @Test
    fun aRefusedLoginShowsTheServersMessage() {
        val login = open()
        login.login("test01", "wrong")
        // The server's refusal text must appear somewhere under the content view, and no screen
        // may be started.
        waitFor { "账号或密码错误" in login.findViewById<View>(android.R.id.content).texts() }
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun aHigherVersionOffersTheUpdateThatDownloadsAndInstalls() {
        // The server reports version 56, and the test expects the app to offer that as an update.
        ShopServer.data.put("version", "56")
        val login = open()
        login.login("test01", "pass01")
        waitFor { (latestDialog() as? AlertDialog)?.isShowing == true }
        // The message must be the haveNerVersion string formatted with the server's version, here
        // "56".
        assertEquals(login.getString(R.string.haveNerVersion, "56"), shadowOf(latestDialog() as AlertDialog).message)
        latestDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }

        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package file must be handed to the installer through the content URI of this
        // FileProvider authority, with the package-archive MIME type.
        assertEquals("com.garbevan.utilcode.fileprovider", install.data!!.authority)
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "StoreHM.apk")
        // The downloaded StoreHM.apk must match the server's file byte for byte.
        assertTrue(apk.readBytes().contentEquals(File("stubs/host/shop-data/StoreHM.apk").readBytes()))
    }
}
