package com.dordatia.operator.mvp.dongle_gateway.inverter_setting

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.linkit.no_screen.register_rw.RegisterOperating

/**
 * Reads and writes the registers of one register group of an inverter.
 */
interface IReadWriteRegister {
    fun getRegisterList(protocolId: String, groupId: String): List<RegisterOperating<*>>
    fun writeValue2Register(register: RegisterBean, value: String)
    fun readRegister(register: RegisterBean)
    fun readGroupAllRegister(protocolId: String, groupId: String)
}
