/*
 * Splits the status bar into a view, which shows class name, class time and per-link network
 * figures, and a presenter, which feeds it. The presenter calls setPresenter and then
 * initViewDataHashMap before any show call, and it stops at destroy. createContainer inflates the
 * network window with no parent, so the layout attributes on its root take effect only once it is
 * added to one.
 */
package com.baijiayun.groupclassui.window.status

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.baijiayun.groupclassui.R
import com.baijiayun.livebase.context.LPConstants

/**
 * The status bar's view and presenter. A value at or below -1 means the link has not been measured.
 */
interface StatusBarContract {

    interface View {
        fun setPresenter(presenter: Presenter)
        fun initViewDataHashMap()
        fun showClassName(className: String)
        fun showClassTime(classTime: String)
        fun updateWorstNetworkQuality(quality: LPConstants.MediaNetworkQuality?, otherQuality: LPConstants.MediaNetworkQuality?)
        fun showResetStatusBarText()
        /**
         * Each show call takes one figure and the quality of its link. The presenter passes the
         * up-link quality with every upload figure and the down-link quality with every download
         * figure.
         */
        fun showDownLinkLossRate(downLossRate: Double, downLinkNetStatus: LPConstants.MediaNetworkQuality)
        fun showUpLinkLossRate(upLossRate: Double, upLinkNetStatus: LPConstants.MediaNetworkQuality)
        fun showUpVideoBitrate(videoBitrate: Double, videoNetWorkQuality: LPConstants.MediaNetworkQuality)
        fun showUpAudioBitrate(audioBitrate: Double, audioNetWorkQuality: LPConstants.MediaNetworkQuality)
        fun showDownVideoBitrate(videoBitrate: Double, videoNetWorkQuality: LPConstants.MediaNetworkQuality)
        fun showDownAudioBitrate(audioBitrate: Double, audioNetWorkQuality: LPConstants.MediaNetworkQuality)
    }

    interface Presenter {
        fun subscribe()
        fun destroy()
    }
}

/**
 * The network window's content: device, IP address, and a value and an icon for each link statistic.
 */
fun createContainer(context: Context): View =
        LayoutInflater.from(context).inflate(R.layout.bjy_group_window_network, null)
