/*
 * Shows the DSP firmware list by giving the base fragment "DSP" as its module and passing it each
 * list posted to the DSP LiveData of the activity-scoped view model.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.select_firmware

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

class InvDspFirmwareListFragment : BaseInvFirmwareListFragment() {
    override val module: String
        get() = "DSP"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If the fragment has no activity, nothing is observed. Observing with viewLifecycleOwner
        // stops delivery once the view is destroyed.
        activity?.run {
            ViewModelProviders.of(this).get(FirmwareUpdateListViewModel::class.java)
        }?.dspFirmwareListLiveData?.observe(viewLifecycleOwner, Observer {

            setList(it)
        })
    }

    companion object {
        @JvmStatic
        fun newInstance() = InvDspFirmwareListFragment().apply {
            arguments = Bundle()
        }
    }
}
