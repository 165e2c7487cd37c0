/*
 * Year tab of the no-screen chart: asks the shared chart view model for one block of consecutive
 * register addresses.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen

import android.os.Bundle

class InvYearChartFragment: InvChartFragment() {

    private val startAddress = 11154
    private val recordCount = 12

    override fun startGetChartData(viewModel: InvChartViewModel) {
        // until excludes its end, so this requests the 12 addresses 11154 through 11165, with 3 as
        // the second argument.
        viewModel.getChartData((startAddress until startAddress+recordCount), 3)
    }

    
    companion object {
        fun newInstance(): InvYearChartFragment {
            return InvYearChartFragment().apply {
                arguments = Bundle().apply {

                }
            }
        }

    }
}
