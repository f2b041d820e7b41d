/*
 * Drives LotteryFragment for a LiveRoom whose current user is Ann. The fragment is hosted in a
 * bare activity whose RouterViewModel holds the room. open builds a result model with the given
 * winners, commits the fragment at once, and returns it with the router so a test can watch
 * actionDismissLottery. A user outside hitList gets a sorry tip and then the winner list. A winner
 * gets a name, phone and address form, whose submission lands in
 * room.toolBoxVM.sentLotteryResults. The submit button's image shows the step: result, submit or
 * finish.
 */
package com.baijiayun.liveuibase.toolbox.lottery

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.baijiayun.livebase.models.LPUserModel
import com.baijiayun.livecore.context.LiveRoom
import com.baijiayun.livecore.models.LPLotteryResultModel
import com.baijiayun.liveuibase.R
import com.baijiayun.liveuibase.base.RouterViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LotteryFragmentTest {

    /**
     * Ann is a winner when hitList holds a separate LPUserModel with her name and number, so the
     * match does not need the same object.
     */
    private val room = LiveRoom().apply { currentUser = user("Ann", "13800000001") }

    private fun user(name: String, number: String) = LPUserModel().also { it.name = name; it.number = number }

    private fun open(vararg winners: LPUserModel): Pair<LotteryFragment, RouterViewModel> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Router comes from the activity's ViewModelStore with the plain factory; the test keeps
        // this instance to read actionDismissLottery.
        val router = ViewModelProvider(activity, ViewModelProvider.NewInstanceFactory()).get(RouterViewModel::class.java)
        router.liveRoom = room
        val fragment = LotteryFragment()
        fragment.setResultModel(LPLotteryResultModel().apply {
            beginTime = 1700L
            lotteryName = "Book"
            hitList.addAll(winners)
        })
        // commitNow, so the fragment's view exists as soon as open returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment to router
    }

    private fun LotteryFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Which drawable resource the submit image was created from, read through its Robolectric
     * shadow.
     */
    private fun LotteryFragment.submitImage() =
        shadowOf(requireView().findViewById<ImageView>(R.id.ivSubmit).drawable).createdFromResId

    /**
     * Each winner row rendered as "name/gift", e.g. "Bob/Book".
     */
    private fun LotteryFragment.winnerRows(): List<String> {
        val rows = requireView().findViewById<LinearLayout>(R.id.llContainer)
        return (0 until rows.childCount).map { i ->
            val row = rows.getChildAt(i)
            row.findViewById<TextView>(R.id.tvUserName).text.toString() + "/" + row.findViewById<TextView>(R.id.tvGiftName).text
        }
    }

    @Test
    fun nonWinnerSeesSorryThenTheWinnersThenTheRouterDismisses() {
        val (fragment, router) = open(user("Bob", "13900000002"))
        // For a non-winner, the first child of the content layout is the sorry tip.
        assertEquals(fragment.getString(R.string.live_lottery_not_hit_tip),
            (fragment.requireView().findViewById<android.view.ViewGroup>(R.id.lotteryContentLayout).getChildAt(0) as TextView).text.toString())
        assertEquals(R.drawable.bjy_ic_text_result, fragment.submitImage())

        // On the non-winner path, the first submit shows the winners and switches the tip and the
        // image to finish; the second submit posts Unit to actionDismissLottery.
        fragment.requireView().findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(listOf("Bob/Book"), fragment.winnerRows())
        assertEquals(fragment.getString(R.string.live_lottery_bless_edit_finish_tip), fragment.text(R.id.tvLotteryTip))
        assertEquals(R.drawable.bjy_ic_text_finish, fragment.submitImage())

        fragment.requireView().findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(Unit, router.actionDismissLottery.value)
    }

    @Test
    fun winnerFormRefusesEmptyAndWrongFieldsThenSubmits() {
        val (fragment, router) = open(user("Ann", "13800000001"), user("Bob", "13900000002"))
        val view = fragment.requireView()
        val submit = view.findViewById<View>(R.id.btnSubmit)
        assertEquals(R.drawable.bjy_ic_text_submit, fragment.submitImage())
        // Close on the form asks with a dialog instead of dismissing. Its negative button closes
        // only the dialog, and the router's dismiss action stays null.
        view.findViewById<View>(R.id.ivClose).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertNull(router.actionDismissLottery.value)
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ask.isShowing)

        view.findViewById<View>(R.id.tvWinList).performClick()
        // The win list shows every winner with the lottery's gift name.
        assertEquals(listOf("Ann/Book", "Bob/Book"), fragment.winnerRows())
        submit.performClick()

        // After two submit clicks the form is still empty, so both the name and the phone warnings
        // show.
        submit.performClick()
        assertEquals(fragment.getString(R.string.live_name_edit_tip), fragment.text(R.id.tvUserNameWarn))
        assertEquals(fragment.getString(R.string.live_phone_edit_tip), fragment.text(R.id.tvPhoneWarn))

        view.findViewById<EditText>(R.id.etUserName).setText("Ann Lee")
        view.findViewById<EditText>(R.id.etPhone).setText("12345")
        // A five-digit phone is rejected with the edit-error tip while the name warning clears,
        // and nothing is sent.
        submit.performClick()
        assertEquals("", fragment.text(R.id.tvUserNameWarn))
        assertEquals(fragment.getString(R.string.live_edit_error_tip), fragment.text(R.id.tvPhoneWarn))
        assertTrue(room.toolBoxVM.sentLotteryResults.isEmpty())

        view.findViewById<EditText>(R.id.etPhone).setText("13800000001")
        view.findViewById<EditText>(R.id.etAddress).setText("1 Main St")
        // A valid phone sends one result. Its beginTime 1700 comes from the result model; the
        // name, phone and address come from the form.
        submit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sent = room.toolBoxVM.sentLotteryResults.single()
        assertEquals(listOf<Any>(1700L, "Ann Lee", "13800000001", "1 Main St"), listOf(sent.beginTime, sent.name, sent.mobile, sent.address))
        assertEquals(R.drawable.bjy_ic_text_finish, fragment.submitImage())
        // After sending, the image shows finish and the winner list is back.
        assertEquals(listOf("Ann/Book", "Bob/Book"), fragment.winnerRows())
    }
}
