/*
 * OkHttp extensions for downloads and client setup. They derive a file name or extension from
 * response headers, and route a client through a pluggable network config handler for delegated
 * APIs. They also detect server-sent event streams. The extension lookup falls back to the
 * Content-Disposition file name when the Content-Type gives no useful extension.
 */
package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.network.NetWorkConfigHandlerFactory
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.ext.MimeTypes
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import okhttp3.Dns
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import java.net.InetAddress

val Response.contentDispositionFileName: String?
    get() {
        header("Content-Disposition")?.run {
            val split = split(";").map { it.trim() }
            val fileNameStr =
                split.find { it.startsWith("filename") } ?: return null
            // Example: 'attachment; filename="a.pdf"' keeps the part 'filename="a.pdf"'. The text
            // after the last '=' then loses one pair of quotes, giving a.pdf.
            val fileNameArr = fileNameStr.split("=")
            if (fileNameArr.size <= 1) {
                return null
            }
            return fileNameArr.last().removePrefix("\"").removeSuffix("\"").removePrefix("'")
                .removeSuffix("'")
        }
        return null
    }

val Response.contentTypeName: String
    get() {
        // Parameters such as "; charset=utf-8" are dropped before the lookup.
        val t = body()?.contentType()?.toString()?.substringBefore(";") ?: ""
        val name = MimeTypeMap.getSingleton().getExtensionFromMimeType(t)?.takeIf {
            it.isNotEmpty() && it != "bin"
        } ?: MimeTypes.fromMimeType(t)

        // When both lookups give empty or "bin", the text after the last dot of the
        // Content-Disposition name is used, else "bin". For example, "report.xlsx" gives ".xlsx".
        val finalName = if (name.isNullOrEmpty() || name == "bin") {
            val contentDispositionFileName = contentDispositionFileName
            contentDispositionFileName?.substringAfterLast(".", "")
        } else {
            name
        }?.takeIf {
            it.isNotEmpty()
        } ?: "bin"

        return ".$finalName"
    }

fun OkHttpClient.Builder.addNewWorkConfig(finAppConfig: FinAppConfig, api: NetWorkAPI): OkHttpClient.Builder {
   val handler = NetWorkConfigHandlerFactory.createNetWorkConfigHandler(finAppConfig.netWorkConfigHandlerClass)

    // Without a handler, or for an API it does not delegate, the builder is returned unchanged.
    if (handler != null && handler.isAPIDelegated(api)) {
        handler.getSocketFactory().let { this.socketFactory(it) }
        handler.getProxySelector().let { this.proxySelector(it) }
        this.dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                // A null or empty lookup falls back to Dns.SYSTEM.lookup(hostname).
                return handler.getInetAddressFromDNS(hostname)?.takeIf {
                    !it.isNullOrEmpty()
                } ?: Dns.SYSTEM.lookup(hostname)
            }

        })
    }
    return this
}

fun MediaType?.isEventStream(): Boolean {
    if (this == null) return false
    return type() == "text" && subtype() == "event-stream"
}
