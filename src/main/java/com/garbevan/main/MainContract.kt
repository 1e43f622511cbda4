/*
 * Contract of the main web screen: the presenter turns page requests into downloads, shares,
 * payment and logout, and reports back through the view.
 */
package com.garbevan.main

import android.net.Uri
import com.garbevan.bean.ShareProductBean

interface MainContract {
    interface MainView {
        fun showError(msg: String)
        fun showMessage(msg: String)
        /**
         * info defaults to empty, so callers that only switch the spinner on or off pass one
         * argument.
         */
        fun showLoading(on: Boolean, info: String = "")
        fun shareImage(uri: Uri)
        fun shareProduct(shareProductBean: ShareProductBean)
        /**
         * Both values reach the view as strings, with the payment code passed in its text form.
         */
        fun postPaymentResult(invoiceId: String, responseCode: String)
        fun copyToClipboard(title: String)
        fun closeView()
    }

    interface MainPresenter {
        fun onImageLongClick(url: String?)
        fun onPayRequest(orderId: String?, totalPrice: String?)
        fun onWeChatRequest(id: String?)
        fun onShareRequest(platformId: String?, thirdId: String?)
        fun logout()
        fun onPayResult(errCode: Int)
    }
}
