/*
 * Pairs a certificate's md5 string with whether it has expired.
 */
package com.syvonix.lib.applet.rest.model

data class ValidateDomainCrtValue(
    val md5: String,
    val expired: Boolean
)
