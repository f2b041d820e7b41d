/*
 * Keeps, for the main process, one FinAppProcess record per appId in insertion order, plus the
 * appId last activated. Applet processes add, update, rename and remove their records through the
 * synchronized methods, which share the one map, so every read and write takes the object's lock.
 * allocateProcessName reads the same map to pick which home activity, and so which process, a new
 * applet starts in, and findAppTask looks up the task whose base is that activity. A record's
 * activityName is its slot: registering a new appId in a taken slot drops the record that held it.
 */
package com.syvonix.lib.applet.ipc

import android.app.ActivityManager
import android.app.Application
import android.content.Context

/**
 * The main process's record of the applet processes that are running, keyed by appId. Applet
 * processes register over AIDL; the router allocates the activity (and so the process) that a
 * new applet starts in: `FinAppHomeActivity$AppHome0..4` in the processes `:FinApp0..4`, or
 * `$MainHome0..4` in the host's process for single-process applets.
 */
object ProcessRegistry {

    private const val HOME_ACTIVITY = "com.syvonix.lib.applet.main.FinAppHomeActivity"
    private const val SLOTS = 5

    private val processes = LinkedHashMap<String, FinAppProcess>()
    private var currentAppId: String? = null

    @JvmStatic
    val instance get() = this

    fun init(application: Application) = clear()

    @Synchronized
    fun registerProcess(process: FinAppProcess) {
        // One process per activity slot: a new applet in a reused slot replaces the old record.
        processes.values.removeAll { it.activityName == process.activityName && it.appId != process.appId }
        processes[process.appId] = process
    }

    fun register(process: FinAppProcess) = registerProcess(process)

    fun update(process: FinAppProcess) = registerProcess(process)

    @Synchronized
    fun unregister(process: FinAppProcess) {
        // Only the process that owns the record removes it: a late unregister from an earlier
        // process of the same appId, with another processId, leaves the newer record in place.
        if (processes[process.appId]?.processId == process.processId) removeProcess(process.appId)
    }

    @Synchronized
    fun removeProcess(appId: String) {
        processes.remove(appId)
        if (currentAppId == appId) currentAppId = null
    }

    @Synchronized
    fun activate(appId: String) {
        currentAppId = appId
    }

    @Synchronized
    fun rename(codeId: String, appletId: String) {
        // Moves the record from the codeId key to appletId; with no record under codeId nothing
        // changes, and a record already under appletId is overwritten.
        val process = processes.remove(codeId) ?: return
        // The properties set after copy are taken from the old record one by one, alongside the
        // new appId.
        processes[appletId] = process.copy(appId = appletId).also {
            it.fromAppId = process.fromAppId
            it.isRunningBackgroundTasks = process.isRunningBackgroundTasks
            it.launchTime = process.launchTime
        }
        if (currentAppId == codeId) currentAppId = appletId
    }

    @Synchronized
    fun findProcess(appId: String?): FinAppProcess? = processes[appId]

    fun find(appId: String?) = findProcess(appId)

    fun findByAppId(appId: String?) = findProcess(appId)

    fun getProcessByAppId(appId: String?) = findProcess(appId)

    @Synchronized
    fun findProcessByName(activityName: String): FinAppProcess? =
        processes.values.firstOrNull { it.activityName == activityName }

    @Synchronized
    fun allProcesses(): List<FinAppProcess> = processes.values.toList()

    @Synchronized
    fun currentAppId(): String? = currentAppId

    @Synchronized
    fun clear() {
        processes.clear()
        currentAppId = null
    }

    /**
     * The first free slot of the kind asked for; when all five are taken, the slot of the process
     * that matters least (see [FinAppProcess.ProcessPriorityComparator]) is handed out again.
     */
    @Synchronized
    fun allocateProcessName(context: Context, isSingleProcess: Boolean, fromAppId: String?): String {
        val prefix = HOME_ACTIVITY + if (isSingleProcess) "\$MainHome" else "\$AppHome"
        val names = (0 until SLOTS).map { "$prefix$it" }
        // Free slot first: with $AppHome0 and $AppHome2 taken, $AppHome1 is returned.
        names.firstOrNull { name -> processes.values.none { it.activityName == name } }?.let { return it }
        val comparator = FinAppProcess.ProcessPriorityComparator(listOfNotNull(fromAppId))
        // All five taken: the comparator is given fromAppId, and the record sorted last gives up
        // its slot.
        return processes.values.filter { it.activityName in names }.sortedWith(comparator).last().activityName
    }

    fun findAppTask(context: Context, activityName: String): ActivityManager.AppTask? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.appTasks.firstOrNull {
            val info = it.taskInfo
            info.baseActivity?.className == activityName || info.baseIntent.component?.className == activityName
        }
    }
}
