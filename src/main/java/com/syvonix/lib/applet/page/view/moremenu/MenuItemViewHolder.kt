/*
 * Binds one more-menu entry to a RecyclerView row: the title, the enabled or dimmed look, and an
 * icon taken from a remote image or a local drawable. bind picks the image by theme. With no image
 * it goes to bindIcon; otherwise loadIconImage builds the URL and loadIcon fetches it with
 * retries, falling back to bindIcon. boundItem is the shared state that lets late image callbacks
 * see that the row now shows another item. Subclasses change the look through the open icon hooks
 * and getIconBackgroundRes.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Bitmap
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * onMenuItemClicked receives the item captured by the listener set in the latest bind call.
 */
open class MenuItemViewHolder(
    itemView: View,
    val onMenuItemClicked: (menuItem: MoreMenuItem) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val rootLayout = itemView.findViewById<FrameLayout>(R.id.flRoot)
    val iconLayout = itemView.findViewById<RelativeLayout>(R.id.rlIcon)
    private val titleView = itemView.findViewById<TextView>(R.id.tvTitle)

    val iconView = itemView.findViewById<ImageView>(R.id.ivIcon)

    /**
     * Last item passed to bind. Async icon callbacks compare against it by reference and do
     * nothing if the row has since been rebound.
     */
    private var boundItem: MoreMenuItem? = null

    open fun bind(menuItem: MoreMenuItem) {
        boundItem = menuItem
        rootLayout.setOnClickListener {
            onMenuItemClicked(menuItem)
        }

        // Disabling rootLayout stops the click listener set above from firing. A disabled row dims
        // the icon to 0.2 alpha and the title to 0.4.
        if (menuItem.isEnable) {
            rootLayout.isEnabled = true
            iconLayout.setBackgroundResource(getIconBackgroundRes(true))
            iconView.alpha = 1f
            titleView.alpha = 1f
        } else {
            rootLayout.isEnabled = false
            iconLayout.setBackgroundResource(getIconBackgroundRes(false))
            iconView.alpha = 0.2f
            titleView.alpha = 0.4f
        }
        titleView.text = menuItem.title

        // In dark mode a non-blank darkImage wins, else image is used. For example, darkImage " "
        // with image "a.png" gives "a.png".
        var imageUri = if (ThemeModeUtil.getCurrentThemeMode(itemView.context) == "dark") {
            menuItem.darkImage?.takeIf { it.isNotBlank() } ?: menuItem.image
        } else {
            menuItem.image
        }
        // A null or blank URI leaves only the resource icon to show.
        if (imageUri.isNullOrBlank()) {
            bindIcon(menuItem)
        } else {
            loadIconImage(menuItem)
        }
    }

    private fun bindIcon(item: MoreMenuItem) {
        // -1 marks no icon. A lookup that throws is printed and treated like a missing icon, so
        // the icon view is hidden.
        val drawable = if (item.icon == -1) null else {
            try {
                ContextCompat.getDrawable(itemView.context, item.icon)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        if (drawable == null) {
            iconView.visibility = View.GONE
            onIconHidden()
        } else {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(drawable)
            onIconShown()
        }
    }

    private fun loadIconImage(item: MoreMenuItem) {
        var imageUri = if (ThemeModeUtil.getCurrentThemeMode(itemView.context) == "dark") {
            item.darkImage?.takeIf { it.isNotBlank() } ?: item.image
        } else {
            item.image
        }
        // Anything that is not an http or https URL is joined to the store's apiServer, so
        // "/img/x.png" becomes apiServer + "/img/x.png". The cast requires the row's context to be
        // a FinAppHomeActivity.
        if (URLUtil.isNetworkUrl(imageUri).not()) {
            imageUri =
                (itemView.context as FinAppHomeActivity).appHost.finAppInfo.finStoreConfig.apiServer + imageUri
        }
        var retryCount = 0
        loadIcon(imageUri, retryCount, item)
    }

    open fun onIconShown() {
    }

    open fun onIconHidden() {
    }

    open fun onIconLoaded() {
    }

    /**
     * Returns the icon background selector for the enabled or disabled state. Subclasses override
     * it to supply their own.
     */
    open fun getIconBackgroundRes(enabled: Boolean): Int {
        return if (enabled) {
            R.drawable.fin_applet_selector_more_menu_item_icon_bg
        } else {
            R.drawable.fin_applet_selector_more_menu_item_icon_bg_disable
        }
    }

    // Retries up to three times, then falls back to the local icon.
    private fun loadIcon(
        imageUri: String?,
        initCount: Int,
        item: MoreMenuItem
    ) {
        var retryCount = initCount
        ImageLoader.get(itemView.context).load(imageUri, object : BitmapCallback {
            override fun onLoadSuccess(r: Bitmap) {
                // View updates are posted to the row's queue rather than run inside the loader
                // callback.
                itemView.post {
                    // Drops results for an item this row no longer shows.
                    if (boundItem !== item) return@post
                    iconView.visibility = View.VISIBLE
                    iconView.setImageBitmap(r)
                    onIconLoaded()
                }
            }

            override fun onLoadFailure() {
                FLog.d("MoreMenu", "onLoadFailure : $retryCount")
                itemView.post {
                    if (boundItem !== item) return@post
                    // Starting from initCount 0, the image is requested with counts 0, 1, 2 and 3,
                    // four loads in all. Only after the fourth failure does bindIcon show the
                    // resource icon.
                    if (retryCount < 3) {
                        retryCount++
                        loadIcon(imageUri, retryCount, item)
                    } else {
                        bindIcon(item)
                    }
                }
            }

        })
    }

}
