/*
 * Daily page of the energy storage chart, created at position 1 of ChartViewPagerAdapter.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage

import android.os.Bundle

class EsDayChartFragment : EsChartFragment() {

    /**
     * The inclusive range spans 31 registers; the last argument, 1, equals this page's position
     * under the day tab.
     */
    override fun startGetChartData(viewModel: EsChartViewModel) {
        // Register range of the daily chart
        viewModel.getChartData(
            IntRange(
                10858,
                10888
            ), 5, 1
        )
    }

    companion object {
        fun newInstance(): EsDayChartFragment {
            val fragment = EsDayChartFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
