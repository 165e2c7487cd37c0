package com.dordatia.operator.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.dordatia.operator.R

/**
 * Edits one configuration value: a title, a text field holding content, OK and cancel. The keys,
 * tag and position say which setting is edited; OK runs the listener (which reads content) and
 * closes the dialog.
 */
class ConfigEditDialog(context: Context?) {

    fun interface OkOnClickListener {
        fun onClick()
    }

    interface OnOkClickListener {
        fun onOkClick()
    }

    private val dialog = Dialog(requireNotNull(context) { "ConfigEditDialog needs a context" })
    private val titleTv: TextView
    private val contentEt: EditText

    var firstKey: String? = null
    var secondKey: String? = null
    var tag: String? = null
    var position: Int = 0

    /** Runs on OK, before the dialog closes. */
    var onOkClickListener: (() -> Unit)? = null

    var title: String?
        get() = titleTv.text?.toString()
        set(value) {
            titleTv.text = value
        }

    /** The text in the field, trimmed; setting it fills the field. */
    var content: String?
        get() = contentEt.text?.toString()?.trim()
        set(value) {
            contentEt.setText(value ?: "")
            contentEt.setSelection(contentEt.text.length)
        }

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_config_edit)
        titleTv = dialog.findViewById(R.id.configEditTitleTv)
        contentEt = dialog.findViewById(R.id.configEditContentEt)
        val okTv = dialog.findViewById<TextView>(R.id.configEditOkTv)
        val cancelTv = dialog.findViewById<TextView>(R.id.configEditCancelTv)
        okTv.text = dialog.context.getString(R.string.common_ok)
        cancelTv.text = dialog.context.getString(R.string.common_cancel)
        okTv.setOnClickListener {
            onOkClickListener?.invoke()
            closeDialog()
        }
        cancelTv.setOnClickListener { closeDialog() }
    }

    fun setOnOkClickListener(listener: OkOnClickListener?) {
        onOkClickListener = listener?.let { { it.onClick() } }
    }

    fun setOnOkClickListener(listener: OnOkClickListener?) {
        onOkClickListener = listener?.let { { it.onOkClick() } }
    }

    fun setHint(hint: String?) {
        contentEt.hint = hint
    }

    fun setInputType(inputType: Int) {
        contentEt.inputType = inputType
    }

    fun getNameEdit(): EditText = contentEt

    fun showMyDialog() {
        if (!dialog.isShowing) dialog.show()
    }

    fun closeDialog() {
        if (dialog.isShowing) dialog.dismiss()
    }

    fun isShowing(): Boolean = dialog.isShowing

    fun getDialogView(): View? = dialog.window?.decorView
}
