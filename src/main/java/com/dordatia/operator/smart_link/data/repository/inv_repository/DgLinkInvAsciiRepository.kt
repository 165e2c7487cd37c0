/*
 * Reads and writes device registers over the hardware link by wrapping Modbus requests in the
 * link's own packets, and leaves value formatting and grouping to a HandleRegister helper. Writes
 * are sent as JSON in a command 0x07 packet and can be checked by reading the register back
 * afterwards. Reads take one of two routes: function codes 0x42 and 0x49 go as a Modbus ASCII
 * frame inside a transparent packet, and any other code goes as JSON in a command 0x06 packet.
 * Batch reads first try one combined read per register group, then fall back to reading each
 * register alone.
 */
package com.dordatia.operator.smart_link.data.repository.inv_repository

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.data_packet.DgPacket
import com.dordatia.operator.smart_link.data.data_packet.DgTransparentPacket
import com.dordatia.operator.smart_link.data.data_packet.dg.DgGetModbus
import com.dordatia.operator.smart_link.data.data_packet.dg.DgGetModbusResponse
import com.dordatia.operator.smart_link.data.data_packet.dg.DgSetModbus
import com.dordatia.operator.smart_link.data.data_packet.dg.DgSetModbusResponse
import com.dordatia.operator.smart_link.data.data_packet.dg.GetMb
import com.dordatia.operator.smart_link.data.data_packet.dg.SetMb
import com.dordatia.operator.smart_link.data.data_packet.modbus.ModbusAsciiPacket
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request.ReadRegisterRequest
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response.ModbusResponse
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.error.HardwareKnownError
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.google.gson.Gson

import java.io.IOException
import java.text.ParseException
import java.util.LinkedList

import kotlinx.coroutines.delay

/**
 * Register repository for the link. It also implements the register-handling interface by
 * forwarding those calls to its own helper.
 */
class DgLinkInvAsciiRepository : InvRepository, IHandleRegister {
    /**
     * Only this instance does the formatting, parsing and grouping. Every IHandleRegister override
     * at the end of the class forwards to it.
     */
    private val handleRegister = HandleRegister()

    private val gson = Gson()

    override var modbusId: Int = 1

    override var timeout: Long = 8000

    /**
     * Sends a raw command and returns the reply payload only when the packet reports itself
     * correct. A null params gives an empty payload. The cast fails if the data source returns any
     * other packet type.
     */
    suspend fun execute(functionCode: Byte, params: String? = null, timeout: Long = 5000, retryTimes: Int = 2): ByteArray {
        val data = DgPacket.Create(functionCode, params?.toByteArray()?: ByteArray(0))
        val dataReceived = HardwareDataSource.execute(data, timeout, retryTimes) as DgPacket
        if (dataReceived.isCorrect) {
            return dataReceived.getData()
        } else {
            throw CommandFailedThrowable("failed to accept data")
        }
    }

    override suspend fun <T> writeRegister(
        register: RegisterBean,
        value: T,
        readValidation: Boolean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): Boolean {
        // Size is counted two per register, so size 4 gives registerCount 2.
        val size = register.size?: throw CommandFailedThrowable("register size is null")
        val startAddress = register.startAddr?: throw CommandFailedThrowable("register startAddress is null")
        val registerCount = size.div(2)
        // Sizes above 2 use the multiple-register write code, defaulting to 0x10. Otherwise the
        // single write code is used, defaulting to 0x06. A missing or non-numeric code string also
        // falls back to these defaults.
        val functionCode = if (register.size > 2) {
            register.writeMultiple?.toIntOrNull()?: 0x10
        } else {
            register.writeOne?.toIntOrNull()?: 0x06
        }
        val formattedValue = formatValueByRegister(register, value)
        // The private overload returns the raw reply text, which is parsed as JSON here.
        val modbus = writeRegister(functionCode, startAddress, registerCount, formattedValue,  readValidation, timeout, retryTimes, modbusId)
        val responseModbus = gson.fromJson(modbus, DgSetModbusResponse::class.java)
        // Only r equal to 0 counts as success. The error carries mbe when present, otherwise -1.
        if (responseModbus.r == null || responseModbus.r != 0) {
            throw HardwareKnownError(responseModbus.mbe?: -1)
        }
        if (!readValidation) {
            return true
        }
        // Waits 500 ms after a successful write before reading back for validation.
        delay(500)
        val registerAfter = readRegister(register, timeout, retryTimes, modbusId)
        // Compares the formatted write value with the raw read-back, ignoring case. A mismatch
        // returns false instead of throwing. readRegister has already formatted registerAfter, and
        // it is formatted once more on a match.
        return if (formattedValue.equals(registerAfter.originalValue, true)) {
            formatRegister(registerAfter)
            true
        } else {
            false
        }
    }

    /**
     * Checks each nullable argument before building the JSON body, throwing on the first null. The
     * readValidation argument is not used in this overload.
     */
    private suspend fun writeRegister(
        functionCode: Int,
        rAddr: Int?,
        rNum: Int?,
        value: String?,
        readValidation: Boolean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): String {
        if (rAddr == null) {
            throw CommandFailedThrowable("register startAddress is null")
        }
        if (rNum == null) {
            throw CommandFailedThrowable("register size is null")
        }
        if (value == null) {
            throw CommandFailedThrowable("value is null")
        }
        val dgSetModbus = DgSetModbus(SetMb(rNum, functionCode, modbusId, rAddr, value))
        val json = gson.toJson(dgSetModbus)
        // Command 0x07 carries the JSON write request, and the reply body comes back as text.
        val data = DgPacket.Create(0x07, json.toByteArray())
        val dataReceived = HardwareDataSource.execute(
            data,
            timeout,
            retryTimes
        ) as DgPacket
        return if (dataReceived.isCorrect) {
            String(dataReceived.getData())
        } else {
            throw CommandFailedThrowable("failed to accept data")
        }
    }

    /**
     * Fills in the caller's RegisterBean in place: it stores the raw value in originalValue,
     * formats it and returns the same instance.
     */
    override suspend fun readRegister(
        register: RegisterBean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): RegisterBean {
        val size = register.size?: throw CommandFailedThrowable("register size is null")
        val startAddress = register.startAddr?: throw CommandFailedThrowable("register startAddress is null")
        val registerCount = size.div(2)
        // The same size rule as for writes, but with no default: a null or non-numeric read code
        // throws before anything is sent.
        val functionCode = if (register.size > 2) {
            register.readMultiple
        } else {
            register.readOne
        }
        val value = readRegister(functionCode?.toIntOrNull()?: throw CommandFailedThrowable("register function code is null"), startAddress, registerCount, timeout, retryTimes, modbusId)
        register.originalValue = value
        formatRegister(register)
        return register
    }

    override suspend fun readRegister(
        fCode: Int,
        rAddress: Int,
        registerCount: Int,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): String {
        // Codes 0x42 and 0x49 travel as a Modbus ASCII frame inside a transparent packet. All
        // other codes take the JSON route below.
        if (fCode == 0x42 || fCode == 0x49) {
            // 生成modbus数据包
            val modbusPDU = ModbusAsciiPacket(modbusId, ReadRegisterRequest(fCode, rAddress, registerCount)).toByteArray()?: throw CommandFailedThrowable("发送命令失败")
            // 发送指令
            val sendPacket = DgTransparentPacket.Create(0, modbusPDU)
            val dataReceived = HardwareDataSource.execute(
                sendPacket,
                timeout,
                retryTimes
            ) as DgTransparentPacket
            // A packet that is not correct is a transport failure. A non-zero resultCode is
            // reported separately as a device error, or -1 if it is null.
            if (!dataReceived.isCorrect) {
                throw CommandFailedThrowable("failed to accept data")
            }
            if (dataReceived.resultCode == 0) {
                // A null parse result, or any PDU that is not a ModbusResponse, ends in the same
                // failure.
                val asciiModbus = ModbusAsciiPacket.Create(String(dataReceived.transparentContent))?.pdu
                if (asciiModbus !is ModbusResponse) {
                    throw CommandFailedThrowable("读取寄存器失败")
                }
                // The response must be successful and repeat the requested function code. The
                // thrown error carries the function code the response returned.
                return if (!asciiModbus.isSuccess || asciiModbus.functionCode != fCode) {
                    throw HardwareKnownError(asciiModbus.functionCode)
                } else {
                    asciiModbus.asciiData
                }
            } else {
                throw HardwareKnownError(dataReceived.resultCode?: -1)
            }
        } else {
            // Builds the JSON read request and sends it as command 0x06.
            val readModbus = gson.toJson(DgGetModbus(GetMb(registerCount, fCode, modbusId, rAddress)))
            val dataReq = DgPacket.Create(0x06, readModbus.toByteArray())
            val dataReceived = HardwareDataSource.execute(
                dataReq,
                timeout,
                retryTimes
            ) as DgPacket

            return if (dataReceived.isCorrect) {
                val getModbusResponse = Gson().fromJson(
                    String(
                        dataReceived.getData()
                    ), DgGetModbusResponse::class.java
                )
                // Success needs r equal to 0 and a non-null v. The error uses mbe if set, then r,
                // then -1.
                if (getModbusResponse.r == null || getModbusResponse.r != 0 || getModbusResponse.v == null) {
                    throw getModbusResponse.mbe?.let { HardwareKnownError(it) }
                        ?: HardwareKnownError(getModbusResponse.r ?: -1)
                } else {
                    getModbusResponse.v
                }
            } else {
                throw CommandFailedThrowable("failed to accept data")
            }
        }
    }

    /**
     * The result may hold fewer registers than the input, because failed reads are skipped rather
     * than rethrown. Its order follows the groups.
     */
    override suspend fun readASetOfRegisters(
        registerArray: List<RegisterBean>,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): List<RegisterBean> {
        val groupList = getRegisterGroupList(registerArray)
        val targetRegisterArray = LinkedList<RegisterBean>()
        groupList.forEach {
            // The first register's read code and start address stand for the whole group. The
            // length is the sum of size/2 over its members: sizes 2 and 4 read 1+2 = 3 registers
            // from the first start address.
            val registerBean = it.getOrNull(0)
            val readRegisterRes: String? = registerBean?.let { _ ->
                kotlin.runCatching {
                    registerBean.readMultiple?.toInt()?.let { registerFunction ->
                        registerBean.startAddr?.let { startAddr ->
                            val lenReg = it.sumBy { regBean -> regBean.size / 2 }
                            readRegister(registerFunction, startAddr, lenReg, timeout, retryTimes, modbusId)
                        }
                    }
                }.getOrNull()
            }
            // If the combined read gave text, it is split back into the group's registers. If that
            // split returns null, the whole group is dropped with no fallback.
            if (readRegisterRes != null) {
                // 填充寄存器数值
                targetRegisterArray.addAll(valueStrToRegisterArray(readRegisterRes, it)?: return@forEach)
            } else {
                // 循环读取
                it.forEach { reg ->
                    kotlin.runCatching {
                        // Fallback when the combined read failed or had no code or address: each
                        // register is read alone, and failures are silently left out.
                        val targetReg = readRegister(reg, timeout, retryTimes, modbusId)
                        // 添加单个寄存器
                        targetRegisterArray.add(targetReg)
                    }
                }
            }
        }
        return targetRegisterArray
    }

    /**
     * Gathers the registers of every protocol group whose id matches. The group's own templates
     * come first, then the keys of its group templates.
     */
    @Throws(IOException::class)
    override suspend fun readRegistersByGroupId(
        groupId: String,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): List<RegisterBean> {
        val registerGroupList = ProtocolManager.getCurrentProtocolRegisterGroup { group -> group?.id == groupId }
        // No matching group, or no group list at all, throws before any read is made.
        if (registerGroupList.isNullOrEmpty()) {
            throw CommandFailedThrowable("读取寄存器失败")
        }
        val registers = LinkedList<RegisterBean>()
        registerGroupList.forEach { registerGroupBean ->
            registerGroupBean.templateList?.forEach { simpleRegisterBean ->
                simpleRegisterBean?:return@forEach
                // Each template is looked up by startAddr in the current protocol's register map.
                // Null templates and addresses missing from the map are skipped.
                registers.add(ProtocolManager.getCurrentProtocolRegisterMap()?.get(simpleRegisterBean.startAddr)?: return@forEach)
            }
            registerGroupBean.groupTemplateList?.forEach { groupRegisterBean ->
                groupRegisterBean.keys?.forEach { simpleRegisterBean ->
                    simpleRegisterBean?:return@forEach
                    registers.add(ProtocolManager.getCurrentProtocolRegisterMap()?.get(simpleRegisterBean.startAddr)?: return@forEach)
                }
            }
        }
        return readASetOfRegisters(registers, timeout, retryTimes, modbusId)
    }

    /**
     * This and the following overrides pass their arguments unchanged to handleRegister.
     */
    override fun formatRegister(register: RegisterBean): Boolean {
        return handleRegister.formatRegister(register)
    }

    @Throws(ParseException::class)
    override fun <T> formatValueByRegister(register: RegisterBean, value: T): String {
        return handleRegister.formatValueByRegister(register, value)
    }

    override fun getRegisterGroupList(registerArray: List<RegisterBean>): List<List<RegisterBean>> {
        return handleRegister.getRegisterGroupList(registerArray)
    }

    override fun isCorrectValue(value: String?, registerBean: RegisterBean): Boolean {
        return handleRegister.isCorrectValue(value, registerBean)
    }

    override fun valueStrToRegisterArray(value: String?, registerArray: List<RegisterBean>): List<RegisterBean>? {
        return handleRegister.valueStrToRegisterArray(value, registerArray)
    }
}
