/*
 * Exercises shared helpers against the shop server and the device folders. HttpConn's asynchronous
 * callback is turned into a plain return value. The tests check that form parameters arrive intact
 * and that failures answer with an empty string. They also check that SaveUrlimgToLocal keeps
 * going after a failed download and still reports the end, and that verifyPermissions accepts only
 * non-empty, all-granted results.
 */
package com.garbevan.PubClass

import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.garbevan.setUpDevice
import com.garbevan.util.AppHelper
import com.garbevan.waitFor
import android.os.Environment
import org.json.JSONObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own freshly built
     * SysPermission activity.
     */
    private val activity = Robolectric.buildActivity(SysPermission::class.java).setup().get()

    /**
     * The callback result is stored and the main looper is run until it arrives, so a response
     * delivered on the main thread is seen. The test fails after the ten-second limit in waitFor.
     */
    private fun post(url: String, params: Map<String, String>?): String {
        var answer: String? = null
        HttpConn(activity).StartConn(url, params, false, object : HttpConn.LstnHttpRespon {
            override fun onHttpRespon(strRespon: String) { answer = strRespon }
        })
        waitFor { answer != null }
        return answer!!
    }

    @Test
    fun httpConnPostsEveryParameterAndAnswersEmptyOnFailure() {
        setUpDevice()
        val login = JSONObject(post(AppHelper.baseUrl + "login.php", mapOf("acc" to "TEST01", "psd" to "pass01")))
        assertTrue(login.getBoolean("result"))
        // This password holds '&', a space and '+'. It only matches if every character is
        // form-encoded: sent raw, the '&' would split the field and the '+' would arrive as a
        // space.
        assertTrue(JSONObject(post(AppHelper.baseUrl + "login.php", mapOf("acc" to "TEST02", "psd" to "tea & co+1"))).getBoolean("result"))
        assertFalse(JSONObject(post(AppHelper.baseUrl + "login.php", mapOf("acc" to "TEST01", "psd" to "x"))).getBoolean("result"))
        // An error status (missing page) and an unreachable host both must reach the callback as
        // "", not as an exception.
        assertEquals("", post(AppHelper.baseUrl + "missing.php", null))
        assertEquals("", post("https://unknown.example/", null))
    }

    @Test
    fun savingPicturesGoesOnPastAFailedAddressAndReportsTheEnd() {
        setUpDevice()
        val dir = File(Environment.getExternalStorageDirectory(), "Download/")
        var finished = false
        // The failing address comes first, so the second picture is saved only if the loop carries
        // on past a failed download.
        SaveUrlimgToLocal(activity).start(arrayListOf("https://www.shop.example/none/lost.png",
            "https://www.shop.example/hmshop/upload/wechat/wechat1.png"), dir.path + "/", object : SaveUrlimgToLocal.LstnAsyncFilesave {
            override fun onStart() {}
            override fun onFinished() { finished = true }
        })
        waitFor { finished }
        assertFalse(File(dir, "lost.png").exists())
        // getImageThumbnail must answer null, not throw, for a file that does not exist.
        assertNull(PubClass().getImageThumbnail(File(dir, "lost.png").path, 200, 200))
        assertTrue(File(dir, "wechat1.png").isFile)
    }

    @Test
    fun verifyPermissionsNeedsEveryResultGrantedAndAtLeastOne() {
        // All granted gives true, any single denial gives false, and an empty array also gives
        // false.
        assertTrue(activity.verifyPermissions(intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)))
        assertFalse(activity.verifyPermissions(intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)))
        assertFalse(activity.verifyPermissions(intArrayOf()))
    }
}
