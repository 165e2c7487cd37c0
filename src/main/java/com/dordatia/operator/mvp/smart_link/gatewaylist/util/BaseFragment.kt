package com.dordatia.operator.mvp.smart_link.gatewaylist.util

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.PopupWindow
import androidx.fragment.app.Fragment

/**
 * A fragment with filter tabs: ticking a tab drops its choices down under the tab row; picking
 * one or tapping outside closes the list and unticks the tab.
 */
abstract class BaseFragment : Fragment() {

    private var popupWindow: PopupWindow? = null

    /**
     * Opens (show) or closes the choice list of a tab. Opening one tab unticks the others.
     */
    fun <T : FilterBean> filterTabToggleT(
        show: Boolean,
        anchor: View?,
        list: List<T>,
        onItemClick: (AdapterView<*>, View, Int, Long) -> Unit,
        current: CheckBox?,
        vararg others: CheckBox?
    ) {
        if (!show) {
            hidePopListView()
            return
        }
        others.forEach { it?.isChecked = false }
        hidePopListView()
        val context = context ?: return
        val listView = ListView(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, list.map { it.filterStr })
            setBackgroundColor(0xFFFFFFFF.toInt())
            setOnItemClickListener { parent, view, position, id -> onItemClick(parent, view, position, id) }
        }
        popupWindow = PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            setOnDismissListener { current?.isChecked = false }
            anchor?.let { showAsDropDown(it) }
        }
    }

    fun hidePopListView() {
        popupWindow?.takeIf { it.isShowing }?.dismiss()
        popupWindow = null
    }

    override fun onDestroyView() {
        hidePopListView()
        super.onDestroyView()
    }
}
