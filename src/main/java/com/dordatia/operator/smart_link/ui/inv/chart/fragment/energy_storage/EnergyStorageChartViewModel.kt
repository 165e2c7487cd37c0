/*
 * Exposes four cumulative charge and discharge totals, each a (value, unit) LiveData that getInfo
 * of RegisterTotalsViewModel fills in one set read.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage

import com.dordatia.operator.smart_link.ui.inv.chart.fragment.RegisterTotalsViewModel

/**
 * 储能图表页顶部：累计充电 Ah（2565）、累计充电 kWh（2567）、累计放电 Ah（2571）、
 * 累计放电 kWh（2573），每项为（值，单位）。refreshData 同时通知各图表子页重新读取。
 */
class EnergyStorageChartViewModel : RegisterTotalsViewModel(listOf(2565, 2567, 2571, 2573)) {

    /**
     * Each property must use an address passed to the constructor, because totalOf throws for any
     * other address.
     */
    val totalChargeLiveData = totalOf(2565)

    val totalChargingPowerLiveData = totalOf(2567)

    val totalDischargePowerLiveData = totalOf(2571)

    val totalDischargeElectricEnergyLiveData = totalOf(2573)
}
