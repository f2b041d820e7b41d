/*
 * Stand-in for the vendored bottom-sheet library, which no registry serves: a dialog at the bottom
 * of the window that lists the menu items and tells the listener when it is shown, when an item is
 * picked and when it is dismissed.
 */
package com.syvonix.lib.applet.externallib.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class BottomSheet private constructor(
    context: Context,
    style: Int,
    title: CharSequence?,
    items: List<MenuItem>,
    private val listener: BottomSheetListener?
) : Dialog(context, style) {

    init {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        title?.let { list.addView(row(it)) }
        items.forEach { item ->
            list.addView(row(item.title).apply {
                setOnClickListener {
                    listener?.onSheetItemSelected(this@BottomSheet, item, null)
                    dismiss()
                }
            })
        }
        setContentView(list)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun row(text: CharSequence?) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    override fun onStart() {
        super.onStart()
        listener?.onSheetShown(this, null)
    }

    override fun onStop() {
        super.onStop()
        // The reason is always 0 and the object null here; the library passes the event that
        // closed the sheet.
        listener?.onSheetDismissed(this, null, 0)
    }

    class Builder(private val context: Context, private val style: Int) {
        private var title: CharSequence? = null
        private var items: List<MenuItem> = emptyList()
        private var listener: BottomSheetListener? = null

        fun setTitle(title: CharSequence?) = apply { this.title = title }

        fun setMenuItems(items: List<MenuItem>) = apply { this.items = items }

        fun setListener(listener: BottomSheetListener?) = apply { this.listener = listener }

        fun create() = BottomSheet(context, style, title, items, listener)

        fun show() = create().also { it.show() }
    }
}
