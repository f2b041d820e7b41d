/*
 * Callback for a cast action that reports a nullable result or failure text.
 */
package com.syvonix.lib.applet.media.video.cast.listener

interface IDLNACastActionCallback<T> {
    fun onSuccess(result: T?)
    fun onFailed(errMsg: String)
}
