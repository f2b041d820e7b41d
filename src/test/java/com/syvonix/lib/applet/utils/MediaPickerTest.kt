/*
 * Checks which system picker intent each MediaPicker call starts and that its callbacks report
 * whether the start worked. Robolectric records every started activity on the shadow activity, so
 * the test reads back the request codes, actions, types and extras.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPickerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()

    @Test
    fun startsTheSystemPickerForTheAskedMedia() {
        // Passing true asks for several items, which shows up as EXTRA_ALLOW_MULTIPLE. The request
        // code is passed on unchanged.
        MediaPicker.pickImage(activity, true, 7, { calls += "ok" }, { calls += "error" })
        val image = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, image.requestCode)
        assertEquals(Intent.ACTION_PICK, image.intent.action)
        assertEquals("image/*", image.intent.type)
        assertTrue(image.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // Asking for both kinds switches to ACTION_GET_CONTENT with both types in
        // EXTRA_MIME_TYPES. A null error callback is accepted here.
        MediaPicker.pickImageOrVideo(activity, false, 8, { calls += "ok" }, null)
        val both = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, both.action)
        assertArrayEquals(arrayOf("image/*", "video/*"), both.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertEquals(listOf("ok", "ok"), calls)
    }

    @Test
    fun reportsAnErrorWhenNoPickerCanStart() {
        // With activity checking on, Robolectric refuses any start that no installed activity
        // resolves, so only the error callback runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        MediaPicker.pickVideo(activity, false, 9, { calls += "ok" }, { calls += "error" })
        assertEquals(listOf("error"), calls)
    }
}
