/*
 * Callback that delivers a queried result, possibly null, with an error message.
 */
package com.syvonix.lib.applet.media.video.cast.listener

interface DLNAGetInfoListener<Result> {
    fun onGetInfoResult(result: Result?, errMsg: String)
}
