/*
 * Exposes three power and yield totals as (value, unit) LiveData read together by getInfo, and
 * each address here must also be in the constructor list.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen

import com.dordatia.operator.smart_link.ui.inv.chart.fragment.RegisterTotalsViewModel

/**
 * 光伏逆变器图表页顶部：当前功率（29）、当日发电量（24）、累计发电量（22），每项为（值，单位）。
 * refreshData 同时通知各图表子页重新读取。
 */
class NoScreenChartViewModel : RegisterTotalsViewModel(listOf(29, 24, 22)) {

    val pacLiveData = totalOf(29)

    val dYieldLiveData = totalOf(24)

    val tYieldLiveData = totalOf(22)
}
