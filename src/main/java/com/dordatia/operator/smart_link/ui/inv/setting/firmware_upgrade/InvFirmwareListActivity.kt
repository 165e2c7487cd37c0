/*
 * Shows the inverter firmware selection screen: an activity that keeps the screen on and only
 * inflates its layout, with no further behaviour.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity

/**
 * @Description:逆变器升级固件选择页面
 */
class InvFirmwareListActivity : KeepScreenOnActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inv_firmware_list)
    }
}
