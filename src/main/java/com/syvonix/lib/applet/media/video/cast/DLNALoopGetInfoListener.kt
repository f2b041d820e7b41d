/*
 * Receives the two status results that DLNACastLoopStatusInfoHelper forwards, each only when it is
 * non-null.
 */
package com.syvonix.lib.applet.media.video.cast

import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState

interface DLNALoopGetInfoListener {

    fun onGetCastPositionInfo(info: CastPositionInfo)

    fun onGetCastTransportState(state: CastTransportState)
}
