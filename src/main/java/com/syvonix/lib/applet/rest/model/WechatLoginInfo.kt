/*
 * Gson-mapped WeChat login settings: an origin id, the profile, phone and payment page URLs, and
 * an optional extUrls list of extra pages.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class WechatLoginInfo(
    @SerializedName("wechatOriginId")
    val wechatOriginId: String,
    @SerializedName("profileUrl")
    val profileUrl: String,
    @SerializedName("phoneUrl")
    val phoneUrl: String,
    @SerializedName("paymentUrl")
    val paymentUrl: String,
    @SerializedName("extUrls")
    val extUrls: List<WeChatLoginInfoExtUrls>?
) {
    /**
     * Each entry pairs a field name with its page URL.
     */
    data class WeChatLoginInfoExtUrls(
        @SerializedName("fieldName")
        val fieldName: String,
        @SerializedName("pageUrl")
        val pageUrl: String
    )

}
