@file:JvmName("PubClassKt")

package com.garbevan.PubClass

import android.content.Context
import android.widget.Toast

//----------------------
//  extension
//----------------------
fun Context.xxToast( msg: String) = Toast.makeText( this, msg, Toast.LENGTH_LONG).show()


//----------------------
//  const
//----------------------
const val D_LOG_TAG = "myLOG"
