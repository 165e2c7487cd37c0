/*
 * Each suspend function builds the coroutine object of the same stem from its arguments and
 * invokes it at once, so the caller suspends until that object finishes. The name scan and the
 * hotspot join turn a null name into an empty string, while the BLE path passes the name through
 * unchanged.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import android.content.Context
import com.dordatia.operator.smart_link.data.connector.BleConnector
import kotlinx.coroutines.flow.FlowCollector

/**
 * 按名称扫描并连接；名称为空时发出 -2
 */
internal suspend fun connectByNameTask(
    name: String?,
    model: ConnectViewModel,
    context: Context,
    firmwareId: String?
) {
    // Cleared before each scan so the new scan starts from not-found.
    model.isFound = false
    ConnectByNameCoroutine(name ?: "", model, context, firmwareId)()
}

/**
 * 连接低功耗蓝牙，成功后登录并测试 MTU
 */
internal suspend fun connectBleTask(
    connector: BleConnector,
    model: ConnectViewModel,
    name: String?,
    firmwareId: String?
) {
    ConnectBleCoroutine(connector, model, name, firmwareId)()
}

/**
 * 连接名称为 [name] 的设备热点，结果发给收集者
 */
internal suspend fun FlowCollector<Boolean>.connectToDesignatedWifiTask(
    name: String?,
    model: ConnectViewModel
) {
    // The collector is handed to the coroutine so it can emit its Boolean result into the caller's
    // flow.
    ConnectToDesignatedWifiCoroutine(name ?: "", model)(this)
}
