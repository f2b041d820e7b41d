/*
 * Shows an applet's about screen, filled from the FinAppInfo that FinAppEnv holds for the applet's
 * id: icon, title, group, description, version, tags and a privacy statement whose form depends on
 * privacySettingType. onCreate sets theme and orientation, inflates the layout and calls
 * loadAppInfo, which fills the views and, for type 2, calls buildPrivacyStatement either at once
 * or from an IPrivacyHandler callback. Clickable spans in the statement open the feedback page,
 * open a document through openDocument, or fetch a privacy document with PrivacyLinkSpan. That
 * fetch's Retrofit callback also ends in openDocument, which lets the handler take a click before
 * falling back to WebViewActivity.
 */
package com.syvonix.lib.applet.modules.about

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.repository.PrivacyRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.network.request.PrivacyRequestFactory
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.base.SwipeBackActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.isFalse
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmptyString
import com.syvonix.lib.applet.modules.ext.showToast
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.sdk.api.IPrivacyHandler
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * About page of an applet
 */
class AboutAppletActivity : SwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Theme mode and orientation are applied before setContentView, so they are already in
        // place when the layout is inflated.
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)

        setContentView(R.layout.fin_applet_activity_about_applet)
        val llRoot: LinearLayout = findViewById(R.id.root)
        configFloatWindow(llRoot)

        // A missing extra becomes an empty id. loadAppInfo returns early when FinAppEnv has no
        // context or app info for the id, and the views then stay as inflated.
        val appId = intent.getStringExtra(EXTRA_APP_ID) ?: ""
        loadAppInfo(appId)
        initStatusBar()
    }

    private fun loadAppInfo(appId: String) {
        val finContext = FinAppEnv.getFinContext(appId) ?: return
        val appConfig = finContext.finAppInfo ?: return
        // The applet's activity is kept only when it is a FinAppHomeActivity. Otherwise
        // appletActivity is null, and the feedback links do nothing when tapped.
        val activity = FinAppEnv.getAppletActivity(appId)
        val appletActivity: FinAppHomeActivity? = if (activity is FinAppHomeActivity) activity else null

        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fin_applet_about))

        // If loading the avatar throws, the screen closes rather than showing partial info.
        try {
            loadImage(this, findViewById(R.id.ivIcon), appConfig.appAvatar)
        } catch (e: Exception) {
            finish()
            return
        }

        findViewById<TextView>(R.id.tvTag).text = getString(R.string.fin_applet_applet_tag).orDefault()
        findViewById<TextView>(R.id.tvTitle).text = appConfig.appTitle.orEmptyString()
        findViewById<TextView>(R.id.tvAccountSubject).text = appConfig.groupName

        // The description row is hidden for a null or empty description, so no empty label shows.
        findViewById<LinearLayout>(R.id.llDesc).visibility =
            if (appConfig.appDescription.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvDescription).text = appConfig.appDescription

        findViewById<TextView>(R.id.tvVersion).text = appConfig.appVersion
        findViewById<TextView>(R.id.tvVersionDescription).text = appConfig.appVersionDescription

        // Tags are joined with "、", so ["a", "b"] becomes "a、b". A null tag list gives a null
        // string, which hides the tag row just as an empty list does.
        val appTagStr = appConfig.appTag?.joinToString("、")

        findViewById<LinearLayout>(R.id.llTag).visibility =
            if (appTagStr.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvAppTag).text = appTagStr

        // Type 1 shows fixed text with a feedback link. Type 2 builds the statement from the
        // stored setting and the optional handler. Any other value hides both the privacy title
        // and the statement.
        when (appConfig.privacySettingType) {
            1 -> {
                val builder = SpannableStringBuilder()
                val link = getString(R.string.fin_applet_complaint_link)
                val statement = getString(R.string.fin_applet_privacy_statement_content_unset, link).orDefault()
                builder.append(statement)
                // The span covers the last place the link text appears in the formatted statement.
                // For example, with a 40-char statement ending in a 10-char link, it covers 30
                // until 40.
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        appletActivity?.run {
                            MoreMenuHelper.goToFeedbackPage(appHost)
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(this@AboutAppletActivity, R.color.color_4285f4)
                    }

                }, statement.lastIndexOf(link), statement.lastIndexOf(link) + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The TextView passes taps to ClickableSpan only when LinkMovementMethod is set.
                findViewById<TextView>(R.id.tvPrivacyStatement).movementMethod = LinkMovementMethod.getInstance()
                findViewById<TextView>(R.id.tvPrivacyStatement).text = builder
            }
            2 -> {
                // The custom doc name and URL stored for this appId are passed as the defaults to
                // orDefault on the handler's values. Without a handler they are used as they are.
                val privacySetting = PrivacyRepository.getInstance(application)
                    .getPrivacySettingStore()
                    .getPrivacySetting(appId)
                val customDocName = privacySetting?.customDocName
                val customDocUrl = privacySetting?.customDocUrl
                // With no handler instance the statement is built at once. With one, it is built
                // only when getPrivacyInfo calls onSuccess, so tvPrivacyStatement keeps its layout
                // text until then.
                val privacyHandler = IPrivacyHandler.getInstance(FinAppEnv.finAppConfig.privacyHandlerClass)
                if (privacyHandler == null) {
                    buildPrivacyStatement(appletActivity, appConfig, customDocName, customDocUrl, null)
                } else {
                    privacyHandler.getPrivacyInfo(this, appConfig, object : IPrivacyHandler.GetPrivacyInfoCallback {
                        override fun onSuccess(privacyInfo: IPrivacyHandler.PrivacyInfo) {
                            buildPrivacyStatement(
                                appletActivity,
                                appConfig,
                                privacyInfo.docName.orDefault(customDocName.orEmptyString()),
                                privacyInfo.docUrl.orDefault(customDocUrl.orEmptyString()),
                                privacyHandler
                            )
                        }
                    })
                }
            }
            else -> {
                findViewById<TextView>(R.id.tvPrivacyStatementTitle).visibility = View.GONE
                findViewById<TextView>(R.id.tvPrivacyStatement).visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.tvServiceStatementContent).text =
            getString(R.string.fin_applet_service_statement_content).orDefault()
    }

    /**
     * 文档名称和链接都不为空时，才追加可点击的《docName》
     */
    private fun buildPrivacyStatement(
        activity: FinAppHomeActivity?,
        config: FinAppInfo,
        docName: String?,
        docUrl: String?,
        privacyHandler: IPrivacyHandler?
    ) {
        // A document link is added only when both the name and the URL are non-empty.
        val isDocNameValid = !docName.isNullOrEmpty()
                && !docUrl.isNullOrEmpty()
        val appName = getString(R.string.fin_applet_privacy_protect_guide_title, config.appTitle)
        // For example, appName "X guide" and docName "Terms" give "X guide", then the "and"
        // string, then "《Terms》". The span lookups below search for these pieces inside content.
        val appNameFull = if (isDocNameValid) "$appName${getString(R.string.fin_applet_and)}《${docName}》" else appName

        val complaintLabel = getString(R.string.fin_applet_complaint)

        val builder = SpannableStringBuilder()
        val content = getString(R.string.fin_applet_privacy_statement_content, appNameFull, complaintLabel)
        builder.append(content)
        // The spans are located with indexOf, so each piece must appear literally in the formatted
        // content. PrivacyLinkSpan covers the first place appName appears.
        builder.setSpan(PrivacyLinkSpan(config, privacyHandler), content.indexOf(appName),
            content.indexOf(appName) + appName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        if (isDocNameValid) {
            // This span covers the whole "《docName》", brackets included, and hands the tap to
            // openDocument with the chosen name and URL.
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openDocument(privacyHandler, config, docName, docUrl)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(this@AboutAppletActivity, R.color.color_4285f4)
                }

            }, content.indexOf("《${docName}》"), content.indexOf("《${docName}》") + "《${docName}》".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val uiConfig = FinAppEnv.finAppConfig.uiConfig
        // The complaint span is added when there is no uiConfig or when isFalse() holds for
        // isHideFeedbackAndComplaints. Otherwise the complaint label stays plain text.
        if (uiConfig == null || uiConfig.isHideFeedbackAndComplaints.isFalse()) {
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    activity?.run {
                        MoreMenuHelper.goToFeedbackPage(appHost)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(this@AboutAppletActivity, R.color.color_4285f4)
                }

            }, content.indexOf(complaintLabel), content.indexOf(complaintLabel) + complaintLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        findViewById<TextView>(R.id.tvPrivacyStatement).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tvPrivacyStatement).text = builder
    }

    /**
     * openDocument returns as soon as the handler's onDocLinkClicked returns true. A null handler
     * or a false result opens WebViewActivity with the URL (empty if null), the name, and htmlStr
     * as data.
     */
    private fun openDocument(
        privacyHandler: IPrivacyHandler?,
        config: FinAppInfo,
        docName: String?,
        docUrl: String?,
        htmlStr: String? = null
    ) {
        if (privacyHandler?.onDocLinkClicked(this, config, docName, docUrl) == true) {
            return
        }

        WebViewActivity.start(
            this,
            config.appId,
            config.isDisableTbs,
            docUrl.orEmptyString(),
            docName,
            data = htmlStr
        )
    }

    /**
     * Each tap on the app-name span sends a new privacy-document request, with info.finStoreConfig
     * serialized as JSON by gSon together with the appId.
     */
    inner class PrivacyLinkSpan(
        private val info: FinAppInfo,
        private val handler: IPrivacyHandler?
    ) : ClickableSpan() {

        override fun onClick(widget: View) {
            PrivacyRequestFactory.create().getPrivacyDoc(
                gSon.toJson(info.finStoreConfig), info.appId
            )
                .enqueue(PrivacyDocCallback())
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = ContextCompat.getColor(this@AboutAppletActivity, R.color.color_4285f4)
        }

        /**
         * The callback is an inner class, so it can reach the span's info and handler and the
         * activity for toasts and openDocument.
         */
        inner class PrivacyDocCallback : Callback<ApiResponse<PrivacyDoc>> {
            override fun onFailure(
                call: Call<ApiResponse<PrivacyDoc>>,
                t: Throwable
            ) {
                // A transport failure is logged and shown to the user as the same no-privacy-info
                // toast used for a rejected response.
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                showToast(this@AboutAppletActivity, getString(R.string.fin_applet_no_privacy_info_exists))
            }

            override fun onResponse(
                call: Call<ApiResponse<PrivacyDoc>>,
                response: Response<ApiResponse<PrivacyDoc>>
            ) {
                // On a successful response the document is opened from its htmlStr, with an empty
                // URL and a name built from the app title plus the guide string. The handler still
                // gets the first chance to take the click.
                if (response.isSuccessful) {
                    (response.body() as ApiResponse<PrivacyDoc>).let {
                        openDocument(
                            handler,
                            info,
                            info.appTitle + getString(R.string.fin_applet_privacy_protect_guide),
                            "",
                            it.data?.htmlStr
                        )
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:${response}")
                    // ApiError.convert reads the failed response. errorMsg falls back to bodyError
                    // when it is blank.
                    val error = ApiError.convert(response)
                    val errorMsg = error.errorMsg.ifBlank { error.bodyError }
                    Throwable(errorMsg)
                    showToast(this@AboutAppletActivity, getString(R.string.fin_applet_no_privacy_info_exists))
                }
            }
        }
    }

    companion object {
        /**
         * This is the intent extra key that onCreate reads to get the applet id.
         */
        private const val EXTRA_APP_ID = "appId"
    }

}
