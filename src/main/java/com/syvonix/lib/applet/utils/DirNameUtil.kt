/*
 * A single lookup that leaves the choice of directory entirely to CpuUtils.
 */
package com.syvonix.lib.applet.utils

object DirNameUtil {
    /**
     * The name of the directory that holds the J2V8 library for this device: its CPU ABI.
     */
    @JvmStatic
    fun getDirName(): String = CpuUtils.getCpuAbi()
}
