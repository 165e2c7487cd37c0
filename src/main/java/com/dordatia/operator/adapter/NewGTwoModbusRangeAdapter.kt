/*
 * Lists space-separated range strings as rows showing an ID text and an optional name, followed by
 * one extra row that acts as an "add" button. Each string is split into tokens, and the token
 * count decides how the ID text is built. Every tappable view in a row reports its position with a
 * string tag to one shared listener, so the receiver tells actions apart by the tag. `list` and
 * `onRecyclerTypeListener` are set from outside, and `context` comes from the parent view when a
 * row is inflated.
 */
package com.dordatia.operator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.view.OnRecyclerTypeListener

import java.util.ArrayList

class NewGTwoModbusRangeAdapter() : RecyclerView.Adapter<NewGTwoModbusRangeAdapter.Holder>() {
    var list:ArrayList<String>?=null
    var context: Context? =null
    var onRecyclerTypeListener: OnRecyclerTypeListener?=null
    /**
     * These tags are sent with the position so the single callback can tell add, setting, ID, name
     * and delete taps apart.
     */
    val ADD="add"
    val SETTING="setting"
    val SETTING_NAME="name"
    val SETTING_ID="id"
    val DELETE_TYPE="delete"
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context=parent.context;
        val view = LayoutInflater.from(context).inflate(R.layout.item_new_modbus_range, parent, false)
        return Holder(view)
    }

    // one extra trailing row holds the "add" entry
    override fun getItemCount(): Int {
        return if(list==null){
            0
        }else {
            list!!.size+1
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Positions below the list size are data rows; the one position equal to the size is the
        // trailing add row.
        if(list!!.size>position){
            val str=list!![position]
            var content="ID: "
            // Splitting on single spaces and dropping trailing empty tokens turns "5 9 " into
            // ["5","9"].
            val data= str
                .split(" ".toRegex())
                .dropLastWhile {
                    it.isEmpty()
                }.toTypedArray()
            // One token, e.g. "5", shows "ID: 5".
            if(1==data.size){
                content="ID: ${data[0]}"
                "${data[0]}"
            }else if(2==data.size){
                content="ID: ${data[0]}"
                val ids=data[1]
                // With two tokens, a numeric second token gives a range, so "5 9" shows "ID: 5~9",
                // while "5 abc" shows "ID: 5 (abc)".
                try {
                    val id=ids.toInt()
                    content+="~$ids"
                }catch (e:Exception){
                    content+=" ($ids)"
                }
                val id=data[0]
            }else if(3==data.size){
                // Three tokens, e.g. "5 9 Pump", show "ID: 5~9" and the name "Pump".
                content="ID: ${data[0]}~${data[1]}"
                val id=data[0]
                val newId=data[1]
                val name=data[2]
            }
            holder.noTV!!.text=content
            // Only a third token fills the name, so rows with one or two tokens show a blank name.
            holder.nameTV!!.text=data.getOrElse(2){""}
            // Both visibilities are set in each branch because holders are reused between data
            // rows and the add row.
            holder.addMoudbusTV!!.visibility=View.GONE
            holder.itemLL!!.visibility=View.VISIBLE
        }else{
            holder.addMoudbusTV!!.visibility=View.VISIBLE
            holder.itemLL!!.visibility=View.GONE
        }
    }

    /**
     * Looks up the device type for a protocol number and returns "UnKnow" when the repository
     * gives null.
     */
    private fun getDeviceTypeByProtocol(protocolNum:String):String{
        var type=ProtocolRepository.getDeviceTypeByProtocolNumber(protocolNum)
        if (type==null){
            type="UnKnow"
        }
        return type
    }
    inner class Holder(view:View):RecyclerView.ViewHolder(view) {
        var deleteTV:ImageView?=null
        var settingTV:ImageView?=null
        var noTV:TextView?=null
        var nameTV:TextView?=null
        var addMoudbusTV:TextView?=null
        var itemLL:LinearLayout?=null
        init {
            deleteTV=view.findViewById(R.id.deleteTV)
            settingTV=view.findViewById(R.id.settingTV)
            noTV=view.findViewById(R.id.noTV)
            nameTV=view.findViewById(R.id.nameTV)
            addMoudbusTV=view.findViewById(R.id.addMoudbusTV)
            itemLL=view.findViewById(com.zeninfor.operator.googleMapChint.R.id.itemLL)
            // Each click passes the holder's position at tap time together with its tag.
            settingTV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position,SETTING)
            }
            addMoudbusTV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position,ADD)
            }
            noTV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position,SETTING_ID)
            }
            nameTV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position,SETTING_NAME)
            }
            deleteTV!!.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position,DELETE_TYPE)
            }
        }
    }
}
