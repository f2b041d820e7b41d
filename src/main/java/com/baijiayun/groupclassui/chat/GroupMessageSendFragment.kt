/*
 * A dialog at the bottom of the screen where the user writes a chat message, with a row of
 * quick-reply chips above the input. It fills the input with a draft given through setMessage.
 * Text goes out through MessageSendCallBack when the user taps the send key or the send button,
 * and the text left in the input is passed back on detach. Use counts for quick replies are read
 * from SharedPreferences in init and merged with the list from setQuickReplyList. The chips are
 * ordered by use count, tapping a chip adds one to its count, and the counts are written back in
 * onDestroy.
 */
package com.baijiayun.groupclassui.chat

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.baijiayun.bjyutils.keyboard.KeyboardUtils
import com.baijiayun.bjyutils.kt.dp
import com.baijiayun.bjyutils.widgets.SimpleTextWatcher
import com.baijiayun.groupclassui.R
import com.baijiayun.livebase.base.BaseDialogFragment
import com.baijiayun.liveuibase.chat.LengthFilter

import java.util.ArrayList
import java.util.LinkedHashMap

class GroupMessageSendFragment : BaseDialogFragment() {

    interface MessageSendCallBack {
        fun onSendMessage(message: String)//当发送消息
        fun onSendPicture()//当发送图片
        fun onSendEmoji()//当发送表情
        fun onMessageEdited(message: String)//弹窗关闭时回传最后一次编辑的内容
    }

    override fun getLayoutId(): Int = R.layout.bjy_group_layout_message_send_fragment

    /**
     * Name of the preferences file; each key is a quick-reply text and each value is its use
     * count.
     */
    private val QUICK_REPLY_FILE_NAME = "group_class_quick_reply"
    /**
     * Must be set through setMessageCallBack before any click, editor action or onDetach, or the
     * lateinit access throws.
     */
    private lateinit var callBack: MessageSendCallBack

    override fun init(savedInstanceState: Bundle?, arguments: Bundle?) {
        super.hideTitleBar()
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).hint = context?.getString(R.string.chat_enter_editText_hint, MAX_MESSAGE_LENGTH)
        // The keyboard is requested 100 ms after init; the activity check skips this if the
        // fragment has lost its activity by then.
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).postDelayed({
            if (activity == null) return@postDelayed
            var imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(contentView.findViewById<EditText>(R.id.bjy_group_chat_editText), InputMethodManager.SHOW_IMPLICIT)
        }, 100)
        //键盘显示的情况下，重新点击输入框，要弹起键盘
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setOnClickListener(View.OnClickListener {
            var imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is shown only when the input method reports no active view, so tapping
            // the field again brings it back after it was closed.
            if (!imm.isActive()) {
                imm.showSoftInput(contentView.findViewById<EditText>(R.id.bjy_group_chat_editText), InputMethodManager.SHOW_IMPLICIT)
            }
        })
        // The send key sends only non-empty text, then clears the field and hides the keyboard but
        // keeps the dialog open; returning false leaves the action to the editor's default
        // handling as well.
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                messageText = contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.toString()
                if (messageText.isNotEmpty()) {
                    callBack.onSendMessage(messageText)
                    contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.clear()
                    KeyboardUtils.hideSoftInput(contentView.findViewById<EditText>(R.id.bjy_group_chat_editText))
                }
            }
            false
        }
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).addTextChangedListener(object : SimpleTextWatcher() {
            // The send icon follows the text: any text shows the send icon with no padding, and
            // empty text shows the picture selector with 2dp padding.
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    if (it.isNotEmpty()) {
                        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv).setImageResource(R.drawable.ic_chat_send)
                        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv).setPadding(0, 0, 0, 0)
                        haveTextToSend = true
                    } else {
                        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv).setImageResource(R.drawable.bg_chat_send_img_selector)
                        val dp = 2.dp
                        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv).setPadding(dp, dp, dp, dp)
                        haveTextToSend = false
                    }
                }
            }
        })
        // The length filter and the watcher are in place before the draft is set on the next
        // lines, so the draft is filtered and the icon matches it.
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).filters = arrayOf<InputFilter>(LengthFilter(context, MAX_MESSAGE_LENGTH))
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).editableText.clear()
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setText(contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).editableText.append(messageText))
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).requestFocus() // 自动获取焦点
        // Emoji hands off to the caller and closes the dialog; the unsent text still reaches the
        // caller through onDetach.
        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_dialog_message_emoji).setOnClickListener {
            callBack.onSendEmoji()
            KeyboardUtils.hideSoftInput(contentView.findViewById<EditText>(R.id.bjy_group_chat_editText))
            dismissAllowingStateLoss()
        }
        // One button does two jobs: with empty text it asks for a picture, otherwise it sends. For
        // example, "hi" gives onSendMessage("hi") and clears the field, so onDetach later reports
        // "". The dialog closes in both cases.
        contentView.findViewById<AppCompatImageView>(R.id.bjy_group_text_send_iv).setOnClickListener {
            messageText = contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.toString()
            if (messageText.isEmpty()) {
                callBack.onSendPicture()
            } else {
                callBack.onSendMessage(messageText)
                contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.clear()
                KeyboardUtils.hideSoftInput(contentView.findViewById<EditText>(R.id.bjy_group_chat_editText))
            }
            dismissAllowingStateLoss()
        }

        // Loads every stored entry; the cast assumes every value in this file is an Int.
        context?.getSharedPreferences(QUICK_REPLY_FILE_NAME, Context.MODE_PRIVATE)?.let {
            chatQuickReplyMap = it.all as MutableMap<String, Int>
        }
        // With the list ["ok","thanks"] and stored {ok=3, bye=1}, the map becomes {ok=3,
        // thanks=0}. If setQuickReplyList has not been called yet, the list is empty, every stored
        // entry is dropped, and the area is hidden.
        combineListAndMap()

        if (chatQuickReplyMap == null || chatQuickReplyMap!!.isEmpty()) {
            contentView.findViewById<HorizontalScrollView>(R.id.bjy_group_dialog_quick_reply_sclv).visibility = View.GONE
        } else {
            contentView.findViewById<HorizontalScrollView>(R.id.bjy_group_dialog_quick_reply_sclv).visibility = View.VISIBLE
            updateChatQuickReplyArea()
        }
    }

    /**
     * The dialog spans the full width, wraps its content in height, sits at the bottom end and
     * uses the send-message animation style.
     */
    override fun setWindowParams(windowParams: WindowManager.LayoutParams) {
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        windowParams.gravity = Gravity.BOTTOM or Gravity.END
        windowParams.windowAnimations = R.style.BJYGroupLiveBaseSendMsgDialogAnim
    }

    /**
     * Upper limit on message length, used both in the input hint and in the length filter.
     */
    private val MAX_MESSAGE_LENGTH = 400
    /**
     * The draft text: set by setMessage, shown in init, taken from the field again in onResume and
     * onDetach.
     */
    private var messageText: String = ""
    private var haveTextToSend = false

    fun setMessage(message: String) {
        this@GroupMessageSendFragment.messageText = message
    }

    fun setMessageCallBack(messageSendCallBack: MessageSendCallBack) {
        callBack = messageSendCallBack
    }

    private var chatQuickReplyMap: MutableMap<String, Int>? = null
    private var chatQuickReplyList: List<String>? = null
    /**
     * Merges at once, but the chips are redrawn only by init or onResume.
     */
    fun setQuickReplyList(list: List<String>?) {
        chatQuickReplyList = list
        combineListAndMap()
    }

    /**
     * Keeps the counts of texts already stored, adds new texts with 0 and removes texts no longer
     * in the list. Removals are collected first because removing keys while iterating over them
     * would throw ConcurrentModificationException.
     */
    private fun combineListAndMap() {
        if (chatQuickReplyMap == null) {
            chatQuickReplyMap = LinkedHashMap()
        }
        if (chatQuickReplyList == null) {
            chatQuickReplyList = ArrayList()
        }
        chatQuickReplyList?.forEach { str ->
            if (!chatQuickReplyMap!!.containsKey(str)) {
                chatQuickReplyMap!![str] = 0
            }
        }
        val needToRemoveQuickReply: MutableList<String> = ArrayList()
        chatQuickReplyMap?.keys?.forEach { str ->
            if (!chatQuickReplyList!!.contains(str)) {
                needToRemoveQuickReply.add(str)
            }
        }
        needToRemoveQuickReply.forEach { deleteStr ->
            chatQuickReplyMap?.remove(deleteStr)
        }
    }

    /**
     * Puts the field's current text back, moves the cursor to its end and rebuilds the chips so
     * they show the latest counts.
     */
    override fun onResume() {
        super.onResume()
        messageText = contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.toString()
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).editableText.clear()
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setText(contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).editableText.append(messageText))
        contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).setSelection(messageText.length)
        updateChatQuickReplyArea()
    }

    /**
     * Passes the last edited text back only while the activity is neither finishing nor destroyed.
     */
    override fun onDetach() {
        super.onDetach()
        activity?.run {
            if (!isFinishing && !isDestroyed) {
                messageText = contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).text.toString()
                callBack.onMessageEdited(messageText)
            }
        }
    }

    /**
     * Replaces the whole preferences file with the current counts. When the map is empty nothing
     * is written, so the file keeps its earlier entries.
     */
    override fun onDestroy() {
        super.onDestroy()
        context?.getSharedPreferences(QUICK_REPLY_FILE_NAME, Context.MODE_PRIVATE)?.run {
            if (chatQuickReplyMap != null && !chatQuickReplyMap!!.isEmpty()) {
                this.edit().run {
                    clear()
                    chatQuickReplyMap!!.entries.forEach { e ->
                        putInt(e.key, e.value)
                    }
                    apply()
                }
            }
        }
    }

    /**
     * The chips are rebuilt from scratch, in descending order of count. For example, {ok=3,
     * thanks=0, hi=5} gives hi, ok, thanks. The sort is stable, so texts with equal counts keep
     * the map's order.
     */
    private fun updateChatQuickReplyArea() {
        if (chatQuickReplyMap == null || chatQuickReplyMap!!.isEmpty()) return
        val list: ArrayList<MutableMap.MutableEntry<String, Int>> = ArrayList<MutableMap.MutableEntry<String, Int>>()
        for (item in chatQuickReplyMap!!.entries) {
            list.add(item)
        }
        // 使用次数多的快捷回复排在前面
        list.sortWith { o1, o2 -> o2.value.compareTo(o1.value) }
        contentView.findViewById<LinearLayout>(R.id.bjy_group_dialog_quick_reply_container).removeAllViews()
        for (entry: Map.Entry<String, Int> in list) {
            val view = TextView(context)
            view.maxLines = 1
            view.maxEms = 20
            view.ellipsize = TextUtils.TruncateAt.END
            view.setTextColor(Color.parseColor("#FF999999"))
            view.text = entry.key
            view.background = ContextCompat.getDrawable(view.context, R.drawable.bjy_group_bg_chat_quick_reply)
            // The padding here and the margins below are raw pixels, not dp.
            view.setPadding(11, 4, 11, 4)
            // The text is placed in the field on the editor's message queue, while the count goes
            // up at once. The new order appears at the next rebuild, and the count is saved in
            // onDestroy.
            view.setOnClickListener {
                contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).post {
                    contentView.findViewById<EditText>(R.id.bjy_group_chat_editText).run {
                        setText(view.text)
                        setSelection(view.text.length)
                    }
                }
                chatQuickReplyMap!!.set(view.text as String, chatQuickReplyMap!![view.text as String]!! + 1)
            }
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(20, 0, 20, 0)
            contentView.findViewById<LinearLayout>(R.id.bjy_group_dialog_quick_reply_container).apply {
                addView(view, layoutParams)
            }
        }
    }
}
