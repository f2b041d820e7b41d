/*
 * Builds a watermark View for an applet from RelativeLayout layout params, the app info and
 * optional JSON extras.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

interface IFinWatermarkFactory {
    fun createWatermarkView(context: Context, layoutParams: RelativeLayout.LayoutParams,
                            finAppInfo: FinAppInfo, extra: JSONObject?): View
}
