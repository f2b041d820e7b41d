/*
 * Maps a store applet record, read from JSON by Gson through the SerializedName keys, into the
 * FinApplet entity. toFinApplet takes the first source file, prefixes relative download, package
 * and logo URLs with apiUrl, and looks up any locally stored copy in AppletStore for its path,
 * usage counts and hashcode. It also stores the JSON of this object under extra data, so the
 * record travels with the entity.
 */
package com.syvonix.lib.applet.rest.model

import android.webkit.URLUtil
import com.syvonix.lib.applet.data.store.AppletStore
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class FinStoreApp(
    @field:SerializedName("appId") val appId: String?,
    @field:SerializedName("codeId") val codeId: String?,
    @field:SerializedName("name") val name: String?,
    @field:SerializedName("sequence") val sequence: Int?,
    @field:SerializedName("developerId") val developerId: String?,
    @field:SerializedName("developerStatus") val developerStatus: Int,//组织状态 1:正常 2:冻结  3:延期
    @field:SerializedName("created") val created: Long?,
    @field:SerializedName("createdBy") val createdBy: String?,
    @field:SerializedName("customData") val customData: CustomData?,
    @field:SerializedName("version") val version: String?,
    @field:SerializedName("coreDescription") val coreDescription: String?,
    @field:SerializedName("logo") val logo: String?,
    @field:SerializedName("groupId") val groupId: String?,
    @field:SerializedName("groupName") val groupName: String?,
    @field:SerializedName("inGrayRelease") val inGrayRelease: Boolean?,
    @field:SerializedName("isTemp") val isTemp: Boolean?,
    @field:SerializedName("needCrt")
    val needCrt: Boolean?,
    @field:SerializedName("wechatLoginInfo")
    val wechatLoginInfo: WechatLoginInfo?,
    @field:SerializedName("appTag")
    val appTag: List<String>?
    ,
    @field:SerializedName("privacySettingType")
    val privacySettingType: Int?
    , @field:SerializedName("extInfo")
    val extInfo: JsonElement?
    ,
    @field:SerializedName("projectType")
    val projectType: Int?
    ,
    @field:SerializedName("preFetchUrl")
    val preFetchUrl: String?
    ,
    @field:SerializedName("backgroundFetchUrl")
    val backgroundFetchUrl: String?
) {
    companion object {
        const val STATUS_NORMAL = 1
        const val STATUS_BLOCK = 2
        const val STATUS_DELAY = 3
    }

    // Package objects inside customData are changed in place, so this object and the returned
    // FinApplet share the rewritten package URLs. Null counts and flags become 0 or false.
    fun toFinApplet(
        id: String?,
        frameworkInfo: FrameworkInfo?,
        appletStore: AppletStore,
        appType: String,
        apiUrl: String,
        extraData: Map<String, Any>?,
        hashcode: String? = null
    ): FinApplet {
        // Shadows the property with a non-null value, so a missing appId becomes an empty string
        // for the store lookup and the entity.
        val appId = nullToEmpty(appId)
        // Only the first source file is used. A null or empty list leaves every file-derived value
        // null.
        val file = customData?.sourceFile?.takeIf { it.isNotEmpty() }?.get(0)

        // Relative URLs are resolved against apiUrl
        var fileUrlT = file?.url

        if (!fileUrlT.isNullOrBlank()) {
            if (!URLUtil.isNetworkUrl(fileUrlT)) {
                fileUrlT = apiUrl + fileUrlT
            }
        }

        var ftpkgUrlT = file?.ftpkgUrl

        if (!ftpkgUrlT.isNullOrBlank()) {
            if (!URLUtil.isNetworkUrl(ftpkgUrlT)) {
                ftpkgUrlT = apiUrl + ftpkgUrlT
            }
        }

        // Rewrites each package's URLs with the same rule as the main file. Null package entries
        // are skipped through the safe calls.
        file?.packages?.forEach { pkg ->
            if (!pkg?.fileUrl.isNullOrBlank() && URLUtil.isNetworkUrl(pkg?.fileUrl).not()) {
                pkg?.fileUrl = apiUrl + pkg?.fileUrl
            }
            if (!pkg?.ftpkgUrl.isNullOrBlank() && URLUtil.isNetworkUrl(pkg?.ftpkgUrl).not()) {
                pkg?.ftpkgUrl = apiUrl + pkg?.ftpkgUrl
            }
        }

        // An empty appType looks up the RELEASE copy. With no local copy, the path below becomes
        // empty and lastUsed, usage count and hashcode fall back to 0 or null.
        val localInfo = appletStore.getApplet(appId, if (appType.isEmpty()) FinAppletType.RELEASE else FinAppletType.parse(appType))
        val extraDataNew = HashMap<String, Any>()
        // Serialized after the package loop, so this JSON carries the resolved package URLs, while
        // its file URL and logo stay as received.
        val finStoreApp = gSon.toJson(this@FinStoreApp)
        extraDataNew["finStoreApp"] = finStoreApp
        var logoT = logo
        // Unlike the file URLs, the logo has no blank check before the prefix.
        if(!URLUtil.isNetworkUrl(logoT)) {
            logoT = apiUrl + logoT
        }
        // Arguments are positional, so their order must match the FinApplet constructor. The
        // hashcode parameter, when given, overrides the stored one.
        return FinApplet(
            id,
            appId,
            codeId,
            name,
            appType,
            logoT,
            customData?.detailDescription,
            coreDescription,
            fileUrlT,
            developerId,
            developerStatus,
            groupId,
            groupName,
            nullToEmpty(localInfo?.path),
            version,
            nullToEmpty(customData?.versionDescription),
            orZero(sequence).toInt(),
            inGrayRelease == true,
            file?.fileMd5,
            apiUrl,
            frameworkInfo?.version,
            frameworkInfo,
            file?.packages,
            extraDataNew,
            orZero(localInfo?.timeLastUsed).toLong(),
            orZero(localInfo?.numberUsed).toInt(),
            hashcode ?: localInfo?.hashcode,
            needCrt == true,
            createdBy,
            orZero(created).toLong(),
            wechatLoginInfo,
            appTag,
            privacySettingType ?: 0,
            projectType ?: 0,
            file?.packageConfig,
            extraData,
            preFetchUrl,
            ftpkgUrlT,
            file?.ftpkgSha256,
            backgroundFetchUrl
        )
    }

}
