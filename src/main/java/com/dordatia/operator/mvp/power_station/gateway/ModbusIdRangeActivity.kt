package com.dordatia.operator.mvp.power_station.gateway

import android.os.Bundle

import com.dordatia.g3.bean.MySiteSettingDetailModbusBean
import com.dordatia.operator.R
import com.dordatia.operator.mvp.linkit.gateway.modbus_id_range.ModbusRangeFragment
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.util.Constants

/**
 * Modbus ID ranges of a power station's gateway, edited against the cloud. Extras: APP_PROJECT
 * (the gateway's modbusConfigList), "gatewayLocationId", "title" (the gateway's alias) and "model".
 * The editor is ModbusRangeFragment, told by FROM that it runs here.
 */
class ModbusIdRangeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modbus_id_range)
        if (savedInstanceState == null) {
            val list = intent.getParcelableArrayListExtra<MySiteSettingDetailModbusBean>(Constants.APP_PROJECT)
            loadRootFragment(
                R.id.fl_container,
                ModbusRangeFragment.newInstance(
                    ModbusIdRangeActivity::class.java.simpleName,
                    PowerStationModbusIdRangeViewMode.toConfigTable(list),
                    intent.getStringExtra("gatewayLocationId"),
                    intent.getStringExtra("title"),
                    intent.getStringExtra("model")
                )
            )
        }
    }
}
