/*
 * Request that opens an applet from a scanned QR code string.
 */
package com.syvonix.lib.applet.sdk.api.request

class QrCodeFinAppletRequest internal constructor(
    @Suppress("MemberVisibilityCanBePrivate")
    val qrCode: String
) : IFinAppletRequest() {
    override val type: Type = Type.QRCODE

}
