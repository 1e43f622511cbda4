/*
 * Downloads a list of image URLs into a folder on a background AsyncTask and notifies a listener
 * before and after the work. start stores the list, save path and listener in lateinit fields and
 * then runs the task, so saveImgFromURL relies on start having set strSavepath first. Each URL
 * gets a file name guessed from the URL and is streamed to disk in 10 KB chunks. The written file
 * is then announced to the media scanner, and onStart and onFinished run on the main thread around
 * the whole batch.
 */
package com.garbevan.PubClass

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.webkit.URLUtil
import com.garbevan.SysConfig
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * mContext is used only to send the media-scan broadcast.
 */
class SaveUrlimgToLocal(val mContext : Context) {
    lateinit var listUrl : ArrayList<String>
    lateinit var strSavepath : String
    lateinit var mLstnAsyncFilesave : LstnAsyncFilesave

    interface LstnAsyncFilesave {
        fun onStart()
        fun onFinished()
    }

    fun start(mList: ArrayList<String>, mPath: String, lstnAsyncFilesave: LstnAsyncFilesave) {
        listUrl = mList
        strSavepath = mPath
        mLstnAsyncFilesave = lstnAsyncFilesave

        // Each call makes a new task but shares these fields, so a second start replaces the path
        // and listener that an earlier running task reads.
        asyncFilesave(mList).execute()
    }

    @SuppressLint("StaticFieldLeak")
    private inner class asyncFilesave(val aryUrl : ArrayList<String>) : AsyncTask<Void, Void, Boolean>() {
        override fun onPreExecute() {
            mLstnAsyncFilesave.onStart()
        }

        override fun doInBackground(vararg strings: Void?): Boolean {
            aryUrl?.let { aryList ->
                aryList.forEach { url ->
                    val strNewfilename = URLUtil.guessFileName(url, null, null)
                    try {
                        saveImgFromURL(url, strNewfilename)
                    } catch (ee : Exception) {
                        if (SysConfig.D_ISDEBUG)
                            PubClass.xxLog("asyncFilesave failure, URL= $url")
                    }
                }
            }
            // Always true, however many downloads failed; onPostExecute does not read it.
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            mLstnAsyncFilesave.onFinished()
        }
    }

    // download the image at strUrl into strSavepath and ask the media scanner to index it
    fun saveImgFromURL(strUrl: String, strFilename : String) {
        val url = URL(strUrl)
        val conn = url.openConnection() as HttpURLConnection
        conn.connect()

        // Any response other than 200 is skipped without writing a file or throwing.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val inStream = url.openStream()
            val bufferStream = BufferedInputStream(inStream, 10240)
            // The path is joined by plain concatenation, so strSavepath must end with a separator,
            // unlike the File(strSavepath, strFilename) used for the scan below.
            val outStream = FileOutputStream(strSavepath+strFilename)
            val buffer = ByteArray(10240)

            while (true) {
                val count = bufferStream.read(buffer)
                // read returns -1 at end of stream, which ends the copy.
                if (count <= 0) {break}
                outStream.write(buffer, 0, count)
            }
            outStream.close()
            bufferStream.close()

            val f = File(strSavepath, strFilename)
            val contentUri = Uri.parse("file://" + f.absolutePath)
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri)
            mContext.sendBroadcast(mediaScanIntent)
        }
        conn.disconnect()
    }

}
