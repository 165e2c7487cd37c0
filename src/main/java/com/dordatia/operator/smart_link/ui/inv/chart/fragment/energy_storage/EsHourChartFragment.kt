/*
 * Hourly page of the energy storage chart, created at position 0 of ChartViewPagerAdapter.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage

import android.os.Bundle

class EsHourChartFragment : EsChartFragment() {

    /**
     * The inclusive range spans 72 registers; the last argument, 0, equals this page's position
     * under the hour tab.
     */
    override fun startGetChartData(viewModel: EsChartViewModel) {
        // Register range of the hourly chart
        viewModel.getChartData(
            IntRange(
                10776,
                10847
            ), 5, 0
        )
    }

    companion object {
        fun newInstance(): EsHourChartFragment {
            val fragment = EsHourChartFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
