package com.garbevan.JobClass

import android.support.v7.app.AppCompatActivity
import android.view.View

/**
 * Base of the screens that look their views up once and keep them.
 */
abstract class BaseActivity : AppCompatActivity() {
    abstract fun findViewCached(id: Int): View?
}
