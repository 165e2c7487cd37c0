/*
 * Cuts LinKIT byte streams into whole frames and reads results from their content as text.
 * splicingData keeps partial frames in incompleteData. getDataContent returns the content after
 * the 4-byte header, and from its text getSendCmdAddress reads an address and
 * getResultHexValueByStrDataContent a hex value. cacheRegisterData writes that value into a
 * protocol's register map.
 */
package com.dordatia.operator.util.lin_kit

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.LinKitProtocol

/**
 * LinKIT设备解析固件数据
 */
class LinKitDataHandleDelegate : BaseHardwareDataHandle(), LinKitDataHandle {
    /**
     * 接收数据时处理粘包
     */
    private var incompleteData = byteArrayOf()
    /**
     * A frame is LinKitProtocol.getLength + 6 bytes; example: length 20 gives 26. Splitting needs
     * a non-negative length and more bytes than one frame; otherwise data is buffered and retried
     * once.
     */
    override fun splicingData(
        data: ByteArray?,
        callback: (ByteArray) -> Unit,
        isSplicing: Boolean
    ) {
        data?.let {
            val isHave = LinKitProtocol.haveUsefulPackage(it)
            val length = LinKitProtocol.getLength(it)
            if (it.size == length + 6 && isHave) {
                incompleteData = byteArrayOf()
                callback.invoke(it)
            } else if (isHave && length >= 0 && it.size > length + 6) {
                val newBytes = ByteArray(length + 6)
                val oldBytes = ByteArray(it.size - length - 6)
                System.arraycopy(it, 0, newBytes, 0, length + 6)
                System.arraycopy(it, length + 6, oldBytes, 0, oldBytes.size)
                splicingData(newBytes, callback)
                splicingData(oldBytes, callback)
            } else if (!isSplicing) {
                incompleteData = LinKitProtocol.byteMerger(incompleteData, it)
                splicingData(incompleteData, callback, true)
            }
        }
    }

    override fun getSendCmdAddress(byteArray: ByteArray?): Int? {
        val dataContent = getDataContent(byteArray) ?: return null
        return String(dataContent).let {
            // Example: "0010" at characters 5–8 gives address 16; short or non-hex text gives
            // null.
            if (it.length >= 9) {
                val substring = it.substring(5, 9)
                try {
                    substring.toInt(16)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * 从接收设置指令返回的字节集合中获取数据内容
     */
    override fun getDataContent(retData: ByteArray?): ByteArray? {
        if (retData != null) {
            var dataLength = getDataLength(retData) + 4
            // Needs bytes beyond getDataLength + 4, then returns bytes 4 up to that point.
            if (retData.size > dataLength) {
                return retData.copyOfRange(4, dataLength)
            }
        }
        return null
    }

    override fun getResultHexValueByStrDataContent(strDataContent: String?): String? {
        var str: String? = null
        if (strDataContent != null) {
            // The value starts at character 7 and spans twice the byte count in characters 5–6.
            // Example: "0A" gives characters 7 to 27. Shorter text of 9 or more characters instead
            // drops its last 2.
            val end = 7 + getDataLength(strDataContent) * 2
            if (strDataContent.length >= end) {
                str = strDataContent.substring(7, end)
            } else if (strDataContent.length >= 9) {
                str = strDataContent.substring(7, strDataContent.length - 2)
            }
        }
        return str
    }

    override fun cacheRegisterData(protocolNumber: String, address: Int, data: ByteArray?) {
        kotlin.run {
            val registerMap = ProtocolRepository.getRegisterMap(protocolNumber)
            var strData = getStrDataContent(data)
            var index = 0
            getResultHexValueByStrDataContent(strData)?.run {
                var cacheValue = this
                // Bytes halved give the register count; example: 8 bytes from address 100 cover
                // 100 to 103.
                val end = address + getDataLength(strData) / 2 - 1
                for (i in address..end) {
                    registerMap[i]?.run {
                        // The offset follows the address: each register address spans 2 data
                        // bytes, so 4 hex characters, whether or not earlier addresses are in the map.
                        var prefixLen = (i - address) * 4
                        index++
                        if (prefixLen + size.toInt() * 2 <= cacheValue.length) {
                            var str = cacheValue.substring(
                                prefixLen,
                                prefixLen + size.toInt() * 2
                            )
                            setValue2RegisterBeanByHexValue(str, this)
                        }
                    }
                }
            }
        }
    }

    private fun getDataLength(str: String?): Int {
        return if (str != null && str.length > 6) {
            // Text of 6 or fewer characters or non-hex gives 0.
            str.substring(5..6).toIntOrNull(16) ?: 0
        } else 0
    }
}
