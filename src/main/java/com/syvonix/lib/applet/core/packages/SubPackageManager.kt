/*
 * Reads the applet's package list from the host's FinAppInfo on every access and keeps a set of
 * names marked as loaded. A package counts as loaded if its name, its file name or its service
 * script name is in the set, so callers may mark whichever they know. Path lookups match a page
 * path against each subpackage root, and the package with an empty or "/" root is the main one.
 */
package com.syvonix.lib.applet.core.packages

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AbsJSEngine
import java.io.File
import java.util.Collections

/**
 * The packages of the running applet (its main package and subpackages) and which of their
 * scripts have been loaded into the service.
 */
class SubPackageManager(private val activity: FragmentActivity, private val host: Host) {

    /**
     * A synchronized set makes each single add or contains atomic. Nothing ever removes a name, so
     * loaded state only grows.
     */
    private val loaded: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Recomputed on each access, so changes to the host's list are seen; null entries are dropped.
     */
    private val packages: List<Package>
        get() = host.finAppInfo.packages.orEmpty().filterNotNull()

    /** The folder the applet's package is unpacked in: its source folder, where its pages are read too. */
    fun getRootDir(): File = File(host.appConfig.getMiniAppSourcePathWithoutSeparator(activity))

    fun isV8Enabled(): Boolean = host.finAppConfig.isEnableJ2V8

    fun isLoaded(name: String): Boolean = name in loaded

    fun markLoaded(name: String) {
        loaded.add(name)
    }

    fun markPackagesLoaded(names: List<String>) {
        loaded.addAll(names)
    }

    /** A package counts as loaded once its name, its file or its service script (as the engine marks it) was marked. */
    fun isPackageLoaded(pkg: Package): Boolean = listOfNotNull(pkg.name, pkg.filename, serviceScriptOf(pkg)).any { isLoaded(it) }

    /** The unpacked service script of a package: a subpackage's is prefixed with its name. */
    fun serviceScriptOf(pkg: Package): String =
        if (pkg.root.isNullOrEmpty() || pkg.root == "/") AbsJSEngine.SERVICE_SCRIPT else "${pkg.name}_${AbsJSEngine.SERVICE_SCRIPT}"

    /**
     * True for an empty package list, because all holds vacuously.
     */
    fun isSubPackagesLoaded(): Boolean = packages.all { isPackageLoaded(it) }

    /**
     * More than one package means a main package plus at least one subpackage.
     */
    fun hasSubPackages(): Boolean = packages.size > 1

    fun getPackageByName(name: String): Package? = packages.firstOrNull { it.name == name }

    /** The subpackage whose root holds the path, e.g. "sub/pages/a" lies in root "sub". */
    fun getPackageByPath(path: String): Package? {
        // Leading slashes go from the path and slashes on both ends go from the root, so
        // "/sub/pages/a" matches root "/sub/".
        val relative = path.trimStart('/')
        return packages.firstOrNull {
            val root = it.root?.trim('/')
            // The "root/" prefix keeps "subx/a" from matching root "sub". A root of "/" trims to
            // empty and never matches, so the main package is never returned here.
            !root.isNullOrEmpty() && (relative == root || relative.startsWith("$root/"))
        }
    }

    /** The package with no root of its own. */
    fun getMainPackage(): Package? = packages.firstOrNull { it.root.isNullOrEmpty() || it.root == "/" }
}
