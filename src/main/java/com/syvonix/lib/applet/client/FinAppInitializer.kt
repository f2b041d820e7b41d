/*
 * Runs the SDK start-up sequence for the host application. `start` sets up logging first. Only on
 * the first initialization does it then wire the IPC router, set up WebView debugging, cookie
 * cleanup and TBS, start the J2V8 native library download, and set up gray versions, the
 * pre-launch service, background fetch and the common APM check. On every call it then runs the
 * private APM and license checks, initializes Retrofit and sends a rebind broadcast. The slower
 * steps are handed to `execute` or to the main looper's idle queue, so `start` does not wait for
 * them.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import com.syvonix.lib.applet.components.apm.ApmReporter
import com.syvonix.lib.applet.components.backgroundfetch.BackgroundFetchScheduler
import com.syvonix.lib.applet.config.gray.GrayConfigProvider.GrayVersionManager
import com.syvonix.lib.applet.core.license.SdkKeyCheckResult
import com.syvonix.lib.applet.modules.tbs.TbsInitializer
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter
import com.syvonix.lib.applet.main.PreLaunchService
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.execute
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log_delegate.LogDelegateManager
import com.syvonix.lib.applet.modules.webview.CookieRemover
import com.syvonix.lib.applet.network.RetrofitManager
import com.syvonix.lib.applet.service.j2v8.download.J2V8SoDownloader
import com.syvonix.lib.applet.utils.CpuUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.webview.TbsHelper
import com.syvonix.lib.applet.webview.WebView

class FinAppInitializer {

    companion object {
        private const val TAG = "FinAppInitializer"
    }

    /**
     * Starts only the first class in `PreLaunchService.preLaunchServiceClassList`, and only when
     * pre-launch is enabled; any throwable from starting it is swallowed so start-up carries on.
     */
    private fun preLaunchAppletProcess(finAppConfig: FinAppConfig, context: Context) {
        if (!finAppConfig.isEnablePreNewProcess) {
            return
        }

        try {
            val intent =
                Intent(context, PreLaunchService.preLaunchServiceClassList[0])
            context.startService(intent)
            Log.d("PreLaunchService", "launch PreLaunchService0")
        } catch (t: Throwable) {
        }

    }

    private fun initLog(application: Application, finAppConfig: FinAppConfig) {
        // This runs before anything else in `start`, so the `FLog.d` call right after it and the
        // failure logs of later steps go through the configured logger.
        FLog.init(application, null, finAppConfig)
        LogDelegateManager.loadDelegate(finAppConfig)
    }

    private fun initWebView(context: Context, finAppConfig: FinAppConfig) {
        context.runOnUiThread {
            // Returning false from the idle handler removes it after one run, so the debugging
            // toggle happens once, when the main queue first goes idle.
            Looper.myQueue().addIdleHandler {
                try {
                    if (finAppConfig.isDebugMode) {
                        WebView.setWebContentsDebuggingEnabled(true)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                false
            }
        }
        val needToRemoveCookiesDomains = finAppConfig.needToRemoveCookiesDomains
        val hasTbs = TbsHelper.isTbsSupported()
        // A task is queued only when there is work: cookie removal for configured domains, TBS
        // initialization, or both. Cookie errors are caught on their own so TBS still initializes
        // after a failed removal.
        if (needToRemoveCookiesDomains != null || hasTbs) {
            execute {
                try {
                    needToRemoveCookiesDomains?.let {
                        CookieRemover().removeCookies(needToRemoveCookiesDomains)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (hasTbs) {
                    TbsInitializer(context).init(finAppConfig)
                }
            }
        }
    }

    private fun initRetrofit() {
        RetrofitManager.init()
    }

    private fun initAIDLRouter(application: Application) {
        FinAppAIDLRouter.init(application)
    }

    private fun sendRebindBroadcast(application: Application) {
        val intent =
            Intent("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind")
        // The package restricts delivery to this app's receivers, and the permission argument
        // further requires each receiver to hold `broadcastPermission()`.
        intent.`package` = application.packageName
        application.sendBroadcast(intent, application.broadcastPermission())
    }

    private fun downloadJ2V8(context: Context, finAppConfig: FinAppConfig) {
        // The download is queued only when J2V8 is enabled and storage has no directory named
        // after the device's CPU ABI yet; failures are logged, not rethrown.
        if (!StorageUtil.hasNamedDir(context, CpuUtils.getCpuAbi()) && finAppConfig.isEnableJ2V8) {
            execute {
                try {
                    J2V8SoDownloader(context).run()
                } catch (t: Throwable) {
                    FLog.e(TAG, "downloadJ2V8So failed", t)
                }
            }
        }
    }

    private fun initGrayVersionManager() {
        GrayVersionManager.init()
    }

    private fun checkCommonApmReport(finAppConfig: FinAppConfig, application: Application) {
        // Only reported when every store config has a check result of true
        val needCheckApm = finAppConfig.finStoreConfigs.all {
            SdkKeyCheckResult.get(it.sdkKey)?.checkApmReport() == true
        }
        if (needCheckApm) {
            ApmReporter(application).checkMonitor()
        }
    }

    private fun checkPrivateApmReport(finAppManager: FinAppManager) {
        finAppManager.checkPrivateApmReportWhenInit()
    }

    private fun checkCallLicenseConfig(finAppManager: FinAppManager) {
        finAppManager.checkLicenseConfigWhenInit()
    }

    private fun initBackgroundFetchTask(finAppConfig: FinAppConfig, application: Application) {
        val backgroundFetchPeriod = finAppConfig.backgroundFetchPeriod
        // A period of 0 disables scheduling; any other value, negatives included, goes to the
        // scheduler unchanged.
        if (backgroundFetchPeriod != 0) {
            BackgroundFetchScheduler().schedule(backgroundFetchPeriod, application)
        }
    }

    private fun initFinAppManager(finAppManager: FinAppManager) {
        // Any throwable from the update check is logged instead of reaching the caller.
        execute {
            try {
                finAppManager.intervalCheckForUpdates()
            } catch (t: Throwable) {
                FLog.e(
                    TAG,
                    "finAppManager initialize failed",
                    t
                )
            }
        }
    }

    fun start(
        application: Application,
        finAppConfig: FinAppConfig,
        finAppManager: FinAppManager,
        isFirstInit: Boolean
    ) {
        initLog(application, finAppConfig)
        FLog.d(TAG, "start $isFirstInit")
        if (isFirstInit) {
            initAIDLRouter(application)
            initWebView(application, finAppConfig)
            downloadJ2V8(application, finAppConfig)
            initGrayVersionManager()
            preLaunchAppletProcess(finAppConfig, application)
            initBackgroundFetchTask(finAppConfig, application)
            checkCommonApmReport(finAppConfig, application)
        }
        // These steps sit outside the `isFirstInit` block, so a repeated `start` runs the license
        // and APM checks again, initializes Retrofit again and sends the rebind broadcast again.
        checkPrivateApmReport(finAppManager)
        checkCallLicenseConfig(finAppManager)
        initRetrofit()
        sendRebindBroadcast(application)
    }

}
