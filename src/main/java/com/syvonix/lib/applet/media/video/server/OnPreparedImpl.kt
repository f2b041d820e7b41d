/*
 * Moves the prepared callback onto the main thread by posting it to the main handler, where
 * subclasses handle it in onPreparedAtMainThread.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.IOnPreparedListener
import com.syvonix.lib.applet.utils.MainThreadUtil

internal abstract class OnPreparedImpl : IOnPreparedListener.OnPreparedListenerStub() {
    override fun onPrepared() {
        MainThreadUtil.getMainHandler().post { onPreparedAtMainThread() }
    }

    abstract fun onPreparedAtMainThread()
}
