package com.dordatia.operator.mvp.linkit.bank.chart

/**
 * One 16-byte bank chart record as BankChartDataHandle reads it: the time (yyyyMMddHHmmss) and
 * four values. In the chart they are, in legend order, charge Ah, charge kWh, discharge Ah and
 * discharge kWh.
 */
data class ChartData(
    val time: String,
    val max1: Float,
    val min1: Float,
    val max2: Float,
    val min2: Float
) {
    val chargingTime: String get() = time
    val chargingPower: Float get() = max1
    val chargingElectricity: Float get() = min1
    val dischargeCapacity: Float get() = max2
    val dischargeElectricEnergy: Float get() = min2
}
