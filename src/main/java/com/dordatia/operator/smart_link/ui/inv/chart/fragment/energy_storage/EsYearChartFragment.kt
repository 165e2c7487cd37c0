/*
 * Yearly page of the energy storage chart, created at position 3 of ChartViewPagerAdapter, the
 * last page.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage

import android.os.Bundle

/**
 * EnergyStorage  Year Chart
 *
 */
class EsYearChartFragment : EsChartFragment() {

    /**
     * The inclusive range spans 30 registers; the last argument, 3, equals this page's position
     * under the year tab.
     */
    override fun startGetChartData(viewModel: EsChartViewModel) {
        // Register range of the yearly chart
        viewModel.getChartData(
            IntRange(
                10914,
                10943
            ), 5, 3
        )
    }

    companion object {

        fun newInstance(): EsYearChartFragment {
            val fragment = EsYearChartFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
