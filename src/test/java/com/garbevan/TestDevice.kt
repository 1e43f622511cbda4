package com.garbevan

import android.app.AlertDialog
import android.app.Dialog
import android.os.Environment
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** The device the tests run the app on: the shop's servers up, the usual folders there. */
fun setUpDevice() {
    ShopServer.start()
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

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** Presses a dialog button as a user does; the dialog hands the click on through the looper. */
fun Dialog.press(which: Int) {
    (this as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
