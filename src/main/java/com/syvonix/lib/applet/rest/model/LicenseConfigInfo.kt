/*
 * Holds license configuration flags and limits parsed from JSON. appStoreNumLimit replaces a
 * non-positive appStoreNum with a default, and isAndroidEnabled scans clients ignoring case.
 * equals and hashCode compare clients by content and leave appStoreNum out.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * 证书配置信息
 */
data class LicenseConfigInfo(
    val openCommonAPM: Boolean,
    val commonAPMUrl: String,
    val domain: String?,
    val deviceAllowed: Boolean,
    val clients: Array<String>,
    @SerializedName("sliceSize")
    val netDiskUploadSliceSize: Int = 1 * 1024 * 1024,
    private val appStoreNum: Int
) {

    companion object {
        /**
         * Fallback limit used when appStoreNum is zero or negative.
         */
        const val APP_STORE_NUM_DEFAULT = 9999
    }

    val appStoreNumLimit: Int
        get() {
            // For example, an appStoreNum of 0 or -3 yields 9999, while 5 stays 5.
            return if (appStoreNum <= 0) APP_STORE_NUM_DEFAULT else appStoreNum
        }

    /**
     * Written by hand because data-class equality would compare the clients array by reference;
     * contentEquals compares its elements.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LicenseConfigInfo

        if (openCommonAPM != other.openCommonAPM) return false
        if (commonAPMUrl != other.commonAPMUrl) return false
        if (domain != other.domain) return false
        if (deviceAllowed != other.deviceAllowed) return false
        if (!clients.contentEquals(other.clients)) return false
        if (netDiskUploadSliceSize != other.netDiskUploadSliceSize) return false
        return true
    }

    /**
     * Mixes the same fields as equals with multiplier 31, so equal objects share a hash; a null
     * domain adds 0.
     */
    override fun hashCode(): Int {
        var result = openCommonAPM.hashCode()
        result = 31 * result + commonAPMUrl.hashCode()
        result = 31 * result + (domain?.hashCode() ?: 0)
        result = 31 * result + deviceAllowed.hashCode()
        result = 31 * result + clients.contentHashCode()
        result = 31 * result + netDiskUploadSliceSize.hashCode()
        return result
    }


    fun isAndroidEnabled(): Boolean {
        var bClient = false
        for (client in clients) {
            // Matching ignores case, so "ISANDROID" also counts; an empty clients array gives
            // false.
            if (client.equals("isAndroid", true)) {
                bClient = true
                break
            }
        }
        return bClient
    }

}
