/*
 * All the work happens in init. The RecyclerView gets a linear layout manager and the currency
 * adapter, and it is wrapped in an AlertDialog whose reference the click listener captures.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.operator.util.view.OnRecyclerListener

/**
 * Lists the currencies; a tap hands the picked index to the builder's callback and closes the
 * list. It shows itself when built.
 */
class CurrencyTypeDialog(builder: CurrencyTypeDialogBuilder) {

    class CurrencyTypeDialogBuilder(
        val activity: Activity,
        val list: ArrayList<String>?,
        val onSelected: (Int) -> Unit
    )

    init {
        val recyclerView = RecyclerView(builder.activity).apply {
            layoutManager = LinearLayoutManager(builder.activity)
        }
        /**
         * The dialog is created before the adapter, so the click listener below can capture it and
         * dismiss it.
         */
        val dialog = AlertDialog.Builder(builder.activity).setView(recyclerView).create()
        recyclerView.adapter = CurrencyTypeAdapter().apply {
            list = builder.list
            onRecyclerListener = object : OnRecyclerListener {
                override fun onItemClickListener(position: Int) {
                    dialog.dismiss()
                    builder.onSelected(position)
                }
            }
        }
        /**
         * Skipping show while the activity is finishing avoids attaching a window to an activity
         * that is going away.
         */
        if (!builder.activity.isFinishing) dialog.show()
    }
}
