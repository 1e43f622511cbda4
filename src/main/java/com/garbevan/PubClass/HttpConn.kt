/*
 * Posts or gets a parameter map to a URL on an AsyncTask and hands the response body to a listener
 * on the main thread. StartConn stores the URL, dialog flag, map and listener in fields, then
 * starts asyncConn. Its onPreExecute may show the dialog built in the constructor, doInBackground
 * runs _HttpConn (POST or GET chosen by HTTP_TRANSTYPE), and onPostExecute dismisses the dialog
 * and calls the listener. The task reads these fields only when it runs, so they hold whatever the
 * latest StartConn put there.
 */
package com.garbevan.PubClass

import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import com.garbevan.SysConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * send data to specify url and receive it's string response
 */
class HttpConn(context : Context){

    /**
     * Only the exact value "post" selects HttpPost; any other value makes _HttpConn use HttpGet
     * with the parameters in the query string.
     */
    val HTTP_TRANSTYPE = "post"
    private lateinit var mProgDialog : AlertDialog
    private lateinit var mStrURL : String
    private lateinit var mLstnHttpRespon : LstnHttpRespon
    /**
     * A null parmMap in StartConn leaves the map from an earlier call in place, so those
     * parameters are sent again.
     */
    private var mapParm : Map<String,String>? = null
    private var mShowProcing = false
    init{
        _setProgDialog(context)
    }
    interface LstnHttpRespon{ // from caller user
        fun onHttpRespon(strRespon : String)
    }

    //--------------------------------------------
    //  method member
    //--------------------------------------------
    public fun StartConn(url: String, parmMap: Map<String,String>?, bShowProc: Boolean,
                         lstnHttpRespon : LstnHttpRespon?){
        mStrURL    = url
        mShowProcing = bShowProc
        if (parmMap != null) mapParm = parmMap
        if (lstnHttpRespon != null ) mLstnHttpRespon = lstnHttpRespon
        // A fresh task is built on every call, because an AsyncTask instance can be executed only
        // once.
        asyncConn().execute()
    }

    private fun HttpPost(): HttpURLConnection? {
        var conn : HttpURLConnection? = null
        try{
            // The parameters go in the request body. The request completes when _HttpConn reads
            // responseCode. Both timeouts are 5000 ms.
            conn = (URL(mStrURL).openConnection() as HttpURLConnection)
            conn.requestMethod = "POST"
            conn.readTimeout = 5000
            conn.connectTimeout = 5000
            conn.doOutput = true
            val os = conn.outputStream
            os.write(makeParmString().toByteArray())
            os.flush()
            os.close()
        }catch (ex: Exception){
            // If URL parsing or opening fails, conn stays null and _HttpConn's !! throws into its
            // own catch, which yields "".
            if (SysConfig.D_ISDEBUG) PubClass.xxLog("err http conn POST: $ex")
        }
        return conn
    }

    private fun HttpGet(): HttpURLConnection? {
        var conn : HttpURLConnection? = null
        var parm = makeParmString()
        // For {"a":"1"} the URL becomes url + "?a=1"; an empty or null map appends nothing.
        if (parm.isNotEmpty()) parm = "?" + parm

        try{
            conn = (URL("$mStrURL$parm").openConnection() as HttpURLConnection)
            conn.requestMethod = "GET"
            conn.readTimeout = 5000
            conn.connectTimeout = 5000
        }catch (ex: Exception){
            if (SysConfig.D_ISDEBUG) PubClass.xxLog("err http conn GET: $ex")
        }
        return conn
    }
    private fun _HttpConn() : String{
        var strRet = ""
        var conn: HttpURLConnection? = null
        try {
            conn = if (HTTP_TRANSTYPE == "post") HttpPost() else HttpGet()
            // Only HTTP 200 reads the body. Any other code, a null connection or an exception
            // leaves strRet as "", so the listener cannot tell a failure from an empty body.
            if (conn!!.responseCode == HttpURLConnection.HTTP_OK) {
                val stmIn = conn.inputStream
                strRet = PubClass.StreamToString(stmIn)
                conn.disconnect()
            } else if (SysConfig.D_ISDEBUG) {
                PubClass.xxLog( "conn err, code=" + conn.responseCode.toString())
            }
        }catch(ex: Exception){
            if (SysConfig.D_ISDEBUG) PubClass.xxLog("err http conn: $ex")
        }finally {
            conn?.disconnect()
        }
        return strRet
    }

    // builds "key=value" pairs joined by "&"
    private fun makeParmString(): String{
        var strParm = ""
        // A null map and an empty map both give "".
        val parms = mapParm ?: return strParm
        var idx = 0
        if (parms.size < 1) return strParm
        for( key in parms.keys ){
            // Keys and values are URL encoded as UTF-8. For example, {"a":"1 2","b":"&"} gives
            // "a=1+2&b=%26".
            strParm += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parms.getValue(key), "UTF-8")
            // idx counts the pairs written so far, so "&" goes between pairs and never after the
            // last one.
            idx++
            if (parms.size > idx) strParm += "&"
        }
        return strParm
    }

    /**
     * The message comes from the string resource named "datatransfering" via getLang. It is "" if
     * that resource is missing. The dialog is built once and reused by every StartConn on this
     * instance.
     */
    private fun _setProgDialog(context: Context){
        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setMessage( PubClass.getLang(context,"datatransfering")).setCancelable(false);
        mProgDialog = mBuilder.create()
    }

    //--------------------------------------------
    //  inner class
    //--------------------------------------------
    private inner class asyncConn : AsyncTask<Void,Void,String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            if (mShowProcing) mProgDialog.show()
        }
        override fun doInBackground(vararg params: Void?): String {
            return this@HttpConn._HttpConn()
        }
        override fun onPostExecute(strRespon: String) {
            super.onPostExecute(strRespon)
            // The dialog is dismissed even when it was never shown. The listener runs on the main
            // thread after the background work returns.
            mProgDialog.dismiss()
            mLstnHttpRespon.onHttpRespon(strRespon)
        }
    }
}
