/*
 * Downloads the image under a touch point in the main WebView and passes it to other apps through
 * a share chooser. procStart checks the view and its hit-test result, and an AsyncTask fetches and
 * decodes the URL off the main thread while the progress dialog is shown. saveImgAndShare then
 * writes a PNG to the public Pictures folder, and once the media scanner returns a URI,
 * shareImgToThirdApp sends it.
 */
package com.garbevan.PubClass

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.view.View
import android.webkit.WebView
import com.garbevan.R
import com.garbevan.SysConfig
import java.io.File
import java.io.FileOutputStream
import java.net.URL

const val D_IMGTMPNAME = "myShareImg"

/**
 * 點選圖片分享(第三方App)
 */
class ClkImgAndShare(val mContext: Context, val mCustProgsDialog: CustProgsDialog) {
    /**
     * This is the base file name. The name given to the second start overload stays for later
     * calls, and a file with the same name is replaced.
     */
    var mImgTmpname = D_IMGTMPNAME

    //主要進入點
    fun start(v : View?) {
        procStart(v)
    }

    fun start(v : View?, imgname : String) {
        mImgTmpname = imgname
        procStart(v)
    }

    private fun procStart(v : View?) {
        if (v == null) return
        if (v.id != R.id.webMain) return
        val hr = (v as WebView).hitTestResult
        // Only plain images and images inside links pass this check, and for these the hit
        // result's extra carries the URL fetched below.
        if (hr == null || (hr.type != WebView.HitTestResult.IMAGE_TYPE && hr.type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) return
        val imgUrl = hr.extra
        if(imgUrl != null) {
            asyncSaveWebImg(imgUrl).execute()
        }
    }

    private inner class asyncSaveWebImg(private val sUrl: String):AsyncTask<String, Void, Bitmap?>()
    {
        override fun onPreExecute() {
            mCustProgsDialog.show()
        }

        /**
         * This returns null when the URL cannot be opened or decoded, and onPostExecute then skips
         * saving.
         */
        override fun doInBackground(vararg params: String?): Bitmap? {
            var mIcon: Bitmap? = null
            try {
                val iStream = URL(sUrl).openStream()
                mIcon = BitmapFactory.decodeStream(iStream)
                iStream.close()
            } catch (e: Exception) {
                if (SysConfig.D_ISDEBUG) PubClass.xxLog("error asyncSaveWebImg: $sUrl")
            }
            return mIcon
        }

        /**
         * This runs on the main thread and closes the dialog before checking the result, so the
         * dialog is closed on failure too.
         */
        override fun onPostExecute(result: Bitmap?) {
            mCustProgsDialog.dismiss()
            if (result == null) return
            saveImgAndShare(result)
        }
    }

    private fun saveImgAndShare(bm: Bitmap) {
        val vPicturePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val sNewPhoto = File(vPicturePath, "$mImgTmpname.png")
        try {
            FileOutputStream(sNewPhoto).use { fOut ->
                bm.compress(Bitmap.CompressFormat.PNG, 90, fOut)
                fOut.flush()
            }

            //掃描圖片檔，並分享出去
            MediaScannerConnection.scanFile(mContext, arrayOf(sNewPhoto.absolutePath), null) { _, uri ->
                uri?.let { shareImgToThirdApp(it) }
            }
        } catch (e: Exception) {
            PubClass.xxLog(e.toString())
        }
    }

    private fun shareImgToThirdApp(uri: Uri) {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_SEND
        // NEW_TASK lets startActivity work when mContext is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        mContext.startActivity(Intent.createChooser(intent, "Share to ..."))
    }
}
