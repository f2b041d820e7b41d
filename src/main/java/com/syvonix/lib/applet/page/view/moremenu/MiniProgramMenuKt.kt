/*
 * Holds a lazily created, mutable map of callbacks keyed by string.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Bitmap

val miniProgramTypeMenuDataCallbacks: MutableMap<String, (String, String, String, String, Bitmap?) -> Unit>
        by lazy { mutableMapOf() }
