/*
 * Holds the inverter center's figures as nullable parsed fields: counts by status, counts by event
 * kind, and per-model energy lists. Every count is a String, so callers convert it before any
 * arithmetic.
 */
package com.dordatia.operator.mvp.assets_management.invertercenter

/**
 * Figures of the inverter center.
 */
data class InvertercenterBean(
    val statusNumber: StatusNumber? = null,
    val eventNumber: EventNumber? = null,
    val sumData: SumData? = null
) {
    data class StatusNumber(
        val runningNumber: String? = null,
        val offLineNumber: String? = null,
        val faultNumber: String? = null,
        val otherNumber: String? = null
    )

    data class EventNumber(
        val warning: String? = null,
        val fault: String? = null,
        val protect: String? = null,
        val notice: String? = null
    )

    data class NameValue(val name: String? = null, val presentValue: String? = null)

    /**
     * Each list pairs a model name with its value for today or in total. The lists and their
     * entries may each be null.
     */
    data class SumData(val modelEtoday: List<NameValue?>? = null, val modelEtotal: List<NameValue?>? = null)
}
