/*
 * Bridges the live room's network-stats stream to the status bar view. subscribe registers the
 * presenter with the view, prepares the view's data, then listens for stats on the main thread and
 * turns each report into six show calls. destroy ends the subscription.
 */
package com.baijiayun.groupclassui.window.status

import android.content.Context
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.livecore.models.LPNetworkStatsModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Shows the room's link statistics on the view, first the latest and then each new report, until
 * destroy().
 */
class StatusBarPresenter(private val view: StatusBarContract.View, context: Context) : StatusBarContract.Presenter {

    /**
     * Must be set before subscribe, which reads router.liveRoom; a lateinit that is still unset
     * throws on that read.
     */
    lateinit var router: IRouter

    private var disposable: Disposable? = null

    override fun subscribe() {
        view.setPresenter(this)
        view.initViewDataHashMap()
        // observeOn moves delivery to the main thread because every report updates views.
        disposable = router.liveRoom.observableOfNetworkStats
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showNetworkStats(it) }
    }

    private fun showNetworkStats(stats: LPNetworkStatsModel) {
        view.showUpLinkLossRate(stats.upLossRate, stats.upLinkQuality)
        view.showDownLinkLossRate(stats.downLossRate, stats.downLinkQuality)
        view.showUpVideoBitrate(stats.upVideoBitrate, stats.upLinkQuality)
        view.showUpAudioBitrate(stats.upAudioBitrate, stats.upLinkQuality)
        view.showDownVideoBitrate(stats.downVideoBitrate, stats.downLinkQuality)
        view.showDownAudioBitrate(stats.downAudioBitrate, stats.downLinkQuality)
    }

    override fun destroy() {
        // The safe call makes destroy before subscribe a no-op.
        disposable?.dispose()
    }
}
