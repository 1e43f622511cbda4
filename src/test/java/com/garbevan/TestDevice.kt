package com.garbevan

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** The device the tests run the app on: the shop's servers up, the usual folders there. */
fun setUpDevice() {
    ShopServer.start()
    // Each test gets new storage folders: FileProvider must not keep the roots of an earlier one.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    for (dir in listOf(Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_PICTURES))
        Environment.getExternalStoragePublicDirectory(dir).mkdirs()
}

/** Runs the main looper until [done] holds, while background work goes on. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
    }
}

/** A home launcher that shows app badges, as ShortcutBadger finds one. */
fun installLauncher() {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val home = ComponentName("com.example.launcher", "com.example.launcher.Home")
    pm.addActivityIfNotPresent(home)
    pm.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME)
        addCategory(Intent.CATEGORY_DEFAULT)
    })
    val badges = ComponentName("com.example.launcher", "com.example.launcher.Badges")
    pm.addReceiverIfNotPresent(badges)
    pm.addIntentFilterForReceiver(badges, IntentFilter(BADGE_UPDATE))
}

private const val BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE"

/** The badge counts the app has sent the launcher, in order. */
fun badgeCounts(): List<Int> = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
    .filter { it.action == BADGE_UPDATE }.map { it.getIntExtra("badge_count", -1) }

/** Every text shown under this view, snackbars included once they are on screen. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** Presses a dialog button as a user does; the dialog hands the click on through the looper. */
fun Dialog.press(which: Int) {
    (this as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
