/*
 * Certificate entry for one domain, with its certificate text and expiry flag, all nullable.
 */
package com.syvonix.lib.applet.rest.model

data class DomainCrtResp(
    val domain: String?,
    val crt: String?,
    val expired: Boolean?
)
