package com.syvonix.finstore

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import org.bouncycastle.crypto.digests.SM3Digest
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the applet store server (FinStore), which can't be had here: a small HTTP server
 * on this machine's loopback that answers the SDK's store calls from the applet files it is given.
 * Point FinStoreConfig.apiServer at [apiServer].
 *
 * [root] holds one folder per appId with `info.json` (the applet's store record), `privacy.json`
 * (its privacy guide), an optional `wxqrcode` (the WeChat QR link that names it) and its package
 * files (served under `packages/<appId>/`); `favorites` lists favourite appIds, one a line;
 * `framework.json` is the framework record; `qrcodes/<infoId>` holds the link a QR code leads to,
 * whose plain `info` the server sends encrypted under the stand-ins' own launch-info key
 * ([FinClipSDKCoreManager.LAUNCH_INFO_KEY], as the SDK core stand-in decrypts it).
 * Store calls must carry the store's sdkKey; a QR request must carry a valid sign (MD5 or SM3). The licence
 * config is always refused.
 */
class FinStoreServer(private val root: File, private val sdkKey: String, private val sdkSecret: String) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()

    val apiServer: String
        get() = "http://" + server.address.address.hostAddress + ":" + server.address.port

    fun start(): FinStoreServer {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                error(exchange, 500, "SERVER_ERR", e.toString())
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (path.contains("/packages/")) {
            val file = File(root, path.substringAfter("/packages/"))
            if (!file.canonicalPath.startsWith(root.canonicalPath) || !file.isFile) return error(exchange, 404, "FS_NOT_FOUND", path)
            return send(exchange, 200, file.readBytes())
        }
        val call = path.substringAfter("/runtime/", "").split('/').filter { it.isNotEmpty() }
        if (call.size == 2 && call[0] == "applet") return qrCode(exchange, call[1], query)
        if (exchange.requestHeaders.getFirst("sdkKey") != sdkKey) {
            return error(exchange, 403, "FS_SIGNATURE_SDKKEY_INVAILD", "unknown sdkKey")
        }
        when {
            call.take(2) == listOf("license", "config") -> error(exchange, 403, "FS_LICENSE_INVALID_ERR", "licence refused")
            call == listOf("framework") -> file(exchange, File(root, "framework.json"), "FS_NOT_FOUND")
            call.size == 3 && call[0] == "applet" && call[2] == "info" ->
                file(exchange, File(root, call[1] + "/info.json"), "FS_APP_ID_NOT_FOUND")
            call.size == 3 && call[0] == "applet" && call[2] == "privacy" ->
                file(exchange, File(root, call[1] + "/privacy.json"), "FS_PRIVACY_NOT_FOUND")
            call.size == 4 && call[0] == "applet" && call[2] == "privacy" && call[3] == "doc" -> {
                val privacy = read(File(root, call[1] + "/privacy.json"))
                    ?: return error(exchange, 404, "FS_PRIVACY_NOT_FOUND", call[1])
                ok(exchange, JsonObject().apply {
                    addProperty("appId", call[1])
                    add("htmlStr", privacy.asJsonObject.get("htmlStr"))
                })
            }
            call == listOf("applets", "search") -> {
                val text = query["text"].orEmpty()
                val found = applets().filter { it.get("name")?.asString.orEmpty().contains(text, ignoreCase = true) }
                ok(exchange, list(found, 1, Int.MAX_VALUE))
            }
            call == listOf("applets", "bind") ->
                ok(exchange, list(applets(), query["pageNo"]?.toInt() ?: 1, query["pageSize"]?.toInt() ?: 20))
            call == listOf("applets", "favorite") -> {
                val ids = File(root, "favorites").takeIf { it.isFile }?.readLines()?.map { it.trim() }.orEmpty()
                val found = applets().filter { it.get("appId")?.asString in ids }
                ok(exchange, list(found, query["pageNo"]?.toInt() ?: 1, query["pageSize"]?.toInt() ?: 20))
            }
            call == listOf("applets", "wx-qrcode") -> {
                val appId = root.listFiles().orEmpty()
                    .firstOrNull { File(it, "wxqrcode").isFile && File(it, "wxqrcode").readText().trim() == query["qrcode"] }
                    ?.name ?: return error(exchange, 404, "FS_APP_ID_NOT_FOUND", "no applet for the QR code")
                ok(exchange, JsonObject().apply { addProperty("appId", appId) })
            }
            else -> error(exchange, 404, "FS_NOT_FOUND", path)
        }
    }

    /**
     * A QR code's link: signed with the upper-case hex digest of
     * "infoid=&timestamp=&uuid=&secret=", SM3 when the cryptType header says "SM", else MD5. The
     * link's `info` goes out as URL-safe Base64 of its AES (ECB, PKCS5) encryption.
     */
    private fun qrCode(exchange: HttpExchange, infoId: String, query: Map<String, String>) {
        val text = "infoid=$infoId&timestamp=${query["timestamp"]}&uuid=${query["uuid"]}&secret=$sdkSecret".toByteArray()
        val digest = if (exchange.requestHeaders.getFirst("cryptType") == "SM") {
            SM3Digest().run { update(text, 0, text.size); ByteArray(digestSize).also { doFinal(it, 0) } }
        } else {
            MessageDigest.getInstance("MD5").digest(text)
        }
        val sign = digest.joinToString("") { "%02X".format(it) }
        if (sign != query["sign"]) return error(exchange, 403, "INVALID_SIGN_ERR", "bad sign")
        val link = File(root, "qrcodes/$infoId").takeIf { it.isFile }?.readText()?.trim()
            ?.replace(Regex("(?<=[?&]info=)[^&#]+")) { encrypt(it.value) }
            ?: return error(exchange, 404, "FS_QR_CODE_EXPIRED", infoId)
        ok(exchange, JsonObject().apply { addProperty("url", link) })
    }

    private fun encrypt(info: String): String = Cipher.getInstance("AES/ECB/PKCS5Padding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(FinClipSDKCoreManager.LAUNCH_INFO_KEY.toByteArray(), "AES"))
        Base64.getUrlEncoder().encodeToString(doFinal(info.toByteArray()))
    }

    private fun applets(): List<JsonObject> = root.listFiles().orEmpty().sortedBy { it.name }
        .mapNotNull { read(File(it, "info.json"))?.asJsonObject }

    /** A page of applets as the SDK's AppletInfo list, with the total count. */
    private fun list(applets: List<JsonObject>, pageNo: Int, pageSize: Int): JsonObject {
        val page = JsonArray()
        applets.drop(((pageNo - 1) * pageSize.toLong()).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()).take(pageSize).forEach {
            page.add(JsonObject().apply {
                add("appId", it.get("appId"))
                add("appName", it.get("name"))
                add("desc", it.get("coreDescription"))
                add("logo", it.get("logo"))
                add("organName", it.get("groupName"))
            })
        }
        return JsonObject().apply {
            add("list", page)
            addProperty("total", applets.size)
        }
    }

    private fun read(file: File): JsonElement? = if (file.isFile) JsonParser.parseString(file.readText()) else null

    private fun file(exchange: HttpExchange, file: File, missing: String) {
        val data = read(file) ?: return error(exchange, 404, missing, file.name)
        ok(exchange, data)
    }

    private fun ok(exchange: HttpExchange, data: JsonElement) = send(exchange, 200, gson.toJson(JsonObject().apply {
        addProperty("errcode", "OK")
        addProperty("error", "")
        add("data", data)
    }).toByteArray())

    private fun error(exchange: HttpExchange, status: Int, errcode: String, message: String) =
        send(exchange, status, gson.toJson(JsonObject().apply {
            addProperty("errcode", errcode)
            addProperty("error", message)
        }).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
