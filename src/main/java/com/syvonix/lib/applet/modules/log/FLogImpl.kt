/*
 * Implements IFLog directly on android.util.Log: every level method drops null or empty content
 * and forwards the rest unchanged under the given tag, while init always returns true and
 * updateConfig ignores its configuration.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.util.Log

internal class FLogImpl : IFLog {
    override fun v(tag: String, content: String?) {
        // The early return also smart-casts content to a non-null String, which Log requires.
        if (content.isNullOrEmpty()) return
        Log.v(tag, content)
    }

    override fun d(tag: String, content: String?) {
        if (content.isNullOrEmpty()) return
        Log.d(tag, content)
    }

    override fun i(tag: String, content: String?) {
        if (content.isNullOrEmpty()) return
        Log.i(tag, content)
    }

    override fun w(tag: String, content: String?) {
        if (content.isNullOrEmpty()) return
        Log.w(tag, content)
    }

    override fun e(tag: String, content: String?) {
        if (content.isNullOrEmpty()) return
        Log.e(tag, content)
    }

    override fun init(context: Context, fLogConfig: FLogConfig): Boolean {
        return true
    }

    override fun updateConfig(context: Context, fLogConfig: FLogConfig) {
    }
}
