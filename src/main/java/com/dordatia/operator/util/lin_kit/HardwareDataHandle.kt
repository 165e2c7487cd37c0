package com.dordatia.operator.util.lin_kit

import com.dordatia.operator.bean.protocol.RegisterBean

/**
 * Reading the frames of a device link: 0x50, type, 2-byte big-endian length, content, 2 trailing
 * bytes; and turning register replies into RegisterBean values.
 */
interface HardwareDataHandle {
    /** The type byte of a frame (0 when it is no frame). */
    fun getDataType(byteArray: ByteArray?): Byte

    /** The content as text, cut at its last CRLF. */
    fun getStrDataContent(retData: ByteArray?): String?

    /** The content bytes of a frame. */
    fun getDataContent(retData: ByteArray?): ByteArray?

    /** The content length written in a frame's header. */
    fun getDataLength(resultData: ByteArray?): Int

    /** The register data of a reply frame as a hex string. */
    fun getResultHexValue(resultData: ByteArray?): String?

    fun getResultHexValueByDataContent(dataContent: ByteArray?): String?

    fun getResultHexValueByStrDataContent(strDataContent: String?): String?

    /** Sets the register's value from a reply frame. */
    fun setValue2RegisterBean(retData: ByteArray?, registerBean: RegisterBean)

    /** Sets the register's value from its hex data. */
    fun setValue2RegisterBeanByHexValue(hexValue: String?, registerBean: RegisterBean)

    /** The unit as shown (e.g. with a leading space), or null. */
    fun getUnitStr(unit: String?): String?

    /** Whether the value typed for the register lies in its ranges. */
    fun isCorrectValue(value: String?, registerBean: RegisterBean): Boolean

    /** Signed 16-bit value of 4 hex digits. */
    fun hexTo16BInt(hexValue: String?): Int

    /** Signed 32-bit value of 8 hex digits. */
    fun hexTo32BInt(hexValue: String?): Int

    /**
     * Splits a received stream into whole frames (each goes to callback) and keeps a trailing
     * part until the rest arrives. isSplicing marks a call made with the kept part itself.
     */
    fun splicingData(data: ByteArray?, callback: (ByteArray) -> Unit, isSplicing: Boolean = false)

    /** The register address a sent command reads or writes, or null. */
    fun getSendCmdAddress(byteArray: ByteArray?): Int?
}
