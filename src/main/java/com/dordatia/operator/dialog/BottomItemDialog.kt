/*
 * Holds a BottomSheetDialog created from the given context, and setItem builds a RecyclerView from
 * that same context.
 */
package com.dordatia.operator.dialog

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

class BottomItemDialog constructor(private val context: Context) {
    private val bottomSheetDialog: BottomSheetDialog = BottomSheetDialog(context)
    fun setItem(itemList: List<String>){
        val itemListView = RecyclerView(context)
    }
}
