/*
 * Shows a nullable list of name/value beans as two-text rows in a RecyclerView and reports which
 * row was tapped to an optional listener. The adapter fills `list` and `onRecyclerListener` from
 * outside, and `context` is taken from the parent view when a row is inflated.
 */
package com.dordatia.operator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordatia.operator.R
import com.dordatia.operator.base.NewConfigurationMoreBean
import com.dordatia.operator.util.view.OnRecyclerListener

import java.util.ArrayList

class NewConfigurationAdapter() : RecyclerView.Adapter<NewConfigurationAdapter.Holder>() {
    var list:ArrayList<NewConfigurationMoreBean>?=null
    var context: Context? =null
    var onRecyclerListener: OnRecyclerListener?=null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context=parent.context;
        val view = LayoutInflater.from(context).inflate(R.layout.item_new_configuration, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
       // A null list gives zero rows, so the binding step is never asked to read from it.
       return list?.size?:0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean=list!![position]
        holder.nameTV!!.text=bean.name
        holder.valueTV!!.text=bean.value
    }
    inner class Holder(view:View):RecyclerView.ViewHolder(view) {
        var nameTV:TextView?=null
        var valueTV:TextView?=null
        init {
            nameTV=view.findViewById(R.id.nameTV)
            valueTV=view.findViewById(R.id.valueTV)
            view.setOnClickListener {
                // `position` is read from the holder when the tap happens, not when the holder is
                // built, so a recycled row reports the index it currently shows.
                onRecyclerListener?.onItemClickListener(position)
            }
        }
    }
}
