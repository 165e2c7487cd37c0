/*
 * Shows the LCD firmware list by giving the base fragment "LCD" as its module and passing it each
 * list posted to the LCD LiveData of the activity-scoped view model.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.select_firmware

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

class InvLcdFirmwareListFragment : BaseInvFirmwareListFragment() {
    override val module: String
        get() = "LCD"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model comes from the activity, so this fragment sees the same instance and
        // lists as the DSP fragment there. Without an activity, nothing is observed.
        activity?.run {
            ViewModelProviders.of(this).get(FirmwareUpdateListViewModel::class.java)
        }?.lcdFirmwareListLiveData?.observe(viewLifecycleOwner, Observer {

            setList(it)
        })
    }

    companion object {
        @JvmStatic
        fun newInstance() = InvLcdFirmwareListFragment().apply {
            arguments = Bundle()
        }
    }
}
