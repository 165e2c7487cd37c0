/*
 * Supplies one centred TextView per string for a list view, coloring the checked position
 * differently from the rest.
 */
package com.dordatia.operator.management_toolbox.util.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * The choices of one drop-down filter; the checked one is highlighted.
 */
class GirdDropDownAdapter(private val context: Context?, private val list: List<String>) : BaseAdapter() {
    /**
     * Starts at 0, so the first choice is highlighted until setCheckItem is called; a position
     * outside the list highlights none.
     */
    private var checkItemPosition = 0

    fun setCheckItem(position: Int) {
        checkItemPosition = position
        notifyDataSetChanged()
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled TextView keeps its old text and color, so both are set on every call; a null
        // context falls back to the parent's.
        val tv = (convertView as? TextView) ?: TextView(context ?: parent.context).apply {
            gravity = Gravity.CENTER
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        tv.text = list[position]
        tv.setTextColor(if (position == checkItemPosition) 0xFF019944.toInt() else Color.DKGRAY)
        return tv
    }
}
