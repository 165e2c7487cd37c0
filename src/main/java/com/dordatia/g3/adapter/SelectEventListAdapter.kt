/*
 * Lists event sites by name and reports a tap on a row to an OnRecyclerListener as that row's
 * index. Rows come from list by position. With no list assigned, getItemCount returns 0, so
 * nothing is bound.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.bean.EventSiteBean
import com.dordatia.operator.R
import com.dordatia.operator.util.view.OnRecyclerListener

class SelectEventListAdapter : RecyclerView.Adapter<SelectEventListAdapter.Holder>() {
    var context:Context?=null
    var list:ArrayList<EventSiteBean>?=null
    var onRecyclerListener:OnRecyclerListener?=null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_select_event_lsit,parent,false))
    }

    override fun getItemCount(): Int {
        return if(list==null)0
        else list!!.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]
        // Only siteName is shown. No other field of EventSiteBean is put on screen.
        holder.siteNameTV!!.text = bean.siteName
    }
    inner class Holder(view:View):RecyclerView.ViewHolder(view){
        var siteNameTV:TextView?=null
        init {
            siteNameTV = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.siteNameTV)
            view.setOnClickListener {
                // position is read when the tap happens, not when the holder was created, so a
                // reused holder reports the row it currently shows.
                onRecyclerListener?.onItemClickListener(position)
            }
        }
    }
}
