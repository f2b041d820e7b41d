package com.syvonix.lib.applet.sdk.api

/**
 * The SDK's network calls that a host's IAppletNetWorkConfigHandler may take over.
 */
enum class NetWorkAPI {
    Request, UploadFile, DownloadFile, ImageLoad
}
