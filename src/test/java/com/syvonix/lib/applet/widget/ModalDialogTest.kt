/*
 * Checks the modal dialog on a FragmentActivity. The confirm callback gets the content and whether
 * it was an input. Confirming dismisses the dialog and clears title, cancel button and input, so
 * the next show starts blank. resetButtons removes a cancel button set earlier.
 */
package com.syvonix.lib.applet.widget

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModalDialogTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Finds a view by id as a TextView; the !! fails the test at once if the layout lacks that id.
     */
    private fun ModalDialog.button(id: Int) = findViewById<TextView>(id)!!

    @Test
    fun confirmHandsOnTheTypedTextAndTheNextShowStartsBlank() {
        val modal = ModalDialog(activity)
        val answers = mutableListOf<String>()
        modal.setTitleText("Name")
        // true makes the content an input prefilled with the text, so confirming hands that text
        // on with isInput true.
        modal.setContent("Ann", true, "your name")
        modal.setLeftButton("Cancel") { answers += "cancel" }
        modal.setRightButton("OK") { content, isInput -> answers += "$content $isInput" }
        modal.show()
        modal.button(R.id.dlg_right_btn).performClick()
        // Runs whatever the click queued on the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("Ann true"), answers)
        assertFalse(modal.isShowing)
        // After confirming, title and cancel button are hidden and the input is gone, the state a
        // new show starts from.
        assertEquals(View.GONE, modal.button(R.id.dlg_title).visibility)
        assertEquals(View.GONE, modal.button(R.id.dlg_left_btn).visibility)
        assertFalse(modal.isInputVisible)
    }

    @Test
    fun withoutCancelOnlyConfirmShowsAndAMessageIsNoInput() {
        val modal = ModalDialog(activity)
        val answers = mutableListOf<String>()
        modal.setContent("Saved", false, null)
        modal.setLeftButton("Cancel") { answers += "cancel" }
        // resetButtons drops the cancel button set just before, so only the confirm button shows.
        modal.resetButtons()
        modal.setRightButton("OK") { content, isInput -> answers += "$content $isInput" }
        modal.show()

        assertEquals(View.GONE, modal.button(R.id.dlg_left_btn).visibility)
        assertEquals("Saved", modal.button(R.id.dlg_msg).text.toString())
        modal.button(R.id.dlg_right_btn).performClick()
        // A message is not an input, so the callback gets an empty content and false, hence the
        // leading space.
        assertEquals(listOf(" false"), answers)
    }
}
