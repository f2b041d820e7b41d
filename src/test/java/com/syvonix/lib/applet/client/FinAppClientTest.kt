/*
 * Tests FinAppClient.init, its licence gate, and what runs behind that gate. init is called with a
 * callback that turns its outcome into a code and message pair. A plain store key fails with
 * 10000, a minimum SDK above the running one fails with 10006, and external verification without a
 * valid finkey falls back to the key check without asking the host. Calling
 * FinAppInitializer.start directly skips the gate, so the test can check the started services,
 * binding, broadcast and log output. The merged per-applet config follows the configured priority,
 * and a token round-trips to its origin text.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import org.robolectric.RuntimeEnvironment
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.modules.log_delegate.IAppletLogDelegate
import com.syvonix.lib.applet.interfaces.IAppletConfigFactory
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.syvonix.xlog.XLogLevel
import java.io.File

/** Init and its licence gate; the configuration and its per-applet merge. */
@RunWith(RobolectricTestRunner::class)
class FinAppClientTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun store(apiServer: String = "http://localhost:8080/") =
        FinStoreConfig("key", "secret", apiServer, "", "api/v1/mop", "", "SHA")

    /**
     * The pair stays null to null if the callback never fires. It is read right after init
     * returns, so these tests rely on init answering before it returns.
     */
    private fun init(config: FinAppConfig): Pair<Int?, String?> {
        var answer: Pair<Int?, String?> = null to null
        FinAppClient.init(app, config, object : FinCallback<Any> {
            override fun onSuccess(result: Any?) { answer = 0 to result?.toString() }
            override fun onError(code: Int, error: String?) { answer = code to error }
        })
        return answer
    }

    @Test
    fun initRefusesWithoutValidKey() {
        // "key" is no valid sdk key, so init refuses with 10000 and the SDK's init-fail string,
        // and isInitSuccess stays false.
        val (code, message) = init(FinAppConfig.Builder().setFinStoreConfigs(listOf(store())).build())
        assertEquals(10000, code)
        assertEquals(app.getString(com.syvonix.lib.applet.R.string.fin_applet_sdk_init_fail), message)
        assertFalse(FinAppClient.isInitSuccess())
    }

    @Test
    fun initRefusesBelowMinimumSdk() {
        // The minimum is one above the running SDK_INT, so the check fails by exactly one level.
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(store()))
            .setMinAndroidSdkVersion(Build.VERSION.SDK_INT + 1).build()
        assertEquals(10006, init(config).first)
    }

    @Test
    fun externalVerificationWithoutValidFinkeyFallsBackToTheKeyCheck() {
        val external = store().apply { externalVerify = true }
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(external)).setFinkey("not-a-finkey")
            .setInitConfigVerifyHandler(object : IInitConfigVerifyHandler {
                // The handler throws if it is ever asked. Getting 10000 instead shows the key
                // check answered first.
                override fun verify(context: Context, finStoreConfig: FinStoreConfig, encoded: String): String =
                    error("the host is not asked without a valid finkey")
            }).build()
        assertEquals(10000, init(config).first)
    }

    /** A host app's log delegate, made by the SDK from its class name. */
    class HostLog : IAppletLogDelegate {
        /**
         * lines lives in the companion because the SDK creates its own HostLog from the class, and
         * the lines must be readable from that instance. It is shared by every test in the run.
         */
        override fun logMessage(content: String) { lines += content }

        companion object {
            val lines = mutableListOf<String>()
        }
    }

    @Test
    fun behindTheGateTheInitializerStartsTheSdkPieces() {
        val logs = File(app.cacheDir, "xlog")
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(store())).setEnableLog(true)
            .setLogLevel(XLogLevel.LEVEL_DEBUG).setXLogDir(logs).setEnablePreNewProcess(true)
            .setLogDelegate(HostLog::class.java).build()
        // FinAppInitializer.start is called directly with a FinAppManager, bypassing init's
        // licence gate, so the pieces start without a valid key.
        FinAppInitializer().start(app, config, FinAppManager(app, config), true)
        val shadow = shadowOf(app)
        // Drains the started-service queue in start order and keeps each component's class name.
        val started = generateSequence { shadow.nextStartedService }.map { it.component!!.className }.toList()
        // The AIDL service starts first. The pre-launch service follows because
        // setEnablePreNewProcess is on.
        assertEquals(listOf(FinAppAIDLService::class.java.name, "com.syvonix.lib.applet.main.PreLaunchService\$PreLaunchService0"), started)
        assertEquals(1, shadow.boundServiceConnections.size)
        assertEquals("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind", shadow.broadcastIntents.last().action)
        // With level DEBUG and a log dir set, the single xlog file holds the initializer's debug
        // line, and the host delegate gets the same message in its own format.
        assertTrue(logs.listFiles()!!.single().readText().contains("D/FinAppInitializer: start true"))
        assertTrue(HostLog.lines.joinToString(), HostLog.lines.any { it.endsWith("[DEBUG] [miniprogram:FinAppInitializer] start true") })
    }

    @Test
    fun appletConfigOverridesOnlyWhereItsPriorityAllows() {
        val factory = object : IAppletConfigFactory {
            // Only "special" gets a specified config, one that turns screenshots on. Every other
            // applet gets null.
            override fun createAppletConfig(appId: String, startParams: FinAppInfo.StartParams?) =
                if (appId == "special") FinSpecifiedAppletConfig.Builder().setEnableScreenShot(true).build() else null
        }
        val base = FinAppConfig.Builder().setFinStoreConfigs(listOf(store())).setEnableScreenShot(false)
            .setAppletConfigFactory(factory)
        // SPECIFIED priority lets the applet's true override the global false.
        init(base.setScreenShotPriority(FinAppConfigPriority.SPECIFIED).build())
        assertTrue(FinAppClient.getMergedFinAppConfig("special", null)!!.isEnableScreenShot)
        // An applet without a specified config gets the global FinAppConfig object itself, not a
        // copy.
        assertSame(FinAppClient.finAppConfig, FinAppClient.getMergedFinAppConfig("other", null))
        init(base.setScreenShotPriority(FinAppConfigPriority.GLOBAL).build())
        // GLOBAL priority keeps the global false even for "special".
        assertFalse(FinAppClient.getMergedFinAppConfig("special", null)!!.isEnableScreenShot)
    }

    @Test
    fun tokenRoundTrip() {
        val api = FinAppClient.appletApiManager
        // The token for "user&42" starts with "__&SM&__", and originTextWithToken accepts it with
        // or without that prefix.
        val token = api.generateTokenWithOriginText("user&42")
        assertTrue(token.startsWith("__&SM&__"))
        assertEquals("user&42", api.originTextWithToken(token))
        assertEquals("user&42", api.originTextWithToken(token.removePrefix("__&SM&__")))
    }
}
