/*
 * Loads the article list once for each start call and hands its pd array to the view.
 */
package com.garbevan.article

import android.content.Context
import com.garbevan.PubClass.HttpConn
import com.garbevan.R
import com.garbevan.SysConfig
import org.json.JSONObject

/**
 * Fetches the article list ({"pd":[...]}) that ArticleShare reads too.
 */
class ArticlePresenter(private val view: ArticleContract.View) : ArticleContract.Presenter {
    /**
     * The view must itself be a Context, or this cast throws when the presenter is built.
     */
    private val mContext = view as Context

    override fun start() {
        view.showProgress(true, mContext.getString(R.string.datatransfering))
        HttpConn(mContext).StartConn(SysConfig.D_URL_ARTICLESHAREJSON, null, false, object : HttpConn.LstnHttpRespon {
            override fun onHttpRespon(strRespon: String) {
                // Progress is hidden before parsing, so it closes whether the answer parses or
                // not. A non-JSON body, or a pd that is missing or not an array, ends in the
                // dataerr message.
                view.showProgress(false, "")
                try {
                    view.showArticles(JSONObject(strRespon).getJSONArray("pd"))
                } catch (e: Exception) {
                    view.showErrorMessage(mContext.getString(R.string.dataerr))
                }
            }
        })
    }
}
