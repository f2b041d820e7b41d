/*
 * Mutable privacy details; the time defaults to zero and the texts to empty strings.
 */
package com.syvonix.lib.applet.model

class PrivacyInfo {
    var updateTime: Long = 0L
    var defaultPrivacyName : String = ""
    var defaultPrivacyContent: String = ""
    var customPrivacyName: String = ""
    var customPrivacyUrl: String = ""
}
