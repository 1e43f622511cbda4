/*
 * Starts the app as the launcher would and checks its first screen.
 */
package com.garbevan

import android.Manifest
import android.app.Activity
import android.widget.TextView
import com.garbevan.base.BaseApp
import com.garbevan.base.BaseApp.Companion as BaseAppCompanion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromTheLauncher() {
        // The test application must be BaseApp, and its companion must already point at it. With
        // no WeChat installed, the API reports that it is not installed.
        val app = RuntimeEnvironment.getApplication() as BaseApp
        assertSame(app, BaseAppCompanion.instance)
        assertEquals(false, BaseAppCompanion.weChatApi.isWXAppInstalled)

        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher activity is found by class name from the launch intent, so the test follows
        // whichever activity the package manager resolves.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val login = Robolectric.buildActivity(cls, intent).setup().get()

        assertEquals("version 5.5", login.findViewById<TextView>(R.id.tvVer).text.toString())
        // Order matters here: the list must equal, item for item, the permissions the first screen
        // requested last.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE),
            shadowOf(login).lastRequestedPermission.requestedPermissions.toList())
    }
}
