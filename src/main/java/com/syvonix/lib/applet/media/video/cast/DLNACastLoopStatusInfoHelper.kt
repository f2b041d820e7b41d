/*
 * Reads a device's playback status by issuing a position query and a transport-state query. Each
 * non-null result is forwarded to a single DLNALoopGetInfoListener.
 */
package com.syvonix.lib.applet.media.video.cast

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import com.syvonix.lib.applet.media.video.cast.listener.DLNAGetInfoListener

object DLNACastLoopStatusInfoHelper {

    fun getCastStatusInfo(device: CastMediaDevice,
                          listener: DLNALoopGetInfoListener) {
        // Both queries are issued without waiting for each other, so the two callbacks may arrive
        // in either order, or not at all.
        DLNACastHandlerHelper.getDLNACastHandler().getPositionInfo(device, object : DLNAGetInfoListener<CastPositionInfo> {
            override fun onGetInfoResult(result: CastPositionInfo?, errMsg: String) {
                // Null results are dropped and errMsg is ignored, so failures never reach the
                // listener.
                result?.let {
                    listener.onGetCastPositionInfo(it)
                }
            }
        })

        DLNACastHandlerHelper.getDLNACastHandler().getTransportInfo(device, object : DLNAGetInfoListener<CastTransportState> {
            override fun onGetInfoResult(result: CastTransportState?, errMsg: String) {
                result?.let {
                    listener.onGetCastTransportState(it)
                }
            }
        })
    }
}
