/*
 * Reads and writes device registers by turning RegisterBean descriptions into text commands that
 * FlexGwRepository sends to the gateway. Writes go out as "msetmodh" and reads as "mgetmodh" or
 * "mgetmodi", all addressed by a Modbus id. The bean-level methods check size and start address
 * and derive a register count of size / 2. They then call the string-level helpers and let the
 * delegated handler format values. Set reads are grouped into batches with one command per batch,
 * and each register is read on its own when a batch fails.
 */
package com.dordatia.operator.smart_link.data.repository.inv_repository

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.FlexGwRepository
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import java.util.LinkedList
import kotlinx.coroutines.delay

/**
 * Value formatting, register parsing and batching come from the delegated HandleRegister, a fresh
 * one per repository instance.
 */
class FlexGwInvRepository(modbusId: Int) : InvRepository, IHandleRegister by HandleRegister() {

    override var modbusId: Int = modbusId
    /**
     * Default timeout in milliseconds, that is 8000.
     */
    override var timeout: Long = 8 * 1000

    /**
     * Resolved from FgInfo once, at construction. Every command this class sends goes through this
     * repository.
     */
    private val flexGwRepository: FlexGwRepository = FgInfo.flexGwRepository

    override suspend fun <T> writeRegister(
        register: RegisterBean,
        value: T,
        readValidation: Boolean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): Boolean {
        val size = register.size ?: throw CommandFailedThrowable("register size is null")
        val rAddress = register.startAddr ?: throw CommandFailedThrowable("register startAddress is null")
        // Integer division, so a size of 4 gives 2 registers and a size of 3 gives 1.
        val registerCount = size / 2
        // A size above 2 uses writeMultiple, otherwise writeOne. If the code is missing or does
        // not parse as a decimal number, it falls back to 0x10 or 0x06.
        val rFunctionCode = if (size > 2) {
            register.writeMultiple?.toIntOrNull() ?: 0x10
        } else {
            register.writeOne?.toIntOrNull() ?: 0x06
        }
        // The same formatted string is sent to the gateway and later compared with the read-back
        // value.
        val strValue = formatValueByRegister(register, value)
        val result = writeRegister(
            rFunctionCode,
            rAddress,
            registerCount,
            strValue,
            readValidation,
            timeout,
            retryTimes,
            modbusId
        )
        // Without validation, success only means the gateway reply starts with "OK", in any case.
        return if (!readValidation) {
            result.startsWith("OK", ignoreCase = true)
        } else {
            // After a 500 ms pause the register is read back. The write counts as successful only
            // if the raw read string equals the sent string, ignoring case.
            delay(500)
            val readRegister = readRegister(register, timeout, retryTimes, modbusId)
            val rawValue = readRegister.originalValue
            if (strValue.equals(rawValue, ignoreCase = true)) {
                formatRegister(readRegister)
                return true
            }
            false
        }
    }

    private suspend fun writeRegister(
        rFunctionCode: Int,
        rAddress: Int?,
        registerCount: Int?,
        value: String?,
        readValidation: Boolean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): String {
        if (rAddress == null) {
            throw CommandFailedThrowable("register startAddress is null")
        }
        if (registerCount == null) {
            throw CommandFailedThrowable("register size is null")
        }
        if (value == null) {
            throw CommandFailedThrowable("value is null")
        }
        // For example, id 1, address 100, count 2 and value "0001" give "msetmodh 1 100 2 0001".
        val cmd = String.Companion.format("msetmodh %s %s %s %s", modbusId, rAddress, registerCount, value)
        val result = flexGwRepository.sendTextCommandToGateway(cmd, timeout, retryTimes)
        println("FG网关写入寄存器返回：$result")
        return result
    }

    override suspend fun readRegister(
        register: RegisterBean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): RegisterBean {
        val size = register.size ?: throw CommandFailedThrowable("register size is null")
        val rAddress = register.startAddr ?: throw CommandFailedThrowable("register startAddress is null")
        // Unlike writes, a missing or unparsable read function code throws instead of using a
        // default.
        val rFunctionCode = if (size > 2) {
            register.readMultiple?.toIntOrNull() ?: throw CommandFailedThrowable("register function code is null")
        } else {
            register.readOne?.toIntOrNull() ?: throw CommandFailedThrowable("register function code is null")
        }
        val registerCount = size / 2
        // Stores the raw reply string on the passed bean and formats it in place, so the caller's
        // object is mutated and returned.
        register.originalValue = readRegister(
            rFunctionCode,
            rAddress,
            registerCount,
            timeout,
            retryTimes,
            modbusId
        )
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
        val cmd: String
        // Only function codes 0x03 and 0x04 map to gateway commands; any other code throws.
        when (fCode) {
            0x03 -> {
                cmd = String.Companion.format("mgetmodh %s %s %s", modbusId, rAddress, registerCount)
            }

            0x04 -> {
                cmd = String.Companion.format("mgetmodi %s %s %s", modbusId, rAddress, registerCount)
            }

            else -> throw CommandFailedThrowable("failed to accept data")
        }
        val result = flexGwRepository.sendTextCommandToGateway(cmd, timeout, retryTimes)
        // A reply that does not start with "mmod" is treated as an error, and the whole reply
        // becomes the exception message.
        if (!result.startsWith("mmod")) {
            throw CommandFailedThrowable(result)
        }
        // The value is the last space-separated token. For example, "mmod 1 100 2 00010002" yields
        // "00010002", while a single-token reply throws.
        val list = result.split(" ")
        if (list.size <= 1) throw CommandFailedThrowable("读取失败")
        return list.last()
    }

    override suspend fun readASetOfRegisters(
        registerArray: List<RegisterBean>,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): List<RegisterBean> {
        val groupByFunctionCode: List<List<RegisterBean>> = getRegisterGroupList(registerArray)
        val list = LinkedList<RegisterBean>()
        for (registerList in groupByFunctionCode) {
            val firstRegister = registerList.firstOrNull()
            // Any failure inside the batch becomes null here and triggers the per-register
            // fallback. This covers null fields, a bad readMultiple, or a rejected command. The
            // count is the sum of size / 2 over the batch, starting at the first register's
            // address.
            val value = firstRegister?.runCatching {
                val rFunctionCode = firstRegister.readMultiple!!.toInt()
                val rAddress = firstRegister.startAddr!!
                val count = registerList.sumOf { it.size!! / 2 }
                readRegister(rFunctionCode, rAddress, count, timeout, retryTimes, modbusId)
            }?.getOrNull()
            if (value != null) {
                // If the batch string cannot be split into registers, the batch contributes
                // nothing and no fallback runs.
                val valueRegisterArray = valueStrToRegisterArray(value, registerList)
                if (valueRegisterArray != null) {
                    list.addAll(valueRegisterArray)
                }
            } else {
                // Batch read failed: read each register on its own, skipping failures
                for (raw in registerList) {
                    // Per-register failures are swallowed, so the result can hold fewer registers
                    // than requested.
                    raw.runCatching {
                        val data = readRegister(raw, timeout, retryTimes, modbusId)
                        list.add(data)
                    }
                }
            }
        }
        // Results follow batch order, then register order within each batch.
        return list
    }

    override suspend fun readRegistersByGroupId(
        groupId: String,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): List<RegisterBean> {
        // Selects every protocol register group whose id matches. When none match, or the lookup
        // returns null, the read fails.
        val registerGroups =
            ProtocolManager.getCurrentProtocolRegisterGroup {
                it?.id == groupId
            }
        if (registerGroups.isNullOrEmpty()) {
            throw CommandFailedThrowable("读取寄存器失败")
        }
        val registerList = LinkedList<RegisterBean>()
        for (registerGroup in registerGroups) {
            val list: List<RegisterBean?>? = registerGroup.templateList
            if (list != null) {
                for (registerTemplate in list) {
                    if (registerTemplate == null) {
                        continue
                    }
                    // Templates are resolved to registers by start address in the current protocol
                    // map. Templates without a matching entry are skipped.
                    val register = ProtocolManager.getCurrentProtocolRegisterMap()?.get(registerTemplate.startAddr!!)
                        ?: continue
                    registerList.add(register)
                }
            }
            // A null groupTemplateList moves on to the next group. The keys of each group item are
            // resolved the same way as the templates above.
            for (groupItem in registerGroup.groupTemplateList ?: continue) {
                for (registerTemplate in groupItem.keys ?: continue) {
                    if (registerTemplate == null) {
                        continue
                    }
                    val register = ProtocolManager.getCurrentProtocolRegisterMap()?.get(registerTemplate.startAddr!!)
                        ?: continue
                    registerList.add(register)
                }
            }
        }
        // The collected registers go through the batched read path, so group membership does not
        // decide batching.
        return readASetOfRegisters(registerList, timeout, retryTimes, modbusId)
    }

}
