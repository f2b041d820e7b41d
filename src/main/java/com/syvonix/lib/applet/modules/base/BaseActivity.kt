/*
 * Base activity that forwards each lifecycle callback to its own LifecycleRegistry, always after
 * the framework's super call, so observers see events only once the activity has handled them.
 * Every getResources call also runs DensityManager on both the activity's and the application's
 * resources. Subclasses call initStatusBar to color the status bar from a color resource, and
 * configFloatWindow to turn their root view into a positioned window when the host config enables
 * float mode.
 */
package com.syvonix.lib.applet.modules.base

import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.lifecycle.LifecycleRegistryOwner
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.display.DensityManager
import com.syvonix.lib.applet.utils.ColorUtil

open class BaseActivity : AppCompatActivity(), LifecycleRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry()

    /**
     * Status bar color needs API 21 and dark status bar icons need API 23; the assignment replaces
     * every other system UI visibility flag on the decor view.
     */
    private fun configStatusBar(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        }

        // android 6.0以上字体颜色适配明亮色背景
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ColorUtil.isLightColor(color)) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    fun configFloatWindow(root: ViewGroup) {

        // Does nothing unless a config exists and floatMode is true.
        fun configFloatWindowConfig(floatWindowConfig: FinAppConfig.UIConfig.FloatWindowConfig?) {
            if (floatWindowConfig != null && floatWindowConfig.floatMode) {
                // A white fill is added only when the root has no background, so the content stays
                // opaque once its parent turns transparent.
                if (root.background == null) {
                    root.setBackgroundColor(Color.WHITE)
                }

                val parent = root.parent
                if (parent is View) {
                    parent.setBackgroundColor(Color.TRANSPARENT)
                }

                // The cast throws ClassCastException if the root's layout params are not margin
                // params; the fields are changed in place on the existing params object.
                val params = root.layoutParams as ViewGroup.MarginLayoutParams
                params.marginStart = floatWindowConfig.x
                params.topMargin = floatWindowConfig.y
                params.width = floatWindowConfig.width
                params.height = floatWindowConfig.height
            }
        }

        // A null uiConfig leaves the layout untouched.
        FinAppEnv.finAppConfig.uiConfig?.let {
            configFloatWindowConfig(it.floatWindowConfig)
        }
    }

    override fun getLifecycleRegistry(): LifecycleRegistry {
        return lifecycleRegistry
    }

    /**
     * The density setup runs on every call, passing false for the activity's resources and true
     * for the application's.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()

        DensityManager.setupConfig(resources, false)
        application?.resources?.let {
            DensityManager.setupConfig(it, true)
        }
        return resources
    }

    protected fun initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The theme-aware getColor exists only from API 23, so older devices use the
            // one-argument form.
            configStatusBar(resources.getColor(R.color.fin_color_bar_auto, theme))
        } else {
            configStatusBar(resources.getColor(R.color.fin_color_bar_auto))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    override fun onPause() {
        super.onPause()
        getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onResume() {
        super.onResume()
        getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStart() {
        super.onStart()
        getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        super.onStop()
        getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }
}
