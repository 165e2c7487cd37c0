/*
 * Month tab of the no-screen chart: asks the shared chart view model for one block of consecutive
 * register addresses.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen

import android.os.Bundle

class InvMonthChartFragment: InvChartFragment() {

    private val startAddress = 11114
    private val recordCount = 31

    override fun startGetChartData(viewModel: InvChartViewModel) {
        // until excludes its end, so this requests the 31 addresses 11114 through 11144, with 2 as
        // the second argument.
        viewModel.getChartData((startAddress until startAddress+recordCount), 2)
    }


    companion object {
        fun newInstance(): InvMonthChartFragment {
            return InvMonthChartFragment().apply {
                arguments = Bundle().apply {

                }
            }
        }

    }
}
