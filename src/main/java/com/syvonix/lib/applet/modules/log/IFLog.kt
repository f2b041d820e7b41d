package com.syvonix.lib.applet.modules.log

import android.content.Context

/**
 * Content may be null. FLogImpl skips null or empty content instead of logging it.
 */
interface IFLog {
    /**
     * Log tag with verbose
     *
     * @param tag     Log tag
     * @param content Log content
     */
    fun v(tag: String, content: String?)

    /**
     * Log tag with debug information
     *
     * @param tag     Log tag
     * @param content Log content
     */
    fun d(tag: String, content: String?)

    /**
     * Log tag with information
     *
     * @param tag     Log tag
     * @param content Log content
     */
    fun i(tag: String, content: String?)

    /**
     * Log tag with warning information
     *
     * @param tag     Log tag
     * @param content Log content
     */
    fun w(tag: String, content: String?)

    /**
     * Log tag with error information
     *
     * @param tag     Log tag
     * @param content Log content
     */
    fun e(tag: String, content: String?)

    /**
     * Initialize the logger
     */
    fun init(context: Context, fLogConfig: FLogConfig): Boolean

    /**
     * Update the logger configuration
     */
    fun updateConfig(context: Context, fLogConfig: FLogConfig)
}
