/*
 * Thin wrapper over android.util.Log. Each level method formats its message and logs it under the
 * Logger's tag at i, d, w or e. The shared logger is tagged HotFix, and tag() returns a new
 * Logger, leaving this one unchanged.
 */
package com.ixvonex.extractor.dex.core.util

import android.util.Log

object LogUtils {

    val logger = Logger("HotFix")

    class Logger(private val tag: String) {

        fun tag(tag: String) = Logger(tag)

        fun log(format: String, vararg args: Any?) {
            Log.i(tag, format(format, args))
        }

        fun debug(format: String, vararg args: Any?) {
            Log.d(tag, format(format, args))
        }

        fun warn(format: String, vararg args: Any?) {
            Log.w(tag, format(format, args))
        }

        fun error(format: String, vararg args: Any?) {
            Log.e(tag, format(format, args))
        }

        // Formats only when arguments are given, so a message with a stray "%" is logged as is.
        private fun format(format: String, args: Array<out Any?>) =
            if (args.isEmpty()) format else String.format(format, *args)
    }
}
