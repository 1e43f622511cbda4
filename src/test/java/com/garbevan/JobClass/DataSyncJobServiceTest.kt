/*
 * Runs the data sync job against the local ShopServer and checks what it posts. Each test puts a
 * push entry for this device's ANDROID_ID into the server data and starts the job. It then waits
 * until the entry has been taken and the job reports finished. Notifications and badge counts are
 * read afterwards from the shadows.
 */
package com.garbevan.JobClass

import ShopServer
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.Notification
import android.os.Looper
import android.provider.Settings
import com.garbevan.badgeCounts
import com.garbevan.installLauncher
import com.garbevan.login.LoginActivity
import com.garbevan.setUpDevice
import com.garbevan.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataSyncJobServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun device() {
        setUpDevice()
        installLauncher()
        // dev-1 is the key runJobWithPush files the push under, so the job finds the push only by
        // looking the device up through ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
    }

    /** Runs the job as the scheduler does; JobParameters has no public constructor. */
    private fun runJobWithPush(push: Any) {
        val pending = ShopServer.data.getJSONObject("push").put("dev-1", push)
        // allocateInstance builds the object without running any constructor, so every field of
        // params keeps its default value.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val params = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JobParameters::class.java)
        val service = Robolectric.buildService(DataSyncJobService::class.java).create().get()
        // A result of true means the job keeps working after onStartJob returns, which is why the
        // wait below is needed.
        assertTrue(service.onStartJob(params as JobParameters))
        // pending is the server's push map itself. The wait ends once the dev-1 entry is gone and
        // the job has called jobFinished.
        waitFor { !pending.has("dev-1") && shadowOf(service).isJobFinished }
    }

    @Test
    fun aPushMessageForThisDeviceBecomesANotificationThatOpensLogin() {
        runJobWithPush(JSONObject().put("title", "新品上架").put("msg", "有机茶礼盒今日七折"))
        waitFor { notifications.isNotEmpty() && badgeCounts().isNotEmpty() }
        val notification = notifications.single()
        // The notification must use channel notify_hthm and carry the push's title and msg as its
        // title and text.
        assertEquals("notify_hthm", notification.channelId)
        assertEquals("新品上架", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("有机茶礼盒今日七折", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(LoginActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // One message gives a badge count list of exactly [1].
        assertEquals(listOf(1), badgeCounts())
    }

    @Test
    fun dataThatIsNotAMessagePostsNothing() {
        runJobWithPush("maintenance")
        // When no notification comes there is nothing to wait for, so the test sleeps and drains
        // the main looper before checking that the list is still empty.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.isEmpty())
    }
}
