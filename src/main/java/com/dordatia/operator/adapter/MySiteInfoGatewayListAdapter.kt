/*
 * Shows gateways as expandable rows, each holding a nested list of its inverters driven by
 * MySiteInfoGatewayItemListAdapter. Binding builds the title, a new inner adapter and layout
 * manager, and a status view, and shows the settings icon only when a stored flag allows it and
 * the gateway has thirdParty "0". Taps on inner rows, the settings icon and the delete icon all go
 * to onRecyclerTypeTwoListener as (gateway position, inner position or 0, action tag), with "",
 * "setting" or "deleteGw" telling the caller which one fired.
 */
package com.dordatia.operator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.view.ExpandableLinearLayout
import com.dordatia.operator.util.view.MysiteInfoGatewayStatusImageView
import com.dordatia.operator.util.view.OnRecyclerListener
import com.dordatia.operator.util.view.OnRecyclerTypeTwoListener

class MySiteInfoGatewayListAdapter: RecyclerView.Adapter<MySiteInfoGatewayListAdapter.Holder>() {
    var context: Context? = null
    var list: ArrayList<MySiteInfoGatewayBean>? = null
    var onRecyclerTypeTwoListener: OnRecyclerTypeTwoListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_my_site_info_gateway_list, parent, false)
        return Holder(itemView)
    }
    override fun getItemCount() = list?.size ?: 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]

        // Appends "@ " and the first module version's value only when there is at least one, e.g.
        // "M1 : Roof @ 2.1", otherwise ends after the alias and a space.
        holder.titleTV!!.text = bean.model+" : "+bean.assetAlias+" "+(if (bean.moduleVersion.size > 0) "@ "+bean.moduleVersion[0].value else "")

        // A new layout manager and inner adapter are attached on every bind, so a recycled row
        // never shows another gateway's inverters.
        holder.itemRecyclerView!!.layoutManager = LinearLayoutManager(context)
        val adapter = MySiteInfoGatewayItemListAdapter()
        adapter.list = bean.inverters
        adapter.onRecyclerListener = object: OnRecyclerListener{
            override fun onItemClickListener(dataPosition: Int) {
                // position is the outer position captured when this row was bound; dataPosition is
                // the tapped inverter's index in bean.inverters.
                onRecyclerTypeTwoListener?.onItemClickListener(position,dataPosition,"")
            }
        }
        holder.itemRecyclerView!!.adapter = adapter
        adapter.notifyDataSetChanged()

        val statusImageView = MysiteInfoGatewayStatusImageView(this.context)
        statusImageView.setStatusColor(bean.statusColor)
        statusImageView.invalidate()

        holder.statusLL!!.removeAllViews()
        holder.statusLL!!.addView(statusImageView)

        // Both conditions must hold: settingGateway stored as true and thirdParty exactly "0".
        holder.settingIV!!.visibility = if (SharedPrefUtil.with(context!!).getBooleanEntity(Constants.settingGateway) && bean.thirdParty == "0") View.VISIBLE else View.GONE
    }

    inner class Holder(view: View): RecyclerView.ViewHolder(view){
        var expandleView: ExpandableLinearLayout? = itemView.findViewById(R.id.expandleView)
        var expandableLinearLayout: ImageView? = itemView.findViewById(R.id.openStatus)
        var titleTV: TextView? = itemView.findViewById(com.zeninfor.operator.googleMapChint.R.id.titleTV)
        var itemRecyclerView: RecyclerView? = itemView.findViewById(R.id.itemRecyclerView)
        var statusLL: LinearLayout? = view.findViewById(R.id.statusLL)
        var settingIV: ImageView? = view.findViewById(R.id.settingIV)
        var deleteGwIv: ImageView? = view.findViewById(R.id.deleteGwIv)
        init {
            settingIV!!.setOnClickListener {
                onRecyclerTypeTwoListener?.onItemClickListener(position,0,"setting")
            }
            deleteGwIv?.setOnClickListener {
                onRecyclerTypeTwoListener?.onItemClickListener(position,0,"deleteGw")
            }
            expandleView!!.setOnClickListener { expandleView!!.toggle() }
            // The arrow shows close_span only when fully expanded (fraction 1.0); during animation
            // and when collapsed it shows open_span.
            expandleView!!.setOnExpansionUpdateListener { expansionFraction ->
                if (expansionFraction == 1.0f) {
                    expandableLinearLayout!!.setBackgroundResource(R.drawable.close_span)
                } else {
                    expandableLinearLayout!!.setBackgroundResource(R.drawable.open_span)
                }
            }

        }

    }


}
