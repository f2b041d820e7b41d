/*
 * Turns cover-view descriptions into Android views inside two layers and keeps one view per view
 * id in a map, so later renders update views rather than add them. Every draw sizes and places the
 * view from its position, picks its layer and styles it. It ends by calling onRender and the
 * caller's callback, at once for text and plain views, or after an image's bitmap arrives.
 */
package com.syvonix.lib.applet.widget.map.callout

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * Draws cover views from their JSON [CoverParams] as text and image views placed at their
 * position: fixed ones in [fixedLayer], the others in [layer]. A view id drawn again is updated.
 * [scale] turns CSS px into pixels (null: the screen density); [onRender] runs after each view is
 * drawn, for an image once it has loaded.
 */
class CalloutRenderer(
    private val host: Host?,
    private val scale: Float?,
    private val layer: CalloutContainerView,
    private val fixedLayer: CalloutContainerView,
    coverParams: List<CoverParams>,
    private val fixedByDefault: Boolean,
    private val onRender: () -> Unit
) {
    private val gson = Gson()
    /**
     * Maps each view id to its latest params and view; entries are never removed.
     */
    private val views = mutableMapOf<String, Pair<CoverParams, View>>()

    init {
        // The initial params choose an image view by their type; later calls choose by which
        // method is used.
        coverParams.forEach { draw(it, it.type == "ImageView", null) }
    }

    fun render(json: String, callback: ((View) -> Unit)?) =
        draw(gson.fromJson(json, CoverParams::class.java), false, callback)

    fun renderImage(json: String, callback: ((View) -> Unit)?) =
        draw(gson.fromJson(json, CoverParams::class.java), true, callback)

    private fun draw(new: CoverParams, image: Boolean, callback: ((View) -> Unit)?): View {
        val context = layer.context
        // For a known id, the stored params absorb the new ones and the old view is reused, so the
        // image flag only matters the first time.
        val (params, view) = views[new.viewId]?.also { it.first.update(new) }
            ?: (new to (if (image) ImageView(context) else TextView(context))).also { views[new.viewId] = it }
        // Converts CSS px by multiplying by scale, or by dp conversion when scale is null; with
        // scale 2, left 10 plus offsetLeft 5 gives a 30 px margin.
        fun px(value: Float?) = value?.let { scale?.let { s -> (it * s).toInt() } ?: context.dp2px(it) }
        val position = params.position
        // A missing width or height becomes -2, which is wrap content.
        val lp = FrameLayout.LayoutParams(px(position?.width) ?: -2, px(position?.height) ?: -2)
        lp.leftMargin = px((position?.left ?: 0f) + (position?.offsetLeft ?: 0f))!!
        lp.topMargin = px((position?.top ?: 0f) + (position?.offsetTop ?: 0f))!!
        // The layer is chosen on every draw, so a changed fixed flag moves the view; a view in the
        // other layer is detached first, since a view has only one parent.
        val target = if (params.fixed ?: fixedByDefault) fixedLayer else layer
        (view.parent as? CalloutContainerView)?.takeIf { it != target }?.removeView(view)
        // Only new views are added; a view already in place just takes the new layout.
        if (view.parent == null) target.addView(view, lp) else view.layoutParams = lp
        params.style?.let { style ->
            view.background = GradientDrawable().apply {
                // A colour that is missing or fails to parse leaves the background transparent.
                setColor(style.backgroundColor.toColor() ?: Color.TRANSPARENT)
                cornerRadius = px(style.borderRadius)?.toFloat() ?: 0f
            }
            style.opacity?.let { view.alpha = it }
        }
        if (view is TextView) params.label?.let { label ->
            view.text = label.content
            label.color.toColor()?.let { view.setTextColor(it) }
            px(label.fontSize)?.let { view.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.toFloat()) }
        }
        // Text views, and images without a url, are finished at once.
        if (view !is ImageView || params.url.isNullOrEmpty()) {
            onRender()
            callback?.invoke(view)
            return view
        }
        val url = params.url!!
        // Network and data urls load as given; other urls are resolved against the applet's local
        // files, which needs a host.
        val src = if (host == null || URLUtil.isNetworkUrl(url) || url.startsWith("data:")) url
        else host.appConfig.getLocalFileAbsolutePath(context, url)
        ImageLoader.get(context).load(src, object : BitmapCallback {
            // The bitmap, onRender and the callback all run on the UI thread, since views must be
            // touched there.
            override fun onLoadSuccess(r: Bitmap) = context.runOnUiThread {
                view.setImageBitmap(r)
                onRender()
                callback?.invoke(view)
            }

            override fun onLoadFailure() {
            }
        })
        return view
    }

    private fun String?.toColor() = this?.let { runCatching { Color.parseColor(it) }.getOrNull() }
}
