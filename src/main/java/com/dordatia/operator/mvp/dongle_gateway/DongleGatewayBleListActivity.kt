/*
 * Hosts the dongle gateway Bluetooth device list by inflating the layout and placing a new list
 * fragment into its container.
 */
package com.dordatia.operator.mvp.dongle_gateway

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.ui.activity.BaseActivity

class DongleGatewayBleListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gongle_gateway_ble_list_activity)
        // This runs only on first creation, because after recreation the fragment manager restores
        // the fragment it already holds.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, DongleGatewayBleListFragment.newInstance())
                .commitNow()
        }
    }
}
