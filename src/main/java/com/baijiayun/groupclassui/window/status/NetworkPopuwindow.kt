/*
 * Shows a popup window of network statistics for the local device: brand and model, IP address,
 * up- and down-link packet loss rates, and audio and video bitrates in each direction. It acts as
 * the view for a StatusBarPresenter that it builds itself, subscribes during construction and
 * releases in onDestroy, so the presenter pushes figures in through the show callbacks. Each
 * callback writes text and an icon tint into views found by id in the lazily created container.
 * Callbacks for class name, class time and overall quality are accepted but leave the window
 * unchanged.
 */
package com.baijiayun.groupclassui.window.status

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.livebase.context.LPConstants
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.liveuibase.utils.NetworkUtils
import com.baijiayun.liveuibase.widgets.popupwindow.BaseAutoArrangePopupWindow
import java.util.Locale

/**
 * Implements the status-bar view contract but reacts only to the per-direction loss-rate and
 * bitrate callbacks.
 */
class NetworkPopuwindow(context: Context, router: IRouter) : BaseAutoArrangePopupWindow(context), StatusBarContract.View {

    /**
     * Built on first access, which happens inside initView during construction; every later lookup
     * by id searches this same view tree.
     */
    private val container by lazy { createContainer(context) }
    /**
     * The presenter receives this window as its view, so its updates arrive in the show methods
     * below.
     */
    private val presenter: StatusBarPresenter by lazy { StatusBarPresenter(this,context) }


    init {
        initView(router)
    }

    private fun initView(router: IRouter) {
        // The router is assigned before subscribe is called, so it is already set for anything the
        // presenter does while subscribing.
        presenter.router= router
        presenter.subscribe()

        setDirectionMode(1)

        // Rounded background with a one-pixel stroke, whose fill comes from a theme attribute, so
        // it follows the active theme instead of a fixed color.
        container?.background = DrawableBuilder()
                .cornerRadius(context.resources
                        .getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .strokeColor(
                        ContextCompat.getColor(context,
                                R.color.base_bg_stroke_10)
                )
                .strokeWidth(1)
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                .build()

        // Device name and IP are written once here and never refreshed; only the loss and bitrate
        // rows change while the window lives.
        container.findViewById<TextView>(R.id.window_network_device_type_value).text="${Build.BRAND} ${Build.MODEL}"
        container.findViewById<TextView>(R.id.window_network_device_ip_value).text = NetworkUtils.getIPAddress(context)

        // Hands the filled container to the base popup as its content, after every static field
        // has been set.
        createView(container, false)
    }



    /**
     * Counterpart of the subscribe call in initView; whoever owns the window calls this when
     * discarding it.
     */
    fun onDestroy(){
        presenter.destroy()
    }

    override fun show(anchor: View) {
        showWithViewOfDirection(anchor, -2)
    }

    /**
     * Left empty, as are the next few callbacks: this window shows no class name, time or overall
     * quality, so such updates from the presenter are dropped.
     */
    override fun initViewDataHashMap() {
    }

    override fun setPresenter(presenter: StatusBarContract.Presenter) {
    }

    override fun showClassName(className: String) {
    }

    override fun showClassTime(classTime: String) {
    }

    override fun updateWorstNetworkQuality(quality: LPConstants.MediaNetworkQuality?, otherQuality: LPConstants.MediaNetworkQuality?) {
    }

    override fun showResetStatusBarText() {
    }

    /**
     * Any value at or below -1 means no measurement: the row shows "- -" and the icon takes the
     * unknown tint. Otherwise the rate is printed with two decimals, so 1.234 becomes "1.23%", and
     * the icon is tinted from the quality level.
     */
    override fun showDownLinkLossRate(downLossRate: Double, downLinkNetStatus: LPConstants.MediaNetworkQuality) {
        if (downLossRate <= -1) {
            container.findViewById<TextView>(R.id.window_network_loss_rate_down_link_value).text =
                    "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_loss_rate_down_link_icon)
                    .setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            // Formatting with a fixed locale keeps the decimal separator independent of the device
            // language.
            container.findViewById<TextView>(R.id.window_network_loss_rate_down_link_value).text =
                    String.format(Locale.CHINA, "%.2f", downLossRate) + "%"
            val upLinkNetworkIcon =
                    (container.findViewById<AppCompatImageView>(R.id.window_network_loss_rate_down_link_icon))
            updateNetworkStatusIcon(upLinkNetworkIcon, downLinkNetStatus)
        }
    }

    /**
     * Same rule as the down-link loss row: -1 or below gives "- -", while 0.5 shows "0.50%".
     */
    override fun showUpLinkLossRate(upLossRate: Double, upLinkNetStatus: LPConstants.MediaNetworkQuality) {
        if (upLossRate <= -1) {
            container.findViewById<TextView>(R.id.window_network_loss_rate_up_link_value).text =
                    "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_loss_rate_up_link_icon)
                    .setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_loss_rate_up_link_value).text =
                    String.format(Locale.CHINA, "%.2f", upLossRate) + "%"
            val upLinkNetworkIcon =
                    (container.findViewById<AppCompatImageView>(R.id.window_network_loss_rate_up_link_icon))
            updateNetworkStatusIcon(upLinkNetworkIcon, upLinkNetStatus)
        }
    }

    /**
     * Bitrates follow the loss-rate pattern with a "kbps" suffix, so 512.0 becomes "512.00kbps";
     * -1 or less shows "- -" with the unknown tint.
     */
    override fun showUpVideoBitrate(videoBitrate: Double, videoNetWorkQuality: LPConstants.MediaNetworkQuality) {
        if (videoBitrate <= -1) {
            container.findViewById<TextView>(R.id.window_network_video_up_link_value).text =
                    "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_video_up_link_icon)
                    .setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_video_up_link_value).text =
                    String.format(Locale.CHINA, "%.2f", videoBitrate) + "kbps"
            val upLinkNetworkIcon =
                    (container.findViewById<AppCompatImageView>(R.id.window_network_video_up_link_icon))
            updateNetworkStatusIcon(upLinkNetworkIcon, videoNetWorkQuality)
        }
    }

    /**
     * Audio up-link row, with the same -1 sentinel and formatting as the video row above.
     */
    override fun showUpAudioBitrate(audioBitrate: Double, audioNetWorkQuality: LPConstants.MediaNetworkQuality) {
        if (audioBitrate <= -1) {
            container.findViewById<TextView>(R.id.window_network_audio_up_link_value).text =
                    "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_audio_up_link_icon)
                    .setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_audio_up_link_value).text =
                    String.format(Locale.CHINA, "%.2f", audioBitrate) + "kbps"
            val upLinkNetworkIcon =
                    (container.findViewById<AppCompatImageView>(R.id.window_network_audio_up_link_icon))
            updateNetworkStatusIcon(upLinkNetworkIcon, audioNetWorkQuality)
        }
    }

    /**
     * Down-link video row; the sentinel and formatting match the up-link rows.
     */
    override fun showDownVideoBitrate(videoBitrate: Double, videoNetWorkQuality: LPConstants.MediaNetworkQuality) {
        if (videoBitrate <= -1) {
            container.findViewById<TextView>(R.id.window_network_video_down_link_value).text =
                    "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_video_down_link_icon)
                    .setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_video_down_link_value).text =
                    String.format(Locale.CHINA, "%.2f", videoBitrate) + "kbps"
            val upLinkNetworkIcon =
                    (container.findViewById<AppCompatImageView>(R.id.window_network_video_down_link_icon))
            updateNetworkStatusIcon(upLinkNetworkIcon, videoNetWorkQuality)
        }
    }

    /**
     * Down-link audio row, handled the same way as the other bitrate rows.
     */
    override fun showDownAudioBitrate(audioBitrate: Double, audioNetWorkQuality: LPConstants.MediaNetworkQuality) {
        if (audioBitrate <= -1) {
            container.findViewById<TextView>(R.id.window_network_audio_down_link_value).text =
                    "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_audio_down_link_icon)
                    .setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_audio_down_link_value).text =
                    String.format(Locale.CHINA, "%.2f", audioBitrate) + "kbps"
            val upLinkNetworkIcon =
                    (container.findViewById<AppCompatImageView>(R.id.window_network_audio_down_link_icon))
            updateNetworkStatusIcon(upLinkNetworkIcon, audioNetWorkQuality)
        }
    }

    /**
     * Maps a quality level to a tint on the given icon; here only TERRIBLE uses its own color
     * resource.
     */
    private fun updateNetworkStatusIcon(
            netWorkIcon: AppCompatImageView,
            netStatus: LPConstants.MediaNetworkQuality
    ) {
        // Any other quality level falls into the empty else branch, which leaves the icon's
        // previous tint in place.
        when (netStatus) {
            LPConstants.MediaNetworkQuality.EXCELLENT -> {
                netWorkIcon.setColorFilter(
                        ContextCompat.getColor(context, R.color.bjysc_net_unknown)
                )
            }
            LPConstants.MediaNetworkQuality.GOOD -> {
                netWorkIcon.setColorFilter(
                        ContextCompat.getColor(context, R.color.bjysc_net_unknown)
                )
            }
            LPConstants.MediaNetworkQuality.BAD -> {
                netWorkIcon.setColorFilter(
                        ContextCompat.getColor(context, R.color.bjysc_net_unknown)
                )
            }
            LPConstants.MediaNetworkQuality.TERRIBLE -> {
                netWorkIcon.setColorFilter(
                        ContextCompat.getColor(context, R.color.bjysc_net_terrible)
                )
            }
            else -> {
            }
        }
    }


}
