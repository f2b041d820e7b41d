/*
 * Runs a listener callback on the main-thread handler every interval milliseconds. The shared
 * Runnable reposts itself after each tick, and start and stop both remove pending ticks first. A
 * positive count is counted down to zero, then stop delivers onEnd. A negative count repeats until
 * stop is called.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.modules.log.FLog

class FinTimer {

    private val tag = "FinTimer"
    private var interval: Long = 1000L
    @Volatile
    private var repeatCount = -1
    private val mTicker = object : Runnable {

        var list: TimerListener? = null

        override fun run() {
            // A negative count repeats until stopped
            if (repeatCount <= -1) {
                list?.onRepeat(repeatCount)
            }
            // Example: start(500, 2, l) gives onRepeat(2) at 500 ms, onRepeat(1) at 1000 ms and
            // onEnd(0) at 1500 ms.
            if (repeatCount == 0) {
                stop()
            } else {
                if (repeatCount > 0) {
                    list?.onRepeat(repeatCount)
                    repeatCount--
                }
                MainThreadUtil.getMainHandler().postDelayed(this, this@FinTimer.interval)
            }
        }


    }

    fun start(interval: Long, repeatCount: Int, list: TimerListener?) {
        FLog.d(tag, "hashCode : ${this.hashCode()} startTimer ")
        // Drops any pending tick so that restarting never leaves two tick chains running.
        MainThreadUtil.getMainHandler().removeCallbacks(mTicker)
        this.interval = interval
        this.repeatCount = repeatCount
        // A null listener keeps whichever listener was set before.
        list?.let {
            mTicker.list = it
        }
        MainThreadUtil.getMainHandler().run {
            postDelayed(this@FinTimer.mTicker, this@FinTimer.interval)
        }
    }

    fun stop() {
        FLog.d(tag, "hashCode : ${this.hashCode()} stopTimer ")
        MainThreadUtil.getMainHandler().removeCallbacks(mTicker)
        mTicker.list?.apply {
            onEnd(repeatCount)
        }
        // Clearing the listener means a second stop call does not deliver onEnd again.
        mTicker.list = null
    }

    interface TimerListener {

        fun onRepeat(repeatCount: Int)

        fun onEnd(repeatCount: Int)

    }
}
