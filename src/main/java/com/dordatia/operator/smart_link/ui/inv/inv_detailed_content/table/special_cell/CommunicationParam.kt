/*
 * Builds one table cell from two register reads, each read on its own.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell

import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository

/**
 * RS485 通讯参数：Modbus 地址与波特率两个寄存器合成一格，如 "1 / 9600"；读不到的一半显示 "--"
 */
class CommunicationParam(
    private val addressRegister: Int,
    private val baudRateRegister: Int
) : SpecialRegisterCell, IHandleRegister by HandleRegister() {

    override suspend fun getValue(): String = "${read(addressRegister)} / ${read(baudRateRegister)}"

    /**
     * Every failure path ends in "--": the register is missing from the protocol map, the read
     * throws or gives null, formatRegister refuses it, or the value is blank. So an unreadable
     * baud rate gives "1 / --" while the address still shows.
     */
    private suspend fun read(address: Int): String {
        val register = ProtocolManager.getCurrentProtocolRegisterMap()?.get(address) ?: return "--"
        val result = runCatching { InvRepository.repository?.readRegister(register) }.getOrNull() ?: return "--"
        if (!formatRegister(result)) return "--"
        return result.value?.toString()?.takeIf { it.isNotBlank() } ?: "--"
    }
}
