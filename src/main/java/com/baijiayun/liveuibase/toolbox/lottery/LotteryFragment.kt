/*
 * Shows the lottery result panel as a small state machine with four pages: not a winner, winner
 * entering contact details, winner list, and a final thank-you page. onViewCreated checks whether
 * the current user's number appears in the model's hit list. If it does, it builds the edit and
 * list pages inside lotteryContentLayout, and in every case it ends by calling switchStatePage,
 * which swaps pages, images and D-pad focus routes for the current status. The single submit
 * button's click handler moves status on from its current value; in the edit state it validates
 * with checkEditContent, then submit sends the details and moves to the done state when the
 * request emits. setResultModel has to be called before the view is created, since onViewCreated
 * reads the model only once.
 */
package com.baijiayun.liveuibase.toolbox.lottery

import android.os.Bundle
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.bjyutils.kt.isMobileNumber
import com.baijiayun.bjyutils.widgets.SimpleTextWatcher
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.livecore.models.LPLotteryResultModel
import com.baijiayun.liveuibase.R
import com.baijiayun.liveuibase.base.BasePadFragment
import com.baijiayun.liveuibase.base.BaseWindow
import com.baijiayun.liveuibase.widgets.dialog.ThemeMaterialDialogBuilder
import com.baijiayun.liveuibase.widgets.focus.FocusConstraintLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 *  Description : 抽奖页面
 */
class LotteryFragment : BasePadFragment() {

    /**
     * Page states held in status; the submit button's click handler, closePage and switchStatePage
     * all branch on these values.
     */
    private val STATE_EDIT = 1

    private val STATE_LIST = 2

    private val STATE_DONE = 3
    /**
     * Initial state, also used when the current user is not among the winners.
     */
    private var STATE_EMPTY = 0

    /**
     * Created lazily once as the template for full-size content pages added to
     * lotteryContentLayout.
     */
    private val contentLayoutParams: ConstraintLayout.LayoutParams by lazy {
        // Both content pages fill the whole container; the list page gets a copy of these params,
        // so the two children never share one params object.
        ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
    }


    /**
     * Current page, starting at the not-a-winner state until onViewCreated decides otherwise.
     */
    private var status = STATE_EMPTY
    /**
     * Set through setResultModel; if it is still null when the view is created, no winner can
     * match and the not-a-winner page is shown.
     */
    private var lpLotteryResultModel: LPLotteryResultModel? = null

    /**
     * Inflated only when the current user won; otherwise it stays null and the edit branch of
     * switchStatePage changes nothing on it.
     */
    private var editLayout: View? = null
    /**
     * Winner list page, inflated only for a winner alongside editLayout.
     */
    private var listLayout: View? = null
    /**
     * Kept so a repeated submit disposes the earlier request and onDestroyView can dispose the
     * pending one.
     */
    private var submitDisposable: Disposable? = null

    override fun isFocusable(): Boolean {
        return true
    }


    override fun getLayoutId(): Int {
        return R.layout.bjy_fragment_lottery
    }


    /**
     * Wires the close and submit buttons, then decides the starting page from the hit list and
     * builds the pages that state needs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Consumes every touch on the root, so taps on empty parts of the panel never reach views
        // underneath it.
        view.setOnTouchListener { v, event -> true }
        view.requestFocus(View.FOCUS_FORWARD)
        view.background = getCommonFocusableDrawable(0)
        // In TV mode the close icon is hidden and the back key closes instead; in touch mode the
        // submit button is made non-focusable, so a tap clicks it at once rather than only taking
        // focus first.
        if (routerViewModel.isTvMode()) {
            requireView().findViewById<ImageView>(R.id.ivClose).visibility = View.GONE
        } else {
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).isFocusableInTouchMode = false
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).isFocusable = false
        }
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            closePage()
        }
        // Transitions: not a winner goes to done, list goes back to edit, done dismisses the
        // panel, and edit goes to done only after a valid submit succeeds.
        requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).setOnClickListener {
            when (status) {
            //没有中奖
                STATE_EMPTY -> {
                    status = STATE_DONE
                    switchStatePage()
                }
            //编辑中奖人信息
                STATE_EDIT -> {

                    // status is not changed here; the submit subscriber changes it when the
                    // request emits, so a failed or pending request leaves the edit page showing.
                    if (checkEditContent()) {
                        submit()
                    }

                }
            //显示中奖名单
                STATE_LIST -> {
                    status = STATE_EDIT
                    switchStatePage()
                }
            //感谢参与
                STATE_DONE -> {
                    routerViewModel.actionDismissLottery.value = Unit
                }
            }
        }

        //判断自己是否中奖
        var isSelfHit = false
        // Compares the current user's number with each hit entry's number and stops at the first
        // match.
        if (lpLotteryResultModel != null) {
            lpLotteryResultModel?.let {
                for (model in it.hitList) {
                    if (routerViewModel.liveRoom.currentUser?.number == model.number) {
                        isSelfHit = true
                        break
                    }
                }
            }
        }

        // Not a winner: no edit or list page is inflated, and switchStatePage installs the empty
        // page.
        if (!isSelfHit) {
            status = STATE_EMPTY
            switchStatePage()
        } else {

            //添加编辑页面
            editLayout = LayoutInflater.from(context).inflate(R.layout.bjy_layout_lottery_content_edit, requireView().findViewById(R.id.lotteryContentLayout), false)
            // The edit page is added before the list page, so the list sits on top until
            // switchStatePage brings the edit page to the front.
            requireView().findViewById<ConstraintLayout>(R.id.lotteryContentLayout).addView(editLayout, contentLayoutParams)
            editLayout?.let {
                // Each watcher clears its field's warning on every change, so checkEditContent's
                // empty-warning test only reflects the latest validation.
                it.findViewById<EditText>(R.id.etPhone).addTextChangedListener(phoneWatcher)
                it.findViewById<EditText>(R.id.etUserName).addTextChangedListener(nameWatcher)
                it.findViewById<TextView>(R.id.tvWinList).setOnClickListener {
                    status = STATE_LIST
                    switchStatePage()
                }
                // The winner-list link gets the focus drawable only in TV mode, where D-pad focus
                // needs to be visible.
                it.findViewById<TextView>(R.id.tvWinList).background = if (routerViewModel.isTvMode()) getCommonFocusableDrawable(0) else null


            }


            //填充中奖人列表
            listLayout = LayoutInflater.from(context).inflate(R.layout.bjy_layout_lottery_content, requireView().findViewById(R.id.lotteryContentLayout), false)
            // A copy of contentLayoutParams is passed so this child does not share the params
            // instance already given to the edit page.
            requireView().findViewById<ConstraintLayout>(R.id.lotteryContentLayout).addView(listLayout, ConstraintLayout.LayoutParams(contentLayoutParams))
            // One row per winner, showing that winner's name beside the lottery's name; with three
            // winners, three rows are added to llContainer.
            lpLotteryResultModel?.let {
                for (model in it.hitList) {
                    val view: View = View.inflate(context, R.layout.bjy_item_lottery, null)
                    view.findViewById<TextView>(R.id.tvUserName).text = model.name
                    view.findViewById<TextView>(R.id.tvGiftName).text = it.lotteryName
                    listLayout?.findViewById<LinearLayout>(R.id.llContainer)?.addView(view)

                }
            }
            // The list reached from the edit page shows the tip that invites the user to fill in
            // details.
            listLayout?.findViewById<TextView>(R.id.tvLotteryTip)?.text = getString(R.string.live_lottery_bless_edit_tip)
            // A winner always starts on the edit page, even though the list page was added last.
            status = STATE_EDIT
            switchStatePage()
        }
    }


    /**
     * Dismisses at once on the empty and done pages; on the edit or list page it first asks for
     * confirmation, since the details have not been sent yet.
     */
    private fun closePage() {
        if (status == STATE_EMPTY || status == STATE_DONE) {
            routerViewModel.actionDismissLottery.value = Unit

        } else if (status == STATE_EDIT || status == STATE_LIST) {
            ThemeMaterialDialogBuilder(requireContext())
                    .content(getString(R.string.live_close_not_edit_warn))
                    .let {
                        it.positiveText(getString(R.string.live_confirm))
                        it.negativeText(getString(R.string.base_cancel))
                                .negativeFocus(true)
                        it.negativeColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_negative_text_color))
                        it.onPositive { dialog, _ ->
                            dialog.dismiss()
                            routerViewModel.actionDismissLottery.value = Unit
                        }
                                .onNegative { dialog, _ -> dialog.dismiss() }
                    }
                    .canceledOnTouchOutside(true)
                    .build()
                    .show()
        }

    }

    /**
     * Only a key-down whose code maps to BACK in BaseWindow.KEY_EVENT_ACTIONS is consumed and
     * routed to handleBackKey; every other key returns false, so normal focus movement and text
     * input go on.
     */
    private fun handleChildKeyEvent(v: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            val keyEventSymbolize = BaseWindow.KEY_EVENT_ACTIONS.get(keyCode)
            if (keyEventSymbolize != null) {
                when (keyEventSymbolize) {
                    BaseWindow.KeyEventSymbolize.BACK -> {
                        handleBackKey()
                        return true
                    }
                    else -> {
                    }

                }
            }
        }
        return false
    }

    /**
     * When a child holds focus, the first back press moves focus to the root view; only a back
     * press while the root itself is focused closes the page.
     */
    override fun handleBackKey() {
        super.handleBackKey()
        if (view?.isFocused == true) {
            closePage()
        } else {
            view?.requestFocus()
        }
    }

    /**
     * Applies the current status to the views: shows and hides pages, swaps header and button
     * images, and sets explicit D-pad focus targets.
     */
    private fun switchStatePage() {

        if (status == STATE_EDIT) {
            editLayout?.let {
                it.visibility = View.VISIBLE
                it.bringToFront()
                it.requestFocus(View.FOCUS_FORWARD)
                // Up and left on the name field point to itself, so focus cannot leave the form
                // that way; right always jumps to the winner-list link.
                it.findViewById<EditText>(R.id.etUserName).nextFocusUpId = it.findViewById<EditText>(R.id.etUserName).id
                it.findViewById<EditText>(R.id.etUserName).nextFocusLeftId = it.findViewById<EditText>(R.id.etUserName).id
                it.findViewById<EditText>(R.id.etUserName).nextFocusRightId = it.findViewById<TextView>(R.id.tvWinList).id
                it.findViewById<EditText>(R.id.etPhone).nextFocusLeftId = it.findViewById<EditText>(R.id.etPhone).id
                it.findViewById<EditText>(R.id.etPhone).nextFocusRightId = it.findViewById<TextView>(R.id.tvWinList).id
                it.findViewById<EditText>(R.id.etAddress).nextFocusLeftId = it.findViewById<EditText>(R.id.etAddress).id
                it.findViewById<EditText>(R.id.etAddress).nextFocusRightId = it.findViewById<TextView>(R.id.tvWinList).id

                it.findViewById<TextView>(R.id.tvWinList).nextFocusLeftId = it.findViewById<TextView>(R.id.tvWinList).id
                it.findViewById<TextView>(R.id.tvWinList).nextFocusRightId = it.findViewById<TextView>(R.id.tvWinList).id
                // Up from the winner-list link goes to the address field, and its left and right
                // point to itself.
                it.findViewById<TextView>(R.id.tvWinList).nextFocusUpId = it.findViewById<EditText>(R.id.etAddress).id
                it.findViewById<EditText>(R.id.etUserName).setOnKeyListener { v, keyCode, event -> handleChildKeyEvent(v, keyCode, event) }
                it.findViewById<EditText>(R.id.etPhone).setOnKeyListener { v, keyCode, event -> handleChildKeyEvent(v, keyCode, event) }
                it.findViewById<EditText>(R.id.etAddress).setOnKeyListener { v, keyCode, event -> handleChildKeyEvent(v, keyCode, event) }
                it.findViewById<TextView>(R.id.tvWinList).setOnKeyListener { v, keyCode, event -> handleChildKeyEvent(v, keyCode, event) }
            }
            // Down from the address field and from the winner-list link both lead to the submit
            // button.
            editLayout?.findViewById<EditText>(R.id.etAddress)?.nextFocusDownId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            editLayout?.findViewById<TextView>(R.id.tvWinList)?.nextFocusDownId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id

            // From the submit button, up returns to the address field and right goes to the
            // winner-list link; down and left stay on the button.
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusUpId = editLayout?.findViewById<EditText>(R.id.etAddress)?.id
                    ?: 0

            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusDownId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusLeftId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusRightId = editLayout?.findViewById<TextView>(R.id.tvWinList)?.id
                    ?: 0

            // The list page is hidden so only the form is visible behind the submit button.
            listLayout?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivSubmit).setImageResource(R.drawable.bjy_ic_text_submit)

        } else if (status == STATE_LIST) {
            // The list page is shown on top and the edit page hidden; its entered text stays in
            // the views for a later return to editing.
            listLayout?.let {
                it.visibility = View.VISIBLE
                it.bringToFront()
            }
            editLayout?.visibility = View.GONE
            // Submit takes focus and every direction points back to it, so on this page the D-pad
            // cannot move focus anywhere else.
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).requestFocus()
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusUpId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusDownId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusLeftId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusRightId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id

            requireView().findViewById<ImageView>(R.id.ivSubmit).setImageResource(R.drawable.bjy_ic_text_edit_info)
            requireView().findViewById<ImageView>(R.id.ivLotteryHeader).setImageResource(R.drawable.bjy_ic_lottery_result)
        } else if (status == STATE_DONE) {


            // A missing model counts as zero winners.
            val size = lpLotteryResultModel?.hitList?.size ?: 0
            // Clears the container, removing the edit and list pages, before the done content is
            // built again from the model.
            requireView().findViewById<ConstraintLayout>(R.id.lotteryContentLayout).removeAllViews()
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusUpId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusDownId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusLeftId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusRightId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id


            // With winners, a fresh list with the finish tip is shown; with none, a centred
            // no-result text is shown, plus a centred tip pinned to the top with a 16.getDp()
            // margin.
            if (size > 0) {
                val layout = LayoutInflater.from(context).inflate(R.layout.bjy_layout_lottery_content, requireView().findViewById(R.id.lotteryContentLayout), false)
                requireView().findViewById<ConstraintLayout>(R.id.lotteryContentLayout).addView(layout, contentLayoutParams)
                lpLotteryResultModel?.let {
                    for (model in it.hitList) {
                        val view: View = View.inflate(context, R.layout.bjy_item_lottery, null)
                        view.findViewById<TextView>(R.id.tvUserName).text = model.name
                        view.findViewById<TextView>(R.id.tvGiftName).text = it.lotteryName
                        layout.findViewById<LinearLayout>(R.id.llContainer).addView(view)

                    }
                }
                layout.findViewById<TextView>(R.id.tvLotteryTip).text = getString(R.string.live_lottery_bless_edit_finish_tip)
            } else {
                val textView = TextView(context)
                textView.textSize = 12f
                textView.text = getString(R.string.live_lottery_no_result)
                textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.live_lottery_text_color))
                val layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).let {
                    it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    it.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    it.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    it
                }
                requireView().findViewById<ConstraintLayout>(R.id.lotteryContentLayout).addView(textView, layoutParams)


                val tipView = TextView(context)
                tipView.textSize = 12f
                tipView.text = getString(R.string.live_lottery_bless_edit_finish_tip)
                tipView.gravity = Gravity.CENTER
                tipView.setTextColor(ContextCompat.getColor(requireContext(), R.color.live_lottery_text_color))
                val tipLayoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).let {
                    it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    it.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    it.topMargin = 16.getDp()
                    it
                }
                requireView().findViewById<ConstraintLayout>(R.id.lotteryContentLayout).addView(tipView, tipLayoutParams)
            }

            // Both done variants end with the finish button image and the result header.
            requireView().findViewById<ImageView>(R.id.ivSubmit).setImageResource(R.drawable.bjy_ic_text_finish)
            requireView().findViewById<ImageView>(R.id.ivLotteryHeader).setImageResource(R.drawable.bjy_ic_lottery_result)

        } else if (status == STATE_EMPTY) {
            // On the not-a-winner page the submit button is the only focus target, so every
            // direction points back to it.
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusUpId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusDownId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusLeftId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).nextFocusRightId = requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).id
            requireView().findViewById<ImageView>(R.id.ivLotteryHeader).setImageResource(R.drawable.bjy_ic_so_sorry)
            requireView().findViewById<ImageView>(R.id.ivSubmit).setImageResource(R.drawable.bjy_ic_text_result)
            // The container height is set to resultH, and the header and close-icon bottom margins
            // are derived from it: the header gets 235.getDp() minus 38.getDp(), the close icon
            // 235.getDp() minus 16.getDp().
            val resultH = 235.getDp()
            requireView().findViewById<ConstraintLayout>(R.id.layoutContainer).layoutParams.height = resultH
            ((requireView().findViewById<ImageView>(R.id.ivLotteryHeader)).layoutParams as ConstraintLayout.LayoutParams).bottomMargin = resultH - 38.getDp()
            ((requireView().findViewById<ImageView>(R.id.ivClose)).layoutParams as ConstraintLayout.LayoutParams).bottomMargin = resultH - 16.getDp()

            val emptyView = LayoutInflater.from(context).inflate(R.layout.bjy_layout_lottery_empty, requireView().findViewById(R.id.lotteryContentLayout), false)
            // The container is cleared before the empty page is added, so a repeated call does not
            // stack several empty pages.
            requireView().findViewById<ConstraintLayout>(R.id.lotteryContentLayout).removeAllViews()
            requireView().findViewById<ConstraintLayout>(R.id.lotteryContentLayout).addView(emptyView, contentLayoutParams)

        }
        // Set on every call, so the back key on the submit button is handled whatever page is
        // showing.
        requireView().findViewById<FocusConstraintLayout>(R.id.btnSubmit).setOnKeyListener { v, keyCode, event -> handleChildKeyEvent(v, keyCode, event) }
    }


    /**
     * Read only once in onViewCreated; calling this after the view exists does not rebuild any
     * page.
     */
    fun setResultModel(lpLotteryResultModel: LPLotteryResultModel) {
        this.lpLotteryResultModel = lpLotteryResultModel
    }


    /**
     * Sends name, phone and address keyed by the lottery's beginTime; any earlier request is
     * disposed first, so only the latest request can move the page to done.
     */
    private fun submit() {

        val etUserName = requireView().findViewById<EditText>(R.id.etUserName)
        val etPhone = requireView().findViewById<EditText>(R.id.etPhone)
        // With no model nothing is sent and the page stays on edit.
        lpLotteryResultModel?.let {
            submitDisposable?.dispose()
            submitDisposable = routerViewModel.liveRoom.toolBoxVM.sendLotteryResult(it.beginTime, etUserName.text.toString(), etPhone.text.toString(), requireView().findViewById<EditText>(R.id.etAddress).text.toString())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        status = STATE_DONE
                        switchStatePage()
                    }
        }

    }


    /**
     * Writes a warning for an empty name, and for a phone that is empty or fails isMobileNumber,
     * then passes only if both warning texts are empty; for example, name "abc" with an empty
     * phone sets the phone warning and returns false. The address is not checked.
     */
    private fun checkEditContent(): Boolean {
        val etUserName = requireView().findViewById<EditText>(R.id.etUserName)
        val etPhone = requireView().findViewById<EditText>(R.id.etPhone)
        val tvUserNameWarn = requireView().findViewById<TextView>(R.id.tvUserNameWarn)
        val tvPhoneWarn = requireView().findViewById<TextView>(R.id.tvPhoneWarn)
        if (etUserName.text.toString().isEmpty()) {
            tvUserNameWarn.text = getString(R.string.live_name_edit_tip)
        }
        if (etPhone.text.toString().isEmpty()) {
            tvPhoneWarn.text = getString(R.string.live_phone_edit_tip)
        } else if (!isMobileNumber(etPhone.text.toString())) {
            tvPhoneWarn.text = getString(R.string.live_edit_error_tip)
        }
        return tvPhoneWarn.text.toString().isEmpty() && tvUserNameWarn.text.toString().isEmpty()
    }
    /**
     * Clears the name warning whenever the name text changes, so a stale warning never blocks the
     * next check.
     */
    private val nameWatcher: TextWatcher = object : SimpleTextWatcher() {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            requireView().findViewById<TextView>(R.id.tvUserNameWarn)?.text = ""
        }
    }
    /**
     * Clears the phone warning whenever the phone text changes.
     */
    private val phoneWatcher: TextWatcher = object : SimpleTextWatcher() {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            requireView().findViewById<TextView>(R.id.tvPhoneWarn)?.text = ""
        }
    }


    /**
     * Disposes the pending submit first, so its subscriber cannot call switchStatePage after the
     * view is gone.
     */
    override fun onDestroyView() {
        submitDisposable?.dispose()
        super.onDestroyView()
        requireView().findViewById<EditText>(R.id.etPhone)?.removeTextChangedListener(phoneWatcher)
        requireView().findViewById<EditText>(R.id.etUserName)?.removeTextChangedListener(nameWatcher)
    }

}
