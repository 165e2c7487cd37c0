/*
 * Shows the LCD firmware list on top of the base list fragment, fed from the parent fragment's
 * view model.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

class DgInv25LcdFirmwareListFragment: BaseDgInv25FirmwareListFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
            DgInv25LcdFirmwareListFragment().apply {
                arguments = Bundle().apply {}
            }
    }

    override val module: String
        get() = "LCD"

    /**
     * 数据变更监听
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 订阅数据变化
        var parentFg = parentFragment ?: return

        // Looked up in the parent's store, so this fragment shares the instance the parent fills;
        // the parent must create it first.
        var parentViewModel: DgInv25FirmwareListViewModel =
                ViewModelProviders.of(parentFg).get(DgInv25FirmwareListViewModel::class.java)

        // Updates stop when the view is destroyed.
        parentViewModel.lcdFirmwareListLiveData.observe(viewLifecycleOwner, Observer {
            setList(it)
        })
    }
}
