/*
 * Describes an applet started from local files rather than fetched by id. The constructor sends
 * title and avatar through the base setters, and chainable methods set optional packages, runtime
 * domain, debug and package settings. toFinAppInfo builds on the base info, fills fixed
 * placeholders for version, framework, path and md5, and keeps apiServer in extraData under
 * REAL_API_SERVER.
 */
package com.syvonix.lib.applet.sdk.api.request

import android.graphics.Bitmap
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.DebugInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PackageConfig
import com.syvonix.lib.applet.utils.encodeBitmapToDataUrl

class LocalFinAppletRequest internal constructor(
    val apiServer: String?,
    val appId: String,
    val appVersion: String?,
    appTitle: String?,
    appAvatar: String?,
    val startParams: FinAppInfo.StartParams?,
    val frameworkPath: String
) : IFinAppletRequest() {

    companion object {
        /**
         * Key in FinAppInfo.extraData under which toFinAppInfo stores apiServer.
         */
        const val REAL_API_SERVER = "realApiServer"
    }

    override val type: Type = Type.LOCAL

    var applet: AppletStartConfig? = null
        private set

    var avatarBitmap: Bitmap? = null
        private set
    var appRuntimeDomain: AppRuntimeDomain? = null
        private set
    var packages: List<Package>? = null
        private set
    var appApiWhiteList: List<String>? = null
        private set
    var frameworkUseCache = false
        private set
    var appVersionDescription: String? = null
        private set

    var projectType = 0
        private set

    var appType: String? = null
        private set

    var debugInfo: DebugInfo? = null
        private set

    var packageConfig: PackageConfig? = null
        private set

    /**
     * Title and avatar go through the base setters so that the base toFinAppInfo copies them like
     * any other request's.
     */
    init {
        setAppTitle(appTitle)
        setAppAvatar(appAvatar)
    }

    /**
     * Each call replaces any earlier config with a new AppletStartConfig.
     */
    fun applet(appletPath: String, appletPassword: String, appletUseCache: Boolean): LocalFinAppletRequest {
        applet = AppletStartConfig(appletPath, appletPassword, appletUseCache)
        return this
    }

    fun avatarBitmap(avatar: Bitmap): LocalFinAppletRequest {
        avatarBitmap = avatar
        return this
    }

    fun appRuntimeDomain(appRuntimeDomain: AppRuntimeDomain?): LocalFinAppletRequest {
        this.appRuntimeDomain = appRuntimeDomain
        return this
    }

    fun packages(packages: List<Package>?): LocalFinAppletRequest {
        this.packages = packages
        return this
    }

    fun extApiWhiteList(whiteList: List<String>?): LocalFinAppletRequest {
        this.appApiWhiteList = whiteList
        return this
    }

    fun frameworkUseCache(useCache: Boolean): LocalFinAppletRequest {
        this.frameworkUseCache = useCache
        return this
    }

    fun setVersionDescription(versionDescription: String): LocalFinAppletRequest {
        this.appVersionDescription = versionDescription
        return this
    }

    fun projectType(projectType: Int): LocalFinAppletRequest {
        // Only 0 and 1 are accepted; any other value makes require throw IllegalArgumentException
        // and leaves projectType unchanged.
        require(projectType == 0 || projectType == 1) {
            "projectType must be one of [FinAppInfo.PRODUCT_TYPE_APPLET, FinAppInfo.PRODUCT_TYPE_GAME]"
        }
        this.projectType = projectType
        return this
    }

    /**
     * Keeps only the enum's value string, which toFinAppInfo copies to appType.
     */
    fun setAppType(appType: FinAppletType): LocalFinAppletRequest {
        this.appType = appType.value
        return this
    }

    fun setDebugInfo(debugInfo: DebugInfo): LocalFinAppletRequest {
        this.debugInfo = debugInfo
        return this
    }

    fun setPackageConfig(packageConfig: PackageConfig): LocalFinAppletRequest {
        this.packageConfig = packageConfig
        return this
    }

    override fun toFinAppInfo(): FinAppInfo = super.toFinAppInfo().also { info ->
        info.appId = appId
        info.appVersion = appVersion
        val appVersion = info.appVersion
        // A null or empty version is replaced with "0.0.0", so appVersion is never empty in the
        // result.
        if (appVersion.isNullOrEmpty()) {
            info.appVersion = "0.0.0"
        }
        info.startParams = startParams
        // A bitmap, if set, overrides the avatar string copied by the base call with a data URL
        // encoding of the bitmap.
        avatarBitmap?.let { bitmap ->
            info.customAppAvatar = bitmap.encodeBitmapToDataUrl()
        }
        info.appPath = ""
        // Only the version is given; all other fields keep their defaults
        info.frameworkInfo = FrameworkInfo(version = "0.0.0")
        info.md5 = "localApplets"
        info.packages = packages
        info.appType = appType
        info.debugInfo = debugInfo
        info.packageConfig = packageConfig
        info.projectType = projectType
        info.appVersionDescription = appVersionDescription
        // Only when a domain is set, info becomes a map whose single "finStoreApp" entry is a JSON
        // string of {"customData":{"appRuntimeDomain":…}}, serialized with gSon.
        if (appRuntimeDomain != null) {
            info.info = mapOf("finStoreApp" to gSon.toJson(
                    mapOf("customData" to mapOf("appRuntimeDomain" to appRuntimeDomain))
                ))
        }
        // A fresh LinkedHashMap is assigned on each call, and apiServer is put even when null, so
        // the key is always present.
        info.extraData = LinkedHashMap<String, Any?>().apply {
            put(REAL_API_SERVER, apiServer)
        }
    }

    /**
     * Being a data class, two configs are equal when path, password and cache flag all match.
     */
    data class AppletStartConfig constructor(val appletPath: String, val appletPassword: String, val appletUseCache: Boolean)
}
