/*
 * Activity that the WeChat SDK opens to deliver payment results, and that can also start a
 * payment. Started with "invo_id" and "total" extras, it hands them to CustWeiXingServ to begin
 * paying. Otherwise, and on every new intent, it creates and registers the WeChat API once and
 * passes the intent to it, which calls back onReq or onResp. A pay response is rebroadcast inside
 * the app with its errCode, and the activity then finishes.
 */
package com.garbevan.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garbevan.PubClass.CustWeiXingServ
import com.garbevan.PubClass.PubClass
import com.garbevan.R
import com.garbevan.SysConfig
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var mWXAPI: IWXAPI? = null


    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_wxpay)

        val strOrderId = intent.getStringExtra("invo_id")
        val strTotal = intent.getStringExtra("total")

        // Both extras must be non-empty; otherwise the intent is treated as a callback from
        // WeChat.
        if (!strOrderId.isNullOrEmpty() && !strTotal.isNullOrEmpty()){
            CustWeiXingServ(this@WXPayEntryActivity).startWeChatPay(strOrderId, strTotal)
        }
        else {
            initWXAPI()
        }
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes intent return this one; initWXAPI passes it to the SDK.
        setIntent(intent)
        initWXAPI()
    }


    override fun onResp(resp: BaseResp?) {
        PubClass.xxLog("WXPayEntryActivity onResp")
        if (resp != null) {
            if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                val intent = Intent(SysConfig.D_BROADCASTKEY_WECHAT)
                // setPackage limits delivery to this app, and the permission argument to receivers
                // holding D_PERMISSION_WECHAT.
                intent.setPackage(packageName)
                // Receivers read the SDK's result code under the "errCode" key.
                intent.putExtra("errCode", resp.errCode)
                sendBroadcast(intent, SysConfig.D_PERMISSION_WECHAT)

                // Only pay responses finish the activity; other response types leave it open.
                finish()
            }
        }
    }

    override fun onReq(req : BaseReq?) {
        PubClass.xxLog("WXPayEntryActivity onReq")
        if (req != null)
            PubClass.xxLog("req: " + req.toString())
    }

    private fun initWXAPI() {
        // The API is created and registered at most once per activity instance; each intent
        // reaches the SDK.
        if (mWXAPI != null) {
            mWXAPI?.handleIntent(intent, this@WXPayEntryActivity)
            return
        }

        // The true argument asks the SDK to check the calling app's signature.
        mWXAPI = WXAPIFactory.createWXAPI(this, SysConfig.D_APIID_WECHAT, true)
        mWXAPI?.let {
            it.registerApp(SysConfig.D_APIID_WECHAT)
            it.handleIntent(intent, this@WXPayEntryActivity)
        }
    }
}
