/*
 * Exercises the permission helpers on Activity: the askForPermissions builder, the
 * checkPermissions overloads and isPermissionGranted. A request works through a
 * PermissionsFragment added under PermissionsFragment.TAG. Once the main looper idles, the
 * fragment asks the system, which Robolectric records as an activity started for a result. The
 * tests then give the system's answer by calling onRequestPermissionsResult on that fragment
 * directly.
 */
package com.syvonix.lib.applet.modules.permission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    /**
     * A new activity for each test, so no fragment or grant carries over between tests.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()

    private fun fragment() = activity.fragmentManager.findFragmentByTag(PermissionsFragment.TAG)

    /** The permissions that the fragment last asked the system for, or null. */
    private fun asked() = shadowOf(activity).nextStartedActivityForResult
        ?.intent?.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")

    @Test
    fun asksTheSystemAndReportsWhatWasDenied() {
        // Callbacks are chained first, and nothing happens until go().
        activity.askForPermissions(CAMERA, RECORD_AUDIO)
            .onGranted { calls += "granted" }
            .onDenied { calls += it.joinToString() }
            .onComplete { calls += "complete" }
            .go()
        // The fragment is added and the request made only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val asked = asked()!!
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), asked)
        // One grant and one denial: onDenied gets only RECORD_AUDIO, onGranted does not run
        // because not all were granted, and onComplete runs last.
        fragment().onRequestPermissionsResult(42, asked, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf(RECORD_AUDIO, "complete"), calls)
    }

    @Test
    fun grantedPermissionsAreNotAskedAgain() {
        shadowOf(activity.application).grantPermissions(CAMERA)
        // CAMERA is already granted, so the callback runs and the system is never asked.
        activity.checkPermissions(arrayOf(CAMERA), granted = { calls += "granted" })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("granted"), calls)
        assertEquals(true, activity.isPermissionGranted(CAMERA))
        // isPermissionGranted is true only when every named permission is granted.
        assertEquals(false, activity.isPermissionGranted(CAMERA, RECORD_AUDIO))
        assertEquals(null, asked())
    }

    @Test
    fun rationaleDecidesWhetherTheRequestGoesOn() {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        var proceed: (() -> Unit)? = null
        // When a rationale should be shown, the third callback gets the permissions and a function
        // to go on; nothing is asked until that function is called.
        activity.checkPermissions(arrayOf(CAMERA), { calls += "granted" }, { _, perms, go -> calls += perms.joinToString(); proceed = go })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(CAMERA), calls)
        assertEquals(null, asked())
        proceed!!()
        assertArrayEquals(arrayOf(CAMERA), asked())
    }

    @Test
    fun webViewsHearWhetherTheSystemStillAsks() {
        // After a denial with no rationale the request reports never-ask; with the rationale flag
        // set, the same denial reports denied; the onRefused overload reports refused.
        activity.checkPermissions(CAMERA, onGranted = {}, onDenied = { calls += "denied" }, onNeverAsk = { calls += "never" })
        shadowOf(Looper.getMainLooper()).idle()
        fragment().onRequestPermissionsResult(42, asked()!!, intArrayOf(PERMISSION_DENIED))
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        activity.checkPermissions(CAMERA, onGranted = {}, onDenied = { calls += "denied" }, onNeverAsk = { calls += "never" })
        shadowOf(Looper.getMainLooper()).idle()
        fragment().onRequestPermissionsResult(42, asked()!!, intArrayOf(PERMISSION_DENIED))
        activity.checkPermissions(arrayOf(CAMERA), onGranted = {}, onCancel = {}, onRefused = { calls += "refused" })
        shadowOf(Looper.getMainLooper()).idle()
        fragment().onRequestPermissionsResult(42, asked()!!, intArrayOf(PERMISSION_DENIED))
        assertEquals(listOf("never", "denied", "refused"), calls)
    }

    @Test
    fun aRequestWithNoCallbackIsDroppedBeforeTheScreenResumes() {
        // With no callbacks given, no request reaches the system.
        activity.checkPermissions(arrayOf(CAMERA))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, asked())
    }

    @Test(expected = IllegalStateException::class)
    fun aRequestRunsOnce() {
        // A request may run only once; the second go() throws IllegalStateException.
        val request = activity.askForPermissions(CAMERA)
        request.go()
        request.go()
    }
}
