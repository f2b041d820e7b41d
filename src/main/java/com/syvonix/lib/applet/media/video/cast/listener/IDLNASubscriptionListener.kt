/*
 * Receives transport state changes from a subscription, including CUSTOM states.
 */
package com.syvonix.lib.applet.media.video.cast.listener

import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState

interface IDLNASubscriptionListener {
    fun onSubscriptionTransportStateChanged(state: CastTransportState)
}
