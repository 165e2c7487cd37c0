/*
 * Fills a grid of cells, one per gateway index bean, showing its id on a background colour chosen
 * by its title. Tapping a cell first reports the position to onRecyclerListener. The bean is then
 * passed to onClick.onSure, except when its title is "UnKnow". list and onClick must be set before
 * binding or tapping, since both are read with !!.
 */
package com.dordatia.operator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dordatia.operator.R
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean
import com.dordatia.operator.util.view.OnRecyclerListener

import java.util.ArrayList

class NewScanDaisyChainAdapter : RecyclerView.Adapter<NewScanDaisyChainAdapter.Holder?>() {
    var list: ArrayList<NewConfigFlexGatewayIndexBean>? = null
    var context: Context? = null

    /** 事件监听 */
    var onRecyclerListener: OnRecyclerListener? = null

    /**
     * Title values checked against bean.title in onBindViewHolder to choose a cell's colour.
     */
    var UNKNOW = "UnKnow"
    var NULL = "null"

    var onClick: OnClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val v: View = LayoutInflater.from(context)
            .inflate(R.layout.item_new_scan_daisy_chain, parent, false)

        return Holder(v)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]
        holder!!.valueTV.text = bean.id.toString()

        // "UnKnow" gives orange, the literal string "null" gives grey, and any other title gives
        // green.
        if (bean.title == UNKNOW) {
            holder!!.valueTV.setBackgroundColor(ContextCompat.getColor(context!!, R.color.orange));
        } else if (bean.title == NULL) {
            holder!!.valueTV.setBackgroundColor(ContextCompat.getColor(context!!, R.color.grey));
        } else {
            holder!!.valueTV.setBackgroundColor(ContextCompat.getColor(context!!, R.color.green));

        }
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var valueTV: TextView

        init {
            valueTV = view.findViewById(R.id.valueTV)

            view.setOnClickListener(View.OnClickListener {
                onRecyclerListener?.onItemClickListener(position)
                // Titles other than "UnKnow", "null" among them, go on to onSure.
                if (!list!!.get(position).title.equals(UNKNOW)) {
                    onClick!!.onSure(list!!.get(position))
                }
            })

        }
    }

    interface OnClick {
        fun onSure(bean: NewConfigFlexGatewayIndexBean)
    }
}
