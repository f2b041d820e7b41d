/*
 * Models a failed network call and turns the server's string error code into a local numeric code
 * plus a localized title and message. The companion's convert overloads read the error body of a
 * Retrofit or OkHttp response. They parse it with Gson when it mentions errcode, then attach the
 * HTTP status and the raw body, while withError builds client-side errors whose errcode is empty.
 * getError is the one lookup table behind getErrorTitle, getErrorMsg and getErrorLocalCode, and
 * each call stores its result in a shared map that getTitleError reads, so that map holds only
 * codes already resolved. isNeedAlert and translateSpecificError then decide on the resolved local
 * code.
 */
package com.syvonix.lib.applet.rest.model

import android.content.Context
import android.util.ArrayMap
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.fromJson
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.replaceAppletName
import com.syvonix.lib.applet.modules.ext.toSafeString

/**
 * An empty errcode marks a client-side error, and then localCode (9000 unless given) is its local
 * code; otherwise localCode is ignored and the code comes from getError. Only the three
 * constructor values take part in equals, hashCode, toString and copy, so statusCode and bodyError
 * are not compared or copied by them.
 */
data class ApiError(val errcode: String, val error: String, private var localCode: Int = 9000) {

    /**
     * Gives the HTTP status set through setHttpStatusCode, not the server errcode or the local
     * code; it reads 0 until a status is set.
     */
    val errorCode get() = statusCode

    private var statusCode: Int = 0

    /**
     * Raw response body text stored by convert; it stays empty for errors built with withError
     * unless copied in by translateSpecificError.
     */
    var bodyError: String = ""

    /**
     * The raw error text passed through toSafeString with no lookup; getErrorMsg returns this only
     * for local errors.
     */
    val errorMsg: String
        get() = error.toSafeString()

    /**
     * 是否是客户端本地错误
     *
     */
    private fun isLocalError() = errcode.isEmpty()

    fun setHttpStatusCode(statusCode: Int) {
        this.statusCode = statusCode
    }

    /**
     * 特定错误转译
     *
     * @param needTranslateCode 需要转译的错误码
     * @param localCode 转译后的错误码
     * @param errorMsg 转译后的错误展示信息
     */
    fun translateSpecificError(
        localCode: Int,
        errorMsg: String,
        context: Context,
        needTranslateCode: Int = 29999
    ): ApiError {
        // The test compares the resolved local code, not errcode. A server error with an unmapped
        // errcode such as "FOO_ERR" resolves to 29999 in getError, matches the default
        // needTranslateCode and is replaced; a local error matches only when its own localCode
        // equals needTranslateCode.
        return if (isTranslateCode(context, needTranslateCode)) {
            // The replacement has an empty errcode, so it is a local error: getErrorTitle then
            // gives an empty string, getErrorMsg gives errorMsg and getErrorLocalCode gives the
            // new localCode.
            withError(errorMsg, localCode = localCode).apply {
                // withError starts bodyError empty and statusCode at 0, so both are copied from
                // the original to keep the HTTP details of the response.
                this.bodyError = this@ApiError.bodyError
                this.setHttpStatusCode(this@ApiError.statusCode)
            }
        } else {
            // When the code does not match, the same instance is returned, not a copy.
            this
        }
    }

    /**
     * 是否需要转译错误码
     */
    private fun isTranslateCode(context: Context, translateCode: Int): Boolean {
        // For server errors each call runs getError, which reads string resources and overwrites
        // the shared cache entry for the code.
        return getErrorLocalCode(context) == translateCode
    }

    /**
     * Local errors have no title; server errors take the title mapped by getError, after the
     * applet name has been substituted.
     */
    fun getErrorTitle(context: Context): String {
        return (if (isLocalError())
            ""
        else
            getError(context, errcode).title).toSafeString()
    }

    /**
     * For server errors the server's own error text is dropped in favour of the mapped message;
     * errorMsg is returned only for local errors.
     */
    fun getErrorMsg(context: Context): String {
        return (if (isLocalError())
            errorMsg
        else
            getError(context, errcode).message).toSafeString()
    }

    /**
     * Example: ApiError("FS_APP_ID_NOT_FOUND", "x") gives 20000, withError("x") gives 9000, and
     * the "UnKnow" fallback from convert falls into getError's else branch and gives 29999.
     */
    fun getErrorLocalCode(context: Context): Int {
        return if (isLocalError())
            localCode
        else
            getError(context, errcode).errCode
    }

    companion object {
        private val TAG: String = "ApiError"

        /**
         * Holds the latest Error built by getError for each local code. It is filled only as a
         * side effect of getError and never cleared, so a later call under another context or
         * applet text overwrites the entry.
         */
        private val ERROR_TITLE_MAP = ArrayMap<Int, Error>()

        /**
         * 需要弹窗提示的本地错误码
         */
        private val NEED_ALERT_CODES = arrayOf(
            20000,
            20001,
            20002,
            20003,
            20004,
            20005,
            20006,
            20008,
            20009,
            20024,
            20025,
            20010
        )

        /**
         * The empty errcode is what makes isLocalError true for the result; statusCode stays 0 and
         * bodyError empty until they are set.
         */
        fun withError(error: String, localCode: Int = 9000): ApiError {
            return ApiError("", error, localCode)
        }

        /**
         * Reads the Retrofit error body, with a missing body turned into an empty string by
         * nullToEmpty; reading consumes the body stream, so it can be read only once.
         */
        fun convert(response: retrofit2.Response<*>): ApiError {
            val bodyError = response.errorBody()?.string().nullToEmpty()
            return convert(bodyError, response.code())
        }

        /**
         * Reads the OkHttp response body itself, not a separate error body; as with the Retrofit
         * overload, the body stream is consumed here.
         */
        fun convert(response: okhttp3.Response): ApiError {
            val bodyError = response.body()?.string().nullToEmpty()
            return convert(bodyError, response.code())
        }

        /**
         * Worked example: a 403 whose body is {"errcode":"FS_APP_IS_FORBIDDEN","error":"..."} is
         * parsed and gets statusCode 403. It later resolves to local code 20003, which isNeedAlert
         * accepts.
         */
        fun convert(bodyError: String, responseCode: Int): ApiError {
            // The fallback keeps the whole body as the error text and has a non-empty errcode, so
            // it counts as a server error and maps to 29999 in getError.
            var apiError = ApiError("UnKnow", bodyError)
            // A plain substring test guards the parse; when fromJson yields null the let is
            // skipped and the fallback stays in place.
            if (bodyError.contains("errcode")) {
                fromJson(bodyError, ApiError::class.java)?.let { apiError = it }
            }
            // The status and raw body are set after the choice, so they land on whichever instance
            // is returned, including one built by Gson.
            apiError.setHttpStatusCode(responseCode)
            apiError.bodyError = bodyError.nullToEmpty()
            return apiError
        }

        /**
         * Returns null for any local code that getError has not yet resolved.
         */
        fun getTitleError(localCode: Int): Error? {
            return ERROR_TITLE_MAP[localCode]
        }

        /**
         * 根据本地自定义code 与 服务的errcode 拿到错误码、错误标题、错误信息
         *
         */
        fun getError(context: Context, errcode: String): Error {
            // Outside the applet process the client config must already be set, since the !!
            // throws NullPointerException when it is null; appletText from this config is used
            // below.
            val finAppConfig = if (FinAppEnv.isAppletProcess) FinAppEnv.finAppConfig else
                FinAppClient.finAppConfig!!
            // Maps each server errcode to a local code, a title and a message. Several codes share
            // the generic service-exception strings (20016, 20017, 20019, 20020, 20021), so only
            // the number tells them apart.
            val (errCode, title, message) = when (errcode) {
                "FS_BIND_IS_FORBIDDEN" -> { //应用禁用
                    Triple(20007,
                            getLocalResString(context, R.string.fin_applet_bind_forbidden_title),
                            getLocalResString(context, R.string.fin_applet_bind_forbidden_message))
                }
                "FS_APP_IS_FORBIDDEN" -> { //小程序禁用
                    Triple(20003,
                            getLocalResString(context, R.string.fin_applet_blocked_title),
                            getLocalResString(context, R.string.fin_applet_blocked_message))
                }
                "FS_APP_ID_NOT_FOUND" -> { //应用ID没找到
                    Triple(20000,
                            getLocalResString(context, R.string.fin_applet_app_id_not_found_title),
                            getLocalResString(context, R.string.fin_applet_app_id_not_found_message))
                }
                "FS_SERVICE_UNAVAILABLE" -> {
                    Triple(20001,
                            getLocalResString(context, R.string.fin_applet_service_unavailable_title),
                            getLocalResString(context, R.string.fin_applet_service_unavailable_message))
                }
                "FS_BIND_PAY_EXPIRE" -> {
                    Triple(20008,
                            getLocalResString(context, R.string.fin_applet_bind_pay_expire_title),
                            getLocalResString(context, R.string.fin_applet_bind_pay_expire_message))
                }
                "FS_APP_PAY_EXPIRE" -> {
                    Triple(20002,
                            getLocalResString(context, R.string.fin_applet_applet_pay_expire_title),
                            getLocalResString(context, R.string.fin_applet_applet_pay_expire_message))
                }
                "FS_LICENSE_INVALID_ERR" -> { //授权无效
                    Triple(20010,
                            getLocalResString(context, R.string.fin_applet_license_invalid_title),
                            getLocalResString(context, R.string.fin_applet_license_invalid_message))
                }
                "FS_ADMIN_AUTH_ERR" -> { //管理身份认证错误
                    Triple(20033,
                        getLocalResString(context, R.string.fin_applet_admin_auth_err_title),
                        getLocalResString(context, R.string.fin_applet_admin_auth_err_message))
                }
                "FS_BIND_NOT_FOUND" -> { //组关系没找到
                    Triple(20004,
                            getLocalResString(context, R.string.fin_applet_bind_not_found_title),
                            getLocalResString(context, R.string.fin_applet_bind_not_found_message))
                }
                "FS_APP_NOT_ASS_BIND" -> { //小程序不在组关系内
                    Triple(20006,
                            getLocalResString(context, R.string.fin_applet_app_not_ass_bind_title),
                            getLocalResString(context, R.string.fin_applet_app_not_ass_bind_message))
                }
                "FS_NOT_TRIAL_INFO" -> { //没有试用时间信息
                    Triple(20031,
                            getLocalResString(context, R.string.fin_applet_not_trial_info_title),
                            getLocalResString(context, R.string.fin_applet_not_trial_info_message))
                }
                "FC_TRIAL_USERID_NO_MATCH" -> { //体验中App的试用用户ID没有匹配
                    Triple(20029,
                            getLocalResString(context, R.string.fin_applet_trial_user_id_no_match_title),
                            getLocalResString(context, R.string.fin_applet_trial_user_id_no_match_message))
                }
                "FC_RULE_TRIAL_USERID_NO_MATCH" -> { //规则中的体验中App的试用用户ID没有匹配
                    // Uses the same strings as the trial user ID case above; only the code 20030
                    // differs.
                    Triple(20030,
                            getLocalResString(context, R.string.fin_applet_trial_user_id_no_match_title),
                            getLocalResString(context, R.string.fin_applet_trial_user_id_no_match_message))
                }
                "FC_DEV_USERID_NO_MATCH" -> { //开发中的App的开发者用户ID没有匹配
                    Triple(20032,
                            getLocalResString(context, R.string.fin_applet_dev_userid_no_match_title),
                            getLocalResString(context, R.string.fin_applet_dev_userid_no_match_message))
                }
                "BIND_ERR" -> {
                    Triple(20022,
                            getLocalResString(context, R.string.fin_applet_error_code_request_failed_title),
                            getLocalResString(context, R.string.fin_applet_error_code_bind_err_msg))
                }
                "FS_APP_SEQUENCE_NOT_FOUND" -> {
                    Triple(20011,
                            getLocalResString(context, R.string.fin_applet_sequence_not_found_title),
                            getLocalResString(context, R.string.fin_applet_sequence_not_found_message))
                }
                "FS_ORGAN_STATUS_INVALID" -> { //租户非正常状态
                    Triple(20009,
                            getLocalResString(context, R.string.fin_applet_organ_status_invalid_title),
                            getLocalResString(context, R.string.fin_applet_organ_status_invalid_message))
                }
                "FS_COOPERATION_TERMINATED" -> { // 合作终止
                    Triple(20005,
                            getLocalResString(context, R.string.fin_applet_cooperation_terminated_title),
                            getLocalResString(context, R.string.fin_applet_cooperation_terminated_message))
                }
                "OVER_FRQ_LIMIT" -> {
                    Triple(20015,
                            getLocalResString(context, R.string.fin_applet_frq_limit_title),
                            getLocalResString(context, R.string.fin_applet_frq_limit_message))
                }
                "APP_SEARCH_LIMIT" -> { // 小程序搜索次数超过限制
                    Triple(20016,
                        getLocalResString(context, R.string.fin_applet_service_exception_title),
                        getLocalResString(context, R.string.fin_applet_service_exception_message))
                }
                "FS_DB_ERR" -> { // 数据库异常
                    Triple(20012,
                        getLocalResString(context, R.string.fin_applet_db_error_title),
                        getLocalResString(context, R.string.fin_applet_db_error_message))
                }
                "FS_QR_CODE_EXPIRED" -> { // 二维码已过期
                    Triple(20018,
                        getLocalResString(context, R.string.fin_applet_qr_code_expired_title),
                        getLocalResString(context, R.string.fin_applet_qr_code_expired_message))
                }
                "FS_APP_NO_AUTH_ERR" -> {
                    Triple(20019,
                            getLocalResString(context, R.string.fin_applet_service_exception_title),
                            getLocalResString(context, R.string.fin_applet_service_exception_message))
                }
                "FS_PRIVACY_NOT_FOUND" -> { // 未找到隐私数据
                    Triple(20020,
                            getLocalResString(context, R.string.fin_applet_service_exception_title),
                            getLocalResString(context, R.string.fin_applet_service_exception_message))
                }
                "FS_NOT_FOUND" -> { // 未找到数据
                    Triple(20017,
                            getLocalResString(context, R.string.fin_applet_service_exception_title),
                            getLocalResString(context, R.string.fin_applet_service_exception_message))
                }
                "INVALID_SIGN_ERR" -> { // 签名错误
                    Triple(20014,
                            getLocalResString(context, R.string.fin_applet_service_exception_title),
                            getLocalResString(context, R.string.fin_applet_error_code_invalid_sign_err_msg))
                }
                "PARAM_MISS_ERR" -> { // 缺少参数
                    Triple(20021,
                        getLocalResString(context, R.string.fin_applet_service_exception_title),
                        getLocalResString(context, R.string.fin_applet_service_exception_message))
                }
                "SERVER_ERR" -> { // 服务器内部错误
                    Triple(20023,
                            getLocalResString(context, R.string.fin_applet_service_exception_title),
                            getLocalResString(context, R.string.fin_applet_error_code_server_err_msg))
                }
                "FS_SIGNATURE_SDKKEY_INVAILD" -> {
                    Triple(20034,
                            getLocalResString(context, R.string.fin_applet_sdkkey_invalid_title),
                            getLocalResString(context, R.string.fin_applet_sdkkey_invalid_message))
                }
                "FC_NETDISK_PARAM_ERR" -> {
                    Triple(20038,
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_param_err_title),
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_param_err_msg))
                }
                "FC_NETDISK_DB_ERR" -> {
                    Triple(20040,
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_db_err_title),
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_db_err_msg))
                }
                "FC_NETDISK_UPLOAD_ERR" -> {
                    Triple(20039,
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_upload_err_title),
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_upload_err_msg))
                }
                "FC_NETDISK_ACCESS_ERR" -> {
                    Triple(20041,
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_access_err_title),
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_access_err_msg))
                }
                "FC_NETDISK_GET_RES_ERR" -> {
                    Triple(20042,
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_get_res_err_title),
                        getLocalResString(context, R.string.fin_applet_error_code_fc_netdisk_get_res_err_msg))
                }
                "FC_BASIC_PACK_SDK_VER_FORMAT_ERR" -> {
                    Triple(20027,
                            getLocalResString(context, R.string.fin_applet_error_code_request_failed_title),
                            getLocalResString(context, R.string.fin_applet_error_code_sdk_ver_format_err_msg))
                }
                "FC_BASIC_PACK_DB_ERROR" -> {
                    Triple(20028,
                        getLocalResString(context, R.string.fin_applet_service_exception_title),
                        getLocalResString(context, R.string.fin_applet_error_code_db_error_msg))
                }
                "FC_BASIC_PACK_BIND_PARAM_ERROR" -> {
                    Triple(20026,
                            getLocalResString(context, R.string.fin_applet_error_code_request_failed_title),
                            getLocalResString(context, R.string.fin_applet_error_code_basic_pack_bind_param_error_msg))
                }
                "FC_BASIC_PACK_BASIC_NOT_EXIST",
                "BASIC_NOT_EXIST" -> {
                    // Two errcodes, FC_BASIC_PACK_BASIC_NOT_EXIST and BASIC_NOT_EXIST, both map to
                    // local code 20024.
                    Triple(20024,
                            getLocalResString(context, R.string.fin_applet_basic_not_exist_title),
                            getLocalResString(context, R.string.fin_applet_basic_not_exist_message))
                }
                "MOP_SDK_FINGERPRINT_CHECK_FAIL" -> {
                    Triple(20025,
                            getLocalResString(context, R.string.fin_applet_mop_sdk_fingerprint_check_fail_title),
                            getLocalResString(context, R.string.fin_applet_mop_sdk_fingerprint_check_fail_message))
                }
                "FS_GET_GROUP_FAILED" -> {
                    Triple(20013,
                            getLocalResString(context, R.string.fin_applet_get_group_failed_title),
                            getLocalResString(context, R.string.fin_applet_get_group_failed_message))
                }
                "FS_SYSTEM_CALL" -> {
                    Triple(20035,
                            getLocalResString(context, R.string.fin_applet_system_call_title),
                            getLocalResString(context, R.string.fin_applet_system_call_message))
                }
                "FS_GET_DOMAIN_INFO_ERROR" -> {
                    Triple(20036,
                        getLocalResString(context, R.string.fin_applet_domain_info_error_title),
                        getLocalResString(context, R.string.fin_applet_domain_info_error_message))
                }
                else -> {
                    // Any unlisted errcode, including the "UnKnow" fallback set by convert,
                    // becomes 29999, the default code that translateSpecificError replaces.
                    Triple(29999,
                            getLocalResString(context, R.string.fin_applet_service_exception_title),
                            getLocalResString(context, R.string.fin_applet_service_exception_message))
                }
            }
            // Title and message pass through replaceAppletName with the configured appletText
            // before the Error is stored and returned.
            val errError = Error(errCode,
                    title.replaceAppletName(finAppConfig.appletText),
                    message.replaceAppletName(finAppConfig.appletText))
            // Overwrites any earlier entry for the same code, so getTitleError sees the most
            // recent strings.
            ERROR_TITLE_MAP[errCode] = errError
            return errError
        }

        /**
         * True only for the twelve codes in NEED_ALERT_CODES; 9000, 29999 and mapped codes such as
         * 20007, 20033 or 20034 give false.
         */
        fun isNeedAlert(errorLocalCode: Int): Boolean {
            return NEED_ALERT_CODES.contains(errorLocalCode)
        }

    }
}
