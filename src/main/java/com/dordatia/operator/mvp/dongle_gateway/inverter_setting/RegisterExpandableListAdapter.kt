/*
 * Adapts a list of RegisterGroup objects for an Android expandable list. Each group becomes a
 * header row showing its name and an expand arrow. Each entry of a group's templateList becomes a
 * child row showing the register name with its units, its value, and an arrow when the register is
 * writable. Data enters only through setData, and the list view then calls the count, id and view
 * methods for each visible position. Row views are recycled through convertView, so every bind
 * rewrites the fields it uses.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.LinearLayout

import com.dordatia.operator.R
import com.dordatia.operator.adapter.ViewHolder
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.ui.widget.MyTextView

class RegisterExpandableListAdapter(val context: Context) : BaseExpandableListAdapter() {
    /**
     * setData replaces this list as a whole; it starts empty, so all counts are zero until data
     * arrives.
     */
    private var registerGroupList: List<RegisterGroup> = listOf()

    override fun getGroupCount() = registerGroupList.size

    /**
     * A missing group or a group with a null templateList reports zero children.
     */
    override fun getChildrenCount(groupPosition: Int) =
        registerGroupList.getOrNull(groupPosition)?.templateList?.size ?: 0

    override fun getGroup(groupPosition: Int) = registerGroupList.getOrNull(groupPosition)

    override fun getChild(groupPosition: Int, childPosition: Int): RegisterBean? =
        registerGroupList.getOrNull(groupPosition)?.templateList?.getOrNull(childPosition)

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * Joins the two positions as decimal text, so group 2, child 5 gives "25" and then 25L; if the
     * joined digits exceed Long's range, toLongOrNull returns null and the id becomes 0.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) =
        "$groupPosition$childPosition".toLongOrNull() ?: 0L

    override fun hasStableIds() = false

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(
            R.layout.register_group, parent, false
        )
        // Unlike getGroup, this indexes directly and throws if groupPosition is out of range.
        val registerGroup = registerGroupList[groupPosition]
        (ViewHolder.get(view, R.id.registergroup_name) as MyTextView).text =
            registerGroup.getName(context) ?: ""

        val arrowTextView = ViewHolder.get(view, R.id.tv_right_arrow) as MyTextView
        // The arrow text follows the expanded state on every bind, because a recycled header may
        // still show the other arrow.
        if (isExpanded) arrowTextView.text = context.getString(R.string.arrow_down)
        else arrowTextView.text = context.getString(R.string.arrow_right)
        return view
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(
            R.layout.item_option_content_item, parent, false
        )

        // A null templateList gives a null bean, and the row is returned without its text being
        // set; an out-of-range childPosition on a non-null list throws.
        val templates = registerGroupList[groupPosition].templateList?.get(childPosition)
        val tvKey = view.findViewById<MyTextView>(R.id.tv_key)
        val params = tvKey.layoutParams as LinearLayout.LayoutParams
        // Applied again on every bind: the dimen_30 left margin indents the key text under its
        // group header.
        params.setMargins(context.resources.getDimensionPixelOffset(R.dimen.dimen_30), 0, 0, 0)
        tvKey.layoutParams = params
        val tvValue = view.findViewById<MyTextView>(R.id.tv_value)

        if (templates != null) {
            val units = templates.units
            val prefix = templates.name ?: ""
            // Units appear in parentheses only when they are usable: name "Voltage" with units "V"
            // gives "Voltage(V)", while null, blank or "N/A"-containing units give just "Voltage".
            val suffix =
                if (units == null || units.isBlank() || units.contains("N/A")) ""
                else "($units)"
            tvKey.text = "$prefix$suffix"

            val tempVal = templates.value
            when {
                // A null or blank value clears any text left over from a recycled row; visibility
                // is not changed in this branch.
                tempVal == null || tempVal.isBlank() -> {
                    tvValue.text = ""
                }
                else -> {
                    tvValue.text = tempVal
                    tvValue.visibility = View.VISIBLE
                }
            }

            val arrow = view.findViewById<MyTextView>(R.id.tv_right_arrow)
            val rw = templates.rw
            // A register whose rw string contains a lowercase "w" (such as "rw") shows the arrow;
            // any other hides it with INVISIBLE, which keeps its space in the layout.
            if (rw != null && rw.contains("w")) {
                arrow.visibility = View.VISIBLE
            } else {
                arrow.visibility = View.INVISIBLE
            }
        }
        // Stores the bound bean, or null, on the row so it can be read back from the view.
        view.tag = templates
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    /**
     * Only swaps the reference; the list view redraws only after notifyDataSetChanged is called on
     * this adapter.
     */
    fun setData(data: List<RegisterGroup>) {
        registerGroupList = data
    }
}
