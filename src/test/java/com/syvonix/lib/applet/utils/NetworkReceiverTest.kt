/*
 * Feeds the receiver a series of broadcasts while the shadow connectivity manager's active network
 * changes. A listener records each report as the connected flag and the network type name. The run
 * shows which broadcasts lead to a report and how wifi, lost and mobile networks are named.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class NetworkReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    private val changes = mutableListOf<String>()

    /**
     * Builds a NetworkInfo with the given state, type and subtype, marked available and with no
     * detailed state.
     */
    private fun info(state: NetworkInfo.State, type: Int, subtype: Int = 0) =
        ShadowNetworkInfo.newInstance(null, type, subtype, true, state)

    @Test
    fun tellsListenersWhenTheConnectionComesAndGoes() {
        // The receiver is created while there is no active network, so the first wifi broadcast
        // counts as a change from offline.
        manager.setActiveNetworkInfo(null)
        val receiver = NetworkReceiver(context)
        receiver.addListener(object : ConnectivityListener {
            override fun onNetworkChanged(connected: Boolean, networkType: String) {
                changes += "$connected $networkType"
            }
        })
        manager.setActiveNetworkInfo(info(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI))
        // This intent carries no network info extra, so the report comes from the active network,
        // which is wifi here.
        receiver.onReceive(context, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // A null intent adds no entry.
        receiver.onReceive(context, null)
        val lte = info(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE)
        // A connected LTE network right after wifi adds no entry, since the connection stays up.
        receiver.onReceive(context, Intent().putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lte))
        val lost = info(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_MOBILE)
        receiver.onReceive(context, Intent().putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost))
        // A network that is still connecting is reported as connected, and the EDGE subtype is
        // named 2g.
        receiver.onReceive(context, Intent().putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info(
            NetworkInfo.State.CONNECTING, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE)))
        assertEquals(listOf("true wifi", "false none", "true 2g"), changes)
    }
}
