/*
 * Forwards each call to the android.util.Log method of the same level, passing tag, message and
 * optional throwable unchanged.
 */
package com.lordetro.util

import android.util.Log

/**
 * The app's log, over android.util.Log.
 */
object Logger {
    /**
     * JvmOverloads gives Java callers a two-argument form that passes a null throwable.
     */
    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, message: String, throwable: Throwable? = null) {
        Log.i(tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
