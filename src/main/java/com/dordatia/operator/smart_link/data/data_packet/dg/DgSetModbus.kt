/*
 * Gson models for the register-write command: SetMb carries the read keys plus the value text
 * under v, and the reply holds only the result and exception code.
 */
package com.dordatia.operator.smart_link.data.data_packet.dg

import com.google.gson.annotations.SerializedName

/**
 * 写寄存器请求（命令 0x07）：{"setMb":{"n":数量,"f":功能码,"id":从站,"s":起始地址,"v":十六进制值}}
 */
class DgSetModbus(@SerializedName("setMb") val setMb: SetMb)

class SetMb(
    @SerializedName("n") val registerNumber: Int,
    @SerializedName("f") val functionCode: Int,
    @SerializedName("id") val slave: Int,
    @SerializedName("s") val registerAddress: Int,
    @SerializedName("v") val value: String
)

/**
 * 写寄存器应答
 */
class DgSetModbusResponse(
    val r: Int? = null,
    val mbe: Int? = null
)
