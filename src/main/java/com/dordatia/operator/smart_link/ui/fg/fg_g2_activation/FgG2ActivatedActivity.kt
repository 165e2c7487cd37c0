/*
 * Shows a status screen for an activated device. After the title bar and list are set up, it shows
 * a loading tip and then observes device info from the view model. Non-null info fills the server
 * and upload text fields from keys of the returned map. Only then is the inverter list requested,
 * and its arrival cancels the tip and fills the recycler view. The Modbus range is observed
 * separately, and the server URL is read from FgInfo instead of the view model.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_fg_g2_activated.*

class FgG2ActivatedActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {


    companion object {
        /**
         * Starts the screen with no extras, since all of its data is loaded after creation.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, FgG2ActivatedActivity::class.java)
            activity.startActivity(intent)
        }
    }

    data class InvItem(val name: String, val pvVoltage: String, val pvCurrent: String)

    lateinit var viewModel: FgG2ActivatedViewModel
    val adapter = InvListAdapter()

    // Binds each InvItem to the row layout, adding labels to the voltage and current strings
    // without changing their values.
    class InvListAdapter : BaseQuickAdapter<InvItem, BaseViewHolder>(R.layout.item_fg_activate_inv) {
        override fun convert(holder: BaseViewHolder, item: InvItem) {
            holder.setText(R.id.nameTv,item.name)
            holder.setText(R.id.pvVoltageTv,"PV Voltage ${item.pvVoltage}")
            holder.setText(R.id.pvCurrentTv,"PV Current ${item.pvCurrent}")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_g2_activated)
        setSupportActionBar(titleBar)
        titleBar.setNavigationOnClickListener {
            finish()
        }
        viewModel = ViewModelProvider(this).get(FgG2ActivatedViewModel::class.java)
        recyclerView.adapter = adapter
        // The tip is shown before any observer is attached. If the device info is null, the list
        // is never requested and the tip is not cancelled here.
        lifecycleScope.launchWhenCreated {
            showLoading(getString(R.string.loading))

            viewModel.showData().observe(this@FgG2ActivatedActivity){
                if (it != null){
                    // A missing "card" key gives an empty title. The other lookups are put
                    // straight into strings, so a missing key shows as the text null.
                    title = it["card"]?:""

                    lastUploadTimeTv.text = "Last Upload: ${it["MQTTTIME"]}"
                    serverConnectionTv.text = "Server Connection: ${it["MQTT"]}"
                    siteNameTv.text = "Site Name: ${it["site"]}"
                    lastUploadTime2Tv.text = "Last Upload: ${it["SUNSTIME"]}"
                    httpServerTv.text = "HTTPS Server: ${it["SUNS"]}"
                    serverUrlTv.text = "Server URL: ${FgInfo.getOtherInfoByKey(String::class,"suns0.url") ?: ""}"

                    // Load the inverter list once the device info has arrived
                    lifecycleScope.launchWhenCreated {
                        val listData = viewModel.getList()
                        listData.observe(this@FgG2ActivatedActivity){ list->
                            cancelTips()
                            adapter.setList(list)
                        }
                    }
                }
            }

            // Does not wait for the device info, so the range can appear before or after the other
            // fields.
            viewModel.getModbusRangeStr().observe(this@FgG2ActivatedActivity){
                if (it != null){
                    modbusRangeTv.text = "Modbus Range: $it"
                }
            }

        }

    }
}
