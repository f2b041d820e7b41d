/*
 * Holds one listener of each kind for a backend player and lets subclasses fire them through the
 * notify methods. Setting a listener replaces the previous one, and null clears it.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.IOnPreparedListener
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.OnCompletionListener
import com.syvonix.lib.applet.media.video.OnErrorListener

/**
 * A player of the player service, on whichever backend FinMediaPlayerClient chose. It keeps the
 * listeners; the backend calls the notify methods.
 */
internal abstract class AbsFinMediaPlayer : IPlayer.PlayerStub() {

    private var onPreparedListener: IOnPreparedListener? = null
    private var onCompletionListener: OnCompletionListener? = null
    private var onErrorListener: OnErrorListener? = null

    /**
     * How much of the source is buffered, in percent.
     */
    var bufferedPercent = 0
        protected set

    abstract fun getVideoWidth(): Int

    abstract fun getVideoHeight(): Int

    override fun setOnPreparedListener(listener: IOnPreparedListener?) {
        onPreparedListener = listener
    }

    override fun setOnCompletionListener(listener: OnCompletionListener?) {
        onCompletionListener = listener
    }

    override fun setOnErrorListener(listener: OnErrorListener?) {
        onErrorListener = listener
    }

    /**
     * Does nothing when no listener is set.
     */
    protected fun notifyPrepared() {
        onPreparedListener?.onPrepared()
    }

    protected fun notifyCompletion() {
        // Passes this player, so the listener can tell which one finished.
        onCompletionListener?.onCompletion(this)
    }

    /**
     * Returns the listener's answer, or false when no listener is set.
     */
    protected fun notifyError(what: Int, extra: Int): Boolean = onErrorListener?.onError(this, what, extra) ?: false
}

/**
 * Subclasses create the player of type T.
 */
internal abstract class AbsFinMediaPlayerFactory<T : AbsFinMediaPlayer> {
    abstract fun createPlayer(): T
}
