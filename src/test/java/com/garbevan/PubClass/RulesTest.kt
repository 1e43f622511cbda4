package com.garbevan.PubClass

import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.garbevan.setUpDevice
import com.garbevan.util.AppHelper
import com.garbevan.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val activity = Robolectric.buildActivity(SysPermission::class.java).setup().get()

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
        assertFalse(JSONObject(post(AppHelper.baseUrl + "login.php", mapOf("acc" to "TEST01", "psd" to "x"))).getBoolean("result"))
        assertEquals("", post(AppHelper.baseUrl + "missing.php", null))
        assertEquals("", post("https://unknown.example/", null))
    }

    @Test
    fun verifyPermissionsNeedsEveryResultGrantedAndAtLeastOne() {
        assertTrue(activity.verifyPermissions(intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)))
        assertFalse(activity.verifyPermissions(intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)))
        assertFalse(activity.verifyPermissions(intArrayOf()))
    }
}
