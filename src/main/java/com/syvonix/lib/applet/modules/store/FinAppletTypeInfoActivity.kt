/*
 * Shows an applet's details, including avatar, name, type label, developer, version, upload time
 * and description, or an error panel, and lets the user start the applet as a trial. Three
 * companion starters build the intent: one carries the app info serialized as JSON, one a
 * Parcelable Error, and one only an app type. onCreate and onNewIntent both feed handleIntent.
 * There an error extra wins; otherwise the JSON is parsed and either displayed or, once the
 * "loaded" flag is set, replaced by error 13025. The trial button hands the parsed info and the
 * single-task and single-process flags to finAppManager, then finishes.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.base.SwipeBackActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.prepareForStart
import com.syvonix.lib.applet.modules.ext.safeString
import com.syvonix.lib.applet.modules.ext.startWith
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class FinAppletTypeInfoActivity : SwipeBackActivity() {
    /**
     * Both flags are read from the extras only in onCreate, default to false, and are passed
     * unchanged to startTrialAppDirectly.
     */
    private var isSingleTask = false
    private var isSingleProcess = false

    /**
     * Set by handleIntent unless an error extra arrives; while it is null, startTrialApp does
     * nothing.
     */
    private var finAppInfo: FinAppInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The UI config comes from FinAppClient first, then from FinAppEnv; any exception from
        // FinAppEnv yields null, and that null is passed on to the dark mode setup.
        val uiConfig = FinAppClient.finAppConfig?.uiConfig ?: try {
            FinAppEnv.finAppConfig.uiConfig
        } catch (e: Exception) {
            null
        }
        // Theme mode and orientation are configured before the layout is inflated.
        ThemeModeUtil.configActivityDarkMode(this, uiConfig)
        OrientationUtil.configOrientation(this)

        setContentView(R.layout.fin_applet_activity_applet_type_info)

        findViewById<TextView>(R.id.tvClose).setOnClickListener {
            onBackPressed()
        }

        intent.getStringExtra("appType")
        isSingleTask = intent.getBooleanExtra("isSingleTask", false)
        isSingleProcess = intent.getBooleanExtra("isSingleProcess", false)

        var btnText: String
        btnText = getString(R.string.fat_start_trial)

        val btnNext = findViewById<Button>(R.id.btnNext)
        btnNext.text = btnText
        btnNext.setOnClickListener {
            startTrialApp()
        }

        initStatusBar()

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new extras are merged into the stored intent, and both intents are marked "loaded",
        // so a missing app info now produces an error instead of leaving the panels untouched.
        if (intent != null) {
            this.intent?.apply {
                this.putExtras(intent)
                putExtra("loaded", true)
            }
            intent.putExtra("loaded", true)
        }
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        val error = intent.getParcelableExtra<Error>("error")
        // Returns before parsing, so an earlier finAppInfo is kept.
        if (error != null) {
            showError(error.errCode, error.title, error.message)
            return
        }

        // Malformed JSON is logged and turned into null rather than thrown; a null string also
        // parses to null.
        fun parse(message: String?) =
            try {
                gSon.fromJson(message, FinAppInfo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

        val appInfo = intent.getStringExtra("finAppInfo")
        finAppInfo = parse(appInfo)
        FLog.d("FinAppletTypeInfo", "onNewIntent finAppInfo : $finAppInfo")

        val info = finAppInfo
        if (info == null) {
            // On a first launch without "loaded", missing info changes no panel.
            if (intent.getBooleanExtra("loaded", false))
                showError(
                    13025,
                    getString(R.string.fin_applet_app_info_is_empty).safeString(),
                    ""
                )
        } else {
            showAppInfo(info)
        }
    }

    // Retries loading the avatar up to three times before falling back to the default image
    private fun loadAvatar(avatarUrl: String) {
        // Shared by every nested load call. Failures at counts 0, 1 and 2 retry, and the fourth
        // failure sees 3 and shows the default image.
        var reTryTimes = 0
        fun load() {
            ImageLoader.get(this).load(avatarUrl, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    FLog.d("FinAppletTypeInfo", "loadAvatar onLoadSuccess")
                    // Views are updated through runOnUiThread, so it does not matter which thread
                    // the loader calls back on.
                    runOnUiThread {
                        findViewById<RoundedImageView>(R.id.ivAvatar).setImageBitmap(bitmap)
                    }
                }

                override fun onLoadFailure() {
                    FLog.d("FinAppletTypeInfo", "loadAvatar onLoadFailure $reTryTimes")
                    if (reTryTimes < 3) {
                        reTryTimes++
                        load()
                    } else {
                        runOnUiThread {
                            findViewById<RoundedImageView>(R.id.ivAvatar).setImageResource(R.drawable.fin_applet_ic_default_applet_avatar)
                        }
                    }
                }
            })
        }
        load()
    }

    /**
     * Null text fields become empty strings, and createdTime is formatted. The info panel is shown
     * while the error and loading panels are hidden, mirroring showError.
     */
    private fun showAppInfo(info: FinAppInfo) {
        loadAvatar(info.appAvatar)
        findViewById<TextView>(R.id.tvName).text = info.appTitle ?: ""
        findViewById<TextView>(R.id.tvType).text = getTypeLabel(info.appType ?: "")
        findViewById<TextView>(R.id.tvDeveloper).text = info.createdBy ?: ""
        findViewById<TextView>(R.id.tvVersion).text = info.appVersion ?: ""
        findViewById<TextView>(R.id.tvUploadTime).text = formatTime(info.createdTime)
        findViewById<TextView>(R.id.tvVersionDescription).text = info.appVersionDescription ?: ""
        findViewById<RelativeLayout>(R.id.rlAppletInfo).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlLoading).visibility = View.GONE
    }

    private fun showError(code: Int, title: String, message: String?) {
        findViewById<TextView>(R.id.tvErrorTitle).text = title.safeString()
        // The code is appended in parentheses; for example, message "" with code 13025 reads
        // "(13025)".
        findViewById<TextView>(R.id.tvErrorMessage).text = (message + "(${code})").safeString()
        findViewById<RelativeLayout>(R.id.rlError).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlAppletInfo).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlLoading).visibility = View.GONE
    }

    private fun getTypeLabel(type: String) =
        when (type) {
            // remoteDebug and temporary share one label; unknown types, including the empty string
            // used for a null appType, get an empty label.
            FinAppletType.REMOTE_DEBUG.value,
            FinAppletType.TEMPORARY.value -> getString(R.string.fin_applet_type_temporary)
            FinAppletType.REVIEW.value -> getString(R.string.fin_applet_type_review)
            FinAppletType.TRIAL.value -> getString(R.string.fin_applet_type_trial)
            FinAppletType.DEVELOPMENT.value -> getString(R.string.fin_applet_type_development)
            FinAppletType.RELEASE.value -> getString(R.string.fin_applet_type_release)
            else -> ""
        }

    /**
     * time is treated as epoch milliseconds and shown in 24-hour form in the device's time zone.
     */
    private fun formatTime(time: Long) =
        DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString()

    /**
     * When info is present, the activity finishes even if finAppManager is null, so nothing is
     * launched in that case.
     */
    fun startTrialApp() {
        finAppInfo?.apply {
            FinAppClient.finAppManager?.startTrialAppDirectly(this@FinAppletTypeInfoActivity, this, isSingleTask, isSingleProcess)
            finish()
        }
    }

    companion object {
        /**
         * This intent carries no app info, so the screen shows details only after a later intent
         * supplies them.
         */
        fun startWithAppType(context: Context, appType: String, isSingleTask: Boolean, isSingleProcess: Boolean) {
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                    .putExtra("appType", appType)
                    .putExtra("isSingleTask", isSingleTask)
                    .putExtra("isSingleProcess", isSingleProcess)
            intent.prepareForStart().startWith(context)
        }

        fun startWithAppInfo(context: Context, finAppInfo: FinAppInfo, isSingleTask: Boolean, isSingleProcess: Boolean) {
            // Serialized with the same gSon instance that handleIntent uses to parse it back.
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                    .putExtra("finAppInfo", gSon.toJson(finAppInfo))
                    .putExtra("isSingleTask", isSingleTask)
                    .putExtra("isSingleProcess", isSingleProcess)
                    .prepareForStart()
                    .putExtra("fin_app_id", finAppInfo.appId)
            intent.startWith(context)
        }

        /**
         * The Error is checked before any app info, so this intent always opens on the error
         * panel.
         */
        fun startWithError(context: Context, error: Error) {
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                    .putExtra("error", error)
            intent.prepareForStart().startWith(context)
        }
    }
}
