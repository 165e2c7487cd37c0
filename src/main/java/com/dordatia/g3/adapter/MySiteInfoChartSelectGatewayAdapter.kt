/*
 * Shows one expandable row per gateway, each holding a nested list of that gateway's inverters
 * drawn by MySiteInfoChartSelectGatewayItemAdapter. Binding a row builds a new child adapter over
 * bean.inverters. It also wraps the child's single-index click callback, so
 * onRecyclerTypeTwoListener receives the gateway position, the inverter position and the type
 * string together. Tapping the ExpandableLinearLayout toggles it, and its expansion fraction
 * switches the openStatus icon.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.bean.MySiteInfoAllDataGatewaysBean
import com.dordatia.operator.R
import com.dordatia.operator.util.view.ExpandableLinearLayout
import com.dordatia.operator.util.view.OnRecyclerTypeListener
import com.dordatia.operator.util.view.OnRecyclerTypeTwoListener

class MySiteInfoChartSelectGatewayAdapter : RecyclerView.Adapter<MySiteInfoChartSelectGatewayAdapter.Holder>() {

    var context: Context? = null
    var list: ArrayList<MySiteInfoAllDataGatewaysBean>? = null
    /**
     * Holds the child adapter from the most recent onBindViewHolder call; each bind replaces it,
     * so it refers to only one row's nested list at a time.
     */
    var adapter: MySiteInfoChartSelectGatewayItemAdapter? = null


    var onRecyclerTypeTwoListener: OnRecyclerTypeTwoListener? = null


    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {

        var gatewayNameTV: TextView? = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.gatewayNameTV)

        var recyclerView: RecyclerView? = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.recyclerView)

        var expandleView: ExpandableLinearLayout? = view.findViewById(R.id.expandleView)

        var expandableLinearLayout: ImageView? = view.findViewById(R.id.openStatus)

        var testLL: LinearLayout? = view.findViewById(R.id.testLL)

        init {

            // A click only toggles the layout; the icon change comes from the expansion listener
            // below, not from this handler.
            expandleView!!.setOnClickListener {
                expandleView!!.toggle()
            }

            // Fully expanded shows the close icon, otherwise the open icon
            expandleView!!.setOnExpansionUpdateListener { expansionFraction ->
                if (expansionFraction == 1f) {
                    expandableLinearLayout!!.setBackgroundResource(R.drawable.close_span)
                } else {
                    expandableLinearLayout!!.setBackgroundResource(R.drawable.open_span)
                }
            }


        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_my_site_info_chart_site, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return list?.let { it.size } ?: 0

    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]

        bean.let {
            holder.gatewayNameTV!!.text = it.gatewayName


            // A new LinearLayoutManager is assigned on every bind, including when a recycled
            // holder is bound again.
            holder.recyclerView!!.layoutManager = LinearLayoutManager(context!!)
            holder.recyclerView!!.isFocusableInTouchMode = false

            adapter = MySiteInfoChartSelectGatewayItemAdapter()
            adapter!!.list = bean.inverters


            // The outer position is captured at bind time, so a tap on inverter 2 inside gateway
            // row 1 reaches the outer listener as (1, 2, type).
            adapter!!.onRecyclerTypeListener = OnRecyclerTypeListener { childPosition, type ->

                onRecyclerTypeTwoListener?.onItemClickListener(position, childPosition, type)
            }

            holder.recyclerView!!.adapter = adapter
            adapter!!.notifyDataSetChanged()

        }
    }


}
