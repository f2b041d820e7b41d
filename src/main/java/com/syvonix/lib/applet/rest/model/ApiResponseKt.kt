/*
 * Holds the server error codes that callers compare against ApiResponse.errcode, plus a shared
 * Gson instance and a helper that parses an error body into an untyped ApiResponse. The file is
 * compiled under the JVM class name ApiResponseKt, so Java callers reach these members as static
 * members of that class. getResponseError never throws: any parse failure is logged and turned
 * into null, so callers must handle a null result.
 */
@file:JvmName("ApiResponseKt")

package com.syvonix.lib.applet.rest.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * Each constant's value is the exact errcode string the server sends, so matching is by plain
 * string equality with errcode.
 */
const val ERROR_CODE_OVER_FRQ_LIMIT = "OVER_FRQ_LIMIT"
const val ERROR_CODE_BIND_ERR = "BIND_ERR"
const val ERROR_CODE_INVALID_SIGN_ERR = "INVALID_SIGN_ERR"
const val ERROR_CODE_BASIC_NOT_EXIST = "BASIC_NOT_EXIST"
const val ERROR_CODE_FC_BASIC_PACK_BASIC_NOT_EXIST = "FC_BASIC_PACK_BASIC_NOT_EXIST"
const val ERROR_CODE_FC_BASIC_PACK_BIND_PARAM_ERROR = "FC_BASIC_PACK_BIND_PARAM_ERROR"
const val ERROR_CODE_FC_BASIC_PACK_SDK_VER_FORMAT_ERR = "FC_BASIC_PACK_SDK_VER_FORMAT_ERR"
const val ERROR_CODE_PARAM_MISS_ERR = "PARAM_MISS_ERR"
const val ERROR_CODE_SERVER_ERR = "SERVER_ERR"
const val ERROR_CODE_APP_SEARCH_LIMIT = "APP_SEARCH_LIMIT"
const val ERROR_CODE_MOP_SDK_FINGERPRINT_CHECK_FAIL = "MOP_SDK_FINGERPRINT_CHECK_FAIL"
const val ERROR_CODE_FS_ADMIN_AUTH_ERR = "FS_ADMIN_AUTH_ERR"
const val ERROR_CODE_FS_SYSTEM_CALL = "FS_SYSTEM_CALL"
const val ERROR_CODE_FS_DB_ERR = "FS_DB_ERR"
const val ERROR_CODE_FS_APP_PAY_EXPIRE = "FS_APP_PAY_EXPIRE"
const val ERROR_CODE_FS_BIND_PAY_EXPIRE = "FS_BIND_PAY_EXPIRE"
const val ERROR_CODE_FS_NOT_FOUND = "FS_NOT_FOUND"
const val ERROR_CODE_FS_APP_ID_NOT_FOUND = "FS_APP_ID_NOT_FOUND"
const val ERROR_CODE_FS_PRIVACY_NOT_FOUND = "FS_PRIVACY_NOT_FOUND"
const val ERROR_CODE_FS_LICENSE_INVALID_ERR = "FS_LICENSE_INVALID_ERR"
const val ERROR_CODE_FS_SERVICE_UNAVAILABLE = "FS_SERVICE_UNAVAILABLE"
const val ERROR_CODE_FS_GET_GROUP_FAILED = "FS_GET_GROUP_FAILED"
const val ERROR_CODE_FS_ORGAN_STATUS_INVALID = "FS_ORGAN_STATUS_INVALID"
const val ERROR_CODE_FS_GET_DOMAIN_INFO_ERROR = "FS_GET_DOMAIN_INFO_ERROR"
const val ERROR_CODE_FS_NOT_TRIAL_INFO = "FS_NOT_TRIAL_INFO"
const val ERROR_CODE_FS_COOPERATION_TERMINATED = "FS_COOPERATION_TERMINATED"
const val ERROR_CODE_FS_APP_NOT_ASS_BIND = "FS_APP_NOT_ASS_BIND"
const val ERROR_CODE_FS_QR_CODE_EXPIRED = "FS_QR_CODE_EXPIRED"
const val ERROR_CODE_FS_APP_SEQUENCE_NOT_FOUND = "FS_APP_SEQUENCE_NOT_FOUND"
const val ERROR_CODE_FS_BIND_IS_FORBIDDEN = "FS_BIND_IS_FORBIDDEN"
const val ERROR_CODE_FS_APP_IS_FORBIDDEN = "FS_APP_IS_FORBIDDEN"
const val ERROR_CODE_FS_SIGNATURE_SDKKEY_INVAILD = "FS_SIGNATURE_SDKKEY_INVAILD"
const val ERROR_CODE_FC_RULE_TRIAL_USERID_NO_MATCH = "FC_RULE_TRIAL_USERID_NO_MATCH"
const val ERROR_CODE_FC_BASIC_PACK_DB_ERROR = "FC_BASIC_PACK_DB_ERROR"
const val ERROR_CODE_FC_TRIAL_USERID_NO_MATCH = "FC_TRIAL_USERID_NO_MATCH"
const val ERROR_CODE_FC_NETDISK_ACCESS_ERR = "FC_NETDISK_ACCESS_ERR"
const val ERROR_CODE_FC_NETDISK_PARAM_ERR = "FC_NETDISK_PARAM_ERR"
const val ERROR_CODE_FC_NETDISK_GET_RES_ERR = "FC_NETDISK_GET_RES_ERR"
const val ERROR_CODE_FS_USERID_NO_MATCH = "FC_DEV_USERID_NO_MATCH"
const val ERROR_CODE_FC_NETDISK_UPLOAD_ERR = "FC_NETDISK_UPLOAD_ERR"
const val ERROR_CODE_FC_NETDISK_DB_ERR = "FC_NETDISK_DB_ERR"
const val ERROR_CODE_FS_APP_NO_AUTH_ERR = "FS_APP_NO_AUTH_ERR"


/**
 * Built with default settings and shared at top level, so every use here parses with the same
 * configuration.
 */
val gSon: Gson = GsonBuilder().create()

/**
 * Returns null in three cases: the body is null or blank (Gson returns null), the body is not
 * valid JSON for this shape, or any other exception is thrown during parsing.
 */
fun getResponseError(errorBody: String?): ApiResponse<Any>? {
    return try {
        // The anonymous TypeToken subclass keeps the generic type ApiResponse<Any> at runtime, so
        // Gson fills data with its default untyped values: maps for JSON objects, lists for
        // arrays, and strings, doubles or booleans for primitives.
        gSon.fromJson<ApiResponse<Any>>(errorBody, object : TypeToken<ApiResponse<Any>>() {}.type)
    } catch (e: Exception) {
        // The exception is printed rather than rethrown, so a malformed error body never stops the
        // caller's error handling.
        e.printStackTrace()
        null
    }
}
