/*
 * Day chart: each fetch reads 24 consecutive registers starting at 0x2B48 and plots them by hour
 * within one day of the first valid record.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen

import android.os.Bundle

class InvDayChartFragment : InvChartFragment() {
    private val startAddress = 0x2B48
    private val recordCount = 24
    override fun startGetChartData(viewModel: InvChartViewModel) {
        viewModel.getChartData(
            startAddress until startAddress + recordCount,
            InvChartViewModel.DAY_TYPE
        )
    }

    companion object {
        /**
         * The arguments bundle is empty because this fragment takes no parameters.
         */
        fun newInstance(): InvDayChartFragment {
            val f =  InvDayChartFragment()
            val args = Bundle()
            f.arguments = args
            return f
        }
    }
}
