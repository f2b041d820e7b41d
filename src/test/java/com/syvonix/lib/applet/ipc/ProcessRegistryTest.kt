/*
 * Checks the registry that hands out applet slots: the names it gives when slots are free, which
 * running process it recycles when all five are full, and how renaming and unregistering change
 * its records. ProcessRegistry is a process-wide singleton, so each test clears it afterwards.
 * Every record comes from process(), which derives the pid and activity name from the slot.
 */
package com.syvonix.lib.applet.ipc

import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The registry of applet processes that the router and the AIDL service keep. */
@RunWith(RobolectricTestRunner::class)
class ProcessRegistryTest {

    private val home = "com.syvonix.lib.applet.main.FinAppHomeActivity"

    /**
     * Builds the record for slot n with pid 100+n and activity home$AppHome<n>; only appId, slot,
     * background and launchTime differ between the records in these tests.
     */
    private fun process(appId: String, slot: Int, launchTime: Long = 0L, background: Boolean = false) =
        FinAppProcess(100 + slot, slot, "$home\$AppHome$slot", null, appId, "release", "1", "md5", "store", "1",
            false, false, null, background, launchTime)

    @After
    fun clear() = ProcessRegistry.clear()

    @Test
    fun allocatesFreeSlotsThenRecyclesTheLeastImportantProcess() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("$home\$AppHome0", ProcessRegistry.allocateProcessName(context, false, null))
        assertEquals("$home\$MainHome0", ProcessRegistry.allocateProcessName(context, true, null))
        // a0 runs background tasks, a1 opened the new applet, a2 is the most recent launch.
        listOf(process("a0", 0, 10, background = true), process("a1", 1, 20), process("a2", 2, 90),
            process("a3", 3, 40), process("a4", 4, 50)).forEach { ProcessRegistry.register(it) }
        // The oldest launch among the others goes first: a1, unless it opened the new applet.
        assertEquals("$home\$AppHome1", ProcessRegistry.allocateProcessName(context, false, "a3"))
        // allocateProcessName registers nothing, so the registry is still full here. With a1 as
        // the opener it is passed over, a0 is skipped for its background work, and the oldest
        // launch left is a3 at 40, ahead of a4 at 50 and a2 at 90.
        assertEquals("$home\$AppHome3", ProcessRegistry.allocateProcessName(context, false, "a1"))
    }

    @Test
    fun renameMovesTheRecordAndTheCurrentApplet() {
        ProcessRegistry.register(process("code1", 0))
        ProcessRegistry.activate("code1")
        ProcessRegistry.rename("code1", "app1")
        assertNull(ProcessRegistry.find("code1"))
        assertEquals("app1", ProcessRegistry.currentAppId())
        assertEquals(100, ProcessRegistry.findByAppId("app1")?.processId)
        // Only the registered process itself may unregister its appId.
        ProcessRegistry.unregister(process("app1", 3))
        // The registered record has pid 100 and slot 0, so a record for the same appId with pid
        // 103 and slot 3 leaves it in place.
        assertEquals("app1", ProcessRegistry.instance.getProcessByAppId("app1")?.appId)
        ProcessRegistry.unregister(ProcessRegistry.findProcess("app1")!!)
        assertNull(ProcessRegistry.currentAppId())
    }
}
