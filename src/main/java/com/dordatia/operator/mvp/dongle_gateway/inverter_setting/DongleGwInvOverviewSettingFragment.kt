/*
 * Overview page built on DongleGwBaseReadRegisterFragment: it starts the overview read on the view
 * model and fills its list from each overviewListDataLiveData emission, observed only while the
 * view exists.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting

import android.os.Bundle

import androidx.lifecycle.Observer

class DongleGwInvOverviewSettingFragment : DongleGwBaseReadRegisterFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
                DongleGwInvOverviewSettingFragment().apply {
                    arguments = Bundle().apply {
                    }
                }
    }

    override fun DongleGwInvSettingViewModel.readRegister() {
        startGetOverviewData()
    }


    override fun DongleGwInvSettingViewModel.initList() {

        overviewListDataLiveData.observe(viewLifecycleOwner, Observer {
            setList(it)
        })
    }
}
