package com.dordatia.operator.smart_link.data.connector

import com.dordatia.operator.smart_link.data.data_packet.HardwarePacket

/**
 * 连接器：与设备之间的一条字节通道（低功耗蓝牙或 Wi-Fi）
 */
interface Connector {

    /**
     * 建立连接，成功返回 true
     */
    suspend fun connect(): Boolean

    /**
     * 断开后重新连接；蓝牙连接可同时重设 MTU
     */
    suspend fun reconnection(reconnectionNewMtu: Int? = null): Boolean

    fun disconnect()

    /** 当前是否处于连接状态 */
    val connectStatus: Boolean

    /** 最后一次发送的时间戳（毫秒），从未发送为 0 */
    val lastSendTime: Long

    /**
     * 发送 [packet]，等待一帧完整的响应；响应与请求是同一个类
     */
    suspend fun <T : HardwarePacket> sendWaitingResults(packet: T): T

    /**
     * 接收不属于任何请求的数据；[needMissData] 为 true 时先补发监听器设置前收到的数据
     */
    fun setDataListener(needMissData: Boolean, listener: ((ByteArray) -> Unit)?)

    /**
     * 连接状态监听，参数为 true 表示连接已断开，false 表示已连接
     */
    fun setDisconnectedListener(listener: ((Boolean) -> Unit)?)
}
