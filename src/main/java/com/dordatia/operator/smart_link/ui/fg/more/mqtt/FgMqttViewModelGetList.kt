/*
 * Reads the gateway's MQTT settings through FgInfo and emits a single list of expandable nodes for
 * the settings screen. Each top-level node groups SecondNode rows for address, port and, where
 * present, upload interval, and the operable flag marks which rows may be edited. Whether the key
 * mqtt0.silent is present picks one of two layouts. Without it, the master server is a plain
 * OptionNode and the mqtt1 values appear as a switchable third-party server. With it, the master
 * becomes switchable and the mqtt1 values are shown as an editable HES server. The function emits
 * once per call and keeps no state between calls.
 */
package com.dordatia.operator.smart_link.ui.fg.more.mqtt

import com.blankj.utilcode.util.Utils
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<List<BaseExpandNode>>.emitMqttNodes() {
    // The subserver array holds the address at index 0 and the port at index 1.
    val mqtt0 = FgInfo.getOtherInfoByKey<Array<String>>("mqtt0.subserver")
    // A missing array or one too short for the index yields an empty string, so the row is still
    // built with a blank value.
    val mAddr0 = mqtt0?.getOrNull(0)?:""
    val mPort0 = mqtt0?.getOrNull(1)?:""
    // The upload interval is stored in seconds and shown in minutes
    val uInterVal0 = FgInfo.getOtherInfoByKey<String>("mqtt0.uinterval")?.toIntOrNull()?.let {
        // Integer division drops the remainder, so a stored 150 gives "2"; a non-numeric stored
        // value makes the whole expression null, and the row gets a null value.
        val minute = it / 60
        "$minute"
    }
    // The same mqtt1 address and port feed the third-party node in one layout and the HES node in
    // the other.
    val mqtt1 = FgInfo.getOtherInfoByKey<Array<String>>("mqtt1.subserver")
    val mAddr1 = mqtt1?.getOrNull(0)?:""
    val mPort1 = mqtt1?.getOrNull(1)?:""
    val silent = FgInfo.getOtherInfoByKey<Boolean>("mqtt0.silent")
    // Null here means the key is absent, not false; this is the only case where the master
    // interval row is editable.
    if(silent == null) {
        emit(listOf(
            FgMqttActivity.OptionNode(mutableListOf(
                FgMqttActivity.SecondNode(
                    null,
                    key = "MQTT0_SERVER_ADDRESS",
                    name = Utils.getApp().getString(R.string.fg_server_address),
                    value = mAddr0,
                    operable = false
                ),
                FgMqttActivity.SecondNode(
                    null,
                    key = "MQTT0_PORT",
                    name = Utils.getApp().getString(R.string.fgmore_tcp_port),
                    value = mPort0,
                    operable = false
                ),
                FgMqttActivity.SecondNode(
                    null,
                    key = "MQTT0_UPLOAD_INTERVAL",
                    name = Utils.getApp().getString(R.string.fg_gw_interval),
                    value = uInterVal0,
                    operable = true
                )
            ), key = "MASTER_MQTT",
                name = Utils.getApp().getString(R.string.fg_master_mqtt),
                value = null
            ) as BaseExpandNode,
            FgMqttActivity.SwitchOptionNode(mutableListOf(
                FgMqttActivity.SecondNode(
                    null,
                    key = "MQTT1_SERVER_ADDRESS",
                    name = Utils.getApp().getString(R.string.fg_server_address),
                    value = mAddr1,
                    operable = true
                ),
                FgMqttActivity.SecondNode(
                    null,
                    key = "MQTT1_PORT",
                    name = Utils.getApp().getString(R.string.fgmore_tcp_port),
                    value = mPort1,
                    operable = true
                )
            ), key = "THIRD_PARTY_MQTT",
                name = Utils.getApp().getString(R.string.fg_third_party),
                expandName = Utils.getApp().getString(R.string.fg_third_party),
                value = null
            ).apply {
                // The switch node starts expanded only when mqtt1.enabled is true; an absent value
                // counts as disabled.
                isExpanded = FgInfo.getOtherInfoByKey<Boolean>("mqtt1.enabled") ?: false
            }
        ))
    }else{
        // This is read only in this branch, since only the HES node shows a second interval; the
        // seconds-to-minutes rule matches the master interval.
        val uInterval1 = FgInfo.getOtherInfoByKey<String>("mqtt1.uinterval")?.toIntOrNull()?.let {
            val minute = it / 60
            "$minute"
        }
        emit(listOf<BaseExpandNode>(
            FgMqttActivity.SwitchOptionNode(mutableListOf(
                FgMqttActivity.SecondNode(
                    null,
                    key = "MQTT0_SERVER_ADDRESS",
                    name = Utils.getApp().getString(R.string.fg_server_address),
                    value = mAddr0,
                    operable = false
                ),
                FgMqttActivity.SecondNode(
                    null,
                    key = "MQTT0_PORT",
                    name = Utils.getApp().getString(R.string.fgmore_tcp_port),
                    value = mPort0,
                    operable = false
                ),
                FgMqttActivity.SecondNode(
                    null,
                    key = "MQTT0_UPLOAD_INTERVAL",
                    name = Utils.getApp().getString(R.string.fg_gw_interval),
                    value = uInterVal0,
                    operable = false
                )
            ), key = "MASTER_MQTT",
                name = Utils.getApp().getString(R.string.fg_master_mqtt),
                expandName = Utils.getApp().getString(R.string.fg_master_mqtt),
                value = null
            ).apply {
                // Here silent is known to be non-null, so the master node is expanded exactly when
                // silent is false.
                isExpanded = !silent
            },
            FgMqttActivity.OptionNode(mutableListOf(
                FgMqttActivity.SecondNode(
                    null,
                    key = "HES_IP_ADDRESS",
                    name = Utils.getApp().getString(R.string.fg_server_address),
                    value = mAddr1,
                    operable = true
                ),
                FgMqttActivity.SecondNode(
                    null,
                    key = "HES_PORT",
                    name = Utils.getApp().getString(R.string.fgmore_tcp_port),
                    value = mPort1,
                    operable = true
                ),
                FgMqttActivity.SecondNode(
                    null,
                    key = "HES_UPLOAD_INTERVAL",
                    name = Utils.getApp().getString(R.string.fg_gw_interval),
                    value = uInterval1,
                    operable = true
                )
            ), key = "HES_MQTT",
                name = "HES",
                value = null
            )
        ))
    }
}
