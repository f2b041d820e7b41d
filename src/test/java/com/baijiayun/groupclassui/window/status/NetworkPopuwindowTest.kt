/*
 * Checks NetworkPopuwindow, which reads network statistics from the LiveRoom its IRouter returns
 * and shows them as formatted text and tinted icons. New values are pushed with
 * room.updateNetworkStats; the popup shows them once the main looper drains, and stops after
 * onDestroy. The popup is built on a context themed with BJYLiveBaseTheme, and expected tints are
 * resolved against that same context.
 */
package com.baijiayun.groupclassui.window.status

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.livebase.context.LPConstants.MediaNetworkQuality
import com.baijiayun.livecore.context.LiveRoom
import com.baijiayun.livecore.models.LPNetworkStatsModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkPopuwindowTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val context = ContextThemeWrapper(activity, R.style.BJYLiveBaseTheme)
    private val room = LiveRoom()

    /**
     * Only the uplink values vary between calls; the downlink is fixed at 0 loss and GOOD quality.
     */
    private fun stats(upLoss: Double, upQuality: MediaNetworkQuality, upVideo: Double) = LPNetworkStatsModel().apply {
        upLossRate = upLoss
        upLinkQuality = upQuality
        upVideoBitrate = upVideo
        downLossRate = 0.0
        downLinkQuality = MediaNetworkQuality.GOOD
    }

    private fun NetworkPopuwindow.text(id: Int) = contentView.findViewById<TextView>(id).text.toString()

    private fun NetworkPopuwindow.tint(id: Int) = contentView.findViewById<ImageView>(id).colorFilter

    /**
     * Expected tint is the color resource as a SRC_ATOP PorterDuffColorFilter, compared by value
     * with the icon's filter.
     */
    private fun tintOf(color: Int) = PorterDuffColorFilter(context.getColor(color), PorterDuff.Mode.SRC_ATOP)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun showsTheDeviceAndTheRoomsStatisticsAndFollowsThemUntilDestroyed() {
        // Stats are set before the popup exists, so its first display already shows them.
        room.updateNetworkStats(stats(1.5, MediaNetworkQuality.EXCELLENT, 512.0))
        val popup = NetworkPopuwindow(context, object : IRouter { override fun getLiveRoom() = room })
        idle()
        // The device row joins brand and model with one space.
        assertEquals("${Build.BRAND} ${Build.MODEL}", popup.text(R.id.window_network_device_type_value))
        // Loss rates show two decimals and a percent sign, so 1.5 becomes "1.50%". A bitrate of
        // 512.0 becomes "512.00kbps", and the audio bitrate, never set here, shows "- -".
        assertEquals("1.50%", popup.text(R.id.window_network_loss_rate_up_link_value))
        assertEquals("0.00%", popup.text(R.id.window_network_loss_rate_down_link_value))
        assertEquals("512.00kbps", popup.text(R.id.window_network_video_up_link_value))
        assertEquals("- -", popup.text(R.id.window_network_audio_up_link_value))
        // With EXCELLENT uplink quality the loss icon takes the unknown color; TERRIBLE below
        // takes the terrible color.
        assertEquals(tintOf(R.color.bjysc_net_unknown), popup.tint(R.id.window_network_loss_rate_up_link_icon))

        room.updateNetworkStats(stats(30.25, MediaNetworkQuality.TERRIBLE, -1.0))
        idle()
        assertEquals("30.25%", popup.text(R.id.window_network_loss_rate_up_link_value))
        assertEquals(tintOf(R.color.bjysc_net_terrible), popup.tint(R.id.window_network_loss_rate_up_link_icon))
        // A negative video bitrate shows "- -", the same as a missing one.
        assertEquals("- -", popup.text(R.id.window_network_video_up_link_value))

        val anchor = View(activity)
        activity.setContentView(anchor)
        // The anchor is set as the activity's content so the popup has a window to show against.
        popup.show(anchor)
        assertTrue(popup.isShowing)

        popup.onDestroy()
        room.updateNetworkStats(stats(2.0, MediaNetworkQuality.GOOD, 100.0))
        idle()
        // After onDestroy the popup ignores new stats, so the loss rate stays at 30.25%.
        assertEquals("30.25%", popup.text(R.id.window_network_loss_rate_up_link_value))
    }
}
