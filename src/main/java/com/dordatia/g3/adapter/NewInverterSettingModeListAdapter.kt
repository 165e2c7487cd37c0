/*
 * Shows register groups as rows, each with the group name in Chinese or English, depending on
 * CommonUtil.languageIsChinese(), and the number of keys the group holds. The caller fills list
 * and onRecyclerListener; context is only taken from the parent view when a holder is created.
 * Each row click is passed to the listener, if one is set, with the holder's position.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.util.view.OnRecyclerListener
import java.util.ArrayList

class NewInverterSettingModeListAdapter: RecyclerView.Adapter<NewInverterSettingModeListAdapter.Holder>() {

    var context: Context? = null
    var list: ArrayList<NewRegisterGroupBean>? = null
    var onRecyclerListener: OnRecyclerListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_new_inverter_setting_mode_list, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so onBindViewHolder is not called before a list is set.
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]
        holder.nameTV!!.text = if(CommonUtil.languageIsChinese()){
            bean.groupName
        }else{
            bean.enName
        }
        // Shows how many keys the group has; a group with three keys shows "3".
        holder.countTV!!.text = bean.keys.size.toString()
    }


    inner class Holder(view: View): RecyclerView.ViewHolder(view){
        var nameTV: TextView? = null
        var countTV: TextView? = null
        init {
            nameTV = view.findViewById(R.id.nameTV)
            countTV = view.findViewById(R.id.countTV)
            view.setOnClickListener {
                if(onRecyclerListener != null){
                    // The position is read when the click happens, so it is the row this recycled
                    // holder shows at that moment.
                    onRecyclerListener!!.onItemClickListener(position)
                }
            }
        }
    }
}
