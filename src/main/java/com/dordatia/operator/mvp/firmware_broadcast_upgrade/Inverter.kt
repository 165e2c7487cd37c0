package com.dordatia.operator.mvp.firmware_broadcast_upgrade

/**
 * An inverter found by qryInvModVers; check is its tick in the list, selectable whether its
 * model matches the chosen firmware.
 */
data class Inverter(
    val modbusId: String,
    val sn: String,
    val model: String,
    val lcdVersion: String,
    val dspVersion: String,
    var check: Boolean,
    val selectable: Boolean
)
