/*
 * Tracks whether the device is connected and tells registered listeners only when that connected
 * flag flips. onReceive takes a NetworkInfo from the broadcast's extras if one is there and passes
 * it to updateNetworkState. updateNetworkState falls back to the ConnectivityManager's active
 * network, then recomputes the type and the connection state. If the state differs from the stored
 * one, it stores it and calls notifyListeners, which gives each listener the current flag and
 * type. The starting state is read once at construction, so a first broadcast matching it notifies
 * nobody.
 */
package com.syvonix.lib.applet.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.ifNullOrEmpty
import com.syvonix.lib.applet.modules.log.FLog

class NetworkReceiver(context: Context) : BroadcastReceiver() {

    /**
     * Taken when the receiver is constructed; a broadcast reporting the same state produces no
     * notification.
     */
    private var connected = NetworkUtils.isNetworkConnected(context)
    /**
     * Rewritten on every broadcast even without a notification, so the next notification carries
     * the latest type.
     */
    private var networkType = "unknown"
    private val listeners: MutableList<ConnectivityListener> by lazy {
        mutableListOf<ConnectivityListener>()
    }

    private fun updateNetworkState(context: Context, networkInfo: NetworkInfo?) {
        try {
            val currentNetworkInfo =
                networkInfo
                    ?: (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            // A null or empty type from NetworkUtils is stored as "none".
            networkType = NetworkUtils.getNetworkType(currentNetworkInfo).ifNullOrEmpty("none")
            // A network that is still connecting already counts as connected.
            val isConnected = (currentNetworkInfo != null && currentNetworkInfo.isConnectedOrConnecting)
            if (isConnected) {
                Log.d(LOG_TAG, "## checkNetworkConnection() : Connected to $currentNetworkInfo")
            } else if (currentNetworkInfo != null) {
                Log.d(LOG_TAG, "## checkNetworkConnection() : there is a default connection but it is not connected $currentNetworkInfo")
            } else {
                Log.d(LOG_TAG, "## checkNetworkConnection() : there is no connection")
            }
            // update this.connected and warn listeners if there was a change
            if (connected != isConnected) {
                Log.d(LOG_TAG, "## checkNetworkConnection() : Warn there is a connection update")
                connected = isConnected
                notifyListeners()
            } else {
                // no update
                Log.d(LOG_TAG, "## checkNetworkConnection() : No network update")
            }
        } catch (e: Exception) {
            // Any exception, including one thrown by a listener, is logged and dropped; a listener
            // that throws skips the listeners after it, while connected already holds the new
            // value.
            Log.e(LOG_TAG, "Failed to report :" + e.message, e)
        }

    }

    private fun notifyListeners() {
        listeners.forEach {
            it.onNetworkChanged(connected, networkType)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {

        FLog.d(LOG_TAG, "onReceive")

        var networkInfo: NetworkInfo? = null
        if (intent != null) {
            val extras = intent.extras
            // The extra is used only when it really is a NetworkInfo; otherwise null is passed and
            // the active network is queried instead.
            if (extras != null && extras.containsKey(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                val ni = extras.get(ConnectivityManager.EXTRA_NETWORK_INFO)
                if (ni is NetworkInfo) {
                    networkInfo = ni
                    FLog.d(LOG_TAG, "networkInfo : $networkInfo")
                }
            }
        }

        updateNetworkState(context, networkInfo)
    }

    /**
     * No duplicate check, so a listener added twice is notified twice per change.
     */
    fun addListener(listener: ConnectivityListener) {
        listeners.add(listener)
    }

    fun clearListeners() = listeners.clear()

    companion object {
        private const val LOG_TAG = "NetworkConnectivity"
    }
}
