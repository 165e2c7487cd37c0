/*
 * Shows selectable beans as rows, each with a value label and a checkmark, and passes row taps on
 * to a listener. RecyclerView creates one Holder per visible row and binds it from list by
 * position. The listener is read when the tap happens, so it may be set after rows exist.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.bean.NewMySiteInfoExpertSelectCommandBean
import com.dordatia.operator.R
import com.dordatia.operator.util.view.OnRecyclerListener

/**
 * Clicks report only the row index, so the listener has to look the bean up in the same list.
 */
class NewMySiteInfoExpertSelectCommandAdapter : RecyclerView.Adapter<NewMySiteInfoExpertSelectCommandAdapter.Holder>() {
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first row is created.
     */
    var context: Context?=null
    var list:ArrayList<NewMySiteInfoExpertSelectCommandBean>?=null
    var onRecyclerListener:OnRecyclerListener?=null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_select_baud_rate,parent,false))
    }

    override fun getItemCount(): Int {
        return if(list==null){
            0
        }else
            list!!.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]
        holder.valueTV!!.text = bean.value
        // Both branches are set because holders are reused: a row last bound to a checked bean
        // must hide the icon again when it is rebound to an unchecked one.
        holder.checkTrueIV!!.visibility = if (bean.check) View.VISIBLE else View.GONE
    }
    inner class Holder(view:View):RecyclerView.ViewHolder(view){
        var valueTV:TextView?=null
        var checkTrueIV: ImageView?=null

        init {
            valueTV = view.findViewById(R.id.valueTV)
            checkTrueIV = view.findViewById(R.id.checkTrueIV)
            view.setOnClickListener {
                onRecyclerListener?.onItemClickListener(position)
            }
        }
    }
}
