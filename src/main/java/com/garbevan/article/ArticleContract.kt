/*
 * Contract between the article list screen and its loader: the presenter starts, and the view
 * shows articles, progress and errors.
 */
package com.garbevan.article

import org.json.JSONArray

interface ArticleContract {
    interface View {
        fun showArticles(data: JSONArray)
        fun showMessage(msg: String)
        fun showProgress(show: Boolean, msg: String)
        fun showErrorMessage(msg: String)
    }

    interface Presenter {
        fun start()
    }
}
