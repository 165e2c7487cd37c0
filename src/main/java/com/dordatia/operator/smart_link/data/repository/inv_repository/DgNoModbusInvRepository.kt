package com.dordatia.operator.smart_link.data.repository.inv_repository

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.data_packet.DgPacket
import com.dordatia.operator.smart_link.data.data_packet.dg.DgGetModbusResponse
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.error.HardwareKnownError
import com.google.gson.Gson

class DgNoModbusInvRepository : InvRepository {

    override var modbusId: Int = 0
    override var timeout: Long = 8 * 1000L

    override suspend fun <T> writeRegister(register: RegisterBean, value: T, readValidation: Boolean, timeout: Long, retryTimes: Int, modbusId: Int): Boolean {
        TODO("Not yet implemented")
    }

    override suspend fun readRegister(register: RegisterBean, timeout: Long, retryTimes: Int, modbusId: Int): RegisterBean {
        TODO("Not yet implemented")
    }

    override suspend fun readRegister(fCode: Int, rAddress: Int, registerCount: Int, timeout: Long, retryTimes: Int, modbusId: Int): String {
        TODO("Not yet implemented")
    }

    override suspend fun readASetOfRegisters(registerArray: List<RegisterBean>, timeout: Long, retryTimes: Int, modbusId: Int): List<RegisterBean> {
        TODO("Not yet implemented")
    }

    override suspend fun readRegistersByGroupId(groupId: String, timeout: Long, retryTimes: Int, modbusId: Int): List<RegisterBean> {
        TODO("Not yet implemented")
    }

    /**
     * Sends the JSON under command 0x13 and returns field v only when r is 0 and v is present.
     */
    suspend fun readNoModubsRegisters(json: String, timeout: Long = 5 * 1000L, retryTimes: Int = 1): String {
        // A reply that fails isCorrect is rejected before any JSON parsing.
        val packetJson = (HardwareDataSource.execute(
                DgPacket.Create(0x13, json.toByteArray()),
                timeout,
                retryTimes) as DgPacket).takeIf { it.isCorrect } ?: throw CommandFailedThrowable("failed to accept data")
        val payload = Gson().fromJson(String(packetJson.data), DgGetModbusResponse::class.java)
        return if (payload.r == 0 && payload.v != null) {
            payload.v!!
        } else {
            // A non-null mbe code takes priority over r, so the thrown error carries the device's
            // own error code.
            val error: HardwareKnownError? = when (val e = payload.mbe) {
                null -> null
                else -> HardwareKnownError(e.toInt())
            }
            // When r is also missing, the error code is -1.
            throw error ?: HardwareKnownError(payload.r ?: -1)
        }
    }

    /**
     * Uses the same command 0x13 as the read; only r == 0 is success, and any other result returns
     * false instead of throwing.
     */
    suspend fun writeNoModubsRegisters(json: String, timeout: Long = 5 * 1000L, retryTimes: Int = 1): Boolean {
        val packetJson = (HardwareDataSource.execute(
                DgPacket.Create(0x13, json.toByteArray()),
                timeout,
                retryTimes) as DgPacket).takeIf { it.isCorrect } ?: throw CommandFailedThrowable("failed to accept data")
        val payload = Gson().fromJson(String(packetJson.data), DgGetModbusResponse::class.java)
        return payload.r == 0
    }
}
