/*
 * Models one paged reply for an ESS site. Each gateway (DeviceInfo) holds a list of Inverter
 * entries, and both carry ModuleVersion lists. Every property is nullable with a null default, and
 * so are the lists and their elements, so readers must check at each level.
 */
package com.dordatia.operator.management_toolbox.asset.ess_site

import com.dordatia.operator.management_toolbox.asset.pv_site.PageInfo

/**
 * One page of an ESS site: its info, its figures and its gateways with their inverters.
 */
data class ESSDetailBean(
    val pageInfo: PageInfo? = null,
    val siteInfo: SiteInfo? = null,
    val statisticsData: StatisticsData? = null,
    val deviceInfo: List<DeviceInfo?>? = null
) {
    /**
     * Times arrive as ready-made strings; gatewayInterval is the one number.
     */
    data class SiteInfo(
        val address: String? = null,
        val createdStr: String? = null,
        val gatewayInterval: Int? = null,
        val updatedStr: String? = null,
        val timeZone: String? = null
    )

    /**
     * Each figure is a String paired with a sibling ...Unit String, e.g. etoday with etodayUnit,
     * so the two have to be shown together.
     */
    data class StatisticsData(
        val currentPower: String? = null, val currentPowerUnit: String? = null,
        val ratedPower: String? = null, val ratedPowerUnit: String? = null,
        val etoday: String? = null, val etodayUnit: String? = null,
        val eTotal: String? = null, val eTotalUnit: String? = null,
        val exportedToday: String? = null, val exportedTodayUnit: String? = null,
        val exportedTotal: String? = null, val exportedTotalUnit: String? = null,
        val importedToday: String? = null, val importedTodayUnit: String? = null,
        val importedTotal: String? = null, val importedTotalUnit: String? = null,
        val chargePower: String? = null, val chargePowerUnit: String? = null,
        val soc: String? = null, val socUnit: String? = null,
        val chargedToday: String? = null, val chargedTodayUnit: String? = null,
        val dischargedToday: String? = null, val dischargedTodayUnit: String? = null
    )

    /**
     * A module name and its version value, shared by gateways and inverters.
     */
    data class ModuleVersion(val module: String? = null, val value: String? = null)

    /**
     * gatewayLocationId has the name of the id that GateWayDetailViewModel's gatewayGet and
     * onEditBaudRate take.
     */
    data class DeviceInfo(
        val id: String? = null,
        val model: String? = null,
        val sn: String? = null,
        val gatewayLocationId: String? = null,
        val assetAlias: String? = null,
        val moduleVersion: List<ModuleVersion?>? = null,
        val inverters: List<Inverter?>? = null
    )

    /**
     * modbusId is the only Int field of an inverter.
     */
    data class Inverter(
        val id: String? = null,
        val model: String? = null,
        val modbusId: Int? = null,
        val sn: String? = null,
        val moduleVersion: List<ModuleVersion?>? = null
    )
}
