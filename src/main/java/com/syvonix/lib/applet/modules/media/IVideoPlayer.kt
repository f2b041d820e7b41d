/*
 * Declares a player that can hand its video over as a local file, answering through a callback
 * with either the file or a failure.
 */
package com.syvonix.lib.applet.modules.media

import java.io.File

/**
 * A preview player whose video can be fetched as a local file (for saving, or to play from the
 * cache).
 */
interface IVideoPlayer {

    interface VideoFileCallback {
        fun onFailure()
        fun onSuccess(file: File)
    }

    fun getVideoFile(callback: VideoFileCallback)

    fun downloadVideo(callback: VideoFileCallback)
}
