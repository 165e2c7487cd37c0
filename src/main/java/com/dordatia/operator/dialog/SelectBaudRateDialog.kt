/*
 * Shows three RecyclerViews over the speed, parity and stop lists, each backed by its own
 * SelectBaudRateAdapter. The beans' check flags are the only selection state: init sets them from
 * the current values, a tap in bind rewrites them for that one list, and sure reads them back.
 * Cancel dismisses without a callback.
 */
package com.dordatia.operator.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.g3.adapter.SelectBaudRateAdapter
import com.dordatia.g3.bean.SelectBaudRateBean
import com.dordatia.g3.bean.SelectBaudRateListBean
import com.dordatia.operator.R
import com.dordatia.operator.util.view.OnRecyclerListener

/**
 * Picks the gateway's RS485 line: speed, parity and stop bits, each one of its list. It starts
 * from the current values (parity as its index "0" NONE, "1" ODD, "2" EVEN). Sure reports the
 * speed, the parity index and the stop bits, each empty when nothing is chosen. Shown at once.
 */
class SelectBaudRateDialog(builder: SelectBaudRateDialogBuilder) {

    fun interface OnClick {
        fun onSure(baudRate: String, checkType: String, endLocation: String)
    }

    class SelectBaudRateDialogBuilder(
        val context: Context,
        val list: SelectBaudRateListBean?,
        val baudRate: String?,
        val checkType: String?,
        val endLocation: String?,
        val sureFun: OnClick
    )

    private val dialog = Dialog(builder.context)

    init {
        /**
         * A null list bean or list gives a fresh empty list, so that column shows nothing and sure
         * reports an empty string for it.
         */
        val speed = builder.list?.speedList ?: ArrayList()
        val parity = builder.list?.parityList ?: ArrayList()
        val stop = builder.list?.stopList ?: ArrayList()
        /**
         * Speed and stop match by value text, while parity matches by position, so checkType "2"
         * checks the third parity row. A null or unmatched value leaves every row unchecked.
         */
        speed.forEach { it.check = it.value == builder.baudRate }
        parity.forEachIndexed { i, it -> it.check = i.toString() == builder.checkType }
        stop.forEach { it.check = it.value == builder.endLocation }

        /**
         * requestWindowFeature has to come before setContentView, as the platform requires.
         */
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_baud_rate)
        bind(dialog.findViewById(R.id.speedRV), speed)
        bind(dialog.findViewById(R.id.parityRV), parity)
        bind(dialog.findViewById(R.id.stopRV), stop)
        dialog.findViewById<TextView>(R.id.cancelTV).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.sureTV).setOnClickListener {
            // If two rows share a value, init checks both, and the first one is reported until a
            // tap clears the rest.
            dialog.dismiss()
            // indexOfFirst gives -1 when nothing is checked, and that becomes the empty string.
            val parityIndex = parity.indexOfFirst { it.check }
            builder.sureFun.onSure(
                speed.firstOrNull { it.check }?.value ?: "",
                if (parityIndex >= 0) parityIndex.toString() else "",
                stop.firstOrNull { it.check }?.value ?: ""
            )
        }
        dialog.show()
    }

    /** One list; a tap checks that row only. */
    private fun bind(recyclerView: RecyclerView, items: ArrayList<SelectBaudRateBean>) {
        val adapter = SelectBaudRateAdapter()
        adapter.list = items
        adapter.onRecyclerListener = object : OnRecyclerListener {
            override fun onItemClickListener(position: Int) {
                // Every row's flag is rewritten, so only the tapped row stays checked.
                // notifyDataSetChanged redraws the whole list because two rows may change.
                items.forEachIndexed { i, bean -> bean.check = i == position }
                adapter.notifyDataSetChanged()
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(dialog.context)
        recyclerView.adapter = adapter
    }

    fun dismiss() = dialog.dismiss()
}
