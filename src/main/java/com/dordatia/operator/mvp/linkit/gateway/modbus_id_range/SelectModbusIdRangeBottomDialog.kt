/*
 * Shows a bottom sheet with two wheels for picking a start and an end Modbus ID, and hands back
 * the pair as strings. Setting `idRange` turns the range into a string list of IDs that `show`
 * loads into both wheels. Turning the start wheel reloads the end wheel with IDs from the start
 * onward, and moves the end ID up if it would fall below the start. The confirm button passes both
 * IDs to the ok listener. The cancel button and cancelling the sheet both reach the cancel
 * listener. Labels and listeners can be set at any time before the user taps.
 */
package com.dordatia.operator.mvp.linkit.gateway.modbus_id_range

import android.content.Context
import android.view.View
import android.widget.TextView
import com.dordatia.operator.R
import com.dordatia.operator.util.WheelView
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The default range is 1..246, and both IDs start as "1".
 */
class SelectModbusIdRangeBottomDialog(context: Context, idRange: IntRange = 1..246, startId: String = "1", endId: String = "1", theme: Int = 0) {
    var selectedStartId = startId
    var selectedEndId = endId
    private val ids = kotlin.collections.ArrayList<String>()
    /**
     * Rebuilding `ids` only changes what the wheels show on the next `show` call.
     */
    var idRange: IntRange = IntRange.EMPTY
        set(value) {
            ids.clear()
            // ID 0xA5 is left out of the selectable IDs
            value.forEach { i ->
                if (i != 0XA5)
                    ids.add("$i")
            }
            field = value
        }
    private val bottomSheetDialog: BottomSheetDialog
    private var cancelTv: TextView? = null
    private var confirmTv: TextView? = null
    private var myStartWheel: WheelView? = null
    private var myEndWheel: WheelView? = null
    private var cancelListener: (() -> Unit)? = null
    private var okListener: ((startId: String, endId: String) -> Unit)? = null

    init {
        // Goes through the property setter, so `ids` is filled before any wheel uses it.
        this.idRange = idRange
        bottomSheetDialog = BottomSheetDialog(context, theme)
        val contentView = View.inflate(context, R.layout.dialog_select_modbus_range_id, null)
        cancelTv = contentView.findViewById(R.id.cancelTV)
        // `cancel()` fires the sheet's cancel listener set below, so this button also reaches
        // `cancelListener`.
        cancelTv?.setOnClickListener { bottomSheetDialog.cancel() }
        confirmTv = (contentView.findViewById<TextView?>(R.id.confirmTV))?.apply {
            text = context.getString(R.string.common_next)
            // Confirming does not close the sheet; the caller has to call `dismiss`.
            setOnClickListener { okListener?.invoke(selectedStartId, selectedEndId) }
        }

        myStartWheel = contentView.findViewById(R.id.startWheel)
        myEndWheel = contentView.findViewById(R.id.endWheel)

        bottomSheetDialog.setOnCancelListener { cancelListener?.invoke() }
        bottomSheetDialog.behavior.let { behavior ->
            behavior.isDraggable = false
        }
        bottomSheetDialog.setContentView(contentView)
    }

    fun setCancelText(text: String?) {
        if (text != null) cancelTv?.text = text
    }

    fun setOkText(text: String?) {
        if (text != null) confirmTv?.text = text
    }

    fun setOnOkListener(okListener: ((startId: String, endId: String) -> Unit)?) {
        this.okListener = okListener
    }

    fun setOnCancelListener(cancelListener: (() -> Unit)?) {
        this.cancelListener = cancelListener
    }

    fun show() {
        bottomSheetDialog.show()

        myStartWheel?.run {
            // The wheel position is the ID's place in ids (165 is left out of them). If the ID is
            // not listed, no position is passed.
            val index = ids.indexOf(selectedStartId)
            if (index in 0..ids.size - 1) setItems(ids, index)
            else setItems(ids)
            setOnWheelViewListener { isSelected, selectedIndex, selectedText ->
                selectedStartId = selectedText
                if (isSelected) {
                    // A non-numeric ID counts as 1. Example: with the start set to "10" and the
                    // end at "5", the end becomes "10" and the end wheel lists IDs from "10"
                    // onward.
                    val endId = selectedEndId.toIntOrNull() ?: 1
                    val startId = selectedText.toIntOrNull() ?: 1
                    if (endId < startId) {
                        selectedEndId = selectedText
                    }
                    val list = ids.subList(selectedIndex, ids.size)
                    myEndWheel?.setItems(list, selectedEndId)
                }
            }
        }

        myEndWheel?.run {
            // Ensures the end is never below the start when the sheet opens; for example, start
            // "20" with end "3" opens with end "20".
            if (selectedEndId.toIntOrNull() ?: 1 < selectedStartId.toIntOrNull() ?: 1)
                selectedEndId = selectedStartId
            val index = ids.indexOf(selectedStartId)
            // The end wheel starts at the start ID's position in `ids`, or lists every ID if the
            // start is not found.
            if (index in 0..(ids.size - 1)) setItems(ids.subList(index, ids.size), selectedEndId)
            else setItems(ids, selectedEndId)
            setOnWheelViewListener { _, _, selectedText ->
                selectedEndId = selectedText
            }
        }

    }

    /**
     * Closes the sheet without a cancel, so `cancelListener` is not called.
     */
    fun dismiss() {
        bottomSheetDialog.dismiss()
    }
}
