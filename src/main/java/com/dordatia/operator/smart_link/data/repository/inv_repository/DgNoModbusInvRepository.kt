/*
 * Serves register reads and writes for the inverter by sending JSON requests as command 0x13
 * DgPacket frames through HardwareDataSource. Every read fetches the whole word block with
 * READ_ALL and slices words out with wordsOf. A write sends one request per word built by
 * writeJson. Replies are parsed with Gson into DgGetModbusResponse, where r == 0 means success.
 * HandleRegister supplies formatValueByRegister and formatRegister, which move values between
 * RegisterBean and hex text.
 */
package com.dordatia.operator.smart_link.data.repository.inv_repository

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.smart_link.data.data_packet.DgPacket
import com.dordatia.operator.smart_link.data.data_packet.dg.DgGetModbusResponse
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.error.HardwareKnownError
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.google.gson.Gson
import kotlinx.coroutines.delay

/**
 * The Solar4 inverter (device type 530) behind a DG has no Modbus: command 0x13 carries a reqShd
 * request. c_hdr 1002 reads the whole block of words (register n is the n-th word, low byte
 * first); c_hdr 1005 writes one word, c_red being the register id (2 hex digits) and the word
 * (low byte first). Function codes and the slave id do not apply.
 */
class DgNoModbusInvRepository : InvRepository, IHandleRegister by HandleRegister() {

    override var modbusId: Int = 0
    /**
     * Only a default for callers; every method below takes its own timeout argument.
     */
    override var timeout: Long = 8 * 1000L

    override suspend fun <T> writeRegister(register: RegisterBean, value: T, readValidation: Boolean, timeout: Long, retryTimes: Int, modbusId: Int): Boolean {
        // Checked before anything is sent, so a register without an address writes nothing.
        val startAddress = register.startAddr ?: throw CommandFailedThrowable("register startAddress is null")
        val valueString = formatValueByRegister(register, value)
        // One write a word, in order; the first refused word ends the write.
        valueString.chunked(4).forEachIndexed { i, word ->
            val red = (startAddress + i).toString(16).padStart(2, '0') + word.padStart(4, '0').switchHL()
            // Words already sent stay written when a later word is refused.
            if (!writeNoModubsRegisters(writeJson(red), timeout, retryTimes)) return false
        }
        if (readValidation) {
            delay(500)
            val readRegister = readRegister(register, timeout, retryTimes, modbusId)
            // readRegister stores originalValue high byte first, the same order valueString had
            // before the swap, so the two hex strings are compared without regard to case.
            return valueString.equals(readRegister.originalValue, true)
        }
        return true
    }

    override suspend fun readRegister(register: RegisterBean, timeout: Long, retryTimes: Int, modbusId: Int): RegisterBean {
        val size = register.size ?: throw CommandFailedThrowable("register size is null")
        val startAddress = register.startAddr ?: throw CommandFailedThrowable("register startAddress is null")
        // size is halved to give the word count; size 4 reads 2 words.
        register.originalValue = readRegister(0, startAddress, size / 2, timeout, retryTimes, modbusId)
        formatRegister(register)
        return register
    }

    override suspend fun readRegister(fCode: Int, rAddress: Int, registerCount: Int, timeout: Long, retryTimes: Int, modbusId: Int): String {
        // One block read per call; a block too short for the requested words throws.
        return wordsOf(readNoModubsRegisters(READ_ALL, timeout, retryTimes), rAddress, registerCount)
            ?: throw CommandFailedThrowable("读取寄存器失败")
    }

    override suspend fun readASetOfRegisters(registerArray: List<RegisterBean>, timeout: Long, retryTimes: Int, modbusId: Int): List<RegisterBean> {
        // One block read serves every register; registers outside the block are left out.
        val block = readNoModubsRegisters(READ_ALL, timeout, retryTimes)
        // filter both fills each kept register and drops the others, so the result can be shorter
        // than the input.
        return registerArray.filter { register ->
            val value = wordsOf(block, register.startAddr ?: return@filter false, (register.size ?: return@filter false) / 2)
                ?: return@filter false
            register.originalValue = value
            formatRegister(register)
            true
        }
    }

    override suspend fun readRegistersByGroupId(groupId: String, timeout: Long, retryTimes: Int, modbusId: Int): List<RegisterBean> {
        val map = ProtocolManager.currentProtocolRegisterMap
        // Registers come from the templates of each group with this id, mapped by startAddr
        // through the current protocol map; templates with no address or no map entry are dropped.
        // A missing or empty group list throws.
        val registers = ProtocolManager.getCurrentProtocolRegisterGroup { it?.id == groupId }
            ?.takeIf { it.isNotEmpty() }
            ?.flatMap { rg ->
                rg.templateList.orEmpty().mapNotNull { it?.startAddr?.let { a -> map?.get(a) } } +
                    rg.groupTemplateList.orEmpty().flatMap { g -> g?.keys.orEmpty().mapNotNull { it?.startAddr?.let { a -> map?.get(a) } } }
            } ?: throw CommandFailedThrowable("读取寄存器失败")
        return readASetOfRegisters(registers, timeout, retryTimes, modbusId)
    }

    /** Words rAddress .. rAddress+count-1 of the block, each turned high byte first, or null when the block is shorter. */
    private fun wordsOf(block: String, rAddress: Int, count: Int): String? {
        // rAddress counts from 1. Example: rAddress 2, count 1 needs at least 8 characters and
        // takes characters 4 to 7, so "aabbccdd" gives "ccdd", then "ddcc".
        if (rAddress < 1 || count < 1 || block.length < (rAddress - 1 + count) * 4) return null
        return block.substring((rAddress - 1) * 4, (rAddress - 1 + count) * 4).chunked(4).joinToString("") { it.switchHL() }
    }

    /**
     * Swaps the two byte pairs of a 4-digit word; a shorter string throws.
     */
    private fun String.switchHL() = substring(2..3) + substring(0..1)

    private fun writeJson(red: String) =
        "{\"reqShd\":{\"dev_type\":530,\"c_hdr\":\"1005\",\"c_type\":0,\"c_rsl\":7, \"c_rel\":3,\"c_red\":\"$red\"}}"

    companion object {
        private const val READ_ALL = "{\"reqShd\":{\"dev_type\":530,\"c_hdr\":\"1002\",\"c_type\":0,\"c_rsl\":407, \"c_rel\":0}}"
    }

    suspend fun readNoModubsRegisters(json: String, timeout: Long = 5 * 1000L, retryTimes: Int = 1): String {
        val packetJson = (HardwareDataSource.execute(
                DgPacket.Create(0x13, json.toByteArray()),
                timeout,
                retryTimes) as DgPacket).takeIf { it.isCorrect } ?: throw CommandFailedThrowable("failed to accept data")
        // The reply data is decoded as UTF-8 before Gson parses it.
        val payload = Gson().fromJson(String(packetJson.getData()), DgGetModbusResponse::class.java)
        return if (payload.r == 0 && payload.v != null) {
            payload.v!!
        } else {
            // A code in mbe is reported first; otherwise r is used, and -1 when r is also missing.
            val error: HardwareKnownError? = when (val e = payload.mbe) {
                null -> null
                else -> HardwareKnownError(e.toInt())
            }
            throw error ?: HardwareKnownError(payload.r ?: -1)
        }
    }

    suspend fun writeNoModubsRegisters(json: String, timeout: Long = 5 * 1000L, retryTimes: Int = 1): Boolean {
        val packetJson = (HardwareDataSource.execute(
                DgPacket.Create(0x13, json.toByteArray()),
                timeout,
                retryTimes) as DgPacket).takeIf { it.isCorrect } ?: throw CommandFailedThrowable("failed to accept data")
        val payload = Gson().fromJson(String(packetJson.getData()), DgGetModbusResponse::class.java)
        // Returns false instead of throwing when r is not 0, so writeRegister can stop at the
        // refused word.
        return payload.r == 0
    }
}
