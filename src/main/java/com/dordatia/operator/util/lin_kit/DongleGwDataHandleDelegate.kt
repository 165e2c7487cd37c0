/*
 * Parses and builds dongle gateway frames, which start with sync byte 0x50, a type byte and, as
 * forgeryLinKITReturnData writes them, a big-endian length in bytes 2–3. splicingData cuts
 * incoming bytes into whole frames and keeps partial ones in incompleteData between calls. The
 * other methods read results either from the first content byte or from JSON in the content.
 * Transparent replies (type 0x30) are unwrapped and rebuilt as type 0x40 frames, and
 * linKITPacket2DGPacket turns such frames back into DGTransparentPackets, with
 * WifiGatewayFragment.MOD_SF choosing the hex/ASCII path (0) or plain bytes.
 */
package com.dordatia.operator.util.lin_kit

import com.dordatia.operator.common.Crc16Until
import com.dordatia.operator.mvp.dongle_gateway.main.DGTransparentPacket
import com.dordatia.operator.smart_link.utils.ConvertUtils
import com.dordatia.operator.ui.fragment.ble.WifiGatewayFragment
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import org.json.JSONObject

/**
 * DongleGateway 固件数据处理
 */
class DongleGwDataHandleDelegate : BaseHardwareDataHandle(), DongleGwDataHandle {

    /**
     * DG-BLE 接收数据时处理粘包(黄包)
     */
    private var incompleteData = byteArrayOf()
    /**
     * A frame is getDataLength + 4 bytes. An exact frame clears the buffer and goes to callback,
     * and a longer input that starts with a frame is split and both parts recursed. Anything else
     * is appended to incompleteData and retried once with isSplicing true, so the retry never
     * appends again. Example: length 10 gives 14-byte frames, so 20 bytes yield one frame and a
     * 6-byte remainder handled on its own.
     */
    override fun splicingData(
        data: ByteArray?, callback: (ByteArray) -> Unit, isSplicing: Boolean
    ) {
        data?.let {
            val isHave = haveUsefulPackage(it)
            val length = getDataLength(it)
            val packetLength = length + 4
            if (it.size == packetLength && isHave) {
                incompleteData = byteArrayOf()
                callback.invoke(it)
            } else if (isHave) {
                val newBytes = ByteArray(packetLength)
                val oldBytes = ByteArray(it.size - packetLength)
                System.arraycopy(it, 0, newBytes, 0, packetLength)
                System.arraycopy(it, packetLength, oldBytes, 0, oldBytes.size)
                splicingData(newBytes, callback)
                splicingData(oldBytes, callback)
            } else if (!isSplicing) {
                incompleteData = LinKitProtocol.byteMerger(incompleteData, it)
                splicingData(incompleteData, callback, true)
            }
        }
    }

    /**
     * Needs at least 6 bytes, 0x50 first and room for getDataLength + 4 bytes, so isHave in
     * splicingData also means at least one full frame is present.
     */
    private fun haveUsefulPackage(data: ByteArray?): Boolean {
        // 应答前缀 Sync
        return data != null && data.size >= 6 && data[0] == 0x50.toByte() && data.size >= getDataLength(
            data
        ) + 4
    }

    /**
     * 设置指令是否请求成功
     */
    override fun isSuccess(byteArray: ByteArray?): Boolean {
        val dataType = getDataType(byteArray)
        // Types 0x30 and 0x41 report status in byte 4, the first content byte, where 0 means
        // success; other types carry JSON checked by its "r" field.
        return if (dataType == 0x30.toByte() || dataType == 0x41.toByte()) {
            // 透传类返回成功
            byteArray != null && byteArray[4] == 0.toByte()
        } else {
            // 设置类返回成功
            val strRet = getStrDataContent(byteArray)
            isSuccessByStrDataContent(strRet)
        }
    }

    /**
     * 设置指令是否请求成功
     */
    override fun isSuccessByDataContent(dataContent: ByteArray?): Boolean {
        val strRet = if (dataContent == null) null else String(dataContent)
        return isSuccessByStrDataContent(strRet)
    }

    override fun isSuccessByStrDataContent(strDataContent: String?): Boolean {
        // Null text, bad JSON or a missing or non-integer "r" give null from getOrNull, hence
        // false.
        return strDataContent?.runCatching {
            JSONObject(this).getInt("r")
        }?.getOrNull() == 0
    }

    /**
     * 判断返回数据是否是透传类型
     */
    override fun isTransparentPacket(byteArray: ByteArray?): Boolean {
        return byteArray != null
                && byteArray.size >= 6
                && byteArray[0] == 0x50.toByte()
                && byteArray[1] == 0x30.toByte()
    }

    /**
     * 获取透传数据内容
     */
    override fun getTransparentContent(byteArray: ByteArray?): ByteArray? {
        return if (isTransparentPacket(byteArray)) {
            getDataContent(byteArray)?.run {
                // Skips the first 5 content bytes; 5 bytes or fewer give null.
                if (size > 5) copyOfRange(5, size) else null
            }
        } else null
    }

    /**
     * 透传指令返回的modbus内容转化为ascii
     */
    override fun modbusContentRtu2Ascii(byteArray: ByteArray?): String? {
        // MOD_SF 0 builds a Modbus ASCII line: ':', the payload as hex, two LRC characters, then
        // CRLF. Other values decode the payload as text and give "" rather than null when it is
        // missing.
        return if (WifiGatewayFragment.MOD_SF == 0) {
            val forgeryReturn = getTransparentContent(byteArray)
            // RTU内容转为ASCII格式（附加LRC校验）
            val tempContent: String = ConvertUtils.bytes2HexString(forgeryReturn) ?: return null

            val lrcData = InverterUpgrade.int2CharacterList(
                ModbusProtocol.getLrcData(
                    tempContent.substring(
                        0, tempContent.length
                    )
                ), 1
            )

            ":$tempContent${lrcData[0]}${lrcData[1]}\r\n"
        } else {
            val forgeryReturn = getTransparentContent(byteArray)
            (forgeryReturn ?: byteArrayOf()).let { String(it) }
        }
    }

    /**
     * 模仿linKit回复数据
     */
    override fun forgeryLinKITReturnData(byteArray: ByteArray?): ByteArray? {
        val forgeryReturn = modbusContentRtu2Ascii(byteArray) ?: return null
        // 模仿linKit，拼接透传返回的数据

        //  Sync        Ty      len(2bytes)     Content     Crc(2bytes)
        //  0x50        0x40    Content长度                  0x0000

        return forgeryReturn.toByteArray().let {
            val newByteArray = ByteArray(4 + it.size + 2)

            // Sync
            newByteArray[0] = 0x50
            // Type
            newByteArray[1] = 0x40
            // len
            newByteArray[2] = (((it.size) and 0xFF00) shr 8).toByte() //高8位
            // Example: 17 content bytes give length bytes 0x00 0x11 and a 23-byte frame; sizes
            // above 0xFFFF keep only their low 16 bits.
            newByteArray[3] = ((it.size) and 0xFF).toByte()  //低8位

            // Content
            it.copyInto(newByteArray, 4)

            // Crc 不计算，保持为0

            newByteArray
        }
    }

    /**
     * GW Packet Info转成DG-Packet
     */
    override fun linKITPacket2DGPacket(byteArray: ByteArray?, modbusId: Byte): ByteArray? {
        val copyOfRange = byteArray ?: return null
        if (copyOfRange.size <= 11) {
            return null
        }
        // Drops the 4-byte header, the ':' at index 4 and the last 6 bytes (LRC, CRLF, two
        // trailing bytes), then decodes the hex. Example: 25 bytes leave 14 hex characters, 7
        // bytes, then 9 with the CRC.
        return if (WifiGatewayFragment.MOD_SF == 0) {
            // RTU
            val modbusPacketByAscii =
                ByteArray(copyOfRange.size - 5 - 6) { copyOfRange[5 + it] }.let { modbusPacket ->
                    String(modbusPacket).run {
                        ConvertUtils.hex2ByteArray(this)
                    }
                }.apply {// 替换为指定的modbusId
                    // Set before the CRC is computed, so the CRC covers the new id.
                    this[0] = modbusId
                }

            val crcData = Crc16Until.getCrc3(modbusPacketByAscii)
            ByteArray(modbusPacketByAscii.size + 2).let {
                modbusPacketByAscii.copyInto(it)
                // CRC goes low byte first, then high byte.
                it[it.size - 2] = (crcData and 0x00FF).toByte()
                it[it.size - 1] = (crcData and 0xFF00 shr 8).toByte()

                DGTransparentPacket(it).byteArray
            }
        } else {
            // Other modes keep the bytes between the 4-byte header and the 2 trailing bytes.
            ByteArray(copyOfRange.size - 4 - 2) { copyOfRange[4 + it] }.let {
                DGTransparentPacket(it).byteArray
            }
        }
    }

    override fun getSendCmdAddress(byteArray: ByteArray?): Int? {
        return getStrDataContent(byteArray)?.let {
            kotlin.runCatching {
                val json = JSONObject(it)
                // The address is "s" in "getMb", else in "setMb"; other JSON or a parse error
                // gives null.
                if (json.has("getMb")) {
                    json.getJSONObject("getMb").getInt("s")
                } else if (json.has("setMb")) {
                    json.getJSONObject("setMb").getInt("s")
                } else {
                    null
                }
            }.getOrNull()
        }
    }

    override fun getDataContent(retData: ByteArray?): ByteArray? {
        if (retData != null) {
            val containLen = getDataLength(retData) + 4
            if (retData.size >= containLen) {
                // Example: length 10 gives bytes 4 to 11; input shorter than getDataLength + 4
                // gives null.
                return retData.copyOfRange(4, containLen - 2)
            }
        }
        return null
    }

    override fun getResultHexValueByStrDataContent(strDataContent: String?): String? {
        return strDataContent?.runCatching {
            JSONObject(this).getString("v")
        }?.getOrNull()
    }

    override fun getDataContentByRtuModbus(retData: ByteArray?): ByteArray? {
        return if (retData != null && retData.size > 4) {
            // Example: 8 bytes give the middle 4; 4 bytes or fewer give null.
            retData.copyOfRange(2, retData.size - 2)
        } else null
    }

}
