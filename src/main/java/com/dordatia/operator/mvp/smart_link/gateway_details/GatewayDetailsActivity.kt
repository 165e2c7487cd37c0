/*
 * Shows a gateway's details in a vertical list: the activity inflates its layout and toolbar menu,
 * gets an activity-scoped view model and observes its detail LiveData, and each emitted list goes
 * to the nested adapter, which writes every bean's agent ID, MQTT server, agent config and agent
 * token into four text views of a row.
 */
package com.dordatia.operator.mvp.smart_link.gateway_details

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity

/**
 * This file is for view the details about the gateway.
 * you can look up agent ID, MQTT server, agent config and agent token.
 */
class GatewayDetailsActivity : BaseActivity() {
    private lateinit var adapter: GatewayDetailAdapter
    private var viewModel: GatewayDetailViewModel? = null
    private var list: List<GatewayDetailBean>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gw_info)
        // set menu to this activity.
        findViewById<Toolbar>(R.id.toolbar).apply {
            inflateMenu(R.menu.gw_info_menu)
        }
        // Scoped to the activity, so the same view model and its data survive a configuration
        // change.
        viewModel = ViewModelProviders.of(this@GatewayDetailsActivity)
                .get(GatewayDetailViewModel::class.java)
        viewModel?.apply {
            gatewayDetailData
            // LiveData delivers values only once the activity is started, so the adapter assigned
            // below in onCreate already exists when setList first runs; each new list replaces the
            // rows shown.
            gatewayDetailLiveData.observe(this@GatewayDetailsActivity, Observer {
                adapter.setList(it)
            })
        }

        adapter = GatewayDetailAdapter(R.layout.gw_item)
        findViewById<RecyclerView>(R.id.gw_item).apply {
            layoutManager = LinearLayoutManager(this@GatewayDetailsActivity, LinearLayoutManager.VERTICAL, false)
            // Qualified because inside apply a bare adapter would mean the RecyclerView's own
            // property.
            adapter = this@GatewayDetailsActivity.adapter
        }

    }

    class GatewayDetailAdapter(layoutResId: Int) :
            BaseQuickAdapter<GatewayDetailBean, BaseViewHolder>(layoutResId) {
        override fun convert(holder: BaseViewHolder, item: GatewayDetailBean) {
            // getViewOrNull returns null when the row layout lacks that id, so the field is
            // skipped instead of throwing.
            holder.getViewOrNull<TextView>(R.id.t1)?.apply {
                text = item.agentId
            }

            holder.getViewOrNull<TextView>(R.id.t2)?.apply {
                text = item.mqttServer
            }

            holder.getViewOrNull<TextView>(R.id.t3)?.apply {
                text = item.agentConfig
            }
            holder.getViewOrNull<TextView>(R.id.t4)?.apply {
                text = item.agentToken
            }
        }
    }


}
