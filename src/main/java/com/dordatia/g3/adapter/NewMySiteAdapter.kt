/*
 * Shows one card per site in a RecyclerView, with its name, current power, today's energy, last
 * update time and a status. onCreateViewHolder saves the parent's context, and onBindViewHolder
 * reads from list and needs that context for strings, colours and drawables. Values of 1000 or
 * more are divided by 1000 and given a fixed four-decimal format and the larger unit. Taps on the
 * card or its icons go to onRecyclerTypeListener with the adapter position and a string code from
 * "0" to "5".
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.operator.R
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.view.OnRecyclerTypeListener
import java.text.DecimalFormat

class NewMySiteAdapter: RecyclerView.Adapter<NewMySiteAdapter.Holder>() {
    /**
     * Set on each onCreateViewHolder call; onBindViewHolder dereferences it with !!, so it relies
     * on RecyclerView creating a holder before binding one.
     */
    var context: Context?=null
    /**
     * May be null; every click handler calls it with ?., so taps do nothing until a listener is
     * assigned.
     */
    var onRecyclerTypeListener: OnRecyclerTypeListener?=null
    /**
     * Read only, never copied; a null list makes getItemCount return 0, so onBindViewHolder is not
     * reached.
     */
    var list: ArrayList<NewSiteListBean.SiteInformations>?=null
    /**
     * Inner, so its click handlers can reach the adapter's listener field as it is at tap time.
     */
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var nameTV: TextView? = null
        var pacValueTV: TextView? = null
        var todayValueTV: TextView? = null
        var statusIV: ImageView? = null
        var sosIV: ImageView?= null
        var addressIV: ImageView? = null
        var photoIV: ImageView? = null
        var settingIV: ImageView? = null
        var siteStatusTV: TextView? = null
        var siteTimeTV: TextView? = null
        var pacUnitTV: TextView? = null
        var todayUnitTV: TextView? = null
        var deleteIv: ImageView? = null
        /**
         * sosIV, addressIV, photoIV and settingIV are dereferenced with !! below, so the layout
         * must contain those ids; deleteIv uses ?. and may be absent.
         */
        init {
            nameTV = view.findViewById(R.id.nameTV)
            pacValueTV = view.findViewById(R.id.pacValueTV)
            todayValueTV = view.findViewById(R.id.todayValueTV)
            statusIV = view.findViewById(R.id.statusIV)
            sosIV = view.findViewById(R.id.sosIV)
            addressIV = view.findViewById(R.id.addressIV)
            photoIV = view.findViewById(R.id.photoIV)
            settingIV = view.findViewById(R.id.settingIV)
            siteStatusTV = view.findViewById(R.id.siteStatusTV)
            siteTimeTV = view.findViewById(R.id.siteTimeTV)
            pacUnitTV = view.findViewById(R.id.pacUnitTV)
            todayUnitTV = view.findViewById(R.id.todayUnitTV)
            deleteIv = view.findViewById(R.id.deleteIv)
            // The second argument tells the listener which part of the item was clicked
            view.setOnClickListener {
                // position is read when the tap happens, not at bind time, so the index follows
                // later moves of the holder.
                onRecyclerTypeListener?.onItemClickListener(position, "0")
            }
            sosIV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position, "1")
            }
            addressIV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position, "2")
            }
            photoIV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position, "3")
            }
            settingIV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position, "4")
            }
            deleteIv?.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position, "5")
            }
        }
    }

    /**
     * Uses the parent's context for inflation and also keeps it in the adapter's context field for
     * binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_new_my_site, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The position comes from RecyclerView and is below getItemCount, so it is within the
        // list.
        val siteInformations = list!![position]
        holder.nameTV!!.text = siteInformations.siteName
        val decimalFormat = if (siteInformations.currentPower.toString().toDouble() < 1000){
            DecimalFormat("#0.####")
        }else{
            DecimalFormat("#0.0000")
        }
        // At 1000 or more the value is divided by 1000 and "#0.0000" keeps four decimals: 1500
        // becomes 1.5 and shows as "1.5000", and 1234.5 shows as "1.2345".
        val pacValue = if (siteInformations.currentPower.toString().toDouble() < 1000){
            siteInformations.currentPower.toString().toDouble()
        }else{
            siteInformations.currentPower.toString().toDouble()/1000
        }
        holder.pacValueTV!!.text = decimalFormat.format(pacValue)

        // etoday follows the same two-way split as currentPower: 999.99 shows as "999.99", and
        // 2000 shows as "2.0000".
        val decimalFormat2 = if (siteInformations.etoday.toString().toDouble() < 1000){
            DecimalFormat("#0.####")
        }else{
            DecimalFormat("#0.0000")
        }
        val todayValue = if (siteInformations.etoday.toString().toDouble() < 1000){
            siteInformations.etoday.toString().toDouble()
        }else{
            siteInformations.etoday.toString().toDouble()/1000
        }
        holder.todayValueTV!!.text = decimalFormat2.format(todayValue)
        // The text is the last-updated string, one space, and then whatever CommApi.myStrToDate
        // returns for updatedAt and this pattern.
        holder.siteTimeTV!!.text =
            context!!.getString(R.string.sitedetail_last_updated) + " " + CommApi.myStrToDate(
                siteInformations.updatedAt,
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
            )
        // The unit labels follow the branch that scaled the numbers above: kW and kWh, or MW and MWh.
        holder.pacUnitTV!!.text = if (siteInformations.currentPower.toString().toDouble() < 1000) context!!.getString(R.string.sitedetail_pacKw) else context!!.getString(R.string.sitedetail_pac) + " (MW)"
        // The test is repeated here, so the unit always matches how todayValue was scaled: 2000
        // shows "2.0000" next to the MWh label.
        holder.todayUnitTV!!.text = if (siteInformations.etoday.toString().toDouble() < 1000) context!!.getString(R.string.sitedetail_e_power_today) else context!!.getString(R.string.common_today) + " (MWh)"
        // Recycled holders may have the green or red icon from an earlier bind, so the gray icon
        // is set first; only statuses 2 and 4 replace it.
        holder.sosIV!!.setImageResource(R.drawable.ic_my_site_sos_gray)
        // Likewise the status label and text colours go back to the layout's own on every bind;
        // status 1 keeps them and only statuses 2 to 4 replace them.
        holder.siteStatusTV!!.text = ""
        holder.siteStatusTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.gray))
        holder.nameTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.black))
        holder.pacValueTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.black))
        holder.todayValueTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.black))
        // Only statusIV is set in every listed branch. Status 1 changes nothing else, so it keeps
        // the gray and black defaults set above.
        when(siteInformations.siteStatus){
            1->{
                holder.statusIV!!.setImageDrawable(ContextCompat.getDrawable(context!!,R.drawable.bg_new_my_site_yellow))
            }
            2->{
                //normal
                holder.statusIV!!.setImageDrawable(ContextCompat.getDrawable(context!!,R.drawable.bg_new_my_site_green))
                holder.siteStatusTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.green))
                holder.pacValueTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.green))
                holder.todayValueTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.green))
                holder.nameTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.green))
                holder.siteStatusTV!!.text = context!!.getString(R.string.sitelist_normal)
                holder.sosIV!!.setImageResource(R.drawable.ic_my_site_sos_green)
            }
            3->{
                //offline
                holder.statusIV!!.setImageDrawable(ContextCompat.getDrawable(context!!,R.drawable.bg_new_my_site_grey))
                holder.siteStatusTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.grey))
                holder.pacValueTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.grey))
                holder.todayValueTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.grey))
                holder.nameTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.black))
                holder.siteStatusTV!!.text = context!!.getString(R.string.sitelist_offline)
            }
            // Here the name and status label turn red, but the power and today values are set
            // green.
            4->{
                //abnormal
                holder.statusIV!!.setImageDrawable(ContextCompat.getDrawable(context!!,R.drawable.bg_new_my_site_red))
                holder.siteStatusTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.red))
                holder.nameTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.red))
                holder.pacValueTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.green))
                holder.todayValueTV!!.setTextColor(ContextCompat.getColor(context!!,R.color.green))
                holder.siteStatusTV!!.text = context!!.getString(R.string.sitelist_abnormal)
                holder.sosIV!!.setImageResource(R.drawable.ic_my_site_sos_red)
            }
        }
    }
}
