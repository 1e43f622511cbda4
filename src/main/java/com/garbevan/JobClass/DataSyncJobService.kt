/*
 * Periodically polls a server in the background and turns its reply into one notification. The
 * companion schedules a persisted periodic job that needs any network, using notificationId as the
 * job id; the same value later serves as the notification id. When the job runs, onStartJob builds
 * the request URL, fetchPushData fetches and parses it on a new thread, showNotification posts the
 * result, the launcher badge is set to 1, and jobFinished is then reported from that thread.
 * LoginActivity cancels and reschedules the job and clears the badge.
 */
package com.garbevan.JobClass

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.garbevan.R
import com.garbevan.util.AppHelper
import com.garbevan.login.LoginActivity

import java.net.URLDecoder

import me.leolin.shortcutbadger.ShortcutBadger

import org.json.JSONObject

@SuppressLint("NewApi")
class DataSyncJobService : JobService(){
    companion object SyncScheduler {
        private val DEBUG = false
        private var notificationId = 37009
        /**
         * 60000 ms is one minute; the platform may raise a periodic interval that is below its own
         * minimum, so runs can be further apart than this.
         */
        private var periodMillis = 60000

        /**
         * Cancelling by the shared id stops both the pending run and all later periodic runs of
         * this job.
         */
        fun cancelJob(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.cancel(notificationId)
        }

        fun scheduleJob(context: Context) {
            val componentName =
                ComponentName(context, DataSyncJobService::class.java)
            // setPersisted keeps the job across reboots, which requires the app to hold the
            // boot-completed permission.
            val builder = JobInfo.Builder(notificationId, componentName)
            builder
                .setPeriodic(periodMillis.toLong())
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // schedule returns a success or failure code, which is only logged when DEBUG is true.
            val resultCode = scheduler.schedule(builder.build())
            if (DEBUG)
                AppHelper.log(resultCode.toString())
        }
    }
    /**
     * Kept so that the background thread can report completion for the run that started it.
     */
    private var jobParameters: JobParameters? = null
    private var url = ""

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        this.jobParameters = jobParameters
        // For example, a device id of abc and package com.garbevan give
        // ?id=abc&app_id=com.garbevan&os_name=android appended to AppHelper.baseUrl; the values
        // are not encoded.
        val dataRequest = "?id=" + AppHelper.deviceId(this) +
                "&app_id=" + packageName +
                "&os_name=android"
        url = AppHelper.baseUrl + dataRequest
        if (DEBUG) AppHelper.log("DataSyncJobService: onStartJob()")
        fetchPushData()//fetch data and do notify
        // True tells the scheduler that the work continues on another thread, so the run stays
        // active until jobFinished is called.
        return true
    }

    private fun fetchPushData() {
        Thread(Runnable {
            val original = AppHelper.fetch(url)
            // The reply is expected to be URL-encoded and is decoded before JSON parsing.
            val pushString = URLDecoder.decode(original)
            // Malformed JSON or a missing title or msg key throws here, so that run produces no
            // notification and no badge, and the error is dropped.
            try {
                val json = JSONObject(pushString)
                val title = json.getString("title")
                val msg = json.getString("msg")
                showNotification(title, msg)
                ShortcutBadger.applyCount(this, 1)
            } catch (e: Exception) {
                if (DEBUG) {
                    AppHelper.log("original JSON string error:")
                    AppHelper.log("string: $pushString")
                    AppHelper.log(e.toString())
                }
            }
            // Reached after success or after a caught parse error; false means this run is not
            // retried, and the next periodic run follows instead.
            jobParameters?.let { jobFinished(it, false) }
        }).start()
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        if (DEBUG) AppHelper.log("DataSyncJobService: onStopJob()")
        // False means a run stopped by the system is not rescheduled; the background thread is not
        // interrupted and keeps running.
        return false
    }

    private fun showNotification(title: String, msg: String) {
        val id = notificationId
        if (DEBUG) AppHelper.log("string: $title / $msg")
        // This channel id must match the channel created below for the notification to appear on
        // Android 8 and later.
        val builder = NotificationCompat.Builder(this@DataSyncJobService, "notify_hthm")
            .setSmallIcon(R.drawable.abc_ic_star_black_16dp)
            .setContentTitle(title)// 设置通知栏标题
            .setContentText(msg) // 设置通知栏显示内容
            .setAutoCancel(true)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.icon_512
                )
            ) // 设置通知大图标
        val resultIntent = Intent(this@DataSyncJobService, LoginActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it each
        // time; tapping the notification opens the login screen.
        val resultPendingIntent = PendingIntent.getActivity(this@DataSyncJobService, 0,
            resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(resultPendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifiTmp = builder.build()
        notifiTmp.flags = notifiTmp.flags or Notification.FLAG_AUTO_CANCEL
        // Channels exist only from Android 8; creating one whose id already exists adds no
        // duplicate, so repeating this for each notification keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notification Channel ID must be unique per package. The value may be truncated
            // if it's too long. Channel id: notify_hthm
            val channel =
                NotificationChannel("notify_hthm", "notify_hthm",
                    NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "notify_hthm"
            notificationManager.createNotificationChannel(channel)
        }
        // Reusing the fixed id replaces any notification still shown from an earlier run instead
        // of stacking a new one.
        notificationManager.notify(id, notifiTmp)
    }
}
