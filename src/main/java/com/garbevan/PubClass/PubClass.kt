/*
 * Shared Android helpers. The companion holds stateless utilities: logging, string lookup by
 * resource name, stream reading, a blocking GET, a device id and a connectivity check. Instance
 * methods need a PubClass object and cover app version info, non-cancelable dialogs, shared
 * preferences and thumbnail decoding. The Isee and confirm dialogs all end in procPopShow, which
 * applies message and title and shows the dialog. Both preference methods use the same file,
 * SysConfig.D_PREFERNAME, in private mode.
 */
package com.garbevan.PubClass

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.garbevan.R
import com.garbevan.SysConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class PubClass {
    companion object{
        /**
         * This is copied from SysConfig once, when the companion first initializes. The private
         * setter means only that init block sets it.
         */
        var D_ISDEBUG = true
            private set
        init{
            D_ISDEBUG = SysConfig.D_ISDEBUG
        }
        fun xxLog(msg: String) = Log.w(D_LOG_TAG, msg)
        fun getLang(context: Context, strStr: String): String{
            val mRes = context.resources
            var strRet = ""
            try {
                // getIdentifier returns 0 when no string resource has that name. getString(0) then
                // throws Resources.NotFoundException, which is caught, so the result is "".
                strRet = mRes.getString(mRes.getIdentifier(strStr, "string", context.packageName))
            }catch (ex: Exception){
                if (D_ISDEBUG) xxLog( ex.toString() )
            }
            return strRet
        }

        @Throws(IOException::class)
        fun StreamToString(stmIn: InputStream): String {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024) // 或根據需求調整大小
            var length: Int = stmIn.read(buffer) // 讀取到緩衝區中
            while (length != -1) {
                output.write(buffer, 0, length) // 將讀取到的資料寫入 ByteArrayOutputStream
                length = stmIn.read(buffer) // 繼續讀取下一批資料
            }
            stmIn.close()
            val retStr = output.toString()
            output.close() // 關閉 ByteArrayOutputStream
            return retStr
        }

        /**
         * The call blocks on the network, so on Android it must run off the main thread. A non-200
         * code or any exception returns "".
         */
        fun simplyHttpConn(strURL: String): String {
            var conn : HttpURLConnection? = null
            var strRet = ""
            try {
                conn = (URL(strURL).openConnection() as HttpURLConnection)
                conn.requestMethod = "GET"
                conn.readTimeout = 5000
                conn.connectTimeout = 5000
                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    val stmIn = conn.inputStream
                    strRet = StreamToString(stmIn)
                } else if (D_ISDEBUG) {
                    xxLog( "conn err, code=" + code.toString())
                }
            }catch(ex: Exception){
                if (D_ISDEBUG) xxLog("err http conn: $ex")
            }finally {
                conn?.disconnect()
            }
            return strRet
        }

        fun getIMEI(context: Context): String{
            // The result is the ANDROID_ID setting on every path. The telephony query matters only
            // when it throws, which is logged. On newer APIs it needs the phone-state permission.
            val tel = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tel!=null) {
                try{
                    // the device id is queried but not used; ANDROID_ID is returned below
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        tel.imei
                    }else {
                        tel.deviceId
                    }
                }catch(ex: Exception){
                    if (D_ISDEBUG) xxLog( ex.toString() )
                }
            }
            if (D_ISDEBUG) xxLog( "get IMEI but device no TEL service")
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        fun haveInternet(context: Context): Boolean{
            var result = false
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            // A null activeNetworkInfo means there is no active network, so the result stays
            // false.
            if (networkInfo != null) result = networkInfo.isConnected
            return result
        }
    }

    /**
     * If the package lookup throws, the defaults "1" and "0.1" are returned and the "package" key
     * is absent. On API 28+ "ver" comes from longVersionCode, which also carries the major version
     * bits.
     */
    fun getVersionData(cntx: Context): HashMap<String,String> {
        val hmap = HashMap<String, String>()
        hmap["ver"] = "1"
        hmap["name"] = "0.1"
        try {
            val packInfo = cntx.packageManager.getPackageInfo(cntx.packageName, 0)
            hmap["name"] = packInfo.versionName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                hmap["ver"] = (packInfo.longVersionCode).toString();
            } else {
                hmap["ver"] = (packInfo.versionCode).toString();
            }
            hmap["package"] = packInfo.packageName.toString()
        }catch (ex: Exception){
            if (D_ISDEBUG) xxLog(ex.toString())
        }
        return hmap
    }

    fun PopIsee(context: Context, title: String?, msg: String?){
        val mBuilder = AlertDialog.Builder(context)
        // The default button only dismisses the dialog.
        mBuilder.setPositiveButton(R.string.confirmisee) { dialog, _ -> dialog.dismiss() }
        procPopShow(context, title, msg, mBuilder)
    }

    fun PopIsee(context: Context, title: String?, msg: String?, listner:DialogInterface.OnClickListener){
        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setPositiveButton(R.string.confirmisee, listner)
        procPopShow(context, title, msg, mBuilder)
    }

    fun PopConfirm(context: Context, title: String?, msg:String, lstn: DialogInterface.OnClickListener) {
        var strTitle = title
        if (strTitle == null) strTitle = context.getString(R.string.sysprompt)
        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setPositiveButton( R.string.confirm_yes, lstn)
        // The same listener serves both buttons, so it must use its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE) to tell yes from no.
        mBuilder.setNegativeButton( R.string.confirm_no, lstn)
        procPopShow(context, strTitle, msg, mBuilder)
    }

    private fun procPopShow(context: Context, title: String?, msg: String?, mBuilder: AlertDialog.Builder) {
        var strTitle = title
        val mDiag = mBuilder.create()
        if (msg != null) {
            mDiag.setMessage(msg)
        }
        mDiag.setCancelable(false)
        // A null title falls back to the sysprompt string. A null message leaves the dialog
        // without a message.
        if (strTitle == null) strTitle = context.getString(R.string.sysprompt)
        mDiag.setTitle(strTitle)
        mDiag.show()
    }

    fun getPrefData(mContext: Context, mKey: String): String? {
        val pref: SharedPreferences = mContext.getSharedPreferences( SysConfig.D_PREFERNAME, Context.MODE_PRIVATE)
        // A missing key returns "".
        return pref.getString(mKey, "")
    }

    fun savePrefer(mContext: Context, mKey: String, mVal: String): Boolean {
        var bolRet = false;
        var pref = mContext.getSharedPreferences(SysConfig.D_PREFERNAME, Context.MODE_PRIVATE)
        var edit = pref.edit()
        try{
            edit.putString(mKey, mVal)
            // apply commits to memory and writes to disk later, so true means the edit was queued,
            // not that it was persisted.
            edit.apply()
            bolRet = true;
        }catch (ex: Exception){
            if (SysConfig.D_ISDEBUG) xxLog( ex.toString() )
        }
        return bolRet;
    }

    fun getImageThumbnail(imagePath: String, width: Int, height: Int): Bitmap? {
        val options = BitmapFactory.Options() //decode options
        options.inJustDecodeBounds = true //only decode width and height, not decode actual image
        // With inJustDecodeBounds this call returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(imagePath, options) //compute sampling rate
        options.inJustDecodeBounds = false
        val h = options.outHeight
        val w = options.outWidth
        var beWidth = w / width
        val beHeight = h / height
        // The smaller ratio is taken so that neither sampled dimension drops below its target.
        // Example: a 4000x3000 image at 200x200 gives ratios 20 and 15, so be is 15. The decoder
        // rounds that down to a power of two, 8, and decodes 500x375 before cropping. An image
        // smaller than the target gives 0, which is raised to 1.
        var be = if (beWidth < beHeight) {
            beWidth
        } else {
            beHeight
        }
        if (be <= 0) {
            be = 1
        }
        options.inSampleSize = be //need sampling
        val bitmap = BitmapFactory.decodeFile(imagePath, options) //resize
        // The image is center-cropped to width x height. The recycle option frees the intermediate
        // bitmap, so only the returned one is usable. A missing or undecodable file gives null.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }

    /**
     * The dialog shows the v_wsmoment layout with a single button wired to listner, and it cannot
     * be dismissed by back or an outside touch.
     */
    fun showWSMomentIntro(context: Context, listner: DialogInterface.OnClickListener) {
        val mBuilder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        var layCont = inflater.inflate(R.layout.v_wsmoment, null) as LinearLayout
        mBuilder.setView(layCont)
        mBuilder.setPositiveButton(R.string.confirmisee, listner)
        val mdiag = mBuilder.create()
        mdiag.setCancelable(false)
        mdiag.show()
    }
}
