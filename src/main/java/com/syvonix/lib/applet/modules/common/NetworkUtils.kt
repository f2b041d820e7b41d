/*
 * Reads the active network from ConnectivityManager. It maps a NetworkInfo's type and mobile
 * subtype to the type names the applet reports.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * Network state as the applet sees it: connected or not, and the type name
 * ("wifi", "2g", "3g", "4g", "5g", "unknown").
 */
@Suppress("DEPRECATION")
object NetworkUtils {

    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // False when the service is missing or there is no active network.
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * Null when there is no network, so callers pick their own word for it.
     */
    @JvmStatic
    fun getNetworkType(info: NetworkInfo?): String? {
        // A network that is still connecting already counts as present and gets a type.
        if (info == null || !info.isConnectedOrConnecting) {
            return null
        }
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            // Mobile subtypes not listed below, such as UMTS or HSPA, fall through to "3g".
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2g"
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4g"
                TelephonyManager.NETWORK_TYPE_NR -> "5g"
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> "unknown"
                else -> "3g"
            }
            else -> "unknown"
        }
    }
}
