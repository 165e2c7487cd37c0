/*
 * Shows a vertical list of parameter groups, each row holding a title and a nested three-column
 * grid of selectable values. Every bind builds a fresh MySiteInfoSelectParamsItemAdapter over that
 * group's paramValue list. The inner click reports a child position and type, and this adapter
 * adds the group position before passing all three to onRecyclerTypeTwoListener. The caller sets
 * list and the listener; context is captured when a holder is created and used again at bind time.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.bean.MySiteInfoAllDataParamsBean
import com.dordatia.operator.R
import com.dordatia.operator.util.view.OnRecyclerTypeListener
import com.dordatia.operator.util.view.OnRecyclerTypeTwoListener

class MySiteInfoSelectParamsAdapter : RecyclerView.Adapter<MySiteInfoSelectParamsAdapter.Holder>() {
    var list: ArrayList<MySiteInfoAllDataParamsBean>? = null
    var onRecyclerTypeTwoListener: OnRecyclerTypeTwoListener? = null
    var context: Context? = null
    /**
     * The parent's context is kept here because onBindViewHolder needs it to build each row's
     * GridLayoutManager.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        this.context = parent.context
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_my_site_info_select_params, parent, false))
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Each bind gets its own three-column manager and inner adapter, so a recycled row never
        // keeps the previous group's grid.
        val manager = GridLayoutManager(context!!,3)
        holder.recyclerView!!.layoutManager = manager
        val adapter = MySiteInfoSelectParamsItemAdapter()
        adapter.list = list!!.get(position).paramValue
        // Forwards an inner click with the group position captured at bind time; tapping the third
        // value of the second group reports (1, 2, "1").
        adapter.onRecyclerTypeListener = OnRecyclerTypeListener { childPosition, type ->
            onRecyclerTypeTwoListener?.onItemClickListener(position,childPosition,type)
        }
        holder.recyclerView!!.adapter = adapter
        // The group title comes from its first value's title, so each group needs at least one
        // value.
        holder.titleTV!!.text = list!!.get(position).paramValue[0].title
        adapter.notifyDataSetChanged()
    }



    inner class Holder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var titleTV: TextView? = convertView.findViewById<TextView>(R.id.titleTV)
        var recyclerView: RecyclerView? = convertView.findViewById<RecyclerView>(R.id.recyclerView)
    }
}
