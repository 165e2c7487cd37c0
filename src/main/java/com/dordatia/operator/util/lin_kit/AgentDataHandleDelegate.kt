/*
 * Reassembles fragmented agent replies into complete packages and forwards every other
 * LinKitDataHandle or AgentDataHandle call to one LinKitDataHandleDelegate. splicingAgentData
 * takes the content of each incoming package, appends it to the incompleteData buffer until the
 * content ends with the terminator, then hands the callback either the received package or a
 * rebuilt one. The buffer lives on the instance, so fragments of one reply must arrive in order
 * through the same object.
 */
package com.dordatia.operator.util.lin_kit

import com.dordatia.operator.bean.protocol.RegisterBean

class AgentDataHandleDelegate : AgentDataHandle, LinKitDataHandle {

    private val delegate = LinKitDataHandleDelegate()

    /**
     * 拼接未处理的原始数据
     * 用''$'' ''>'' 结尾表示数据已接收完整
     */
    private var incompleteData: ByteArray = byteArrayOf()

    /**
     * 拼接代理返回的原始数据
     */
    override fun splicingAgentData(data: ByteArray?, callback: (ByteArray) -> Unit) {
        // A null or empty content does nothing: no callback runs and the buffer is unchanged.
        val packageData = getDataContent(data)

        if (packageData != null && packageData.isNotEmpty()) {
            // Complete means the last four content bytes are \r, \n, 0x1A, then '$' or '>'.
            // getOrNull sends content shorter than four bytes to the incomplete branch instead of
            // throwing.
            when {
                //以 \r\n\u001A 加 '$' 或 '>' 结尾，数据已接收完整
                (packageData[packageData.lastIndex] == '$'.code.toByte() ||
                        packageData[packageData.lastIndex] == '>'.code.toByte()) &&
                        packageData.getOrNull(packageData.lastIndex - 1) == '\u001A'.code.toByte() &&
                        packageData.getOrNull(packageData.lastIndex - 2) == '\n'.code.toByte() &&
                        packageData.getOrNull(packageData.lastIndex - 3) == '\r'.code.toByte() -> {
                    // The buffer is cleared only after the callback returns, so a callback that
                    // throws leaves the earlier fragments buffered.
                    if (incompleteData.isNotEmpty()) {
                        val newData = ByteArray(incompleteData.size + packageData.size)
                        incompleteData.copyInto(newData)
                        packageData.copyInto(newData, incompleteData.size)
                        val resultData = newData.createNewLinKitPackage(data)
                        callback.invoke(resultData)
                        incompleteData = byteArrayOf()
                    } else {
                        // With no earlier fragments, the package is passed on exactly as received.
                        callback.invoke(data!!)
                    }
                }
                //数据不完整，继续临时保存
                else -> {
                    // Only content bytes are kept from each fragment. The status bytes of the
                    // final fragment's data are used later when the package is rebuilt.
                    val newData = ByteArray(incompleteData.size + packageData.size)
                    incompleteData.copyInto(newData)
                    packageData.copyInto(newData, incompleteData.size)
                    incompleteData = newData
                }
            }
        }
    }

    /**
     * 计算数据和协议长度
     */
    private fun ByteArray.createNewLinKitPackage(originalData: ByteArray?): ByteArray {
        // The layout is two status bytes, then a two-byte big-endian length, then the content from
        // index 4, then two trailing bytes left at zero. For example, 300 content bytes give a
        // 306-byte result with ret[2]=1 and ret[3]=44.
        val ret = ByteArray(this.size + 6) { 0.toByte() }
        this.copyInto(ret, 4)

        // The status bytes come from the first two bytes of the last fragment's data. Byte 1 falls
        // back to '0' when that data has a single byte. With null or empty data, both status bytes
        // stay zero.
        if (originalData != null && originalData.isNotEmpty()) {
            //源状态
            ret[0] = if (ret.isNotEmpty()) originalData.getOrElse(0) { 'P'.code.toByte() } else '0'.code.toByte()
            //目的状态
            ret[1] = if (ret.size > 1) originalData.getOrElse(1) { '0'.code.toByte() } else '0'.code.toByte()
        }
        //数据长度
        val len = this.size
        //长度高位
        ret[2] = if (ret.size > 2) (len shr 8).toByte() else 0
        //长度低位
        ret[3] = if (ret.size > 3) (len and 0xFF).toByte() else 0
        return ret
    }

    /**
     * This and every member below pass their arguments unchanged to the shared delegate.
     */
    override fun splicingData(data: ByteArray?, callback: (ByteArray) -> Unit, isSplicing: Boolean) {
        delegate.splicingData(data, callback, isSplicing)
    }

    override fun setValue2RegisterBeanByHexValue(hexValue: String?, registerBean: RegisterBean) {
        delegate.setValue2RegisterBeanByHexValue(hexValue, registerBean)
    }

    override fun setValue2RegisterBean(retData: ByteArray?, registerBean: RegisterBean) {
        delegate.setValue2RegisterBean(retData, registerBean)
    }

    override fun isCorrectValue(value: String?, registerBean: RegisterBean) = delegate.isCorrectValue(value, registerBean)

    override fun getSendCmdAddress(byteArray: ByteArray?)=delegate.getSendCmdAddress(byteArray)

    override fun getDataType(byteArray: ByteArray?)=delegate.getDataType(byteArray)

    override fun cacheRegisterData(protocolNumber: String, address: Int, data: ByteArray?) {
        delegate.cacheRegisterData(protocolNumber,address,data)
    }

    override fun getUnitStr(unit: String?)=delegate.getUnitStr(unit)

    override fun hexTo16BInt(hexValue: String?)=delegate.hexTo16BInt(hexValue)

    override fun hexTo32BInt(hexValue: String?)=delegate.hexTo32BInt(hexValue)

    override fun getResultHexValue(resultData: ByteArray?)=delegate.getResultHexValue(resultData)

    override fun getResultHexValueByStrDataContent(strDataContent: String?)=delegate.getResultHexValueByStrDataContent(strDataContent)

    override fun getResultHexValueByDataContent(dataContent: ByteArray?)=delegate.getResultHexValueByDataContent(dataContent)

    override fun getDataLength(resultData: ByteArray?)=delegate.getDataLength(resultData)

    override fun getStrDataContent(retData: ByteArray?)=delegate.getStrDataContent(retData)

    override fun getDataContent(retData: ByteArray?)=delegate.getDataContent(retData)
}
