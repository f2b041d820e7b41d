/*
 * A failed URL check carries two flags, one per reason; when both are false, neither reason
 * applied.
 */
package com.syvonix.lib.applet.core.domain

/**
 * The applet's domain rules; a check tells why a URL was refused.
 */
class DomainChecker {

    class CheckResult(private val blacklisted: Boolean, private val notInDomainList: Boolean) {

        fun isBlacklisted() = blacklisted

        fun isNotInDomainList() = notInDomainList
    }
}
