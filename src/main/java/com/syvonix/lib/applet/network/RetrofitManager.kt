/*
 * Builds one shared ApiService and sends each of its calls to the store named in the call itself.
 * Calls are built against a placeholder base URL. The toStore interceptor then reads the JSON in
 * the STORE_CONFIG header and drops that header. It moves the path and query under the store's
 * apiServer and apiPrefix. It then adds the store's request headers through configureRequest when
 * the config has an sdkKey. The service is built lazily on first use, and init rebuilds it.
 */
package com.syvonix.lib.applet.network

import com.google.gson.JsonObject
import com.syvonix.lib.applet.modules.ext.configureRequest
import com.syvonix.lib.applet.modules.ext.wrap
import com.syvonix.lib.applet.network.request.ApiService
import com.syvonix.lib.applet.rest.model.gSon
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Builds the one Retrofit of the store calls. A call names its store in the [STORE_CONFIG] header
 * (the FinStoreConfig as JSON); the interceptor drops that header, puts the call under the
 * store's apiServer + apiPrefix and adds the SDK's headers.
 */
object RetrofitManager {

    /**
     * Header name that each ApiService method takes as its first parameter; toStore reads it and
     * removes it before the request leaves.
     */
    const val STORE_CONFIG = "Fin-Store-Config"

    /** Never reached: every call is moved to its store's apiServer. */
    private const val BASE_URL = "http://finstore.invalid/"

    /**
     * Volatile so the unlocked first read in apiService sees a service fully built on another
     * thread.
     */
    @Volatile
    private var service: ApiService? = null

    /**
     * Double-checked: the lock is taken only while no service exists, and the second check inside
     * stops two threads from building two.
     */
    val apiService: ApiService
        get() = service ?: synchronized(this) { service ?: build().also { service = it } }

    @JvmStatic
    fun init() {
        // Always replaces the current service, even one already built, so callers that fetch
        // apiService afterwards get the new instance.
        synchronized(this) { service = build() }
    }

    private fun build(): ApiService {
        // toStore is added before wrap is applied to the builder.
        val client = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor(::toStore)
            .wrap()
            .build()
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gSon))
            .build()
            .create(ApiService::class.java)
    }

    private fun toStore(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A request without the header goes on unchanged.
        val json = request.header(STORE_CONFIG) ?: return chain.proceed(request)
        // Malformed JSON becomes an IOException, which OkHttp reports as a failed call rather than
        // a crash.
        val config = try {
            gSon.fromJson(json, JsonObject::class.java)
        } catch (e: Exception) {
            throw IOException("bad store config", e)
        }
        // Gives a string only for primitive members; a missing, null, object or array member gives
        // null, and so does a null config.
        fun field(name: String) = config?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        val prefix = "/" + field("apiPrefix").orEmpty().trim('/')
        val base = HttpUrl.parse(field("apiServer").orEmpty().removeSuffix("/") + prefix.removeSuffix("/") + "/")
            ?: throw IOException("no apiServer in the store config")
        val url = base.newBuilder()
            .addEncodedPathSegments(request.url().encodedPath().removePrefix("/"))
            .encodedQuery(request.url().encodedQuery())
            .build()
        val builder = request.newBuilder().removeHeader(STORE_CONFIG).url(url)
        // Store headers are added only when sdkKey is present; fingerprint and cryptType may be
        // null.
        field("sdkKey")?.let { builder.configureRequest(it, field("fingerprint"), field("cryptType")) }
        return chain.proceed(builder.build())
    }
}
