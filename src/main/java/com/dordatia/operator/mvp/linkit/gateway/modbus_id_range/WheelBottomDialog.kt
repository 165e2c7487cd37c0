/*
 * Shows a bottom sheet that cannot be dragged, holding a message, a wheel of string items, and
 * cancel and confirm buttons, and reports the choice to callbacks set by the caller. The
 * constructor inflates the layout, wires both buttons and keeps selectedIndex in step with the
 * wheel as it scrolls. Confirm reads selectedIndex when clicked, passes it with its item to the ok
 * callback and then dismisses the sheet. The cancel button, and any other cancel of the sheet,
 * reaches the cancel callback through the dialog's cancel listener. Texts and callbacks are read
 * only when used, so they can be set any time before the user acts.
 */
package com.dordatia.operator.mvp.linkit.gateway.modbus_id_range

import android.content.Context
import android.view.View
import android.widget.TextView
import com.dordatia.operator.R
import com.dordatia.operator.util.WheelView
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 自定义对话框类
 * 功能：
 * 1. 展示可供选择的title提示语
 * 2. 提供一个滚轮，从供选项中进行选择标题
 * 3. 自带取消和确定按钮
 *
 */
class WheelBottomDialog(
    context: Context,
    private val items: List<String>?,//给滚轮中的输入
    var selectedIndex: Int = 0,
    singleLine: Boolean = true,
    theme: Int = 0//默认的样式选项值
) {
    private val bottomSheetDialog: BottomSheetDialog = BottomSheetDialog(context, theme)
    private var messageTv: TextView? = null
    private var cancelTv: TextView? = null
    private var confirmTv: TextView? = null
    private var myNameWheel:WheelView? = null

    private var okListener: ((Int, String?) -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null

    init {
        val rootView = View.inflate(context, R.layout.dialog_select_modbus_range_name, null)

        messageTv = rootView.findViewById(R.id.tipsTv1)

        cancelTv = rootView.findViewById(R.id.cancelTV)
        cancelTv?.setOnClickListener {
            bottomSheetDialog.cancel()
        }

        confirmTv = rootView.findViewById(R.id.confirmTV)
        confirmTv?.setOnClickListener {
            okListener?.run {
                // An index outside items, or null items, still reaches the callback but with a
                // null item: index 5 on a 3-item list gives (5, null).
                if (items != null && selectedIndex in items.indices) {
                    invoke(selectedIndex, items[selectedIndex])
                } else {
                    invoke(selectedIndex, null)
                }
            }
            // Dismiss, unlike cancel, does not fire the dialog's cancel listener, so confirming
            // never also calls the cancel callback.
            bottomSheetDialog.dismiss()
        }

        myNameWheel = rootView.findViewById(R.id.nameWheel)
        items?.run {
            val lastNum = this.size-1
            // A preset index outside 0..size-1, such as 4 with 3 items, is reset to 0 and the
            // wheel is filled without a preset. An empty list gives the range 0..-1, so every
            // index is reset.
            if (selectedIndex in 0..lastNum) {
                myNameWheel?.setItems(this, selectedIndex, singleLine)
            } else {
                selectedIndex = 0
                myNameWheel?.setItems(this,singleLine)
            }
        }
        myNameWheel?.setOnWheelViewListener { _, selected, _ ->
            this.selectedIndex = selected
        }


        // Reached both from the cancel button's cancel() and from any other cancel of the sheet,
        // such as a touch outside when that is allowed.
        bottomSheetDialog.setOnCancelListener {
            cancelListener?.invoke()
        }
        //将dialog的移动禁止
        bottomSheetDialog.behavior.setDraggable(false)
        bottomSheetDialog.setContentView(rootView)
    }

    /**
     * dialog在点击dialog外时是否能取消
     */
    fun setCanceledOnTouchOutside(cancel: Boolean) {
        bottomSheetDialog.setCanceledOnTouchOutside(cancel)
    }

    fun setMessage(message: String?) {
        message?.let {
            messageTv?.text = it
        }
    }


    fun setCancelText(text: String?) {
        text?.let {
            cancelTv?.text = it
        }
    }


    fun setOkText(text: String?) {
        text?.let {
            confirmTv?.text = it
        }
    }


    fun setOnOkListener(okListener: ((Int, String?) -> Unit)?) {
        this.okListener = okListener
    }


    fun setOnCancelListener(cancelListener: (() -> Unit)?) {
        this.cancelListener = cancelListener
    }


    fun show() {
        myNameWheel?.setSelectedItem(items?.firstOrNull())
        bottomSheetDialog.show()

    }

    fun dismiss() {
        bottomSheetDialog.dismiss()
    }
}
