/*
 * Each byte becomes two lower-case hex digits with no separator, e.g. 10 gives "0a" and -1 gives
 * "ff".
 */
package com.syvonix.lib.applet.codec

/** Lower-case hex text of bytes (the "hex" encoding of the file APIs). */
object HexEncoder {

    @JvmStatic
    fun encode(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
}
