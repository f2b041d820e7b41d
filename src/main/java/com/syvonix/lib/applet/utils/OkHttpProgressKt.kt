package com.syvonix.lib.applet.utils

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * @Description: OkHttp 下载文件帮助类
 */
fun OkHttpClient.addProgressResponseListener(
    progressListener: ResponseProgressListener? = null,
    chunkListener: ChunkListener? = null
): OkHttpClient {
    // The returned value comes from a rebuilt builder with one extra interceptor attached.
    val builder = this.newBuilder()
    builder.addInterceptor(object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            //拦截
            val originalResponse = chain.proceed(chain.request())
            // A response without a body passes through untouched, since there is nothing to track.
            val originResponseBody = originalResponse.body() ?: return originalResponse
            // Only when isRedirect is false is the body wrapped so both listeners receive the data.
            if (!originalResponse.isRedirect) {
                //包装响应体并返回
                return originalResponse.newBuilder()
                    .body(ProgressResponseBody(originResponseBody, progressListener, chunkListener))
                    .build()
            }
            return originalResponse
        }
    })
    return builder.build()
}
