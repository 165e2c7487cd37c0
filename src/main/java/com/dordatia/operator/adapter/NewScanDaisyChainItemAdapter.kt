/*
 * Shows one row for each ScanDaisyChainBean group, with a "title * count" header above a
 * six-column grid of that group's beans. Each bind builds a new NewScanDaisyChainAdapter for the
 * nested grid and registers this adapter as its OnClick. Picks made in any nested grid therefore
 * come back through onSure and go on to this adapter's own onClick. onClick must be set before a
 * cell with a selectable bean is tapped.
 */
package com.dordatia.operator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dordatia.operator.R
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean
import com.dordatia.operator.bean.ScanDaisyChainBean
import com.dordatia.operator.util.view.OnRecyclerListener

import java.util.ArrayList

class NewScanDaisyChainItemAdapter : RecyclerView.Adapter<NewScanDaisyChainItemAdapter.Holder?>(),
    NewScanDaisyChainAdapter.OnClick {
    var list: ArrayList<ScanDaisyChainBean>? = null
    var context: Context? = null

    /** 事件监听 */
    var onRecyclerListener: OnRecyclerListener? = null


    var onClick: OnClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val v: View = LayoutInflater.from(context)
            .inflate(R.layout.item_new_scan_daisy_chain_item, parent, false)

        return Holder(v)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list!![position]
        // For a group titled "A" with 3 beans, the header reads "A * 3".
        holder!!.titleTV.text = bean.title + " * " + bean.list.size
        holder!!.recyclerView.layoutManager = GridLayoutManager(context, 6)


        // Each bind makes a new nested adapter, so a recycled row never keeps a previous group's
        // beans.
        var adapter = NewScanDaisyChainAdapter()
        adapter.list = bean.list
        adapter.onClick = this
        holder!!.recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var titleTV: TextView

        var recyclerView: RecyclerView

        init {
            titleTV = view.findViewById(R.id.titleTV)

            recyclerView = view.findViewById(R.id.recyclerView)
        }
    }

    /**
     * Has the same method as NewScanDaisyChainAdapter.OnClick, so callers of this adapter do not
     * need to know about the nested one.
     */
    interface OnClick {
        fun onSure(bean: NewConfigFlexGatewayIndexBean)
    }

    /**
     * Passes a bean chosen in any nested grid on to onClick.
     */
    override fun onSure(bean: NewConfigFlexGatewayIndexBean) {
        onClick!!.onSure(bean)
    }
}
