/*
 * Every level method goes through log: the console logger first when enableXLogConsole is set,
 * then the delegate, then the day's file when enableLog and logLevel allow. init installs the
 * logger and a config whose path defaults to filesDir/xlog. Both init and updateLogConfig delete
 * files older than logMaxAliveSec before passing the config on. Appends and exports lock on the
 * FLog object.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.modules.log_delegate.LogDelegateManager
import com.syvonix.xlog.XLogLevel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The SDK's log. Every line goes to the console logger (an [IFLog], [FLogImpl] by default) while
 * enableXLogConsole is on, whatever enableLog says, and to the host's log delegate when the config
 * names one (see LogDelegateManager). With enableLog on, lines at or above logLevel
 * are also appended to one file a day, yyyyMMdd.log, in the log directory, which
 * [exportLogFile] copies out.
 */
object FLog {
    private var fLog: IFLog = FLogImpl()
    private var config = FLogConfig()

    @JvmStatic
    val isEnableLog: Boolean
        get() = config.enableLog

    @JvmStatic
    val logLevel: XLogLevel
        get() = config.logLevel

    @JvmStatic
    fun init(context: Context, fLog: IFLog?, fLogConfig: FLogConfig): Boolean {
        this.fLog = fLog ?: FLogImpl()
        // The caller's config object is filled in and kept, not copied, so later changes to it
        // reach FLog.
        if (fLogConfig.logPath == null) {
            fLogConfig.logPath = File(context.filesDir, "xlog").absolutePath
        }
        config = fLogConfig
        // Runs once the new path is in place, so it clears the right directory.
        removeExpiredFiles()
        return this.fLog.init(context, fLogConfig)
    }

    @JvmStatic
    fun updateLogConfig(
        context: Context,
        enableLog: Boolean,
        enableXLogConsole: Boolean,
        logLevel: XLogLevel,
        logDir: File,
        logMaxAliveSec: Long
    ) {
        // Changes the config in place, which is the same object the logger got from init.
        config.enableLog = enableLog
        config.enableXLogConsole = enableXLogConsole
        config.logLevel = logLevel
        config.logPath = logDir.absolutePath
        config.logMaxAliveSec = logMaxAliveSec
        removeExpiredFiles()
        fLog.updateConfig(context, config)
    }

    /**
     * Copies the log of [date] (of every day when null) into [exportDir]; with an [appId], only
     * the lines that name it. True when a file was written.
     */
    @JvmStatic
    fun exportLogFile(context: Context, appId: String?, date: Date?, exportDir: File): Boolean {
        // With a date, only that day's file matches, by its yyyyMMdd.log name. A directory that is
        // missing or unreadable gives null from listFiles, and so false.
        val name = date?.let { fileName(it) }
        val files = config.logPath?.let { File(it).listFiles() }
            ?.filter { it.isFile && (name == null || it.name == name) } ?: return false
        if (files.isEmpty() || !(exportDir.isDirectory || exportDir.mkdirs())) return false
        // Held on the same lock as the writes in log, so no file is read while a line is being
        // appended. Each file is read whole into memory and overwrites any file of that name in
        // exportDir.
        return synchronized(this) {
            files.forEach { file ->
                val lines = file.readLines().filter { appId == null || it.contains(appId) }
                File(exportDir, file.name).writeText(lines.joinToString("") { "$it\n" })
            }
            true
        }
    }

    @JvmStatic
    fun v(tag: String?, content: String?) = log(XLogLevel.LEVEL_VERBOSE, tag, content, null)

    @JvmStatic
    fun d(tag: String?, content: String?) = log(XLogLevel.LEVEL_DEBUG, tag, content, null)

    @JvmStatic
    fun i(tag: String?, content: String?) = log(XLogLevel.LEVEL_INFO, tag, content, null)

    @JvmStatic
    @JvmOverloads
    fun w(tag: String?, content: String?, tr: Throwable? = null) = log(XLogLevel.LEVEL_WARNING, tag, content, tr)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String?, content: String?, tr: Throwable? = null) = log(XLogLevel.LEVEL_ERROR, tag, content, tr)

    private fun log(level: XLogLevel, tag: String?, content: String?, tr: Throwable?) {
        val text = if (tr == null) content else "$content\n${Log.getStackTraceString(tr)}"
        val t = tag ?: ""
        if (config.enableXLogConsole) {
            when (level) {
                XLogLevel.LEVEL_VERBOSE -> fLog.v(t, text)
                XLogLevel.LEVEL_DEBUG -> fLog.d(t, text)
                XLogLevel.LEVEL_INFO -> fLog.i(t, text)
                XLogLevel.LEVEL_WARNING -> fLog.w(t, text)
                else -> fLog.e(t, text)
            }
        }
        // The delegate gets the level name without its prefix, so LEVEL_WARNING becomes WARNING.
        // This happens whether or not file or console logging is on.
        text?.let { LogDelegateManager.dispatchLog(level.name.removePrefix("LEVEL_"), t, it) }
        val dir = config.logPath
        // The console and the delegate have already run. Only the file write depends on enableLog,
        // logLevel, a path and non-empty text.
        if (!config.enableLog || level < config.logLevel || dir == null || text.isNullOrEmpty()) return
        synchronized(this) {
            try {
                val now = Date()
                File(dir).mkdirs()
                // Each line holds the time, a one-letter level and the tag. For example,
                // LEVEL_ERROR gives name[6] = 'E' and a line like 12:00:00.000 E/tag: text.
                File(dir, fileName(now)).appendText(
                    "${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)} ${level.name[6]}/$t: $text\n"
                )
            } catch (e: Exception) {
                // A failed write goes to logcat only, so logging never throws to the caller.
                Log.e("FLog", "write log failed", e)
            }
        }
    }

    private fun fileName(date: Date) = SimpleDateFormat("yyyyMMdd", Locale.US).format(date) + ".log"

    private fun removeExpiredFiles() {
        // Seconds become milliseconds, so logMaxAliveSec 86400 gives 86,400,000, and zero or less
        // keeps every file. Age is judged by last modified time, and every file in the directory
        // counts, not only .log files.
        val maxAge = config.logMaxAliveSec * 1000
        if (maxAge <= 0) return
        val now = System.currentTimeMillis()
        config.logPath?.let { File(it).listFiles() }?.filter { now - it.lastModified() > maxAge }?.forEach { it.delete() }
    }
}
