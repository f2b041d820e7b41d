/*
 * Holds an optional Uri and an optional path, both mutable.
 */
package com.syvonix.lib.applet.model

import android.net.Uri

data class FileInfo(
    var uri: Uri?,
    var path: String?
)
