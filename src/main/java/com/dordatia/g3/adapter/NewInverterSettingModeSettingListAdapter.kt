/*
 * Shows registers as rows, each with a name in Chinese or English and a display text for its
 * current value. The value text comes from the first source that is present: the writeValues table
 * if it is non-empty, otherwise the enumValues table, otherwise the raw value with its units. Row
 * clicks go to the optional listener with the holder's position. The caller fills list and
 * onRecyclerListener.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.g3.bean.NewRegisterBean
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.util.view.OnRecyclerListener

class NewInverterSettingModeSettingListAdapter: RecyclerView.Adapter<NewInverterSettingModeSettingListAdapter.Holder>() {

    var context: Context? = null
    var list: List<NewRegisterBean>? = null
    var onRecyclerListener: OnRecyclerListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_new_inverter_setting_mode_setting_list, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]
        holder.nameTV!!.text = if(CommonUtil.languageIsChinese()){
            bean.cnName
        }else{
            bean.name
        }
        // The text is cleared first because holders are reused, so a value with no matching table
        // entry leaves the row blank instead of showing another row's text.
        holder.valueTV!!.text = ""
        if(bean.writeValues != null && bean.writeValues.size > 0){
            for(item in bean.writeValues){
                // Each table entry maps "value" to a possible register value; the loop does not
                // stop at a match, so if several entries match, the last one sets the text.
                if(bean.value.equals(item["value"])){
                    holder.valueTV!!.text = if(CommonUtil.languageIsChinese()){
                        item["name"]!!
                    }else{
                        item["enName"]!!
                    }
                }
            }
        }else if(bean.enumValues.size > 0){
            for(item in bean.enumValues){
                if(bean.value.equals(item["value"])){
                    holder.valueTV!!.text = if(CommonUtil.languageIsChinese()){
                        item["name"]!!
                    }else{
                        item["enName"]!!
                    }
                }
            }
        }else {
            // For value 50 and units "V" this shows "50 V". Any "N/A" text is removed, so units
            // "N/A" leaves "50 ".
            holder.valueTV!!.text = (bean.value.toString() + " " + bean.units).replace("N/A", "")
        }
    }


    inner class Holder(view: View): RecyclerView.ViewHolder(view){
        var nameTV: TextView? = null
        var valueTV: TextView? = null
        init {
            nameTV = view.findViewById(R.id.nameTV)
            valueTV = view.findViewById(R.id.valueTV)
            view.setOnClickListener {
                if(onRecyclerListener != null){
                    // The position is read at click time, so it matches the row this reused holder
                    // is bound to at that moment.
                    onRecyclerListener!!.onItemClickListener(position)
                }
            }
        }
    }
}
