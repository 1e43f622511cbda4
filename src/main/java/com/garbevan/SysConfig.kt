package com.garbevan

class SysConfig {
    companion object {

        // 參數設置 region
        val D_APIID_WECHAT = "YOUR_WECHAT_APP_ID"               // 微信 APPID
        val D_BROADCASTKEY_WECHAT = "intent.wechat.pay.result"  // 微信支付 broadcast key
        val D_PERMISSION_WECHAT = "com.garbevan.permission.WECHAT_PAY_RESULT" // 微信支付 broadcast 權限
        val D_ISDEBUG = true                                     // Debug 模式
        val D_PREFERNAME = "storehm.SharedPreferences"          // Preference key
        val D_PRESERKEY_WXPay = "WXPay"                         // WxPay Preferece key
        /**
         * The host is written out in full because D_URL_MAIN is declared further down, and
         * companion properties are initialized in declaration order.
         */
        val D_SERVER_VERSION =  "https://www.shop.example/hmshop/" + "android_ver.txt" // 取得目前 Server side 版本號

        // URL Service Map
        val D_URL_MAIN = "https://www.shop.example/"                        // 正式區
        /**
         * D_URL_MAIN must keep its trailing slash. Every URL below is built by plain concatenation
         * with a relative path.
         */
        val D_URL_WEB = D_URL_MAIN + "hmshop/"                                          // 正式區
        val D_URL_NEWJOIN = D_URL_MAIN + "newmt/"                                    // 新人權限
        val D_URL_APIWECHAT = D_URL_MAIN + "hmshop/api_wechat.php"                      // 微信支付API
        val D_URL_MINISHOP = D_URL_MAIN + "minishop/"                                   // 迷你購(聯賣)
        val D_URL_ARTICLESHARE = D_URL_MAIN + "newmt/upload/link/link.xml"
        val D_URL_ARTICLESHAREJSON = D_URL_MAIN + "newmt/upload/link/link.php"

        // 語系相關參數
        val ARY_LANG = arrayOf("zh-CN", "english")
        var ARY_SERVER_LANG = arrayOf("chinese-cn", "english")
        // endregion

    }
}
