/*
 * Shows one group's values as chips whose look follows each bean's click flag: white text on the
 * selected background when true, black text on the default background when false. A tap only
 * reports the holder's position with type "1" to onRecyclerTypeListener. The adapter never changes
 * click itself, so whoever handles the tap must update the beans and refresh the list. The context
 * used for colours is captured when a holder is created.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.bean.MySiteInfoAllDataParamsValueBean
import com.dordatia.operator.R
import com.dordatia.operator.util.view.OnRecyclerTypeListener

class MySiteInfoSelectParamsItemAdapter : RecyclerView.Adapter<MySiteInfoSelectParamsItemAdapter.Holder>() {
    var list: ArrayList<MySiteInfoAllDataParamsValueBean>? = null
    var onRecyclerTypeListener: OnRecyclerTypeListener? = null
    var context: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        this.context = parent.context
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_my_site_info_select_params_item, parent, false))
    }

    override fun getItemCount(): Int {
        // A null list shows no chips.
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!!.get(position)
        holder.itemTV!!.text = bean.value
        // Text colour and background are both set on every bind, so a recycled view never keeps
        // the previous chip's selected look.
        holder.itemTV!!.setTextColor(ContextCompat.getColor(context!!,if (bean.click) R.color.white else R.color.black))
        holder.itemTV!!.setBackgroundResource(if (bean.click) R.drawable.bg_my_site_info_select_params_sure else R.drawable.bg_my_site_info_select_params)
    }

    inner class Holder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var itemTV: TextView? = convertView.findViewById<TextView>(R.id.itemTV)

        init {
            // The listener is attached once per holder and reads the holder's current position
            // only when the tap happens.
            convertView.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position, "1")
            }
        }
    }
}
