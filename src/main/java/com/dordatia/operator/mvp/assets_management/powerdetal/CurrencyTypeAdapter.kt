/*
 * Shows a list of strings in a RecyclerView, one row per string, and reports row taps. The caller
 * sets list and onRecyclerListener. Each Holder binds the string at its row into valueTV, and a
 * tap passes that row's position to the listener.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.operator.R
import com.dordatia.operator.util.view.OnRecyclerListener
import java.util.ArrayList

class CurrencyTypeAdapter : RecyclerView.Adapter<CurrencyTypeAdapter.Holder>() {
    var context: Context? = null

    var list: ArrayList<String>? = null
    var onRecyclerListener: OnRecyclerListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context;
        var view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_my_site_setting_select_country,
            parent,
            false
        )
        return Holder(view);
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.valueTV?.text = list?.get(position)
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var valueTV: TextView? = null

        init {
            valueTV = view.findViewById(R.id.valueTV)
            view.setOnClickListener {
                // position is read from the ViewHolder when the tap happens, so a reused Holder
                // reports the row it shows at that moment.
                onRecyclerListener?.onItemClickListener(position)
            }
        }
    }
}
