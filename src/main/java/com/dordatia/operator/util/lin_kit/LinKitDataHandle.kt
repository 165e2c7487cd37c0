package com.dordatia.operator.util.lin_kit

/**
 * HardwareDataHandle for the LinKIT (Wi-Fi/TCP) link.
 */
interface LinKitDataHandle : HardwareDataHandle {
    /** Keeps the register data read from a device of the protocol, by address. */
    fun cacheRegisterData(protocolNumber: String, address: Int, data: ByteArray?)
}
