/*
 * Shows a web page inside the applet SDK. The activity is opened through start, which packs its
 * settings as intent extras. onCreate reads them back in order: it applies dark mode, places an
 * AppletWebViewLayout below the navigation bar, and sets orientation, close icon and title. It
 * then loads either the URL, tagged with theme=dark when dark mode is needed, or raw data. Back
 * presses and activity results go to the web view first.
 */
package com.syvonix.lib.applet.modules.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.base.SwipeBackActivity
import com.syvonix.lib.applet.modules.ext.ActivityIntents
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.net.URLDecoder

internal class WebViewActivity : SwipeBackActivity() {

    /**
     * "close" swaps the navigation bar's left icon for a close icon; any other value keeps the
     * default icon.
     */
    private var pageType: String = "default"
    private lateinit var webView: AppletWebViewLayout

    companion object {
        internal fun start(
                context: Context,
                appId: String,
                disableTbsFromRequest: Boolean?,
                url: String,
                title: String? = null,
                type: String = "default",
                screenOrientation: Int = 1,
                data: String? = null
        ) {
            // These keys must match the ones read in onCreate, which requires "fin_app_id".
            val intent = ActivityIntents.createIntent(context, WebViewActivity::class.java,
                    "url" to url,
                    "title" to title,
                    "type" to type,
                    "screenOrientation" to screenOrientation,
                    "data" to data,
                    "fin_app_id" to appId,
                    "disableTbsFromRequest" to disableTbsFromRequest
            )
            context.startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back first moves through the web view's history. The activity closes only when goBack
        // returns false.
        if (webView.goBack())
            return
        super.onBackPressed();
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = FinAppEnv.finAppConfig
        config.uiConfig.let {
            // config dark mode
            ThemeModeUtil.configActivityDarkMode(this, it)
        }

        val root = layoutInflater.inflate(R.layout.fin_applet_activity_web_view, null)
        // Throws when started without an app ID, so every launch should go through start.
        val finAppId = intent.getStringExtra("fin_app_id")!!

        val disableTbsFromRequest = intent.getBooleanExtra("disableTbsFromRequest", false)
        webView = AppletWebViewLayout(this, finAppId, config, disableTbsFromRequest)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // The web view sits below the navigation bar in the inflated root, which is cast to
        // ViewGroup.
        params.addRule(RelativeLayout.BELOW, R.id.navigationBar)
        (root as ViewGroup).addView(webView, params)
        setContentView(root)

        // Defaults to 1 when no orientation was passed, the same default that start uses.
        val screenOrientation = intent.getIntExtra("screenOrientation", 1)
        requestedOrientation = screenOrientation
        OrientationUtil.configOrientation(this)

        pageType = intent.getStringExtra("type") ?: "default"
        if (pageType == "close") {
            findViewById<NavigationBar>(R.id.navigationBar)
                .setLeftButtonIcon(R.drawable.fin_applet_nav_close)
        }

        val title = intent.getStringExtra("title")
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(title)

        // The URL is read twice. extraUrl may be rewritten for dark mode, while originExtraUrl
        // decides whether a URL or raw data is loaded.
        var extraUrl = intent.getStringExtra("url")
        val originExtraUrl = intent.getStringExtra("url")
        val needDarkMode =
            ThemeModeUtil.isNeedSetDarkMode(config.uiConfig, this)
        if (extraUrl != null && needDarkMode) {
            try {
                extraUrl = Uri.parse(extraUrl.replace("#", "%23"))
                    .buildUpon()
                    .appendQueryParameter("theme", "dark").build().toString()
                extraUrl = URLDecoder.decode(extraUrl, Charsets.UTF_8.displayName())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        FLog.d("WebViewActivity", "extraUrl : $extraUrl")
        webView.initFilePicker()
        if (!originExtraUrl.isNullOrEmpty()) {
            webView.loadUrl(extraUrl.orEmpty())
        } else {
            // Raw data is loaded only when no URL was given.
            val data = intent.getStringExtra("data")
            if (data != null) {
                webView.loadData(data)
            }
        }
        initStatusBar()
    }

}
