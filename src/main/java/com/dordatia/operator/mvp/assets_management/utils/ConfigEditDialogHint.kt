package com.dordatia.operator.mvp.assets_management.utils

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * A one-line input dialog with a title and a hint. firstKey carries the item the input is for;
 * OK hands over to the listener, which reads content.
 */
class ConfigEditDialogHint(private val activity: Activity) {
    var firstKey: String? = null
    private var title: String? = null
    private var hint: String? = null
    private var okListener: (() -> Unit)? = null
    private var editText: EditText? = null

    /** The text typed so far. */
    val content: String?
        get() = editText?.text?.toString()

    fun setOnOkClickListener(listener: () -> Unit) {
        okListener = listener
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setHint(hint: String) {
        this.hint = hint
    }

    @Suppress("UNUSED_PARAMETER")
    fun showMyDialog(tag: String) {
        val input = EditText(activity).apply {
            this.hint = this@ConfigEditDialogHint.hint
            isSingleLine = true
        }
        editText = input
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> okListener?.invoke() }
            .show()
    }
}
