package com.syvonix.lib.applet.core.packages

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.Collections

/**
 * The packages of the running applet (its main package and subpackages) and which of their
 * scripts have been loaded into the service.
 */
class SubPackageManager(private val activity: FragmentActivity, private val host: Host) {

    private val loaded: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private val packages: List<Package>
        get() = host.finAppInfo.packages.orEmpty().filterNotNull()

    /** The folder the applet's package is unpacked in. */
    fun getRootDir(): File = StorageUtil.getAppDirFileByInfo(activity, host.finAppInfo)

    fun isV8Enabled(): Boolean = host.finAppConfig.isEnableJ2V8

    fun isLoaded(name: String): Boolean = name in loaded

    fun markLoaded(name: String) {
        loaded.add(name)
    }

    fun markPackagesLoaded(names: List<String>) {
        loaded.addAll(names)
    }

    /** A package counts as loaded once its name or its file was marked. */
    fun isPackageLoaded(pkg: Package): Boolean =
        pkg.name?.let { isLoaded(it) } == true || pkg.filename?.let { isLoaded(it) } == true

    fun isSubPackagesLoaded(): Boolean = packages.all { isPackageLoaded(it) }

    fun hasSubPackages(): Boolean = packages.size > 1

    fun getPackageByName(name: String): Package? = packages.firstOrNull { it.name == name }

    /** The subpackage whose root holds the path, e.g. "sub/pages/a" lies in root "sub". */
    fun getPackageByPath(path: String): Package? {
        val relative = path.trimStart('/')
        return packages.firstOrNull {
            val root = it.root?.trim('/')
            !root.isNullOrEmpty() && (relative == root || relative.startsWith("$root/"))
        }
    }

    /** The package with no root of its own. */
    fun getMainPackage(): Package? = packages.firstOrNull { it.root.isNullOrEmpty() || it.root == "/" }
}
