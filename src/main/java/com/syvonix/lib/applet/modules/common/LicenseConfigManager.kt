/*
 * Keeps a license configuration fetched from the server, persisted as JSON in shared preferences,
 * and answers permission checks from it. Checks apply only when needCheckLazy is true; otherwise
 * each boolean check returns true. checkLicenseConfig is the entry point. It reuses the loaded
 * config unless isCacheTimeout reports expiry; otherwise refreshLicenseConfig queues the callback
 * and starts one request, unless one is already in flight. The response is decoded by
 * decodeLicenseConfig, stored in memory and in preferences, and every queued callback is notified
 * once.
 */
package com.syvonix.lib.applet.modules.common

import android.app.Application
import com.syvonix.lib.applet.client.FinStoreConfig
import retrofit2.Call as HttpCall
import retrofit2.Callback as HttpCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.network.request.PrivacyRequestFactory
import com.syvonix.lib.applet.modules.ext.isAndroidAllowed
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.LicenseConfig
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.utils.SdkManagerHolder
import com.syvonix.lib.applet.utils.SharedPreferencesDelegate
import java.util.LinkedList

internal class LicenseConfigManager(
    application: Application,
    private val finStoreConfig: FinStoreConfig
) {
    /**
     * The key is storeName followed by "_licenseConfig", so stores with different names keep
     * separate entries; the default is an empty string.
     */
    private var licenseConfigPref: String
            by SharedPreferencesDelegate(
                application,
                "${finStoreConfig.storeName}$KEY_LICENSE_CONFIG",
                ""
            )

    /**
     * Computed once on first use and then fixed for the manager's lifetime, so later changes to
     * sdkKeyInfo or isOffline are not picked up.
     */
    private val needCheckLazy = lazy {
        finStoreConfig.sdkKeyInfo?.isLicenseCheckRequired() == true && isAndroidAllowed(finStoreConfig.isOffline)
    }

    private val licenseRequestHelper: DeviceIdentifier = DeviceIdentifier(application)
    private val listeners: LinkedList<LicenseConfigCallback> = LinkedList()
    /**
     * Restored from the persisted JSON at construction, so checks after a restart use the last
     * stored config until a refresh replaces it.
     */
    private var licenseConfig: LicenseConfig? = LicenseConfig.fromJson(readLicenseConfigPref())
    /**
     * True while a request is in flight; further refresh calls only queue their callback and
     * return.
     */
    private var refreshing = false

    fun isAndroidEnabled2(): Boolean {
        // When checks are required but no config is loaded, or it has no config section, the
        // result is false.
        return if (isNeedCheckLicenseConfig()) {
            licenseConfig?.config?.isAndroidEnabled() ?: false
        } else {
            true
        }
    }

    fun isApiUrlValid(): Boolean {
        if (!isNeedCheckLicenseConfig()) {
            return true
        }
        FLog.d(TAG, "isApiUrlValid licenseConfig=$licenseConfig")
        // A missing config, or a missing or blank domain, denies.
        val config = licenseConfig ?: return false

        val domain: String = config.config.domain ?: return false

        if (domain.isBlank()) {
            return false
        }

        if (domain == ".*") return true

        for (s: String in domain.split(",", "，")) {
            if (".*" == s ||
                s.toRegex().matches(finStoreConfig.apiServer)
            ) return true
        }

        return false
    }

    fun isDeviceAllowed(): Boolean {
        return if (isNeedCheckLicenseConfig()) {
            // Both a null config and a null deviceAllowed give false.
            licenseConfig?.config?.deviceAllowed ?: false
        } else {
            true
        }
    }

    fun getLicenseConfig(): LicenseConfig? {
        return licenseConfig
    }

    private fun refreshLicenseConfig(callback: LicenseConfigCallback?) {
        FLog.d(TAG, "refreshLicenseConfig needCheckLicenseConfig=${isNeedCheckLicenseConfig()}")
        // Clears only the in-memory config; the stored preference is left as it is.
        if (!isNeedCheckLicenseConfig()) {
            licenseConfig = null
            callback?.onFinished(false, false)
            return
        }

        // The callback is queued before the in-flight test, so callers arriving during a pending
        // request are all notified when it completes.
        callback?.let {
            listeners.add(it)
        }

        if (refreshing) {
            return
        }

        // Takes a snapshot and then clears the list, so a callback that calls checkLicenseConfig
        // again queues into a fresh list. success is whether any config is loaded after the
        // request. Because a failed request keeps the previous config, success can be true after a
        // failure.
        val refreshNotifier: () -> Unit = {
            val copy = LinkedList(listeners)

            listeners.clear()

            copy.forEach {
                it.onFinished(licenseConfig != null, true)
            }
            copy.clear()
        }

        // Both paths send the store config as JSON and expect cipher text back; this path also
        // sends the device unique id.
        if (isEncryptedConfigEnabled()) {
            refreshing = true
            PrivacyRequestFactory.getApiService().getEncryptedLicenseConfig(
                gSon.toJson(finStoreConfig),
                licenseRequestHelper.getDeviceUniqueId()
            ).enqueue(
                object : HttpCallback<ApiResponse<LicenseConfigCipherText>> {
                    override fun onResponse(
                        call: HttpCall<ApiResponse<LicenseConfigCipherText>>,
                        response: HttpResponse<ApiResponse<LicenseConfigCipherText>>
                    ) {
                        // On an HTTP success the decoded result replaces the previous config even
                        // when it is null, for example after blank cipher text. In that case the
                        // preference is overwritten with "".
                        val throwable = if (response.isSuccessful()) {
                            val body = response.body() as ApiResponse<LicenseConfigCipherText>
                            refreshing = false
                            licenseConfig = decodeLicenseConfig(
                                body.data?.configCipherText ?: "",
                                System.currentTimeMillis()
                            )
                            writeLicenseConfigPref(licenseConfig?.toJson() ?: "")
                            // Falls back to 1024 * 1024 when the config or its slice size is
                            // missing.
                            finStoreConfig.netDiskUploadSliceSize =
                                licenseConfig?.config?.netDiskUploadSliceSize ?: 1024 * 1024
                            refreshNotifier()
                            null
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val error = ApiError.convert(response)
                            Throwable(error.errorMsg.ifBlank {
                                error.bodyError
                            })
                        }
                        // Non-null only for an unsuccessful status: the flag is cleared and
                        // listeners are notified while the previous config is kept.
                        throwable?.apply {
                            refreshing = false
                            refreshNotifier()
                            printStackTrace()
                        }
                    }

                    // A transport failure is handled the same way as an error status.
                    override fun onFailure(
                        call: HttpCall<ApiResponse<LicenseConfigCipherText>>,
                        t: Throwable
                    ) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        refreshing = false
                        refreshNotifier()
                        t.printStackTrace()
                    }
                }
            )
        } else {
            // Same handling as the encrypted path, except that no device id is sent.
            refreshing = true
            PrivacyRequestFactory.getApiService().getLicenseConfig(
                gSon.toJson(finStoreConfig)
            ).enqueue(
                object : HttpCallback<ApiResponse<LicenseConfigCipherText>> {
                    override fun onResponse(
                        call: HttpCall<ApiResponse<LicenseConfigCipherText>>,
                        response: HttpResponse<ApiResponse<LicenseConfigCipherText>>
                    ) {
                        val throwable = if (response.isSuccessful()) {
                            val body = response.body() as ApiResponse<LicenseConfigCipherText>
                            refreshing = false
                            licenseConfig = decodeLicenseConfig(
                                body.data?.configCipherText ?: "",
                                System.currentTimeMillis()
                            )
                            writeLicenseConfigPref(licenseConfig?.toJson() ?: "")
                            finStoreConfig.netDiskUploadSliceSize =
                                licenseConfig?.config?.netDiskUploadSliceSize ?: 1024 * 1024
                            refreshNotifier()
                            null
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val error = ApiError.convert(response)
                            Throwable(error.errorMsg.ifBlank {
                                error.bodyError
                            })
                        }
                        throwable?.apply {
                            refreshing = false
                            refreshNotifier()
                            printStackTrace()
                        }
                    }

                    override fun onFailure(
                        call: HttpCall<ApiResponse<LicenseConfigCipherText>>,
                        t: Throwable
                    ) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        refreshing = false
                        refreshNotifier()
                        t.printStackTrace()
                    }
                }
            )
        }
    }

    fun isEncryptedConfigEnabled(): Boolean {
        return finStoreConfig.sdkKeyInfo?.isEncryptedConfigEnabled() == true
    }

    /**
     * Returns null for blank cipher text, for a blank decode result or on a JSON parse exception.
     * cacheTime is set only when cache is non-null; both callers pass the response arrival time.
     */
    private fun decodeLicenseConfig(
        configCipherText: String?,
        cache: Long?
    ): LicenseConfig? {
        if (configCipherText.isNullOrBlank()) {
            return null
        }
        val plainConfig = SdkManagerHolder.sdkManager.decodeKey(configCipherText)
        if (plainConfig.isNullOrBlank()) {
            return null
        }
        return try {
            gSon.fromJson(plainConfig, LicenseConfig::class.java).apply {
                cache?.let {
                    cacheTime = cache
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * When checks are off it returns without calling the callback at all. A loaded config that has
     * not timed out answers (true, false) immediately; a null or expired config triggers a
     * refresh.
     */
    fun checkLicenseConfig(
        callback: LicenseConfigCallback? = null
    ) {
        FLog.d(TAG, "checkLicenseConfig needCheckLicenseConfig=${isNeedCheckLicenseConfig()}")
        if (!isNeedCheckLicenseConfig()) {
            return
        }

        licenseConfig?.let {
            if (!it.isCacheTimeout()) {
                callback?.onFinished(true, false)
                return
            }
        }

        refreshLicenseConfig(callback)
    }

    interface LicenseConfigCallback {
        /**
         * refreshed is true only when a network request has completed; success reports whether a
         * config is loaded at that point.
         */
        fun onFinished(success: Boolean, refreshed: Boolean)
    }

    private fun writeLicenseConfigPref(s: String) {
        licenseConfigPref = s
    }

    private fun readLicenseConfigPref(): String = licenseConfigPref

    /**
     * All public checks and both entry paths consult this cached value.
     */
    fun isNeedCheckLicenseConfig(): Boolean = needCheckLazy.value

    companion object {
        private const val TAG = "LicenseConfigManager"
        private const val KEY_LICENSE_CONFIG = "_licenseConfig"
    }
}
