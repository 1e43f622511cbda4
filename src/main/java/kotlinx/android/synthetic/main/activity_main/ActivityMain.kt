package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.webkit.WebView
import com.garbevan.R
import com.garbevan.base.BaseInterceptLayout

/**
 * The views of layout activity_main, as the Kotlin Android Extensions plugin used to give them.
 */
val Activity.webView: WebView get() = findViewById(R.id.webView)
val Activity.shareView: LinearLayout get() = findViewById(R.id.shareView)
val Activity.activeWechat: Button get() = findViewById(R.id.activeWechat)
val Activity.cancelShow: Button get() = findViewById(R.id.cancelShow)
val Activity.waitingView: BaseInterceptLayout get() = findViewById(R.id.waitingView)
