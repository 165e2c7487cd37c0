/*
 * A dialog-styled screen that picks chart inputs. It reads a MySiteInfoAllDataBean under
 * APP_PROJECT (an empty one when absent) and the isTest extra (true by default). Taps in the
 * gateway list toggle click on the bean's own inverter objects, and taps in the parameter list
 * toggle click on the bean's own value objects. OK then walks the bean and gathers every ticked
 * inverter into a device entry and, only when isTest is set, every ticked value. It refuses with a
 * toast when nothing usable is picked. Cancel finishes without setting a result.
 */
package com.dordatia.g3.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.g3.adapter.MySiteInfoChartSelectGatewayAdapter
import com.dordatia.g3.adapter.MySiteInfoSelectParamsAdapter
import com.dordatia.g3.bean.MySiteInfoAllDataBean
import com.dordatia.g3.bean.MySiteInfoAllDataParamsValueBean
import com.dordatia.g3.bean.MySiteInfoChartDeviceBean
import com.dordatia.operator.R
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.view.OnRecyclerTypeTwoListener

/**
 * Dialog-styled screen of the chart explorer: the user ticks inverters (and, for the three-day
 * view, extra "isTest" true, the parameters to draw). OK returns result 2001 with "deviceList"
 * and "paramsList".
 */
class MySiteInfoChartSelectTypeDialog : BaseActivity(), View.OnClickListener {

    var bean: MySiteInfoAllDataBean? = null
    /**
     * True by default, so a caller that omits the extra gets the parameter list.
     */
    var isTest = true
    var gatewayAdapter: MySiteInfoChartSelectGatewayAdapter? = null
    var paramsAdapter: MySiteInfoSelectParamsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_site_info_chart_select_type)
        // A missing extra, or one of another type, gives an empty bean and so two empty lists.
        bean = intent.getSerializableExtra(Constants.APP_PROJECT) as? MySiteInfoAllDataBean ?: MySiteInfoAllDataBean()
        isTest = intent.getBooleanExtra("isTest", true)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.cancelTV).setOnClickListener(this)
        findViewById<TextView>(R.id.sureTV).setOnClickListener(this)

        val gatewayRV = findViewById<RecyclerView>(R.id.gatewayRecyclerView)
        gatewayRV.layoutManager = LinearLayoutManager(this)
        gatewayAdapter = MySiteInfoChartSelectGatewayAdapter()
        gatewayAdapter!!.list = bean!!.gateways
        gatewayAdapter!!.onRecyclerTypeTwoListener = OnRecyclerTypeTwoListener { gateway, inverter, _ ->
            val inv = bean!!.gateways.getOrNull(gateway)?.inverters?.getOrNull(inverter) ?: return@OnRecyclerTypeTwoListener
            inv.click = !inv.click
            gatewayAdapter!!.notifyItemChanged(gateway)
        }
        gatewayRV.adapter = gatewayAdapter

        val paramsRV = findViewById<RecyclerView>(R.id.paramsRecyclerView)
        paramsRV.layoutManager = LinearLayoutManager(this)
        paramsAdapter = MySiteInfoSelectParamsAdapter()
        // Groups without values would have no title, so they are left out.
        paramsAdapter!!.list = ArrayList(bean!!.params.filter { it.paramValue.isNotEmpty() })
        paramsAdapter!!.onRecyclerTypeTwoListener = OnRecyclerTypeTwoListener { group, cell, _ ->
            val value = paramsAdapter!!.list?.getOrNull(group)?.paramValue?.getOrNull(cell) ?: return@OnRecyclerTypeTwoListener
            value.click = !value.click
            paramsAdapter!!.notifyItemChanged(group)
        }
        paramsRV.adapter = paramsAdapter

        // The generation view draws energy only, so it has no parameters to pick.
        val paramsVisibility = if (isTest) View.VISIBLE else View.GONE
        // When isTest is false, the parameter list and its title are hidden.
        paramsRV.visibility = paramsVisibility
        findViewById<TextView>(R.id.paramsTitleTV).visibility = paramsVisibility
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cancelTV -> finish()
            R.id.sureTV -> {
                val deviceList = ArrayList<MySiteInfoChartDeviceBean>()
                for (gateway in bean!!.gateways) {
                    // A gateway whose inverter list is null is treated as having none.
                    for (inv in gateway.inverters ?: ArrayList()) {
                        if (inv.click) {
                            val device = MySiteInfoChartDeviceBean()
                            // For example, location id 3 and modbusId 12 give locationId "3-12"
                            // and a name of "12:" followed by the serial number.
                            device.locationId = inv.gatewayLocationId.toString() + "-" + inv.modbusId
                            device.name = inv.modbusId.toString() + ":" + inv.sn
                            deviceList.add(device)
                        }
                    }
                }
                val paramsList = ArrayList<MySiteInfoAllDataParamsValueBean>()
                // Without isTest, any ticked values are left out of the result.
                if (isTest) {
                    for (group in bean!!.params) {
                        paramsList.addAll(group.paramValue.filter { it.click })
                    }
                }
                // At least one inverter is always required, and at least one parameter is required
                // as well when isTest is set.
                if (deviceList.isEmpty() || (isTest && paramsList.isEmpty())) {
                    showToast(getString(R.string.string_please_select_one))
                    return
                }
                val data = Intent()
                data.putExtra("deviceList", deviceList)
                data.putExtra("paramsList", paramsList)
                // 2001 is the result code the caller receives along with both lists.
                setResult(2001, data)
                finish()
            }
        }
    }
}
