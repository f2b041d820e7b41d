/*
 * Describes an applet running in its own process, with its IPC identifiers, applet metadata and
 * changeable management state, and carries it between processes as a Parcelable. The secondary
 * constructor and writeToParcel use one fixed field order, so they must change together.
 * ProcessPriorityComparator puts processes that run background tasks or appear in a given appId
 * list first, and the newest launch first within each group. The companion also tells whether a
 * process name marks an applet process.
 */
package com.syvonix.lib.applet.ipc

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.syvonix.lib.applet.utils.ProcessUtils

data class FinAppProcess @JvmOverloads constructor(
    // ipc信息
    val processId: Int,
    val taskId: Int,
    val activityName: String,
    val codeId: String?,

    // 托管小程序信息
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val finStoreName: String,
    val frameworkVersion: String,
    val isSingleTask: Boolean,
    val isSingleProcess: Boolean,

    // 管理信息
    var fromAppId: String?,
    var isRunningBackgroundTasks: Boolean,
    var launchTime: Long
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them; the !! reads expect those
     * strings to have been written non-null, while codeId and fromAppId may be null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(processId)
        parcel.writeInt(taskId)
        parcel.writeString(activityName)
        parcel.writeString(codeId)
        parcel.writeString(appId)
        parcel.writeString(appType)
        parcel.writeString(appVersion)
        parcel.writeString(appMd5)
        parcel.writeString(finStoreName)
        parcel.writeString(frameworkVersion)
        // Booleans travel as one byte, 1 or 0, and are read back as true when nonzero.
        parcel.writeByte(if (isSingleTask) 1 else 0)
        parcel.writeByte(if (isSingleProcess) 1 else 0)
        parcel.writeString(fromAppId)
        parcel.writeByte(if (isRunningBackgroundTasks) 1 else 0)
        parcel.writeLong(launchTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ProcessPriorityComparator(
        private val fromAppIds: List<String>
    ) : Comparator<FinAppProcess> {
        override fun compare(process1: FinAppProcess, process2: FinAppProcess): Int {
            if (process1 == process2) {
                return 0
            }

            // A process has priority if it runs background tasks or its appId is in fromAppIds.
            val firstPriority = process1.isRunningBackgroundTasks || fromAppIds.contains(process1.appId)
            val secondPriority = process2.isRunningBackgroundTasks || fromAppIds.contains(process2.appId)

            return when {
                firstPriority && !secondPriority -> -1
                // This equals !firstPriority && secondPriority, so process2 sorts first; with
                // equal priority, launch times 1000 and 2000 give 1000, which puts the newer
                // process2 first.
                !(firstPriority || !secondPriority) -> 1
                else -> (process2.launchTime - process1.launchTime).toInt()
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<FinAppProcess> {

        fun isFinAppProcess(context: Context): Boolean {
            val processName = ProcessUtils.getCurrentProcessName(context)
            return isFinAppProcessName(processName)
        }

        fun isFinAppProcessName(processName: String?): Boolean {
            if (processName == null) return false
            // The marker may sit anywhere, so "app:FinApp1" gives true.
            return processName.contains(":FinApp")
        }

        override fun createFromParcel(parcel: Parcel): FinAppProcess {
            return FinAppProcess(parcel)
        }

        override fun newArray(size: Int): Array<FinAppProcess?> {
            return arrayOfNulls(size)
        }
    }
}
