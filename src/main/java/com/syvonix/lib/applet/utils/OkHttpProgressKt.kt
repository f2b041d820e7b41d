package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.f.c.c0
import com.syvonix.lib.applet.f.c.u
import com.syvonix.lib.applet.f.c.x

/**
 * @Description: OkHttp 下载文件帮助类
 */
fun x.addProgressResponseListener(
    progressListener: ProgressListener? = null,
    chunkListener: ChunkListener? = null
): x {
    // The returned value comes from a rebuilt builder with one extra interceptor attached.
    val builder = this.t()
    builder.a(object : u {
        override fun a(chain: u.a): c0 {
            //拦截
            val originalResponse = chain.a(chain.a())
            // A response without a body passes through untouched, since there is nothing to track.
            val originResponseBody = originalResponse.a() ?: return originalResponse
            // Only when r() is false is the body wrapped so both listeners receive the data.
            if (!originalResponse.r()) {
                //包装响应体并返回
                return originalResponse.u()
                    .a(ProgressResponseBody(originResponseBody, progressListener, chunkListener))
                    .a()
            }
            return originalResponse
        }
    })
    return builder.a()
}
