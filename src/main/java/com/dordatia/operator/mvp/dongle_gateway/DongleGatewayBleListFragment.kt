/*
 * Adapts the shared Bluetooth list screen for the dongle gateway. It supplies its own view model
 * and sets up the toolbar. When a device is tapped, it stops scanning and opens the gateway main
 * screen, passing the device's address and name as extras.
 */
package com.dordatia.operator.mvp.dongle_gateway

import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.BleDevice
import com.dordatia.operator.mvp.dongle_gateway.main.DGMainActivityJ
import com.dordatia.operator.mvp.linkit.ble_list.BleListFragment
import com.dordatia.operator.mvp.linkit.ble_list.BleListViewModel
import com.dordatia.operator.ui.widget.MyToolBar

class DongleGatewayBleListFragment : BleListFragment() {

    companion object {
        fun newInstance() = DongleGatewayBleListFragment()
    }

    private var gatewayViewModel: DongleGatewayBleListViewModel? = null

    override fun onItemClickListener(multiItemEntity: MultiItemEntity) {
        if (multiItemEntity is BleDevice) {
            val device = multiItemEntity
            val address = device.address
            // The scan is stopped before the next screen is opened.
            stopSearch()

            // If the fragment is not attached to an activity, nothing is started.
            activity?.let {
                val intent = Intent(it, DGMainActivityJ::class.java)
                intent.putExtra("ble_device", address)
                intent.putExtra("name", device.name)
                it.startActivity(intent)
            }
        }
    }

    override fun initView(view: View) {
        val bar = view.findViewById<MyToolBar>(R.id.toolbar)
        bar?.setLeftText(getString(R.string.common_back))
        // The toolbar's back control finishes the whole hosting activity instead of popping this
        // fragment.
        bar?.tvLeftIcon?.setOnClickListener {
            activity?.finish()
        }
        bar?.setTvCenter(getString(R.string.bluetooth_bluetooth_list))
    }

    override fun getViewModel(): BleListViewModel {
        // The view model is scoped to this fragment, so the same instance survives configuration
        // changes.
        return ViewModelProviders.of(this).get(DongleGatewayBleListViewModel::class.java)
    }
}
