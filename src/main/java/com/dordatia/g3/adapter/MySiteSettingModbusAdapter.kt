/*
 * Lists Modbus ranges, one row per bean, plus one extra row at the end that shows only the add
 * button. A data row joins the bean's id ranges into a label and shows the device type found from
 * its protocol number. Taps on the setting, delete and add views report the holder position with
 * the ADD, SETTING or DELETE_TYPE tag to onRecyclerTypeListener. Positions below list size are
 * data rows, and the position equal to the size is the add row.
 */
package com.dordatia.g3.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.bean.MySiteSettingDetailModbusBean
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.view.OnRecyclerTypeListener

class MySiteSettingModbusAdapter : RecyclerView.Adapter<MySiteSettingModbusAdapter.Holder>(){
    var context: Context? = null
    var list : ArrayList<MySiteSettingDetailModbusBean>?= null
    /**
     * These strings are the type tags sent with each click so the listener can tell the three
     * actions apart.
     */
    val ADD = "add"
    val SETTING = "setting"
    val DELETE_TYPE = "delete"
    var onRecyclerTypeListener: OnRecyclerTypeListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_new_modbus_range, parent, false))
    }

    override fun getItemCount(): Int {
        // Reserves one extra slot for the add row; a null list shows nothing, not even that row.
        return if (list == null) 0 else list!!.size +1
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Only positions inside the list are data rows; position == size falls to the add-row
        // branch.
        if (list!!.size>position) {
            //modbus 范围显示
            //获取id:a~b集合
            val idl = list!!.get(position)
            var id: String = ""
            val idSize = idl.idL.size
            // Joins the ranges in order; idL [(1,1),(3,5)] yields "1,3~5", and an empty idL leaves
            // the label as just ":".
            if (idSize > 0) {
                var idIndex = 0
                do {
                    val idExtras = idl.idL.get(idIndex++)
                    // A range whose start equals its end is shown as a single id.
                    if (idExtras.s == idExtras.e) {
                        id += "${idExtras.s}"
                    } else {
                        id += "${idExtras.s}~${idExtras.e}"
                    }
                    // A comma is added after every range except the last.
                    if (idl.idL.size != idIndex) {
                        id += ","
                    }
                } while (idIndex < idSize)
            }
            holder.noTV!!.text = id + ":"
            // The protocol id is turned into a string before the repository lookup.
            val type = getDeviceTypeByProtocol(idl.getpId().toString())
            holder.nameTV!!.text = type
            // Both views are set in each branch because holders are reused between data rows and
            // the add row.
            holder.addMoudbusTV!!.visibility = View.GONE
            holder.itemLL!!.visibility = View.VISIBLE
        }else{
            holder.addMoudbusTV!!.visibility = View.VISIBLE
            holder.itemLL!!.visibility = View.GONE
        }
    }

    private fun getDeviceTypeByProtocol(protocolNum:String):String{
        val typeName =ProtocolRepository.getDeviceTypeByProtocolNumber(protocolNum)
        // Falls back to "UnKnow" when the repository has no type for the protocol number.
        return typeName?:"UnKnow"
    }


    inner class Holder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var settingTV: ImageView? = convertView.findViewById<ImageView>(R.id.settingTV)
        var deleteTV: ImageView?  = convertView.findViewById<ImageView>(R.id.deleteTV)
        var noTV: TextView? = convertView.findViewById<TextView>(R.id.noTV)
        var nameTV: TextView?  = convertView.findViewById<TextView>(R.id.nameTV)
        var addMoudbusTV: TextView?  = convertView.findViewById<TextView>(R.id.addMoudbusTV)
        var itemLL: LinearLayout?  = convertView.findViewById<LinearLayout>(R.id.itemLL)
        /**
         * The click handlers are attached once per holder and read the holder position only when a
         * tap happens.
         */
        init {
            settingTV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position,SETTING)
            }
            addMoudbusTV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position,ADD)
            }
            deleteTV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position,DELETE_TYPE)
            }
        }
    }
}
