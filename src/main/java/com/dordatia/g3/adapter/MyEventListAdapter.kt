/*
 * Binds a list of event records into RecyclerView rows, one row per element of list. The host
 * assigns list; getItemCount reports zero while it is null. onCreateViewHolder captures the
 * parent's context, which onBindViewHolder later uses to look up string resources. Each row shows
 * the event time and site, then fills the device, model and content lines in one of two ways,
 * depending on actionType.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.bean.MyEventInfoBean
import com.dordatia.operator.R

class MyEventListAdapter : RecyclerView.Adapter<MyEventListAdapter.Holder>() {

    /**
     * Assigned from the parent in each onCreateViewHolder call, so it stays null until the first
     * holder is created; binding reads it with !!.
     */
    var context: Context? = null

    var list: ArrayList<MyEventInfoBean>? = null

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {

        var timeTV: TextView? = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.timeTV)

        var siteTV: TextView? = view.findViewById(R.id.siteTV)

        var deviceTV: TextView? = view.findViewById(R.id.deviceTV)

        var modelTV: TextView? = view.findViewById(R.id.modelTV)

        var contentTV: TextView? = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.contentTV)

        var contentTwoTV: TextView? = view.findViewById(R.id.contentTwoTV)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_my_event_list, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return list?.let { it.size } ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The !! relies on list being set whenever a row is bound, which holds because
        // getItemCount returns 0 while it is null.
        val bean = list!![position]

        bean.let {

            holder.timeTV!!.text = it.actionDateFormat

            holder.siteTV!!.text = context!!.getString(R.string.common_site) + " -- " + it.siteName


            // actionType is compared to the string "4", and every other value takes the else
            // branch.
            if (it.actionType.equals("4")) {
                //网关

                holder.deviceTV!!.text = context!!.getString(R.string.common_devices) + " -- " + it.gatewayId

                holder.modelTV!!.text = context!!.getString(R.string.common_model) + " -- " + it.gatewayModel

                // Fields are concatenated as they are, so content "Off", model "M1", invAssetAlins
                // "A", modbusId 3 and descriptionValue "x" give "Off" on one line and "M1 A:3 x"
                // on the next.
                holder.contentTV!!.text = it.content + "\n" + it.model + " " + it.invAssetAlins + ":${it.modbusId}" + " " + it.descriptionValue

            } else {
                //逆变器

                holder.deviceTV!!.text = context!!.getString(R.string.common_devices) + " -- " + it.gatewayId + ":" + it.invAssetAlins + ":" + it.modbusId

                holder.modelTV!!.text = context!!.getString(R.string.common_model) + " -- " + it.model

                holder.contentTV!!.text = it.contentValue + "," + it.descriptionValue

            }


        }

    }

}
