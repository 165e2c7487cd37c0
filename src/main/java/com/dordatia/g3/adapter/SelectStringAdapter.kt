/*
 * Shows plain strings one per row, using the event-list row layout and its siteNameTV label. It
 * passes the tapped row index to an OnRecyclerListener, which must index the same list to get the
 * string.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordatia.operator.R
import com.dordatia.operator.util.view.OnRecyclerListener

class SelectStringAdapter : RecyclerView.Adapter<SelectStringAdapter.Holder>() {
    var context:Context?=null
    var list:ArrayList<String>?=null
    var onRecyclerListener: OnRecyclerListener?=null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_select_event_lsit,parent,false))
    }

    override fun getItemCount(): Int {
        return if(list==null)0
        else list!!.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The string itself is the label. list!! is reached only after getItemCount gave a nonzero
        // count, so list was non-null at that point.
        holder.siteNameTV!!.text = list!![position]
    }
    inner class Holder(view:View):RecyclerView.ViewHolder(view){
        var siteNameTV:TextView?=null
        init {
            siteNameTV = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.siteNameTV)
            view.setOnClickListener {
                onRecyclerListener?.onItemClickListener(position)
            }
        }
    }
}
