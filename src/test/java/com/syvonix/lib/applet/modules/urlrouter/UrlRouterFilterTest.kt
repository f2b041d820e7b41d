/*
 * Resolves VIEW intents in the BROWSABLE category against the app's manifest to find which
 * activity handles router links.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.content.Intent
import android.net.Uri
import com.syvonix.lib.applet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A link in the router's scheme reaches the router screen; other schemes do not. */
@RunWith(RobolectricTestRunner::class)
class UrlRouterFilterTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the class name of the matching activity, or null when none matches.
     */
    private fun resolve(url: String) = app.packageManager.resolveActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE), 0)?.activityInfo?.name

    @Test
    fun appletLinksOpenTheRouter() {
        // The scheme is read from the string resource, so the check follows whatever value it
        // holds.
        val scheme = app.getString(R.string.fin_applet_router_url_scheme)
        assertEquals("com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity",
            resolve("$scheme://applet/appid/x1?apiServer=http://localhost:8080"))
        // The same path under https matches no activity.
        assertNull(resolve("https://applet/appid/x1"))
    }
}
