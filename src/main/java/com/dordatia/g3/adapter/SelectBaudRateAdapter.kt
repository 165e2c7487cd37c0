/*
 * Lists baud-rate choices as rows with a value label and a checkmark shown for checked entries.
 * Holders are created per visible row and filled from list by position in onBindViewHolder. A tap
 * calls whatever listener is set at that moment.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.bean.SelectBaudRateBean
import com.dordatia.operator.R
import com.dordatia.operator.util.view.OnRecyclerListener

/**
 * A null list shows no rows; the listener gets only the clicked index and looks up the bean
 * itself.
 */
class SelectBaudRateAdapter : RecyclerView.Adapter<SelectBaudRateAdapter.Holder>() {
    var context: Context?=null
    /**
     * A plain var, so assigning a new list does not refresh the rows on its own.
     */
    var list:ArrayList<SelectBaudRateBean>?=null
    var onRecyclerListener:OnRecyclerListener?=null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_select_baud_rate,parent,false))
    }

    override fun getItemCount(): Int {
        // Returning 0 here keeps RecyclerView from calling onBindViewHolder, whose list!! would
        // throw on null.
        return if(list==null){
            0
        }else
            list!!.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]
        holder.valueTV!!.text = bean.value
        holder.checkTrueIV!!.visibility = if (bean.check) View.VISIBLE else View.GONE
    }
    inner class Holder(view:View):RecyclerView.ViewHolder(view){
        var valueTV:TextView?=null
        var checkTrueIV: ImageView?=null

        init {
            // Views are looked up once per holder instead of on every bind.
            valueTV = view.findViewById(R.id.valueTV)
            checkTrueIV = view.findViewById(R.id.checkTrueIV)
            view.setOnClickListener {
                onRecyclerListener?.onItemClickListener(position)
            }
        }
    }
}
