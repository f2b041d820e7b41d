/*
 * Delegates package-archive work to two components. StreamLoadManager decides whether an applet
 * streams its packages. FtpkgReader opens an archive by path, returning a handle, and reads named
 * entries through that handle.
 */
package com.syvonix.lib.applet.pkg.archive

import com.syvonix.lib.applet.sdkcore.ftpkg.FtpkgReader
import com.syvonix.lib.applet.stream.load.StreamLoadManager

/**
 * The applet's package archives (.ftpkg) read in place, for applets that load their packages as
 * streams rather than from unzipped files.
 */
object PackageFiles {

    /**
     * Stream loading enabled for the appId means the applet counts as a sub-package app.
     */
    fun isSubPackageApp(appId: String?): Boolean = StreamLoadManager.isStreamLoadEnabled(appId)

    /** Opens the archive at [path]; the handle reads its entries. */
    fun getPackageSize(path: String): Long = FtpkgReader.openPackage(path)

    /**
     * The handle must come from getPackageSize.
     */
    fun readPackageEntry(handle: Long, name: String): ByteArray? = FtpkgReader.readFile(handle, name)
}
