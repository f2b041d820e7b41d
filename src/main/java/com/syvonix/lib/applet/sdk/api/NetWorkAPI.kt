/*
 * Names four network kinds: request, upload, download and image loading.
 */
package com.syvonix.lib.applet.sdk.api

/** The network APIs whose client the host may configure. */
enum class NetWorkAPI {
    Request, UploadFile, DownloadFile, ImageLoad
}
