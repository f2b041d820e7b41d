/*
 * Keeps the certificate list last set; a null list is stored as empty, so the field is never null.
 */
package com.syvonix.lib.applet.core.domain

import com.syvonix.lib.applet.db.entity.DomainCrt

/**
 * The domain certificates that the applet's group pins.
 */
class DomainCrtChecker {

    private var domainCrts: List<DomainCrt> = emptyList()

    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        this.domainCrts = domainCrts.orEmpty()
    }
}
