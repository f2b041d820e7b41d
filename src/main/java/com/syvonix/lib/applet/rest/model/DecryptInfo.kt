/*
 * Pairs a decrypted payload of type T with the uuid that came with it.
 */
package com.syvonix.lib.applet.rest.model

data class DecryptInfo<T>(
    val data: T,
    val uuid: String
)
