package com.garbevan.util

import android.content.Context
import com.garbevan.PubClass.PubClass

/**
 * Agent-site helpers of the other version, handed on to PubClass.
 */
object AppHelper {
    const val baseUrl = "https://www.agent.example/app/"

    fun log(msg: String) = PubClass.xxLog(msg)

    fun deviceId(context: Context): String = PubClass.getIMEI(context)

    fun fetch(url: String): String = PubClass.simplyHttpConn(url)
}
