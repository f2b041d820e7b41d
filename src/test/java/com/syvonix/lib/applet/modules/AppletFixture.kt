/*
 * Prepares the SDK client and builds applet screens from the activity starts the SDK requests. The
 * constructor writes the client's static config and manager by reflection and marks init as
 * succeeded. That state is shared until close sets it back to null and stops the store's server.
 * Opening an applet goes through a trial start from a plain activity, and the intent that start
 * produces is turned into a real FinAppHomeActivity.
 */
package com.syvonix.lib.applet.modules

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.LaunchFixture
import com.syvonix.lib.applet.modules.store.StoreFixture
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK as a licensed init leaves it, over the store stand-in (tests start behind the licence
 * gate), and applet screens created from the starts the SDK asks for.
 */
class AppletFixture {
    private val app = RuntimeEnvironment.getApplication()
    val store = StoreFixture()

    init {
        // The fixture store's configuration is the only store given to the SDK.
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(store.storeConfig())).build()
        client(config, FinAppManager(app, config), true)
        LaunchFixture.bindApiService(app)
    }

    /**
     * The config and manager are written by reflection on static fields, hence the null receiver;
     * initSuccess is set directly.
     */
    private fun client(config: FinAppConfig?, manager: FinAppManager?, initSuccess: Boolean) {
        FinAppClient::class.java.getDeclaredField("finAppConfig").apply { isAccessible = true }.set(null, config)
        FinAppClient::class.java.getDeclaredField("finAppManager").apply { isAccessible = true }.set(null, manager)
        FinAppClient.initSuccess = initSuccess
    }

    /**
     * Builds app info for id with fixed values, with finStoreConfig pointing at the fixture's
     * store.
     */
    fun info(id: String) = FinAppInfo().apply {
        appId = id; appTitle = "Demo"; appType = "trial"; appVersion = "1.2.0"; appAvatar = ""; finStoreConfig = store.storeConfig()
    }

    /** The applet screen that [start] asks for, created. */
    @Suppress("UNCHECKED_CAST")
    fun home(start: Intent): FinAppHomeActivity =
        Robolectric.buildActivity(Class.forName(start.component!!.className) as Class<FinAppHomeActivity>, start).setup().get()

    /** Opens [info] as a trial start does. */
    fun open(info: FinAppInfo): FinAppHomeActivity {
        // A plain activity acts as the opener so the start the SDK asks for can be read back from
        // its shadow.
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        FinAppClient.finAppManager!!.startTrialAppDirectly(opener, info, false, false)
        return home(shadowOf(opener).nextStartedActivity)
    }

    /**
     * Tests call this when done, because the client state set in init is static and would
     * otherwise carry into later tests.
     */
    fun close() {
        client(null, null, false)
        store.server.stop()
    }
}
