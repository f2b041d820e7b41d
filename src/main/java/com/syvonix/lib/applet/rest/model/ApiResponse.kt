/*
 * Generic server reply wrapper: isOk needs errcode "OK" plus non-null data, and errMsg formats
 * both error fields.
 */
package com.syvonix.lib.applet.rest.model

data class ApiResponse<out T>(
    val errcode: String,
    val error: String,
    val data: T,
    val hashcode: String? = null
) {


    val errMsg: String
        get() = "errcode : $errcode error : $error"


    /**
     * 通用的判断是否请求成功
     */
    val isOk: Boolean
        get() = errcode == "OK" && data != null
}
