/*
 * Stand-in for Anko (org.jetbrains.anko), which no registry here serves: the members this app
 * calls, written from their callers.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Any> Context.intentFor(): Intent = Intent(this, T::class.java)

inline fun <reified T : Activity> Context.startActivity() = startActivity(intentFor<T>())
