/*
 * Builds a full-screen dialog from an inflated register-edit layout. Its title, register name,
 * input, range, unit, cancel and sure views are public fields that callers fill in. In init, the
 * layout is inflated with no parent and set as the dialog content, and then each view is looked up
 * from it. The nested Builder creates one dialog and can set its title.
 */
package com.dordatia.operator.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.dordatia.operator.R

/**
 * @ClassName: RegisterEditDialog
 */
internal class RegisterEditDialog(val context: Context) {
    private val rootView =
        LayoutInflater.from(context).inflate(R.layout.dialog_new_edit_register, null)

    /**
     * Although this is lazy, init reads it, so the dialog is created as soon as the object is
     * built.
     */
    private val dialog by lazy {
        Dialog(context, R.style.alert_dialog)
    }

    var titleTv: TextView? = null
    var registerNameTV: TextView? = null
    var contentET: EditText? = null
    var rangeTV: TextView? = null
    var unitTV: TextView? = null

    var cancelTV: TextView? = null
    var sureTV: TextView? = null

    init {
        dialog.setContentView(rootView)

        //设置对话框大小
        val window = dialog.window
        // Because this runs after setContentView, the size applies to the window that holds the
        // layout.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        titleTv = rootView.findViewById(R.id.titleTV)
        registerNameTV = rootView.findViewById(R.id.registerNameTV)
        contentET = rootView.findViewById(R.id.contentET)
        rangeTV = rootView.findViewById(R.id.rangeTV)
        unitTV = rootView.findViewById(R.id.unitTV)
        cancelTV = rootView.findViewById(R.id.cancelTV)
        sureTV = rootView.findViewById(R.id.sureTV)
    }

    class Builder(val context: Context) {
        private val dialog = RegisterEditDialog(context)

        fun setTitle(title: CharSequence): Builder {
            dialog.titleTv?.run {
                text = title
            }
            return this
        }

    }


}
