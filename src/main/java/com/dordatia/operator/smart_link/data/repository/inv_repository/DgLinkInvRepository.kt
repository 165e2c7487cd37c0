/*
 * Reads and writes inverter registers over a hardware link. Requests go out as JSON command
 * packets: type 0x07 for writes and 0x06 for reads. Reads with function code 0x42 or 0x49 instead
 * go out as Modbus RTU frames inside a transparent packet. The public overloads take the function
 * code, start address and register count from a RegisterBean, pass them to lower-level methods
 * that send through HardwareDataSource.execute, and then parse the reply. readRegistersByGroupId
 * resolves a group id to registers through ProtocolManager and hands them to readASetOfRegisters,
 * which batches them by group. Failures surface as CommandFailedThrowable or HardwareKnownError.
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
import com.dordatia.operator.smart_link.data.data_packet.modbus.ModbusRTUPacket
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request.ReadRegisterRequest
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response.ModbusResponse
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.error.HardwareKnownError
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.google.gson.Gson
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import java.util.LinkedList
import kotlin.coroutines.cancellation.CancellationException

/**
 * IHandleRegister members are delegated to a HandleRegister created for each repository instance.
 */
class DgLinkInvRepository : InvRepository, IHandleRegister by HandleRegister() {
    /**
     * The methods in this class take the slave id as a parameter and do not read this property.
     */
    override var modbusId: Int = 1
    /**
     * Like modbusId, this property is not read by the methods here, which receive their timeout as
     * a parameter.
     */
    override var timeout: Long = 8000L

    /**
     * One Gson instance encodes every request body here and decodes the write reply.
     */
    private val gson = Gson()

    override suspend fun <T> writeRegister(
        register: RegisterBean,
        value: T,
        readValidation: Boolean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): Boolean {
        val size = register.size ?: throw CommandFailedThrowable("register size is null")
        val startAddress = register.startAddr ?: throw CommandFailedThrowable("register startAddress is null")
        // size counts bytes, two per register, so a size of 4 gives 2 registers and a size of 2
        // gives 1.
        val registerNum = size / 2
        // With size 4 the write uses writeMultiple, or 16 if it is missing or not numeric. With
        // size 2 it uses writeOne, or 6.
        val fc = if (size > 2) {
            register.writeMultiple?.toIntOrNull() ?: 16
        } else {
            register.writeOne?.toIntOrNull() ?: 6
        }
        // The formatted string is both sent and later compared against the read-back value.
        val valueString = formatValueByRegister(register, value)
        // The private overload returns the raw reply text, which is decoded here as a
        // DgSetModbusResponse.
        val response = gson.fromJson(
            writeRegister(
                fc,
                startAddress,
                registerNum,
                valueString,
                readValidation,
                timeout,
                retryTimes,
                modbusId
            ),
            DgSetModbusResponse::class.java
        )
        // A nonzero r is a device rejection. Its mbe code, or -1 if none, becomes the
        // HardwareKnownError.
        if (response.r != 0) {
            throw HardwareKnownError(response.mbe ?: -1)
        }

        if (readValidation) {
            // 写入后回读校验
            delay(500)
            // This read-back receives the timeout, retryTimes and modbusId passed to this
            // call.
            val readRegister = readRegister(register, timeout, retryTimes, modbusId)
            // The comparison ignores case. A mismatch returns false rather than throwing.
            if (!valueString.equals(readRegister.originalValue, true)) {
                return false
            } else formatRegister(readRegister)
        }
        return true
    }

    /**
     * The null checks on address, count and value run while the request is being built, so nothing
     * is sent if any is missing.
     */
    private suspend fun writeRegister(
        fc: Int,
        rAddress: Int?,
        registerNum: Int?,
        value: String?,
        readValidation: Boolean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): String {
        val packet = HardwareDataSource.execute(
            DgPacket.Create(
                0x07.toByte(),
                gson.toJson(
                    DgSetModbus(
                        SetMb(
                            registerAddress = rAddress
                                ?: throw CommandFailedThrowable("register startAddress is null"),
                            registerNumber = registerNum
                                ?: throw CommandFailedThrowable("register size is null"),
                            functionCode = fc,
                            slave = modbusId,
                            value = value
                                ?: throw CommandFailedThrowable("value is null")
                        )
                    )
                ).toByteArray(),
            ), timeout, retryTimes
        ) as DgPacket
        // Only a packet flagged correct yields its payload, decoded as UTF-8. Interpreting the
        // result code is left to the caller.
        if (packet.isCorrect) {
            return packet.getData().toString(Charsets.UTF_8)
        }
        throw CommandFailedThrowable("failed to accept data")
    }

    override suspend fun readRegister(
        register: RegisterBean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): RegisterBean {
        // Unlike the write path, there is no default function code. A missing or non-numeric
        // readOne or readMultiple throws.
        val size = register.size ?: throw CommandFailedThrowable("register size is null")
        val startAddress = register.startAddr ?: throw CommandFailedThrowable("register startAddress is null")
        val registerNum = size / 2
        val fc = (if (size > 2) register.readMultiple else register.readOne)?.toIntOrNull()
            ?: throw CommandFailedThrowable("register function code is null")
        // The raw reply string is stored on the passed bean, which is then formatted and returned
        // as the same object.
        register.originalValue = readRegister(fc, startAddress, registerNum, timeout, retryTimes, modbusId)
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
        // Function codes 0x42 and 0x49 skip the JSON command and send an RTU frame for the given
        // slave through transparent channel 0.
        if (fCode == 0x42 || fCode == 0x49) {
            val pdu = ReadRegisterRequest(
                fCode, rAddress, registerCount
            )
            val modbusRTUPacket = ModbusRTUPacket(modbusId, pdu)
            val packet = HardwareDataSource.execute(
                DgTransparentPacket.Create(0, modbusRTUPacket.toByteArray()
                    ?: throw CommandFailedThrowable("发送命令失败")), timeout, retryTimes
            ) as DgTransparentPacket
            // Both the packet check and a zero result code must pass before the frame is decoded.
            if (!packet.isCorrect || packet.resultCode != 0) {
                throw CommandFailedThrowable("failed to accept data")
            }
            val response = ModbusRTUPacket.Create(packet.transparentContent)?.pdu as? ModbusResponse
                ?: throw CommandFailedThrowable("读取寄存器失败")
            // The reply must report success and echo the requested function code. Otherwise its
            // function code is raised as the error.
            if (!response.isSuccess || response.functionCode != fCode) {
                throw HardwareKnownError(response.functionCode)
            }
            return response.asciiData
        }
        // Every other function code is sent as a JSON read command of type 0x06.
        val packet = HardwareDataSource.execute(
            DgPacket.Create(
                0x06.toByte(),
                gson.toJson(
                    DgGetModbus(
                        GetMb(
                            registerNumber = registerCount,
                            functionCode = fCode,
                            slave = modbusId,
                            registerAddress = rAddress
                        )
                    )
                ).toByteArray(),
            ), timeout, retryTimes
        ) as DgPacket
        if (packet.isCorrect) {
            val response: DgGetModbusResponse = Gson().fromJson(
                packet.getData().toString(Charsets.UTF_8),
                DgGetModbusResponse::class.java
            )
            // Success needs r == 0 and a non-null v. Otherwise the error code is taken from mbe,
            // then r, then -1.
            if (response.r == 0 && response.v != null) {
                return response.v
            }
            throw response.mbe?.let { HardwareKnownError(it) } ?: HardwareKnownError(response.r ?: -1)
        } else {
            throw CommandFailedThrowable("failed to accept data")
        }
    }

    /**
     * The returned list follows group order and then order within each group, and it may be
     * shorter than the input.
     */
    override suspend fun readASetOfRegisters(
        registerArray: List<RegisterBean>,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): List<RegisterBean> {
        // 寄存器分组
        val registerGroupList = getRegisterGroupList(registerArray)
        // 批量读取寄存器
        val result = LinkedList<RegisterBean>()
        // Each group is read with a single request built from its first register's readMultiple
        // and startAddr, with a count equal to the sum of size / 2 over the group. This call
        // passes the caller's timeout, retry count and slave id.
        registerGroupList.forEach { registerGroup ->
            val valueStr = registerGroup.firstOrNull()?.let { firstRegister ->
                runCatching {
                    readRegister(
                        firstRegister.readMultiple!!.toInt(),
                        firstRegister.startAddr!!,
                        registerGroup.sumOf { it.size!! / 2 },
                        timeout,
                        retryTimes,
                        modbusId
                    )
                }.onFailure { if (it is CancellationException && it !is TimeoutCancellationException) throw it }.getOrNull()
            }
            // Any failure of the group read other than cancellation (a timeout included), including a null field hit by !!, falls back to
            // reading each register alone. If the group read succeeds but valueStrToRegisterArray
            // returns null, the whole group is left out.
            if (valueStr != null) {
                // The group's registers are added only when the combined string can be split back
                // onto them.
                valueStrToRegisterArray(valueStr, registerGroup)?.let { registers -> result.addAll(registers) }
            } else registerGroup.forEach {
                // In the fallback, each register is read with the full single-register path,
                // including its own function code lookup and formatting.
                try {
                    result.add(
                        readRegister(
                            it,
                            timeout = timeout,
                            retryTimes = retryTimes,
                            modbusId = modbusId
                        )
                    )
                } catch (e: Throwable) {
                    // Any cancellation other than a timeout is rethrown so coroutine cancellation
                    // still propagates. Timeouts and all other errors just drop this register.
                    if (e is CancellationException && e !is TimeoutCancellationException) throw e
                    // 单个寄存器读取失败则跳过
                }
            }
        }
        // A register that failed both the group read and its own read is missing from the result
        // without any signal.
        return result
    }

    /**
     * Every protocol register group whose id equals groupId is collected. An empty or missing
     * match throws before any read is sent.
     */
    override suspend fun readRegistersByGroupId(
        groupId: String,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): List<RegisterBean> {
        // 寄存器组解析
        val registers = ProtocolManager
            .getCurrentProtocolRegisterGroup { it?.id == groupId }
            ?.takeIf { it.isNotEmpty() }
            ?.let { registerGroupList ->
                LinkedList<RegisterBean>().apply {
                    // Both plain templates and the keys of grouped templates are resolved through
                    // currentProtocolRegisterMap by start address.
                    registerGroupList.forEach { rg ->
                        // 非组
                        rg.templateList?.forEach {
                            // Null entries are skipped, as are addresses absent from the map. If
                            // the map itself is null, every entry is skipped and an empty list is
                            // read.
                            it ?: return@forEach
                            // A null startAddr on a template throws through !!.
                            this.add(
                                ProtocolManager.currentProtocolRegisterMap?.get(it.startAddr!!)
                                    ?: return@forEach
                            )
                        }
                        rg.groupTemplateList?.forEach {
                            // 组
                            it.keys?.forEach { bean ->
                                bean ?: return@forEach
                                this.add(
                                    ProtocolManager.currentProtocolRegisterMap?.get(bean.startAddr!!)
                                        ?: return@forEach
                                )
                            }
                        }
                    }
                }
            } ?: throw CommandFailedThrowable("读取寄存器失败")
        // Registers found through more than one template are not deduplicated and are passed on as
        // collected.
        return readASetOfRegisters(registers, timeout, retryTimes, modbusId)
    }
}
