/*
 * Shows GroupMessageSendFragment as a dialog in a Robolectric activity. The tests check the order
 * of its quick replies, what its buttons report, and how it counts chosen replies in the
 * "group_class_quick_reply" shared preferences. Every callback appends a tagged string to calls,
 * so a test can assert the exact order of callbacks. The main looper is drained after show and
 * after each click, because the fragment's work is posted there.
 */
package com.baijiayun.groupclassui.chat

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.baijiayun.groupclassui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupMessageSendFragmentTest {

    private val calls = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Use count per reply text. A test writes counts here before show so the fragment can order
     * its chips by them.
     */
    private val prefs = activity.getSharedPreferences("group_class_quick_reply", Context.MODE_PRIVATE)

    /**
     * The list and the callback are set first, then show runs and the looper is drained, so the
     * dialog's view exists once this returns.
     */
    private fun show(replies: List<String>?): GroupMessageSendFragment {
        val fragment = GroupMessageSendFragment()
        fragment.setQuickReplyList(replies)
        fragment.setMessageCallBack(object : GroupMessageSendFragment.MessageSendCallBack {
            override fun onSendMessage(message: String) { calls += "send:$message" }
            override fun onSendPicture() { calls += "picture" }
            override fun onSendEmoji() { calls += "emoji" }
            override fun onMessageEdited(message: String) { calls += "edited:$message" }
        })
        fragment.show(activity.supportFragmentManager, "send")
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    /**
     * Chips are the container's children in display order; every child is taken as a TextView.
     */
    private fun GroupMessageSendFragment.chips(): List<TextView> {
        val container = requireView().findViewById<LinearLayout>(R.id.bjy_group_dialog_quick_reply_container)
        return (0 until container.childCount).map { container.getChildAt(it) as TextView }
    }

    @Test
    fun quickRepliesComeMostUsedFirstAndAChosenOneIsSentAndCounted() {
        // OK has 3 uses and Gone has 9, but Gone is not in the list, so only OK and Hello show, OK
        // first. Hello has no count, so it comes after.
        prefs.edit().putInt("OK", 3).putInt("Gone", 9).commit()
        val fragment = show(listOf("Hello", "OK"))
        assertEquals(listOf("OK", "Hello"), fragment.chips().map { it.text.toString() })

        // Index 1 is Hello; clicking it fills the input instead of sending.
        fragment.chips()[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val input = fragment.requireView().findViewById<EditText>(R.id.bjy_group_chat_editText)
        assertEquals("Hello", input.text.toString())

        fragment.requireView().findViewById<View>(R.id.bjy_group_text_send_iv).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Sending reports the text and then an empty edit, so the input is cleared. Afterwards the
        // stored counts are exactly the listed replies: OK stays 3, Hello rises from 0 to 1, and
        // Gone is dropped.
        assertEquals(listOf("send:Hello", "edited:"), calls)
        assertEquals(mapOf("OK" to 3, "Hello" to 1), prefs.all)
    }

    @Test
    fun withoutRepliesOrTextTheButtonsSendAPictureAndOpenEmoji() {
        val fragment = show(null)
        // A null list hides the quick-reply scroll view.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.bjy_group_dialog_quick_reply_sclv).visibility)
        // With an empty input, the send button asks for a picture and dismisses the fragment, so
        // it is no longer added.
        fragment.requireView().findViewById<View>(R.id.bjy_group_text_send_iv).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fragment.isAdded)

        val second = show(listOf("Hi"))
        second.requireView().findViewById<View>(R.id.bjy_group_dialog_message_emoji).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Both the picture and the emoji button are followed by an empty edit report.
        assertEquals(listOf("picture", "edited:", "emoji", "edited:"), calls)
    }
}
