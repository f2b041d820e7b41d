/*
 * Tests how an applet's scope permissions are stored, changed and shown. AppletScopeManager
 * records answers per app id, FinAppClient reads and updates them, and the statuses helper returns
 * them as a scope-to-status map. That map is either combined, with the location scopes folded into
 * one entry, or as stored. Some tests open an applet through AppletFixture to answer a dialog,
 * while others open settings screens from the intents the SDK starts, tap them and read the stored
 * result. Each test uses its own app id.
 */
package com.syvonix.lib.applet.modules

import android.app.Application
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The remembered scopes of an applet and the screens that change them. */
@RunWith(RobolectricTestRunner::class)
class AppletScopeTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * combine true folds the location scopes into one entry; false returns the entries as stored.
     */
    private fun statuses(appId: String, combine: Boolean) =
        AppletScopeManager(app, appId).getAppletScopeList(combine).associate { it.scope to it.status }

    @Test
    fun scopeListUpdateAndClearThroughTheClient() {
        // A granted camera answer is stored as ALLOW and is the only entry for a1.
        AppletScopeManager(app, "a1").authResultCallback(AppletScopeBean.SCOPE_CAMERA, true)
        assertEquals(Status.ALLOW, FinAppClient.getScopeList(app, "a1").single().status)
        assertTrue(FinAppClient.updateScopeStatus(app, "a1", AppletScopeBean.SCOPE_CAMERA, Status.DISALLOW))
        assertEquals(mapOf(AppletScopeBean.SCOPE_CAMERA to Status.DISALLOW), statuses("a1", true))
        // A scope that was never stored cannot be updated, so the call returns false.
        assertFalse(FinAppClient.updateScopeStatus(app, "a1", AppletScopeBean.SCOPE_RECORD, Status.ALLOW))
        // Setting UNSET removes the entry instead of storing it.
        assertTrue(FinAppClient.updateScopeStatus(app, "a1", AppletScopeBean.SCOPE_CAMERA, Status.UNSET))
        assertTrue(FinAppClient.getScopeList(app, "a1").isEmpty())
        // The combined location entry clears the stored foreground entry too.
        AppletScopeManager(app, "a1").authResultCallback(AppletScopeBean.SCOPE_USER_LOCATION, true)
        assertTrue(FinAppClient.updateScopeStatus(app, "a1", AppletScopeBean.SCOPE_USER_LOCATION, Status.UNSET))
        assertTrue(FinAppClient.getScopeList(app, "a1").isEmpty())
    }

    @Test
    fun systemAnswersAreRememberedAndADeniedScopeStopsTheNextRequest() {
        val manager = AppletScopeManager(app, "a2")
        var asked: Boolean? = null
        // Nothing is stored yet for the camera, so the request is let through.
        manager.preRequestAuth(android.Manifest.permission.CAMERA) { asked = it }
        assertEquals(true, asked)
        // This overload takes the granted flag first and the Android permission second; after a
        // stored denial the next preRequestAuth answers false.
        manager.authResultCallback(false, android.Manifest.permission.CAMERA)
        manager.preRequestAuth(android.Manifest.permission.CAMERA) { asked = it }
        assertEquals(false, asked)
    }

    @Test
    fun scopeRequestAsksOnceAndRemembersTheAnswer() {
        val gate = AppletFixture()
        // A real applet screen is needed because requestScope shows its dialog on the host.
        val activity = gate.open(gate.info("r1"))
        val host = activity.appHost
        val manager = AppletScopeManager(activity, "r1")
        val answers = mutableListOf<Boolean>()
        manager.requestScope(host, ScopeRequest().addScope(AppletScopeBean.SCOPE_CAMERA)) { answers.add(it) }
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Declining the dialog answers false and stores the camera scope as DISALLOW.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // The second request is answered false at once, with no dialog clicked, because DISALLOW
        // is already stored.
        manager.requestScope(host, ScopeRequest().addScope(AppletScopeBean.SCOPE_CAMERA)) { answers.add(it) }
        assertEquals(listOf(false, false), answers)
        assertEquals(mapOf(AppletScopeBean.SCOPE_CAMERA to Status.DISALLOW), statuses("r1", false))
        gate.close()
    }

    @Test
    fun hostScopeApiAsksInItsOwnViewAndRemembersTheAnswer() {
        val gate = AppletFixture()
        try {
            val home = gate.open(gate.info("r2"))
            com.syvonix.lib.applet.ipc.ProcessRegistry.activate("r2")
            // A ScopeApi with one api name and an empty invoke is enough to drive its dialog.
            val api = object : com.syvonix.lib.applet.api.ScopeApi(app) {
                override fun apis() = arrayOf("askPay")
                override fun invoke(event: String, param: org.json.JSONObject, callback: com.syvonix.lib.applet.interfaces.ICallback) {}
            }
            // A first dismiss with DISALLOW for scope.pay comes before any check, yet the check
            // below still shows the dialog.
            api.dismiss(listOf(AppletScopeBean("scope.pay", Status.DISALLOW)))
            val ask = android.widget.TextView(home)
            // The given view is placed inside the dialog, whose title is the applet title set in
            // info.
            api.checkScope(ask)
            val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals("Demo", dialog.findViewById<android.widget.TextView>(R.id.finTvTitle).text.toString())
            assertTrue(ask.parent != null)
            // Dismissing with answers closes the dialog; only scope.pay is stored for r2, and the
            // camera entry in the same list is not.
            api.dismiss(listOf(AppletScopeBean("scope.pay", Status.ALLOW), AppletScopeBean(AppletScopeBean.SCOPE_CAMERA, Status.ALLOW)))
            assertFalse(dialog.isShowing)
            assertEquals(mapOf("scope.pay" to Status.ALLOW), statuses("r2", false))
        } finally {
            // close runs even when an assertion fails, so the static client state does not carry
            // into other tests.
            gate.close()
        }
    }

    @Test
    fun locationScopesShowAsOneCombinedEntry() {
        val manager = AppletScopeManager(app, "a3")
        // A granted foreground location answer shows combined as the background entry with
        // ALLOW_WHEN_USING, while the stored list holds the foreground entry as ALLOW.
        manager.authResultCallback(AppletScopeBean.SCOPE_USER_LOCATION, true)
        assertEquals(mapOf(AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND to Status.ALLOW_WHEN_USING), statuses("a3", true))
        assertEquals(mapOf(AppletScopeBean.SCOPE_USER_LOCATION to Status.ALLOW), statuses("a3", false))
    }

    /** The host's scope listener, named in its config. */
    class HostScopeListener : com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler {
        override fun onScopeStatusChange(context: android.content.Context, appId: String, scope: String, status: Status) {
            heard += "$appId $scope $status"
        }

        companion object {
            /**
             * The config names the listener by class, so the SDK makes its own instance; what it
             * hears goes into this list, shared by all instances, for the test to read.
             */
            val heard = mutableListOf<String>()
        }
    }

    @Test
    fun settingScreenTogglesAScopeAndTellsTheHost() {
        AppletScopeManager(app, "a4").authResultCallback(AppletScopeBean.SCOPE_CAMERA, true)
        val config = com.syvonix.lib.applet.client.FinAppConfig.Builder().setScopeStatusChangeHandler(HostScopeListener::class.java).build()
        // The config goes onto the client's static field by reflection and is set back to null at
        // the end of the test.
        FinAppClient::class.java.getDeclaredField("finAppConfig").apply { isAccessible = true }.set(null, config)
        val opener = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper.goToSettingPage(opener, "a4", "Demo")
        val intent = shadowOf(opener).nextStartedActivity
        val activity = Robolectric.buildActivity(AppletScopeSettingActivity::class.java, intent).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv)
        // The RecyclerView is measured and laid out by hand so its first row exists before it is
        // read.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        val switch = rv.getChildAt(0).findViewById<Switch>(R.id.scopeSwitch)
        assertTrue(switch.isChecked)
        // Tapping the checked switch stores DISALLOW and tells the listener named in the config,
        // heard as "appId scope status".
        switch.performClick()
        assertEquals(mapOf(AppletScopeBean.SCOPE_CAMERA to Status.DISALLOW), statuses("a4", true))
        assertEquals(listOf("a4 ${AppletScopeBean.SCOPE_CAMERA} DISALLOW"), HostScopeListener.heard)
        FinAppClient::class.java.getDeclaredField("finAppConfig").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun privacyManageListsAppletsWithScopesAndOpensTheirSettings() {
        AppletScopeManager(app, "m2").authResultCallback(AppletScopeBean.SCOPE_RECORD, false)
        AppletScopeManager(app, "m1").authResultCallback(AppletScopeBean.SCOPE_CAMERA, true)
        val opener = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        FinAppClient.appletApiManager.openPrivacyManage(opener)
        val manage = Robolectric.buildActivity(AppletScopeManageActivity::class.java, shadowOf(opener).nextStartedActivity).setup().get()
        val list = manage.findViewById<android.widget.ListView>(R.id.lvApplets)
        // The list comes out as m1, m2 even though m2 was stored first.
        assertEquals(listOf("m1", "m2"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Clicking the second row opens that applet's settings screen with its id in the appId
        // extra.
        list.performItemClick(null, 1, 1)
        val settings = shadowOf(manage).nextStartedActivity
        assertEquals(AppletScopeSettingActivity::class.java.name, settings.component!!.className)
        assertEquals("m2", settings.getStringExtra("appId"))
    }

    @Test
    fun locationRowOpensTheLocationScreenWhichStoresWhileUsing() {
        // A denied location answer is stored first so the settings screen has a location row to
        // show.
        AppletScopeManager(app, "a5").authResultCallback(AppletScopeBean.SCOPE_USER_LOCATION, false)
        val settings = Robolectric.buildActivity(AppletScopeSettingActivity::class.java,
            android.content.Intent(app, AppletScopeSettingActivity::class.java).putExtra("appId", "a5")).setup().get()
        val rv = settings.findViewById<RecyclerView>(R.id.rv)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        // The first row is the location entry, and tapping it opens the separate location screen
        // instead of toggling.
        rv.getChildAt(0).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(AppletScopeLocationSettingActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(AppletScopeLocationSettingActivity::class.java, intent).setup().get()
        // Choosing allow-while-using stores foreground location as ALLOW and background as
        // ALLOW_WHEN_USING, and marks that choice as selected.
        activity.findViewById<android.view.View>(R.id.llAllowUsing).performClick()
        assertEquals(mapOf(AppletScopeBean.SCOPE_USER_LOCATION to Status.ALLOW,
            AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND to Status.ALLOW_WHEN_USING), statuses("a5", false))
        assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.ivAllowUsing).visibility)
    }
}
