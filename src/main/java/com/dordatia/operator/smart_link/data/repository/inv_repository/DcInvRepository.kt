/*
 * Reads and writes inverter registers over a Modbus ASCII link. Each request is built as a PDU and
 * wrapped in a ModbusAsciiPacket for the target modbusId. It is then sent through the shared
 * LinkRepository.repository with command byte 65, and the UTF-8 reply is parsed back into a
 * ModbusResponse. The RegisterBean-level methods derive the function code, start address and
 * register count from the bean, then call the raw read or write overloads. Value conversion,
 * grouping and formatting go to one HandleRegister instance; missing inputs or transport raise
 * CommandFailedThrowable, and device-reported failures raise HardwareKnownError.
 */
package com.dordatia.operator.smart_link.data.repository.inv_repository

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.data_packet.modbus.ModbusAsciiPacket
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.ModbusPDU
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request.ReadRegisterRequest
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request.WriteMultipleRegistersRequest
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request.WriteSingleRegisterRequest
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response.ModbusResponse
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.error.HardwareKnownError
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import kotlinx.coroutines.delay
import java.util.LinkedList

class DcInvRepository(override var modbusId: Int) : InvRepository, IHandleRegister {

    /**
     * Single helper that every formatting, conversion and grouping override below delegates to.
     */
    private val handleRegister = HandleRegister()

    /**
     * Default exposed through the interface; the methods in this class use the timeout argument
     * they are given instead.
     */
    override var timeout = 8000L

    override suspend fun <T> writeRegister(
        register: RegisterBean, value: T, readValidation: Boolean,
        timeout: Long, retryTimes: Int, modbusId: Int): Boolean {
        val size = register.size ?: throw CommandFailedThrowable("register size is null")
        val startAddress = register.startAddr
        // size is halved into a register count, so size 4 means two registers and uses
        // writeMultiple, falling back to 0x10. Size 2 uses writeOne, and a null or unparseable
        // value there becomes 0x06 at the call below.
        val functionCode = if (size > 2) register.writeMultiple?.toIntOrNull() ?: 0x10 else register.writeOne?.toIntOrNull()
        val writeRegisterValue = formatValueByRegister(register, value)
        val response = writeRegister(functionCode ?: 0x06, startAddress, size / 2, writeRegisterValue, readValidation, timeout, retryTimes, modbusId)
        val responsePacket = ModbusAsciiPacket.Create(response)
        val pdu = responsePacket?.pdu as? ModbusResponse ?: throw CommandFailedThrowable("写入寄存器失败")
        if (!pdu.isSuccess) throw HardwareKnownError(pdu.functionCode)
        // A single-register write is verified against the value echoed in the response, compared
        // as hex integers, so "00FF" and "FF" match. The MAX_VALUE/MIN_VALUE defaults make an
        // unparseable side count as a mismatch.
        return if (size / 2 == 1) { // check to equals
            if ((pdu.asciiData.toIntOrNull(16) ?: Int.MAX_VALUE) == (writeRegisterValue.toIntOrNull(16) ?: Int.MIN_VALUE)) {
                register.originalValue = pdu.asciiData
                formatRegister(register)
                true
            } else {
                false
            }
        } else if (readValidation) {// check from register
            // A multi-register write is only checked when readValidation is set: after a 500 ms
            // pause the registers are read back and the hex strings are compared ignoring case.
            delay(500)
            val result = readRegister(register, timeout, retryTimes, modbusId)
            if (writeRegisterValue.equals(result.originalValue, true)) {
                formatRegister(result)
                true
            } else {
                false
            }
        } else true
    }

    /**
     * The register count picks the request type: exactly 1 builds a single-register write, any
     * other count builds a multiple-register write.
     */
    private suspend fun writeRegister(fCode: Int, rAddress: Int?, registerCount: Int?, value: String?, readValidation: Boolean,
                                     timeout: Long, retryTimes: Int, modbusId: Int): String {
        rAddress ?: throw CommandFailedThrowable("register startAddress is null")
        registerCount ?: throw CommandFailedThrowable("register size is null")
        value          ?: throw CommandFailedThrowable("value is null")
        val pdu: ModbusPDU =
            if (registerCount == 1) {
                WriteSingleRegisterRequest(fCode, rAddress, value)
            } else {
                WriteMultipleRegistersRequest(fCode, rAddress, registerCount, value)
            }
        val requestPacket = ModbusAsciiPacket(modbusId, pdu).toByteArray() ?: throw CommandFailedThrowable("写入寄存器失败")
        // The reply bytes are returned as text because ModbusAsciiPacket.Create parses the ASCII
        // frame.
        return LinkRepository.repository?.send(65.toByte(), requestPacket, timeout, retryTimes)?.toString(Charsets.UTF_8)
            ?: throw CommandFailedThrowable("写入寄存器失败")
    }

    override suspend fun readRegister(
        register: RegisterBean, timeout: Long, retryTimes: Int, modbusId: Int): RegisterBean {
        val size = register.size ?: throw CommandFailedThrowable("register size is null")
        val startAddress = register.startAddr ?: throw CommandFailedThrowable("register startAddress is null")
        // Uses readMultiple when size exceeds 2, otherwise readOne; the code must parse as an Int.
        val functionCode = (if (size > 2) register.readMultiple else register.readOne)?.toIntOrNull()
            ?: throw CommandFailedThrowable("register function code is null")
        // The raw hex reply is stored on the same bean, which is formatted in place and returned.
        register.originalValue = readRegister(functionCode, startAddress, size / 2, timeout, retryTimes, modbusId)
        formatRegister(register)
        return register
    }

    override suspend fun readRegister(fCode: Int, rAddress: Int, registerCount: Int, timeout: Long, retryTimes: Int, modbusId: Int): String {
        val requestPacket = ModbusAsciiPacket(modbusId, ReadRegisterRequest(fCode, rAddress, registerCount)).toByteArray()
            ?: throw CommandFailedThrowable("发送命令失败")
        val responseByteArray = LinkRepository.repository?.send(65.toByte(), requestPacket, timeout, retryTimes)
            ?: throw CommandFailedThrowable("读取寄存器失败")
        val responsePacket = ModbusAsciiPacket.Create(responseByteArray.toString(Charsets.UTF_8))
        return (responsePacket?.pdu as? ModbusResponse)?.apply {
            // A reply whose function code differs from the request is treated as a hardware error,
            // as is one not marked successful.
            if (!isSuccess || functionCode != fCode) throw HardwareKnownError(functionCode)
        }?.asciiData ?: throw CommandFailedThrowable("读取寄存器失败")

    }

    override suspend fun readASetOfRegisters(
        registerArray: List<RegisterBean>, timeout: Long, retryTimes: Int, modbusId: Int): List<RegisterBean> {
        val newRegisterList = LinkedList<RegisterBean>()
        // Each group is fetched in one request from its first register's startAddr. The count is
        // the sum of size/2 over the group, so sizes 2, 4 and 2 read 1+2+1 = 4 registers.
        val list = getRegisterGroupList(registerArray)
        list.forEach {
            var value: String? = null
            val first = it.firstOrNull()
            if (first != null) {
                // read the whole group at once; on failure fall back to single reads
                try {
                    value = readRegister(
                        first.readMultiple.toInt(), first.startAddr, (it.fold(0) { sum, new ->
                            sum + new.size / 2
                        }), timeout, retryTimes, modbusId)
                } catch (_: Throwable) { }
            }
            if (value != null) {
                // If the group value cannot be split back into registers, the whole group is
                // dropped without falling back to single reads.
                valueStrToRegisterArray(value, it)?.let { newList ->
                    newRegisterList.addAll(newList)
                } ?: return@forEach
            } else {
                // Registers whose individual read fails are silently left out of the result.
                it.forEach { register ->
                    try {
                        newRegisterList.add(readRegister(register, timeout, retryTimes, modbusId))
                    } catch (_ : Throwable) {}
                }
            }
        }
        return newRegisterList
    }

    override suspend fun readRegistersByGroupId(groupId: String, timeout: Long, retryTimes: Int, modbusId: Int): List<RegisterBean> {
        // Only groups of the current protocol whose id equals groupId are used; no match is an
        // error.
        val groups = ProtocolManager.getCurrentProtocolRegisterGroup { it?.id == groupId }
        if (groups.isNullOrEmpty()) throw CommandFailedThrowable("读取寄存器失败")

        val list = LinkedList<RegisterBean>()
        groups.forEach {
            // Each template is resolved through the current protocol register map by startAddr. A
            // null item or a missing entry just skips that item via return@forEach.
            it.templateList?.forEach { item ->
                list.add(item?.let { register -> ProtocolManager.currentProtocolRegisterMap?.get(register.startAddr) } ?: return@forEach)
            }
            it.groupTemplateList?.forEach { item ->
                item.keys?.forEach { register ->
                    list.add(register?.let { key -> ProtocolManager.currentProtocolRegisterMap?.get(key.startAddr) } ?: return@forEach)
                }
            }
        }
        // The collected beans go through the grouped read, so adjacent registers may be fetched
        // together.
        return readASetOfRegisters(list, timeout, retryTimes, modbusId)
    }

    /**
     * Formatting interprets originalValue on the bean according to HandleRegister's rules.
     */
    override fun formatRegister(register: RegisterBean) = handleRegister.formatRegister(register)

    override fun <T> formatValueByRegister(
        register: RegisterBean, value: T) = handleRegister.formatValueByRegister(register, value)

    override fun getRegisterGroupList(
        registerArray: List<RegisterBean>) = handleRegister.getRegisterGroupList(registerArray)

    override fun isCorrectValue(value: String?, registerBean: RegisterBean) =
        handleRegister.isCorrectValue(value, registerBean)

    override fun valueStrToRegisterArray(value: String?, registerArray: List<RegisterBean>) =
        handleRegister.valueStrToRegisterArray(value, registerArray)
}
