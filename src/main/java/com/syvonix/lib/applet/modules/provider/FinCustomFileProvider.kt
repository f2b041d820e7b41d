/*
 * Gives content URIs for files through a FileProvider registered under the app's package name plus
 * a fixed suffix; getUriForFile throws for a file outside that provider's configured paths.
 */
package com.syvonix.lib.applet.modules.provider

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands out content URIs for the files of a host-named product directory, which the applet
 * provider's paths do not name, under the authority package name plus ".finapplet.customprovider".
 */
class FinCustomFileProvider : FileProvider() {
    companion object {
        fun getFileUri(context: Context, file: File): Uri =
            getUriForFile(context, context.packageName + ".finapplet.customprovider", file)
    }
}
