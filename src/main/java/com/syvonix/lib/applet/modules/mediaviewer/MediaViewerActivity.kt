/*
 * Shows a list of media items in a swipeable full-screen pager. The companion's start packs the
 * app id, item list, starting index and cache directory into intent extras. onCreate reads them
 * back and finishes at once if the list is null or empty or the cache directory is missing.
 * Otherwise it hands the items to MediaViewerAdapter and shows a "current/total" label that
 * page-selection events keep in sync. The viewPager field is set only in onCreate, and
 * onConfigurationChanged relies on it being set.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.viewpager.widget.ViewPager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.SwipeBackActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.ActivityHelper
import com.syvonix.lib.applet.modules.ext.DensityUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.OrientationUtil

class MediaViewerActivity : SwipeBackActivity() {

    private lateinit var viewPager: ViewPager

    companion object {
        const val EXTRA_APP_ID = "appId"
        const val EXTRA_MEDIA_DATA = "mediaData"
        const val EXTRA_INDEX = "index"
        const val EXTRA_MEDIA_FILE_CACHE_DIR = "mediaFileCacheDir"

        fun start(
            activity: Activity,
            appId: String,
            data: ArrayList<MediaViewerData>?,
            index: Int,
            mediaFileCacheDir: String,
            shareElement: View? = null,
        ) {
            val intent = Intent(activity, MediaViewerActivity::class.java)
                .putExtra(EXTRA_APP_ID, appId)
                .putParcelableArrayListExtra(EXTRA_MEDIA_DATA, data)
                .putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_MEDIA_FILE_CACHE_DIR, mediaFileCacheDir)
            // With a shared element, the launch uses a scene transition keyed by the
            // fin_applet_share_element string. The target view must carry the same transition name
            // for the animation to match.
            if (shareElement == null) {
                activity.startActivity(intent)
            } else {
                ActivityCompat.startActivity(
                    activity,
                    intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        shareElement,
                        activity.getString(R.string.fin_applet_share_element),
                    ).toBundle()
                )
            }
        }
    }

    private fun configStatusBar(context: Context, window: Window) {
        ActivityHelper.setupStatusBar(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    override fun onBackPressed() {
        ActivityHelper.handleBackPressed(this)
        // The helper runs first. If the fragment manager is already destroyed afterwards, the
        // default handling is skipped so it never acts on a dead fragment manager.
        if (supportFragmentManager.isDestroyed) return
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This callback runs only when the activity handles the change itself instead of being
        // recreated, so the pager is re-measured for the new size.
        viewPager.requestLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        configStatusBar(this, window)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_media_viewer)
        val intent = intent
        val data = intent.getParcelableArrayListExtra<MediaViewerData>(EXTRA_MEDIA_DATA)

        FLog.d("MediaViewer", "data = ${gSon.toJson(data)}")

        if (data.isNullOrEmpty()) {
            finish()
            return
        }

        // Defaults to 0 and is not clamped to the list size.
        val index = intent.getIntExtra(EXTRA_INDEX, 0)

        val mediaDir = intent.getStringExtra(EXTRA_MEDIA_FILE_CACHE_DIR) ?: run {
            finish()
            return
        }

        // A missing app id throws here, even though the earlier checks passed.
        val appId = intent.getStringExtra(EXTRA_APP_ID)!!
        val size = data.size
        val indicatorView = findViewById<TextView>(R.id.tv_indicator)!!
        // Positions are zero-based, so index 2 of 5 items reads "3/5".
        indicatorView.text = "${index + 1}/$size"
        viewPager = findViewById<ViewPager>(R.id.view_pager)!!.apply {
            adapter = MediaViewerAdapter(this@MediaViewerActivity, appId, data, mediaDir)
            currentItem = index
            // 16 dp is converted to pixels for the gap between adjacent pages.
            pageMargin = DensityUtils.dpToPx(this, 16f)
            // Runs two seconds after the pager has been set up
            postDelayed({ ActivityHelper.onMediaShown(this@MediaViewerActivity) }, 2000)
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Only selection updates the label, and size was captured once in onCreate.
            override fun onPageSelected(position: Int) {
                indicatorView.text = "${position + 1}/$size"
            }
        })
    }

}
