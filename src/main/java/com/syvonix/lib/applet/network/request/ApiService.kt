/*
 * Declares the store's runtime endpoints as Retrofit calls, each returning a Call of ApiResponse
 * around its model. Every method takes the store config JSON as its first argument and sends it in
 * the header that RetrofitManager reads. The relative paths resolve against the placeholder base
 * URL first. The interceptor then moves the resolved path under the named store, so no path here
 * carries the store prefix.
 */
package com.syvonix.lib.applet.network.request

import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.network.RetrofitManager
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.PrivacyInfoRest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The store's REST calls. Each takes the store's config as JSON (gSon of FinStoreConfig);
 * [RetrofitManager] sends the call to that store's apiServer and apiPrefix with its headers.
 */
interface ApiService {

    /**
     * Path has no leading slash, so it joins the base; Retrofit URL-encodes appId into the
     * segment.
     */
    @GET("runtime/applet/{appId}/info")
    fun getAppletInfo(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String,
        @Path("appId") appId: String
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Both version values travel as query parameters, which the interceptor keeps when it rewrites
     * the URL.
     */
    @GET("runtime/framework")
    fun getFrameworkInfo(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String,
        @Query("sdkVer") versionCode: String,
        @Query("internalVersion") internalVersion: String
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * Same applet path as getAppletInfo, with the privacy suffix.
     */
    @GET("runtime/applet/{appId}/privacy")
    fun getPrivacyInfo(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String,
        @Path("appId") appId: String
    ): Call<ApiResponse<PrivacyInfoRest>>

    /**
     * The privacy document sits one segment below the privacy info.
     */
    @GET("runtime/applet/{appId}/privacy/doc")
    fun getPrivacyDoc(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String,
        @Path("appId") appId: String
    ): Call<ApiResponse<PrivacyDoc>>

    /**
     * The search text goes out URL-encoded in the text query parameter.
     */
    @GET("runtime/applets/search")
    fun searchApplets(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String,
        @Query("text") text: String
    ): Call<ApiResponse<SearchAppletResponse>>

    /**
     * Paged: pageNo and pageSize go to the server as given, with no range check here.
     */
    @GET("runtime/applets/bind")
    fun getBindApplets(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Call<ApiResponse<FetchBindAppletResponse>>

    /**
     * Paged the same way as getBindApplets, with the response typed as FavoriteAppletListResp.
     */
    @GET("runtime/applets/favorite")
    fun getFavoriteApplets(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * The raw QR code content is passed as the qrcode query value.
     */
    @GET("runtime/applets/wx-qrcode")
    fun parseAppletInfoFromWXQrCode(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String,
        @Query("qrcode") qrCode: String
    ): Call<ApiResponse<ParsedAppletInfo>>

    /**
     * Sends only the store header; the response carries the config as cipher text.
     */
    @GET("runtime/license/config")
    fun getLicenseConfig(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * The caller's uniqueId is sent under the query name deviceId.
     */
    @GET("runtime/license/config/encrypted")
    fun getEncryptedLicenseConfig(
        @Header(RetrofitManager.STORE_CONFIG) storeConfig: String,
        @Query("deviceId") uniqueId: String
    ): Call<ApiResponse<LicenseConfigCipherText>>
}
