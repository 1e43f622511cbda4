/*
 * Stand-in for Anko's sdk25 listener helpers (org.jetbrains.anko.sdk25.coroutines), which no
 * registry here serves: the members this app calls, run on the UI thread without coroutines.
 */
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import android.widget.CompoundButton

fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { handler(it) }

fun CompoundButton.onCheckedChange(handler: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) =
    setOnCheckedChangeListener { buttonView, isChecked -> handler(buttonView, isChecked) }
