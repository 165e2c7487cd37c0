/*
 * Lists the inverters of one gateway, one row per element of list, with a modbusId:assetAlias:sn
 * line above the model. When a row's bean has click set, the row uses the green color resource and
 * gets a status view in statusLL. Other rows use black and leave statusLL empty. Row taps report
 * the holder's position and the type "0" through onRecyclerTypeListener, which the parent gateway
 * adapter sets.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.bean.MySiteInfoAllDataGatewaysInvertersBean
import com.dordatia.operator.R
import com.dordatia.operator.util.view.MysiteInfoGatewayStatusImageView
import com.dordatia.operator.util.view.OnRecyclerTypeListener

class MySiteInfoChartSelectGatewayItemAdapter  : RecyclerView.Adapter<MySiteInfoChartSelectGatewayItemAdapter.Holder>() {


    var context: Context? = null

    var list: ArrayList<MySiteInfoAllDataGatewaysInvertersBean>? = null

    var onRecyclerTypeListener: OnRecyclerTypeListener? = null

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {


        var topTV: TextView? = view.findViewById(R.id.topTV)

        var bottomTV: TextView? = view.findViewById(R.id.bottomTV)

        var statusLL: LinearLayout? = view.findViewById(R.id.statusLL)


        init {

            // Both the position and the listener are read when the tap happens, so the listener
            // can be assigned after holders already exist.
            view.setOnClickListener {
                onRecyclerTypeListener?.let {
                    it.onItemClickListener(position, "0")
                }
            }

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_my_site_info_chart_select_gateway_item, parent, false)
        return Holder(view)

    }

    override fun getItemCount(): Int {
        return list?.let { it.size } ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]

        bean.let {

            holder.topTV!!.text = it.modbusId + ":" + it.assetAlias + ":" + it.sn
            holder.bottomTV!!.text = it.model
            // Both colors come from the same click flag, so the two lines always match: true gives
            // green and false gives black.
            holder.topTV!!.setTextColor(ContextCompat.getColor(context!!, if (it.click) com.kcode.bottomlib.R.color.green else com.kcode.bottomlib.R.color.black))

            holder.bottomTV!!.setTextColor(ContextCompat.getColor(context!!, if (!it.click) com.kcode.bottomlib.R.color.black else com.kcode.bottomlib.R.color.green))


            // A recycled row may still carry a status view from an earlier bind, so it is cleared
            // before deciding whether to add one.
            holder.statusLL!!.removeAllViews()

            if(it.click){
                val statusView = MysiteInfoGatewayStatusImageView(context)

                statusView.setStatusColor("22ac38")

                statusView.invalidate()

                holder.statusLL!!.addView(statusView)
            }

        }

    }
}
