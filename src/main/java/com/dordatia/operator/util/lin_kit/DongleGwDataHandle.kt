package com.dordatia.operator.util.lin_kit

/**
 * HardwareDataHandle for the dongle gateway: JSON replies, transparent (Modbus) packets and the
 * translation between LinKIT and DG packets.
 */
interface DongleGwDataHandle : HardwareDataHandle {
    /** A JSON reply with "r" == 0. */
    fun isSuccess(byteArray: ByteArray?): Boolean

    fun isSuccessByDataContent(dataContent: ByteArray?): Boolean

    fun isSuccessByStrDataContent(strDataContent: String?): Boolean

    /** A packet that carries Modbus data through the gateway. */
    fun isTransparentPacket(byteArray: ByteArray?): Boolean

    fun getTransparentContent(byteArray: ByteArray?): ByteArray?

    /** Modbus RTU bytes as Modbus ASCII text. */
    fun modbusContentRtu2Ascii(byteArray: ByteArray?): String?

    /** A DG reply dressed as the LinKIT reply the LinKIT screens expect. */
    fun forgeryLinKITReturnData(byteArray: ByteArray?): ByteArray?

    /** A LinKIT Modbus packet as the DG packet for the given Modbus id. */
    fun linKITPacket2DGPacket(byteArray: ByteArray?, modbusId: Byte = 1): ByteArray?

    fun getDataContentByRtuModbus(retData: ByteArray?): ByteArray?
}
