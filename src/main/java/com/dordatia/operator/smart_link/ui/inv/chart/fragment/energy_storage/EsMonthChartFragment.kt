/*
 * Monthly page of the energy storage chart, created at position 2 of ChartViewPagerAdapter.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage

import android.os.Bundle

class EsMonthChartFragment : EsChartFragment() {
    /**
     * The inclusive range spans 12 registers; the last argument, 2, equals this page's position
     * under the month tab.
     */
    override fun startGetChartData(viewModel: EsChartViewModel) {
        // Register range of the monthly chart
        viewModel.getChartData(
            IntRange(
                10898,
                10909
            ), 5, 2
        )
    }

    companion object {
        fun newInstance(): EsMonthChartFragment {
            val fragment = EsMonthChartFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
