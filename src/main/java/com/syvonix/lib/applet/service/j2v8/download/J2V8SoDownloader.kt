/*
 * Runs synchronously and downloads nothing; creating the folder named after the CPU ABI in storage
 * is all it does.
 */
package com.syvonix.lib.applet.service.j2v8.download

import android.content.Context
import com.syvonix.lib.applet.utils.CpuUtils
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * Makes the J2V8 engine ready for this CPU's ABI. The engine that this build runs needs no native
 * library, so there is nothing to fetch: the ABI's folder is made and marks the engine ready.
 */
class J2V8SoDownloader(private val context: Context) {

    fun run() {
        // The result of mkdirs is ignored, so an existing folder is not an error.
        File(StorageUtil.getNamedDirPath(context, CpuUtils.getCpuAbi())).mkdirs()
    }
}
