/*
 * Intent extra keys and WHICH values read by DgFirmwareUpgradeActivity.
 */
@file:JvmName("DgFirmwareUpgradeActivityKt")

package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

const val WHICH = "WHICH"
const val BLE_MAC = "BLE_MAC"
const val GATEWAY = "GATEWAY"
const val INVERTER = "INVERTER"
