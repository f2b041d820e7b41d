/* Stand-in for the vendored bottom-sheet library (see BottomSheet): its listener. */
package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem, `object`: Any?)

    fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int)
}
