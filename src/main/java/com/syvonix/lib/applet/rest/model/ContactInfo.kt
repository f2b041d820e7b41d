/*
 * Plain holder for a phone number, an email address and other contact text.
 */
package com.syvonix.lib.applet.rest.model

data class ContactInfo(
    val phone: String,
    val email: String,
    val other: String
)
