/*
 * Extracts zip archives into a destination directory, either on the caller's thread through unzip
 * or in the background through unzipAsync. Background requests are merged by the string from
 * UnZipTask.toString: the first request for a key starts a run, and later ones are appended to
 * that key's list in taskMap. When the run ends, notifySuccess or notifyFailure removes the key
 * under lock and calls every queued callback. A request arriving after that removal starts a fresh
 * run. Synchronous runs never touch taskMap and never call callbacks.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.external.zip.ZipFile
import net.lingala.zip4j.exception.ZipException
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry

/**
 * A key is present only while a background run for it is in flight; its list holds every request
 * waiting on that run, the first one included.
 */
private val taskMap by lazy {
    ConcurrentHashMap<String, CopyOnWriteArrayList<UnZipTask>>()
}

/**
 * Guards the check-and-add in enqueue and the take-and-remove in notify, so each request either
 * joins a run before its callbacks are collected or starts a new run.
 */
private val lock = Any()

/**
 * Resolves the entry under targetPath and rejects any name whose canonical path leaves it, e.g.
 * "../x"; adding the separator also rejects a sibling such as /data/outside for /data/out, and the
 * target directory itself.
 */
@Throws(IOException::class)
fun safeEntryFile(targetPath: File, zipEntry: ZipEntry): File {
    val name = zipEntry.name
    val file = File(targetPath, name)
    if (!file.canonicalPath.startsWith(targetPath.canonicalPath + File.separator)) {
        throw ZipException("Illegal name: ".plus(name))
    }
    return file
}

fun unzip(
    path: String?,
    dstPath: String?,
    password: String?,
    entryPaths: Map<String, String>?,
    entryNames: List<String>?
): Boolean {
    // Runs with isAsync false, so the result comes only from the return value and no callback is
    // invoked.
    val task = UnZipTask(path, dstPath, password, entryPaths, entryNames)
    FLog.d("UnzipUtils", "unzip, execute task $task")
    return task.run(false)
}

fun unzipAsync(
    path: String?,
    dstPath: String?,
    password: String? = null,
    entryPaths: Map<String, String>? = null,
    entryNames: List<String>? = null,
    callback: IoCallback? = null
) {
    // The outcome reaches the caller only through callback, which may be null.
    UnZipTask(path, dstPath, password, entryPaths, entryNames, callback).enqueue()
}

// Tasks with the same key share one run; later ones only wait for its callbacks.
private fun UnZipTask.enqueue() {
    // toString leaves out entryPaths, entryNames and callback, so requests differing only in those
    // share one run.
    val key = toString()
    val isRunning = synchronized(lock) {
        var tasks = taskMap[key]
        if (tasks == null) {
            tasks = CopyOnWriteArrayList()
            taskMap[key] = tasks
            FLog.d("UnzipUtils", "unzip, a new task $key, tasks:${taskMap.size}")
        } else {
            FLog.d("UnzipUtils", "unzip, a same task $key, tasks:${taskMap.size}")
        }
        // A non-empty list means an earlier request already started the run; only the request that
        // finds it empty starts one.
        val running = tasks.isNotEmpty()
        tasks.add(this)
        running
    }
    if (!isRunning) {
        Any().doAsync {
            this@enqueue.run(true)
        }
    }
}

private class UnZipTask(
    private val path: String?,
    private val dstPath: String?,
    private val password: String? = null,
    private val entryPaths: Map<String, String>? = null,
    private val entryNames: List<String>? = null,
    private val callback: IoCallback? = null
) {

    /**
     * Set by run; notifications do nothing when false, which keeps synchronous runs out of
     * taskMap.
     */
    private var async = false

    private fun notifySuccess() {
        if (!async) {
            return
        }
        val key = toString()
        val tasks = synchronized(lock) {
            // The list is copied and removed inside the lock, and the callbacks then run outside
            // it, so a callback may enqueue the same key again and start a new run.
            taskMap[key]?.toList().also {
                taskMap.remove(key)
            }
        }
        tasks?.forEach {
            // Each callback is isolated, so one that throws does not stop the rest.
            try {
                FLog.d("UnzipUtils", "unzip onSuccess $it, tasks:${taskMap.size}")
                it.callback?.onSuccess()
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e("UnzipUtils", "unzip onSuccess callback error:$e, $it, tasks:${taskMap.size}")
            }
        }
    }

    private fun notifyFailure(reason: String?) {
        if (!async) {
            return
        }
        val key = toString()
        val tasks = synchronized(lock) {
            taskMap[key]?.toList().also {
                taskMap.remove(key)
            }
        }
        tasks?.forEach {
            try {
                FLog.d("UnzipUtils", "unzip onFailure $it, tasks:${taskMap.size}")
                it.callback?.onFailure(reason)
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e("UnzipUtils", "unzip onFailure callback error:$e, $it, tasks:${taskMap.size}")
            }
        }
    }

    fun run(isAsync: Boolean): Boolean {
        this.async = isAsync

        // Each failed precondition reports failure to any waiting callbacks before returning
        // false.
        if (path.isNullOrBlank()) {
            val err = "unzip file path is $path"
            FLog.e("UnzipUtils", "$err, $this")
            notifyFailure(err)
            return false
        }
        if (dstPath.isNullOrBlank()) {
            val err = "unzip dst path is $dstPath"
            FLog.e("UnzipUtils", "$err, $this")
            notifyFailure(err)
            return false
        }
        if (!File(path).exists()) {
            val err = "unzip file does not exist"
            FLog.e("UnzipUtils", "$err, $this")
            notifyFailure(err)
            return false
        }

        if (isAsync) {
            FLog.d("UnzipUtils", "unzip start, $this, tasks:${taskMap.size}")
        } else {
            FLog.d("UnzipUtils", "unzip start, $this")
        }
        // Running on the main thread is only logged; the extraction still proceeds.
        if (isMainThread()) {
            if (isAsync) {
                FLog.e("UnzipUtils", "unzip should not in main thread!!! $this, tasks:${taskMap.size}")
            } else {
                FLog.e("UnzipUtils", "unzip should not in main thread!!! $this")
            }
        }
        try {
            val begin = System.currentTimeMillis()
            val zipFile = ZipFile(path)
            // The password is applied only when the archive reports encryption and one was given.
            if (zipFile.isEncrypted && password != null) {
                if (isAsync) {
                    FLog.d("UnzipUtils", "unzip is encrypted, $this, tasks:${taskMap.size}")
                } else {
                    FLog.d("UnzipUtils", "unzip is encrypted, $this")
                }
                zipFile.setPassword(password.toCharArray())
            } else {
                if (isAsync) {
                    FLog.d("UnzipUtils", "unzip not encrypted, $this, tasks:${taskMap.size}")
                } else {
                    FLog.d("UnzipUtils", "unzip not encrypted, $this")
                }
            }

            var subfieldPaths: ArrayList<String>? = null
            // Each entryPaths key found in the archive is extracted on its own with its mapped
            // value and recorded in subfieldPaths; keys missing from the archive are skipped.
            this.entryPaths?.forEach {
                val fileHeader = zipFile.getFileHeader(it.key)
                if (fileHeader != null) {
                    (subfieldPaths ?: arrayListOf<String>().also { paths ->
                        subfieldPaths = paths
                    }).add(fileHeader.fileName)
                    zipFile.extractFile(it.key, dstPath, it.value, entryNames)
                }
            }
            // Receives the names already extracted above, or null when there were none, together
            // with entryNames.
            zipFile.extractAll(dstPath, subfieldPaths, entryNames)
            val cost = System.currentTimeMillis() - begin
            if (isAsync) {
                FLog.d("UnzipUtils", "unzip cost time:$cost, $this, tasks:${taskMap.size}")
            } else {
                FLog.d("UnzipUtils", "unzip cost time:$cost, $this")
            }
            notifySuccess()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            if (isAsync) {
                FLog.e("UnzipUtils", "unzip error:${e.localizedMessage} $this, tasks:${taskMap.size}")
            } else {
                FLog.e("UnzipUtils", "unzip error:${e.localizedMessage} $this")
            }
            notifyFailure(e.localizedMessage)
        }
        return false
    }

    // The callback is left out of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UnZipTask

        if (path != other.path) return false
        if (dstPath != other.dstPath) return false
        if (password != other.password) return false
        if (entryPaths != other.entryPaths) return false
        if (entryNames != other.entryNames) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path?.hashCode() ?: 0
        result = 31 * result + (dstPath?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (entryPaths?.hashCode() ?: 0)
        result = 31 * result + (entryNames?.hashCode() ?: 0)
        result = 31 * result + (callback?.hashCode() ?: 0)
        return result
    }

    /**
     * Serves as the merge key in enqueue and notify, so changing this format changes which
     * requests share a run.
     */
    override fun toString(): String {
        return "UnZipTask(path=$path, dstPath=$dstPath, psd=$password)"
    }
}
