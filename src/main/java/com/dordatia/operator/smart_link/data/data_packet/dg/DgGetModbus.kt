/*
 * Gson models for the register-read command: @SerializedName maps the short JSON keys to named
 * fields, and the reply's fields are nullable so keys the gateway omits stay null.
 */
package com.dordatia.operator.smart_link.data.data_packet.dg

import com.google.gson.annotations.SerializedName

/**
 * 读寄存器请求（命令 0x06）：{"getMb":{"n":数量,"f":功能码,"id":从站,"s":起始地址}}
 */
class DgGetModbus(@SerializedName("getMb") val getMb: GetMb)

class GetMb(
    @SerializedName("n") val registerNumber: Int,
    @SerializedName("f") val functionCode: Int,
    @SerializedName("id") val slave: Int,
    @SerializedName("s") val registerAddress: Int
)

/**
 * 读寄存器应答：v 为寄存器数据的十六进制文本，mbe 为 Modbus 异常码
 */
class DgGetModbusResponse(
    val r: Int? = null,
    val v: String? = null,
    val mbe: Int? = null
)
