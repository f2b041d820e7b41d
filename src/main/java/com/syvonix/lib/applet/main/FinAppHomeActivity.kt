/*
 * Hosts one applet. onCreate reads FinAppInfo from the launching intent's JSON and finishes early
 * if it or its appId is missing. Otherwise it loads FinAppEnv, builds an AppHost, uses its root
 * layout as the content view and starts the loading views on background threads. After setup, back
 * presses, key events, activity results and new intents go to AppHost. appHost is only initialised
 * on that successful path.
 */
package com.syvonix.lib.applet.main

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.lifecycle.LifecycleHelper
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.display.DensityManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.equalsAny
import com.syvonix.lib.applet.modules.ext.isTrue
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.Page
import com.syvonix.lib.applet.utils.ThemeModeUtil

open class FinAppHomeActivity : BaseActivity() {

    companion object {
        private const val TAG = "FinAppHomeActivity"
    }

    /**
     * Written on the UI thread once the background inflation finishes; null until then, and
     * volatile because other threads read it.
     */
    @Volatile
    var contentView: View? = null
        internal set

    @Volatile
    var loadingPage: IFinAppletLoadingPage? = null

    /**
     * True when the loading page class can't be built, or always on API 25 and lower.
     */
    @Volatile
    var loadingFallback: Boolean = false

    lateinit var appHost: AppHost

    /**
     * Any parse exception is caught and turns into null, which onCreate treats as a reason to
     * finish.
     */
    private fun parseAppInfo(intent: Intent): FinAppInfo? {
        return try {
            gSon.fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun attachBaseContext(newBase: Context) {
        DensityManager.resetFlags()
        super.attachBaseContext(newBase)
    }

    fun moveTaskToFront() {
        if (this::appHost.isInitialized) {
            appHost.moveTaskToFront()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appHost.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        if (this::appHost.isInitialized) {
            appHost.onBackPressed()
        }
    }

    /**
     * Must run after appHost is assigned and the content view is set, since both threads reach
     * appHost.getRootLayout().
     */
    private fun initLoadingViews() {
        (Thread {
            // Inflated detached here; only the main thread adds it to the shown root.
            val view = layoutInflater.inflate(R.layout.fin_applet_layout_container, appHost.getRootLayout(), false)
            runOnUiThread {
                // Index 0 places the container beneath any children already in the root layout.
                appHost.getRootLayout().addView(view, 0)
                contentView = view
            }
        }).start()
        // Above API 25, the loading page class is loaded by reflection off the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            (Thread {
                try {
                    val uiConfig = FinAppEnv.finAppConfig.uiConfig
                    // The class needs a public constructor taking a Context and must implement
                    // IFinAppletLoadingPage. Any failure, including the cast, lands in the catch
                    // and sets loadingFallback.
                    val loadingLayoutCls = uiConfig?.loadingLayoutCls ?: FinAppletDefaultLoadingPage::class.java.name
                    loadingPage = Class.forName(loadingLayoutCls).getConstructor(Context::class.java)
                        .newInstance(this@FinAppHomeActivity) as IFinAppletLoadingPage
                } catch (e: Exception) {
                    loadingFallback = true
                }
                // Called on the UI thread whether instantiation succeeded or not; loadingFallback
                // tells the two cases apart.
                runOnUiThread { appHost.showLoadingPage() }
            }).start()
        } else {
            // Older APIs skip reflection and show the loading page synchronously.
            loadingFallback = true
            appHost.showLoadingPage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Returning here leaves appHost uninitialised, which is why moveTaskToFront, onBackPressed
        // and onKeyDown check isInitialized. Every early return calls super.onCreate first.
        if (isFinishing) {
            super.onCreate(savedInstanceState)
            return
        }

        parseAppInfo(intent).apply {
            if (this == null) {
                FLog.e(TAG, "finAppInfo is null, finish!")
                super.onCreate(savedInstanceState)
                finish()
                return
            }

            // If there is a situation where the appId is empty?
            if (appId.isNullOrEmpty()) {
                FLog.e(TAG, "invalid appId, finish!")
                super.onCreate(savedInstanceState)
                finish()
                return
            }

            // Must come before ThemeModeUtil, which reads FinAppEnv.finAppConfig; that getter
            // throws if no config is stored.
            FinAppEnv.setup(intent)
            ThemeModeUtil.configActivityDarkMode(
                activity = this@FinAppHomeActivity,
                uiConfig = FinAppEnv.finAppConfig.uiConfig,
                homeAppId = this.appId
            )
            // Each flag defaults to false when absent from the intent.
            val isSingleTask = intent.getBooleanExtra("isSingleTask", false)
            val isSingleProcess = intent.getBooleanExtra("isSingleProcess", false)
            val extensionWhiteList = intent.getStringArrayListExtra("finAppExtensionWhiteList")
            val error = intent.getParcelableExtra<com.syvonix.lib.applet.model.Error?>("error")

            appHost = AppHost(this@FinAppHomeActivity, this, isSingleTask, isSingleProcess, extensionWhiteList, error)

            // -1 is MATCH_PARENT for both width and height.
            this@FinAppHomeActivity.setContentView(appHost.getRootLayout(), ViewGroup.LayoutParams(-1, -1))

            initLoadingViews()

            // 先移除一些属性值
            if (savedInstanceState != null) {
                // Drops the saved fragment state, both at the top level and inside the saved-state
                // registry bundle, so super.onCreate has none to restore.
                savedInstanceState.remove("android:support:fragments")
                val registryState = savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")
                registryState?.remove("android:support:fragments")
            }

            // Called only after the saved state is trimmed and before appHost.onCreate.
            super.onCreate(savedInstanceState)

            appHost.onCreate()

            LifecycleHelper.addActivity(this@FinAppHomeActivity).finishActivities()
        }
    }

    /**
     * A back key is consumed only when the page manager approves and the current Page reports that
     * it handled the press; otherwise super decides.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && this::appHost.isInitialized) {
            val page = appHost.getCurrentPage()
            if (page is Page) {
                val shouldHandleBack = appHost.getPageManager()?.shouldPageHandleBack(page)
                if (shouldHandleBack.isTrue() && page.handleBackPress()) {
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        val isNfcAction = intent.action.equalsAny(
                NfcAdapter.ACTION_NDEF_DISCOVERED,
                NfcAdapter.ACTION_TECH_DISCOVERED,
                NfcAdapter.ACTION_TAG_DISCOVERED
        )
        // NFC intents neither replace the activity's intent nor update FinAppEnv, so the launch
        // configuration stays. They are still passed to appHost with the NFC flag.
        if (!isNfcAction) {
            setIntent(intent)
            FinAppEnv.update(intent)
        }

        appHost.onNewIntent(intent, isNfcAction)
    }

    /**
     * These nested subclasses add no behaviour; each is a distinct Activity class that reuses
     * everything above.
     */
    class AppHome0 : FinAppHomeActivity()

    class AppHome1 : FinAppHomeActivity()

    class AppHome2 : FinAppHomeActivity()

    class AppHome3 : FinAppHomeActivity()

    class AppHome4 : FinAppHomeActivity()

    class MainHome0 : FinAppHomeActivity()

    class MainHome1 : FinAppHomeActivity()

    class MainHome2 : FinAppHomeActivity()

    class MainHome3 : FinAppHomeActivity()

    class MainHome4 : FinAppHomeActivity()
}
