package com.dordatia.operator.smart_link.data.model

/**
 * 云端读取寄存器的请求：站点设备 [locationId] 下 Modbus 地址 [modbusId] 的寄存器 [ids]
 */
data class RemoteReadRegisterRequest(
    val locationId: String,
    val modbusId: Int,
    val ids: List<String>
)

/**
 * 云端读取寄存器的结果，value 为寄存器原始值
 */
data class RemoteReadRegisterResponse(
    val id: String? = null,
    val value: String? = null
)
