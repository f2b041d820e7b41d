package com.syvonix.lib.applet.widget.map.callout

import android.content.Context
import android.widget.FrameLayout

/** One layer of a callout: [CalloutRenderer] places its views in it by their margins. */
class CalloutContainerView(context: Context) : FrameLayout(context)
