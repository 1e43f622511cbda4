/*
 * Returns true for every touch, so the view it is set on swallows it.
 */
package com.garbevan.login

import android.view.MotionEvent
import android.view.View

internal object TouchBlocker :View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}
