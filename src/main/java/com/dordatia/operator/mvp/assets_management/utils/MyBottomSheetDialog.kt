/*
 * The layout is set in onCreate, where each known row gets its optional label and this dialog as
 * its click handler. onClick then forwards the tapped view id to the listener set through
 * setOnDialogClickListener.
 */
package com.dordatia.operator.mvp.assets_management.utils

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dordatia.operator.R
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Bottom sheet of site actions: rows tv1 (delete), tv2 (rename), rtv (move) and cancel. A given
 * text replaces a row's label. The listener gets the tapped row's id.
 */
class MyBottomSheetDialog @JvmOverloads constructor(
    context: Context,
    private val deleteText: String? = null,
    private val renameText: String? = null,
    private val moveText: String? = null,
    private val cancelText: String? = null,
    private val str5: String? = null,
    private val str6: String? = null
) : BottomSheetDialog(context), View.OnClickListener {

    private var listener: DialogClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_bottom_sheet_dialog)
        // Clearing the Material sheet container's background lets the layout's own background
        // shape show.
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        // A row missing from the layout is skipped, and a null text keeps the layout's label.
        listOf(R.id.tv1 to deleteText, R.id.tv2 to renameText, R.id.rtv to moveText, R.id.cancel to cancelText).forEach { (id, text) ->
            findViewById<TextView>(id)?.let { tv ->
                text?.let { tv.text = it }
                tv.setOnClickListener(this)
            }
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id ?: return
        // Only cancel dismisses here. For the other rows the listener must close the dialog, and
        // cancel is still passed on to it.
        if (id == R.id.cancel) dismiss()
        listener?.dialogClickListener(id)
    }

    fun setOnDialogClickListener(listener: DialogClickListener) {
        this.listener = listener
    }

    interface DialogClickListener {
        fun dialogClickListener(id: Int)
    }
}
