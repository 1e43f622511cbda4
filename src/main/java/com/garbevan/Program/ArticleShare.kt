/*
 * Fetches a JSON list of articles over HTTP and shows each one in a ListView with its title,
 * content and a picture read from a local file. It shares a tapped article as a web page through
 * CustWeiXingServ. While parsing, each item gets a "pict1" field naming a file under the Download
 * folder. SaveUrlimgToLocal is then given every picture URL and that folder, with a progress
 * dialog shown meanwhile. When it finishes, the adapter is refreshed so the rows redraw from the
 * "pict1" paths. If parsing fails, a prompt appears whose button closes the activity.
 */
package com.garbevan.Program

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.garbevan.PubClass.CustProgsDialog
import com.garbevan.PubClass.CustWeiXingServ
import com.garbevan.PubClass.HttpConn
import com.garbevan.PubClass.PubClass
import com.garbevan.PubClass.SaveUrlimgToLocal
import com.garbevan.R
import com.garbevan.SysConfig

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class ArticleShare: Activity() {
    private val mContext = this
    private val pubClass = PubClass()
    private lateinit var mAdpt: custListviewAdptClass
    private lateinit var mProgsDialog: CustProgsDialog
    private lateinit var mSaveUrlimgToLocal: SaveUrlimgToLocal
    private lateinit var mWechatServ: CustWeiXingServ

    /**
     * The adapter and the item-click handler share this list. Items are appended in the order of
     * the "pd" array, so a row position equals the array index.
     */
    private var mListData:ArrayList<JSONObject> = ArrayList() // Listview资料
    val mSavePath: File = Environment.getExternalStorageDirectory()  // 照片存取路径
    /**
     * Built when the object is constructed, as the storage root plus "/Download/"; every "pict1"
     * path starts with this prefix.
     */
    val strSavepath = mSavePath.toString() + "/Download/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_article)
        // These lateinit fields must be set before getListDataByHttp runs, because its response
        // callbacks use the dialog, the saver and the share service.
        mProgsDialog = CustProgsDialog(mContext) // Dialog
        mSaveUrlimgToLocal = SaveUrlimgToLocal(mContext)
        mWechatServ = CustWeiXingServ(mContext)

        findViewById<TextView>(R.id.tvGoHome).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                mContext.finish()
            }
        })

        // 读取文章分享 List
        getListDataByHttp()
    }

    /**
     * Called once from onCreate. It appends to mListData without clearing it, so a second call
     * would duplicate the rows.
     */
    private fun getListDataByHttp() {
        var xxHttpConn = HttpConn(mContext)
        var dataMap = HashMap<String, String>()

        // The map is empty, so no request parameters are sent.
        xxHttpConn.StartConn(
            SysConfig.D_URL_ARTICLESHAREJSON,
            dataMap,
            true,
            object: HttpConn.LstnHttpRespon{
                override fun onHttpRespon(strRespon: String) {
                    try {
                        // The response must be a JSON object holding a "pd" array; anything else
                        // throws and falls through to the catch block below.
                        var tmppd = JSONObject(strRespon).getJSONArray("pd")
                        var dataImgurl = ArrayList<String>()

                        for (idx in 0 until tmppd.length()){
                            var tmpItem = tmppd.getJSONObject(idx)

                            // Get data list
                            var strPict = tmpItem.optString("pict")
                            dataImgurl.add(strPict)
                            // guessFileName takes the last path segment. For example,
                            // ".../img/a1.jpg" gives "a1.jpg", so "pict1" becomes strSavepath +
                            // "a1.jpg".
                            var strName = URLUtil.guessFileName(strPict, null, null)
                            tmpItem.put("pict1", strSavepath + strName)

                            mListData.add(tmpItem)
                        }

                        // listview & adpater
                        mAdpt = custListviewAdptClass(mListData)
                        findViewById<ListView>(R.id.listArticle).setAdapter(mAdpt)
                        findViewById<ListView>(R.id.listArticle).deferNotifyDataSetChanged()

                        // onItemClick
                        findViewById<ListView>(R.id.listArticle).setOnItemClickListener(object : AdapterView.OnItemClickListener{
                            override fun onItemClick(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                            id: Long
                            ) {
                                var tmpItemContent = mListData.get(position)
                                var strURL = tmpItemContent.getString("url")
                                var strTitle = tmpItemContent.getString("title")
                                // The remote picture URL from "pict" is passed, not the local
                                // "pict1" path.
                                var strCont = tmpItemContent.getString("pict")
                                var strDesc = tmpItemContent.getString("content")

                                // The progress dialog is handed over, so the share service can
                                // show it while it works.
                                mWechatServ.shareWebPage(strURL, strTitle,strCont, strDesc, mProgsDialog)
                            }
                        })

                        // Photo Save to Local
                        mSaveUrlimgToLocal.start(dataImgurl, strSavepath, object : SaveUrlimgToLocal.LstnAsyncFilesave {
                            override fun onStart() {
                                mProgsDialog.show()
                            }
                            override fun onFinished() {
                                mProgsDialog.dismiss()
                                // Redrawing makes getView run again, so each row reloads its image
                                // from the "pict1" path after the pictures are saved.
                                mAdpt.notifyDataSetChanged()
                            }
                        })
                    } catch (e: Exception) {
                        // The exception is logged only when the debug flag is on; the prompt below
                        // is shown either way.
                        if (SysConfig.D_ISDEBUG) PubClass.xxLog("微信文章(新人推薦)分享錯誤: " + e.toString())
                        pubClass.PopIsee(mContext, mContext.getString(R.string.sysprompt), mContext.getString(R.string.dataerr), object :
                            DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Parse errors end the screen instead of leaving an empty list.
                                mContext.finish()
                            }
                        })
                    }
                }
            })
    }

    // 自訂 ListView Adapter
    inner class custListviewAdptClass(private val mList:List<JSONObject>) : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return getListItemView(position, convertView, mList)
        }
        override fun getItem(position: Int): Any {
            return mList.get(position)
        }
        override fun getCount(): Int {
            return mList.size
        }
        /**
         * The row position also serves as the item id, since items carry no numeric key.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }
    // End : class custListviewAdptClass

    // listview item view 產生器
    private fun getListItemView(position: Int, vItem:View?, mList: List<JSONObject>): View {
        val tmp_Data1 = mList.get(position)
        // A recycled row view is reused when one is given; otherwise a new one is inflated without
        // attaching it to a parent.
        val xxItemView = vItem ?: LayoutInflater.from(mContext).inflate(R.layout.item_article, null, false)

        // Picture
        val img = xxItemView.findViewById<ImageView>(R.id.imgItemArticle)
        val path = tmp_Data1.optString("pict1")
        img.setImageURI(Uri.parse("file://" + File(path).absolutePath))

        // Item Title
        xxItemView.findViewById<TextView>(R.id.tvItemArticleTitle).text = tmp_Data1.optString("title")

        // Item Content
        var tvContent = xxItemView.findViewById<TextView>(R.id.tvItemArticleContent)
        // optString falls back to a default instead of throwing when a key is absent, so a row
        // still renders.
        tvContent.text = tmp_Data1.optString("content")

        return xxItemView
    }
    // End : fun getListItemView
}
