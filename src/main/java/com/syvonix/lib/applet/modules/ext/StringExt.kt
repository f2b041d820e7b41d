/*
 * Small null, default, text, path and JSON helpers used throughout the SDK, plus byte splitting
 * for IPC and a table from MIME types to extensions. Many functions are aliases of nullToEmpty,
 * orZero or valueOrDefault under other names, so they all behave alike. The names ending in Of
 * exist for Java, where an extension and a plain function would otherwise share one JVM signature.
 * The Gson instance is created on first use and then shared.
 */
@file:JvmName("StringExtKt")

package com.syvonix.lib.applet.modules.ext

import android.webkit.URLUtil
import com.google.gson.Gson
import org.json.JSONObject

/* Null, default and text helpers shared by the SDK. */

private val gson by lazy { Gson() }

/** True for an http or https url. */
fun String?.isUrl(): Boolean = URLUtil.isNetworkUrl(this)

/** Trims surrounding whitespace; null stays null. */
fun trim(s: String?): String? = s?.let { (it as CharSequence).trim().toString() }

fun String?.nullToEmpty(): String = this ?: ""

@JvmName("nullToEmptyOf")
fun nullToEmpty(s: String?): String = s.nullToEmpty()

fun String?.orEmptyString(): String = nullToEmpty()

fun String?.orDefault(default: String = ""): String = this ?: default

fun Int?.orDefault(default: Int): Int = this ?: default

/** A null or empty string gives the default. */
fun String?.valueOrDefault(default: String): String = if (isNullOrEmpty()) default else this

fun Int?.valueOrDefault(default: Int): Int = this ?: default

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

val Int?.orZero: Int
    @JvmName("getOrZeroProperty") get() = this ?: 0

/**
 * A null gives the Int 0 boxed as a Number, so callers that test the type see an Integer.
 */
@JvmName("orZeroOf")
fun orZero(n: Number?): Number = n ?: 0

fun Int?.nonNullOrZero(): Int = orZero()

fun Int?.toIntOrZero(): Int = orZero()

/** False for null. */
fun Int?.lessThan(other: Int): Boolean = this != null && this < other

fun Boolean?.isTrue(): Boolean = this == true

/**
 * Null is neither true nor false here: isTrue and isFalse both return false for it.
 */
fun Boolean?.isFalse(): Boolean = this == false

fun Boolean?.orFalse(): Boolean = this ?: false

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

@JvmName("isNotNullOrEmptyOf")
fun isNotNullOrEmpty(s: String?): Boolean = s.isNotNullOrEmpty()

fun String?.isNotNullOrBlank(): Boolean = !isNullOrBlank()

fun String?.ifNullOrEmpty(default: String): String = valueOrDefault(default)

/** A null or blank string gives the default. */
fun String?.blankToDefault(default: String = ""): String = if (isNullOrBlank()) default else this

fun String?.safeString(): String = nullToEmpty()

fun String?.toSafeString(): String = nullToEmpty()

fun String?.nonNullString(): String = nullToEmpty()

fun String?.toMessage(): String = nullToEmpty()

fun String?.toErrorMessage(): String = nullToEmpty()

/**
 * Comparison is exact and case-sensitive. A null receiver matches nothing, even when no values are
 * given.
 */
fun String?.equalsAny(vararg values: String): Boolean = this != null && values.contains(this)

/** Keeps at most [max] characters. */
fun String.limitLength(max: Int): String = if (length > max) substring(0, max) else this

/** Trims surrounding whitespace. */
fun String.normalize(): String = trim(this)!!

/** Null becomes "", backslashes become slashes and repeated slashes collapse. */
fun String?.normalizePath(): String = nullToEmpty().replace('\\', '/').replace(Regex("/{2,}"), "/")

/** Drops surrounding whitespace and slashes, e.g. " /pages/index/ " gives "pages/index". */
fun String.trimPath(): String = normalize().trim('/')

/** Collapses line breaks and runs of whitespace into single spaces. */
fun String.normalizeText(): String = replace(Regex("\\s+"), " ").normalize()

/** The default display name of an applet, which the host may rename through appletText. */
private const val APPLET_NAME = "小程序"

/**
 * Every occurrence is replaced. A null or blank appletText keeps the default name.
 */
fun String.replaceAppletName(appletText: String?): String =
    if (appletText.isNullOrBlank()) this else replace(APPLET_NAME, appletText)

fun String.formatAppletText(appletText: String?): String = replaceAppletName(appletText)

fun withAppletText(text: String, appletText: String?): String = text.replaceAppletName(appletText)

/** The name itself, or what [fallback] gives when it is blank. */
fun String?.applyNameFunction(fallback: (String) -> String): String =
    if (isNullOrBlank()) fallback(nullToEmpty()) else this

/** Trims the url and gives protocol-relative urls ("//host/a.png") the https scheme. */
fun String?.toImageUrl(): String = nullToEmpty().normalize().let { if (it.startsWith("//")) "https:$it" else it }

/** The url itself, or what [resolver] gives when it is empty. */
fun String.resolveUrl(resolver: () -> String?): String = ifEmpty { resolver().nullToEmpty() }

/** The extension after the last dot of the file name, without the dot; null when there is none. */
fun String?.getFileSuffix(): String? =
    this?.substringAfterLast('/')?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }

/** The file name without its directory and extension. */
fun String?.getFileNameNoSuffix(): String? = this?.substringAfterLast('/')?.substringBeforeLast('.')

/** Parses JSON into [cls]; null for null or malformed input. */
fun <T> fromJson(json: String?, cls: Class<T>): T? =
    if (json == null) null else try { gson.fromJson(json, cls) } catch (e: Exception) { null }

fun <T> String?.parseAs(cls: Class<T>): T? = fromJson(this, cls)

/**
 * length counts top-level keys, so {} is empty while {"a":null} is not.
 */
fun JSONObject.isEmpty(): Boolean = length() == 0

/**
 * Whether Android clients are held to the licence config that the SDK key asks for. They always
 * are, whether the store is verified offline or online.
 */
@Suppress("UNUSED_PARAMETER")
fun isAndroidAllowed(isOffline: Boolean): Boolean = true

/**
 * orDefault(0, 44) gives 44, as does orDefault(-1, 44). The result is the Int boxed as a Number.
 */
object DimensionUtils {
    /** Null, zero and negative values count as unset and give [default]. */
    @JvmStatic
    fun orDefault(value: Int?, default: Int): Number = if (value == null || value <= 0) default else value
}

/** Splits byte arrays into pieces that fit one IPC message, and joins them again. */
object Segmentation {
    /**
     * The piece count rounds up. For example, 10 bytes with size 4 give (10 + 3) / 4 = 3 pieces:
     * bytes 0-3, 4-7 and 8-9, the last one short. Empty data gives no pieces, and size must be
     * positive or the division throws.
     */
    @JvmStatic
    fun split(data: ByteArray, size: Int): Array<ByteArray> =
        Array((data.size + size - 1) / size) { data.copyOfRange(it * size, minOf(data.size, (it + 1) * size)) }

    /** Null when a piece is missing. */
    @JvmStatic
    fun merge(pieces: Array<ByteArray?>): ByteArray? {
        // Checked up front so that the !! below cannot fail.
        if (pieces.any { it == null }) return null
        // The output is sized to the sum of the pieces, which are then copied back to back in
        // array order. Each piece must therefore sit at the index split gave it.
        val out = ByteArray(pieces.sumOf { it!!.size })
        var pos = 0
        pieces.forEach { it!!.copyInto(out, pos); pos += it.size }
        return out
    }
}

/** File extensions for the MIME types that the platform's MimeTypeMap does not know. */
object MimeTypes {
    private val extensions = mapOf(
        "audio/mp3" to "mp3", "audio/x-m4a" to "m4a", "audio/aac" to "aac", "audio/wav" to "wav",
        "image/jpg" to "jpg", "image/webp" to "webp", "image/svg+xml" to "svg",
        "video/quicktime" to "mov", "application/json" to "json", "text/javascript" to "js",
        "application/javascript" to "js", "application/zip" to "zip"
    )

    /**
     * Keys are lowercase MIME types, and the argument is trimmed and lowercased first. So "
     * Image/JPG " finds "jpg", and any type not listed gives null.
     */
    @JvmStatic
    fun fromMimeType(mimeType: String?): String? = extensions[mimeType?.trim()?.lowercase()]
}
