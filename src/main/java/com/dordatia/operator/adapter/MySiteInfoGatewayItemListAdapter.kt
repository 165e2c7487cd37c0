/*
 * Shows a gateway's inverters as list rows, one row per bean in list, with model id, serial
 * number, active power, today's energy, module versions and a status marker. onCreateViewHolder
 * stores the parent's context, which onBindViewHolder then uses for inflating, building the status
 * view and reading settings. Power and energy are scaled and formatted independently, and the unit
 * labels repeat the same 1000 threshold so numbers and units agree. A row tap reports only the
 * adapter position to onRecyclerListener.
 */
package com.dordatia.operator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.view.MysiteInfoGatewayStatusImageView
import com.dordatia.operator.util.view.OnRecyclerListener

import java.text.DecimalFormat

class MySiteInfoGatewayItemListAdapter: RecyclerView.Adapter<MySiteInfoGatewayItemListAdapter.Holder>() {
    /**
     * Assigned in onCreateViewHolder, so it is set before any bind that dereferences it.
     */
    var context: Context? = null
    /**
     * When null the adapter reports zero items, so onBindViewHolder is not reached with a null
     * list.
     */
    var list: ArrayList<MySiteInfoGatewayInvertersBean>? = null
    var onRecyclerListener: OnRecyclerListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_my_site_info_gateway_item_list, parent, false)
        return Holder(itemView)
    }
    override fun getItemCount(): Int{
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]

        holder.modebusidTV!!.text = "${bean.modbusId}:${bean.assetAlias}"
        holder.snTV!!.text = "SN ${bean.sn}"
        val pacPower: Double
        val pacDf: DecimalFormat
        // Values below 1000 keep up to four optional decimals, e.g. 999.5 shows as "999.5". From
        // 1000 up the value is divided by 1000 and always shows four decimals, e.g. 1234.5 shows
        // as "1.2345".
        if (bean.activePower.toDouble() < 1000) {
            pacDf = DecimalFormat("#0.####")
            pacPower = bean.activePower.toDouble()
        } else {
            pacDf = DecimalFormat("#0.0000")
            pacPower = bean.activePower.toDouble() / 1000
        }
        holder.pacTV!!.text = pacDf.format(pacPower)

        val todayPower: Double
        val todayDf: DecimalFormat
        // Same split as active power: 850 shows as "850", 12345 shows as "12.3450".
        if (bean.eToday.toDouble() < 1000) {
            todayDf = DecimalFormat("#0.####")
            todayPower = bean.eToday.toDouble()
        } else {
            todayDf = DecimalFormat("#0.0000")
            todayPower = bean.eToday.toDouble() / 1000
        }
        holder.todayTV!!.text =todayDf.format(todayPower)

        // Holders are recycled, so earlier module views are cleared before this bean's versions
        // are added; otherwise rows would accumulate entries.
        holder.bottomRL!!.removeAllViews()
        bean.moduleVersion.forEach {
            // One small view per module version, each labelled with module name and value.
            val view = LayoutInflater.from(this.context).inflate(R.layout.my_site_info_gateway_bottom_view,null)
            view.findViewById<TextView>(com.zeninfor.operator.googleMapChint.R.id.lcdTV).text = "${it.module} ${it.value}"
            holder.bottomRL!!.addView(view)
        }

        // A fresh status view is built per bind and replaces whatever the recycled holder showed.
        val statusImageView = MysiteInfoGatewayStatusImageView(this.context)
        statusImageView.setStatusColor(bean.statusColor)
        statusImageView.invalidate()

        holder.statusLL!!.removeAllViews()
        holder.statusLL!!.addView(statusImageView)
        // The module versions stay hidden unless the stored upgradeFirmware flag is true.
        holder.bottomRL!!.visibility = if (SharedPrefUtil.with(context!!).getBooleanEntity(Constants.upgradeFirmware)) View.VISIBLE else View.GONE
        // The units follow the scaling above: kW and kWh as is, MW and MWh once divided by 1000.
        holder.pacUnitTV!!.text = if (bean.activePower.toDouble() < 1000) context!!.getString(R.string.sitedetail_pacKw) else context!!.getString(R.string.sitedetail_pac) + " (MW)"
        holder.todayUnitTV!!.text = if (bean.eToday.toDouble() < 1000) context!!.getString(R.string.sitedetail_e_power_today) else context!!.getString(R.string.common_today) + " (MWh)"

    }

    inner class Holder(view: View): RecyclerView.ViewHolder(view){
        var modebusidTV: TextView? = view.findViewById(R.id.modebusidTV)
        var todayTV: TextView? = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.todayTV)
        var pacTV: TextView? = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.pacTV)
        var snTV: TextView? = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.snTV)
        var bottomRL: LinearLayout? = view.findViewById(R.id.bottomRL)
        var statusLL: LinearLayout? = view.findViewById(R.id.statusLL)
        var pacUnitTV: TextView? = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.pacUnitTV)
        var todayUnitTV: TextView? = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.todayUnitTV)
        init {
            view.setOnClickListener{
                // Reports the holder's current adapter position at tap time, not a value captured
                // at bind.
                onRecyclerListener?.onItemClickListener(position)
            }

        }
    }


}
