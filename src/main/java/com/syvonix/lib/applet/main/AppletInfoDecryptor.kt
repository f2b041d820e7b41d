/*
 * Turns an applet QR code into decrypted start information for launching an applet.
 * decryptAppletInfo calls decryptQrCode, which reads the encrypted "info" query parameter straight
 * from the code, or, when it is absent, uses launchRequest to fetch a signed redirect link from
 * the store server whose host matches the QR host. decryptStartRequest then AES-decodes that info
 * and parses it as JSON. Pending work is tracked in the shared requests list and tagged OkHttp
 * calls, so cancelRequests can stop it. Network results are delivered through
 * context.runOnUiThread, while early validation errors are reported synchronously on the caller's
 * thread.
 */
package com.syvonix.lib.applet.main

import android.content.Context
import android.net.Uri
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.configure
import com.syvonix.lib.applet.modules.ext.configureRequest
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.formatAppletText
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.ext.wrap
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.SdkManagerHolder
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * finAppConfig is read only for its debug flag, when the HTTP client is first built.
 */
public class AppletInfoDecryptor(finAppConfig: FinAppConfig) {

    /**
     * Built lazily with 100-second connect, read and write timeouts; cancelRequests also touches
     * it, so calling that first still builds the client.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100L, TimeUnit.SECONDS)
            .readTimeout(100L, TimeUnit.SECONDS)
            .writeTimeout(100L, TimeUnit.SECONDS)
            .configure(finAppConfig.isDebugMode)
            .wrap()
            .build()
    }

    /**
     * Futures from launchRequest are added here and removed by decryptQrCode's callbacks once a
     * result is delivered; cancelRequests cancels and clears them all.
     */
    private val requests by lazy {
        mutableListOf<Future<Unit>>()
    }

    /**
     * Only the first '#' is escaped, so Uri.parse does not cut the string there into a fragment,
     * while every '+' becomes %2B so it stays a literal plus in decoded query values; "a#b#c+d"
     * becomes "a%23b#c%2Bd".
     */
    private fun String.escapeSpecialChars(): String {
        return this.replaceFirst("#", "%23").replace("+", "%2B")
    }

    /**
     * Validates the QR URI, signs a lookup request and enqueues it, all inside doAsync. It returns
     * the future after recording it in requests; the result reaches callback only through the
     * enqueued call or the early error branches.
     */
    private fun launchRequest(
        context: Context,
        uri: Uri,
        storeConfigs: List<FinStoreConfig>?,
        callback: FinCallback<Uri>
    ): Future<Unit> {
        val request = doAsync {
            val apiServer = uri.host ?: ""
            if (apiServer.isBlank()) {
                context.runOnUiThread {
                    callback.onError(
                        10007,
                        context.getLocalResString(R.string.fin_applet_error_code_qr_invalid)
                    )
                }
                return@doAsync
            }
            // The info id is the last path segment, so "/runtime/applet/abc" gives "abc", while a
            // trailing slash gives an empty segment and fails with 10007.
            val infoId = uri.path?.split("/")?.lastOrNull()
            if (infoId.isNullOrBlank()) {
                context.runOnUiThread {
                    callback.onError(
                        10007,
                        context.getLocalResString(R.string.fin_applet_error_code_qr_invalid)
                    )
                }
                return@doAsync
            }
            // A configured apiServer with a scheme is compared by its host; one without a scheme
            // has a null parsed host and is compared whole. The match ignores case, and the first
            // match wins if several configs share a host.
            val storeConfig = storeConfigs?.find {
                (Uri.parse(it.apiServer).host ?: it.apiServer).equals(apiServer, ignoreCase = true)
            }
            if (storeConfig == null) {
                context.runOnUiThread {
                    callback.onError(
                        10008,
                        context.getLocalResString(R.string.fin_applet_error_code_qr_apiserver_mismatched)
                    )
                }
                return@doAsync
            }

            val secretKey = storeConfig.sdkSecret
            val uuid = UUID.randomUUID().toString()
            val timestamp = System.currentTimeMillis()

            // The signed text lists infoid, timestamp, uuid and secret in this fixed order; the
            // same uuid and timestamp are appended to the query below next to the uppercased
            // digest.
            val sign = "infoid=$infoId&timestamp=$timestamp&uuid=$uuid&secret=$secretKey"
            val cryptType = storeConfig.cryptType
            // The digest is SM-based only when cryptType is exactly "SM"; any other value,
            // including null, uses MD5.
            val sign64 = when (cryptType) {
                "SM" -> SdkManagerHolder.sdkManager.messageDigestBySM(sign)
                else -> MD5Utils.md5(sign)
            }
            val upperSign = sign64?.uppercase(Locale.getDefault())

            // The parameters are appended to the original QR URI, so any query it already carries
            // is kept.
            val url = URL(
                uri.buildUpon()
                    .appendQueryParameter("uuid", uuid)
                    .appendQueryParameter("timestamp", timestamp.toString())
                    .appendQueryParameter("sign", "$upperSign")
                    .build()
                    .toString()
            )
            // Tagging the request with this decryptor lets cancelRequests pick out these calls on
            // the client's dispatcher.
            val httpRequest = Request.Builder()
                .configureRequest(
                    storeConfig.sdkKey,
                    storeConfig.fingerprint,
                    cryptType
                )
                .url(url)
                .tag(this@AppletInfoDecryptor)
                .build()
            // enqueue returns at once, so the doAsync body ends here; cancelling its future later
            // cannot stop the HTTP call, which is why cancelRequests also cancels calls by tag.
            client.newCall(httpRequest)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // A call stopped by cancelRequests reports nothing.
                        if (call.isCanceled) return
                        // Any other I/O failure is reported as network error 12000.
                        context.runOnUiThread {
                            callback.onError(
                                12000,
                                context.getLocalResString(R.string.fin_applet_error_code_net_work_error)
                            )
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            val body = response.body()
                            val string = body?.string().nullToEmpty()
                            // A body that is not JSON leaves json null, so redirectUrl ends up
                            // empty and the request fails with 12002.
                            val json = try {
                                JSONObject(string)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                            val redirectUrl =
                                json?.optJSONObject("data")?.optString("url")?.escapeSpecialChars()
                                    .nullToEmpty()
                            if (redirectUrl.isEmpty()) {
                                context.runOnUiThread {
                                    callback.onError(
                                        12002,
                                        context.getLocalResString(R.string.fin_applet_error_code_response_data_invalid)
                                    )
                                }
                                return
                            }

                            // The applet link may be carried in the URI fragment
                            var redirectUri = Uri.parse(redirectUrl)
                            val fragment = redirectUri.fragment
                            if (fragment != null && fragment.isNotBlank()) {
                                redirectUri = Uri.parse(fragment)
                            }

                            if (redirectUri == null) {
                                context.runOnUiThread {
                                    callback.onError(
                                        12002,
                                        context.getLocalResString(R.string.fin_applet_error_code_response_data_invalid)
                                    )
                                }
                                return
                            }

                            context.runOnUiThread {
                                callback.onSuccess(redirectUri)
                            }
                        } else {
                            // Non-2xx responses are mapped by ApiError to a localized code and
                            // message.
                            val error = ApiError.convert(response)
                            context.runOnUiThread {
                                callback.onError(error.getErrorLocalCode(context), error.getErrorMsg(context))
                            }
                        }
                    }
                })
        }
        requests.add(request)
        return request
    }

    /**
     * Both checks below run synchronously: the code must contain "/runtime/applet/" and be an http
     * or https URL, or it fails with 10007. If the QR already carries info, success is reported
     * immediately without any network call.
     */
    public fun decryptQrCode(
        context: Context,
        qrCode: String,
        storeConfigs: List<FinStoreConfig>?,
        callback: FinCallback<StartAppletDecryptRequest>
    ) {
        if (!qrCode.contains("/runtime/applet/")) {
            callback.onError(
                10007,
                context.getLocalResString(R.string.fin_applet_error_code_qr_invalid)
            )
            return
        }

        if (!URLUtil.isNetworkUrl(qrCode)) {
            callback.onError(
                10007,
                context.getLocalResString(R.string.fin_applet_error_code_qr_invalid)
            )
            return
        }
        val uri = Uri.parse(qrCode.escapeSpecialChars())
        val info = uri.getQueryParameter("info")
        if (info.isNullOrBlank()) {
            // No info in the QR code: ask the server for the redirect link that carries it
            var request: Future<Unit>? = null
            request = launchRequest(context, uri, storeConfigs, object : FinSimpleCallback<Uri>() {
                override fun onSuccess(result: Uri) {
                    val redirectInfo = result.getQueryParameter("info")
                    // A redirect without info fails with 11003, the same code decryptStartRequest
                    // uses for empty info.
                    if (redirectInfo.isNullOrBlank()) {
                        callback.onError(
                            11003,
                            context.getLocalResString(R.string.fin_applet_app_encrypt_info_is_empty)
                        )
                    } else {
                        callback.onSuccess(StartAppletDecryptRequest(redirectInfo))
                    }
                    requests.remove(request)
                }

                override fun onError(code: Int, error: String?) {
                    callback.onError(code, error)
                    requests.remove(request)
                }
            })
        } else {
            callback.onSuccess(StartAppletDecryptRequest(info))
        }
    }

    /**
     * Chains QR parsing with decryption. On failure, the localized message is formatted with the
     * config's appletText when a config is given; a missing error code falls back to 9000.
     */
    public fun decryptAppletInfo(
        context: Context,
        config: FinAppConfig?,
        qrCode: String,
        callback: FinCallback<StartAppletDecryptInfo>
    ) {
        decryptQrCode(context, qrCode, config?.finStoreConfigs, object : FinSimpleCallback<StartAppletDecryptRequest>() {
            override fun onSuccess(result: StartAppletDecryptRequest) {
                val decryptInfo = decryptStartRequest(result)
                if (decryptInfo.isSuccess()) {
                    callback.onSuccess(decryptInfo.info!!)
                } else {
                    val message = context.getLocalResString(decryptInfo.messageResId!!)
                    val newMessage = config?.let {
                        message.formatAppletText(it.appletText)
                    } ?: message
                    callback.onError(decryptInfo.errorCode ?: 9000, newMessage)
                }
            }

            override fun onError(code: Int, error: String?) {
                callback.onError(code, error)
            }
        })
    }

    /**
     * Runs synchronously and fails in three steps: empty info gives 11003, an AES decode that is
     * null or blank gives 11004, and JSON that throws or parses to null gives 11005.
     */
    public fun decryptStartRequest(request: StartAppletDecryptRequest): DecryptResult {
        val requestInfo = request.info
        FLog.d(TAG, "decryptStartAppletDecryptInfo requestInfo:$requestInfo")
        if (requestInfo.isEmpty()) {
            return DecryptResult(
                messageResId = R.string.fin_applet_app_encrypt_info_is_empty,
                errorCode = 11003
            )
        }
        val decodedInfo = SdkManagerHolder.sdkManager.decodeContentByAES(requestInfo)
        FLog.d(TAG, "decryptStartAppletDecryptInfo decodedInfo:$decodedInfo")
        if (decodedInfo.isNullOrBlank()) {
            return DecryptResult(
                messageResId = R.string.fin_applet_decrypt_app_info_is_empty,
                errorCode = 11004
            )
        }

        val decryptInfo = try {
            gSon.fromJson(decodedInfo, StartAppletDecryptInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return DecryptResult(
            messageResId = R.string.fin_applet_app_data_error,
            errorCode = 11005
        )
        return DecryptResult(info = decryptInfo)
    }

    /**
     * The futures are cancelled with interruption, and the list is cleared. Calls already
     * cancelled are silenced by the isCanceled check in onFailure, but a response already being
     * handled in onResponse still reaches its callback.
     */
    public fun cancelRequests() {
        requests.forEach {
            it.cancel(true)
        }
        requests.clear()
        // The shared dispatcher also runs other clients' calls, so only this decryptor's are cancelled.
        client.dispatcher().let { it.queuedCalls() + it.runningCalls() }
            .filter { it.request().tag() === this }.forEach { it.cancel() }
    }

    /**
     * Success holds exactly when info is non-null; the failure results built in
     * decryptStartRequest set both messageResId and errorCode, which decryptAppletInfo reads on
     * that path.
     */
    class DecryptResult(
        val info: StartAppletDecryptInfo? = null,
        val messageResId: Int? = null,
        val errorCode: Int? = null,
    ) {

        fun isSuccess(): Boolean {
            return info != null
        }
    }

    /**
     * Log tag for the debug output of decryptStartRequest.
     */
    private companion object {
        private const val TAG = "FinAppletInfoDecryptor"
    }
}
