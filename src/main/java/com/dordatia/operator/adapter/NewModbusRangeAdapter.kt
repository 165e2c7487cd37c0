/*
 * Shows a list of Modbus ID ranges, each with the display name of its protocol, and ends the list
 * with one extra row for adding a range. onBindViewHolder turns each ConfigTableBean's ID list
 * into text such as "1,3~5:" and looks up the protocol name through ProtocolRepository. Each row's
 * views send the holder's position and one of the action strings to onRecyclerTypeListener, and
 * the listener then decides what to do. list must be set before binding, because onBindViewHolder
 * reads it with !!.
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
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.view.OnRecyclerTypeListener

import java.util.ArrayList

class NewModbusRangeAdapter : RecyclerView.Adapter<NewModbusRangeAdapter.Holder?>() {
    var list: ArrayList<ConfigTableBean>? = null
    var context: Context? = null

    /** 事件监听 */
    var onRecyclerTypeListener: OnRecyclerTypeListener? = null


    /**
     * Action strings that go to onItemClickListener to tell which view in a row was tapped.
     */
    val ADD = "add"
    val SETTING = "setting"
    val SETTING_NAME = "name"
    val SETTING_ID = "id"
    val DELETE_TYPE= "delete"

    /**
     * Also keeps the parent's context in context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val v: View = LayoutInflater.from(context)
            .inflate(R.layout.item_new_modbus_range, parent, false)
        return Holder(v)
    }

    // One extra row at the end for the "add" entry
    override fun getItemCount(): Int {
        // A null list gives 0 rows, so the add row shows only once a list is set; an empty list
        // gives just the add row.
        return list?.size?.plus(1) ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Positions below list.size are data rows; the single position equal to list.size is the
        // add row.
        if (list!!.size > position) {
            val bean = list!![position]
            var no = ""
            // Each range prints its start alone when start equals end, and "start~end" otherwise,
            // with a comma between ranges; ranges (1,1) and (3,5) give "1,3~5".
            for ((i,id) in bean!!.getIdL().withIndex()) {
                if (id.s == id.e){
                    no += id.s
                } else {
                    no = no + id.s + "~" + id.e
                }
                if (bean!!.getIdL().size != i +1) {
                    no += ","
                }
            }
            holder!!.noTV.text = "$no:"
            holder!!.nameTV.text = getDeviceTypeByProtocol(bean!!.getpId().toString())
            // Visibility is set in both branches because holders are reused, so a holder once used
            // for the add row must show its item layout again.
            holder!!.addMoudbusTV.visibility = View.GONE
            holder!!.itemLL.visibility = View.VISIBLE
        } else {
            holder.addMoudbusTV.visibility = View.VISIBLE
            holder.itemLL.visibility = View.GONE
        }
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var settingTV: ImageView
        var noTV: TextView
        var nameTV: TextView
        var addMoudbusTV: TextView
        var itemLL: LinearLayout
        var deleteTV: ImageView

        init {
            settingTV = view.findViewById(R.id.settingTV)
            noTV = view.findViewById(R.id.noTV)
            nameTV = view.findViewById(R.id.nameTV)
            addMoudbusTV = view.findViewById(R.id.addMoudbusTV)
            itemLL = view.findViewById(R.id.itemLL)
            deleteTV = view.findViewById(R.id.deleteTV)
            // Every listener sends the holder's position at tap time; on the add row that position
            // equals list.size, which is past the end of list.
            settingTV.setOnClickListener(View.OnClickListener {
                onRecyclerTypeListener?.onItemClickListener(
                    position,
                    SETTING
                )
            })
            addMoudbusTV.setOnClickListener(View.OnClickListener {
                onRecyclerTypeListener?.onItemClickListener(position, ADD)
            })

            noTV.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(
                    position,
                    SETTING_ID
                )
            }

            nameTV.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(
                    position,
                    SETTING_NAME
                )
            }

            deleteTV.setOnClickListener {
                onRecyclerTypeListener?.onItemClickListener(
                    position,
                    DELETE_TYPE
                )
            }
        }
    }

    /**
     * Looks up the protocol by its ID as a string and falls back to "UnKnow" when no protocol is
     * found.
     */
    private fun getDeviceTypeByProtocol(protocolNum: String): String {
        val protocols: Protocols? = ProtocolRepository.takeProtocol(protocolNum)
        return protocols?.displayName ?: "UnKnow"
    }
}
