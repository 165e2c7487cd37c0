/*
 * Initial-settings page of the inverter settings pager. The base fragment invokes these view model
 * extensions, which bind the initial list LiveData to the page's list and start reading the
 * initial data.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting

import android.os.Bundle

//dg 初始项设置
class DongleGwInvInitialSettingFragment : DongleGwBaseReadRegisterFragment() {
    companion object {
        @JvmStatic
        fun newInstance() =
            DongleGwInvInitialSettingFragment().apply {
                arguments = Bundle().apply {}
            }
    }

    override fun DongleGwInvSettingViewModel.initList() {
        getInitialListDataLiveData().observe(viewLifecycleOwner, { list ->
               setList(list)
        })
    }

    override fun DongleGwInvSettingViewModel.readRegister() {
        startGetInitialData()
    }


}
