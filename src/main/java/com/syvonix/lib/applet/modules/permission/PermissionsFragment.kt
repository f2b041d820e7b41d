/*
 * Headless platform fragment that receives permission results for an activity and passes them,
 * along with its create and destroy events, to the current PermissionRequest.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import com.syvonix.lib.applet.modules.permission.request.PermissionRequest

class PermissionsFragment : Fragment() {

    private var request: PermissionRequest? = null

    /**
     * A later request replaces the earlier one, and attachTo runs before the field is set.
     */
    private fun setPermissionRequest(request: PermissionRequest) {
        request.attachTo(this)
        this.request = request
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        request?.onFragmentCreated()
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.onFragmentDestroy()
        request = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        request?.onPermissionResult(requestCode, permissions, grantResults)
    }

    companion object {
        const val TAG = "PermissionsFragment"

        fun obtain(
            activity: Activity,
            request: PermissionRequest
        ): PermissionsFragment {
            val fm = activity.fragmentManager
            // One fragment per activity is reused by its tag. commitAllowingStateLoss avoids an
            // exception when state is already saved, and because the commit is not immediate, a
            // new fragment has its request before onCreate runs.
            val fragment = fm.findFragmentByTag(TAG) as PermissionsFragment?
                ?: PermissionsFragment().also {
                    fm.beginTransaction().add(it, TAG).commitAllowingStateLoss()
                }
            fragment.setPermissionRequest(request)
            return fragment
        }
    }
}
