/*
 * Picks a sub-package loader by class name, keeps a per-package retry count and checks that a
 * downloaded sub-package zip holds every page it declares. Subclasses supply the asynchronous
 * fetch in getPackageFile and may turn on retries through retryIfError. The retry map is keyed by
 * getPackageTag, so the record, read and remove calls must see the same md5, url or filename for
 * one package to share a count.
 */
package com.syvonix.lib.applet.modules.offline_package

import android.app.Activity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logOfflinePackage
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AppContextHolder
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/**
 *  分包factory，根据分包加载方式，考虑不同的实现方式
 *
 */
abstract class AbsOfflinePackageFactory {
    companion object {
        /**
         * 单个分包的最大重试次数
         */
        const val RETRY_COUNT_MAX = 3

        /**
         * Builds a factory by reflection from a class name, so the class needs a public
         * no-argument constructor. Any failure returns null instead of throwing, including a class
         * that is not a subclass of this factory.
         */
        @JvmStatic
        internal fun generateInstance(className: String): AbsOfflinePackageFactory? {
            return try {
                Class.forName(className).newInstance() as AbsOfflinePackageFactory
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    private val packageRetryCountMap = ConcurrentHashMap<String, Int>()

    /**
     * The first non-null of md5, url and filename is picked before the emptiness check, so an
     * empty md5 gives null without trying the url. A package with a null tag is never counted and
     * always reads zero retries.
     */
    private fun getPackageTag(pack: Package): String? {
        val tag = pack.fileMd5 ?: pack.fileUrl ?: pack.filename
        return if (tag.isNullOrEmpty()) {
            null
        } else {
            tag
        }
    }

    internal fun getPackageRetryCount(pack: Package): Int {
        val tag = getPackageTag(pack)
        return if (tag == null) {
            0
        } else {
            packageRetryCountMap[tag] ?: 0
        }
    }

    internal fun recordPackageRetryCount(pack: Package) {
        val tag = getPackageTag(pack)
        if (tag != null) {
            val count = packageRetryCountMap[tag] ?: 0
            packageRetryCountMap[tag] = count + 1
        }
    }

    internal fun removePackageRetryCount(pack: Package) {
        val tag = getPackageTag(pack)
        if (tag != null) {
            packageRetryCountMap.remove(tag)
        }
    }

    /**
     * 带Callback返回结果的异步获取分包文件
     */
    abstract fun getPackageFile(
        activity: Activity,
        appInfo: FinAppInfo,
        pack: Package,
        callback: FinCallback<File>
    )

    internal fun verifyPackageFile(p: Package, file: File): OfflinePackageVerifyResult {
        return try {
            val zipFile = ZipFile(file)
            var failedFile = ""
            // all stops at the first failing page, so failedFile names only that one. A null page
            // never matches the plugin prefix and is looked up as null.html.
            if (p.pages?.all {
                    (it?.startsWith("plugin://") == true || zipFile.getEntry("$it.html") != null).also { included ->
                        if (!included) failedFile = "$it"
                    }
                } == false) {
                logOfflinePackage("分包${p.filename}中未包含${failedFile}.html，验证失败")
                FLog.i(
                    "OfflinePackageFactory",
                    "Specified file not included in the subpackage,verification failed"
                )
                return OfflinePackageVerifyResult(
                    false,
                    13033,
                    AppContextHolder.getAppContext()?.getString(R.string.fin_applet_error_code_subpackage_verify_html_failed) ?: "Specified file not included in the subpackage,verification failed"
                )
            }
            OfflinePackageVerifyResult(true, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            logOfflinePackage("分包验证过程异常：${e.localizedMessage}")
            FLog.i(
                "OfflinePackageFactory",
                "Specified file not included in the subpackage,verification failed"
            )
            return OfflinePackageVerifyResult(
                false,
                13034,
                AppContextHolder.getAppContext()?.getString(R.string.fin_applet_error_code_subpackage_verify_html_failed) ?: "Specified file not included in the subpackage,verification failed"
            )
        }
    }

    /**
     * 如果当前下载过程异常，是否重试
     */
    open fun retryIfError() = false
}
