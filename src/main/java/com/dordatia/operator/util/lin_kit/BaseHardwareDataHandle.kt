/*
 * Decodes framed device replies into display strings on a RegisterBean, and checks user-entered
 * values against a register's ranges and offset. A reply counts as framed when byte 0 is the flag
 * byte; the type byte sits at index 1 and a big-endian length at indices 2 and 3. Payload bytes
 * come from getDataContent and are stripped of CR LF. The string returned by
 * getResultHexValueByStrDataContent is then handed to setValue2RegisterBeanByHexValue, which picks
 * a decoder by the register's type code. Scaled numbers use the register offset as a multiplier
 * and take their decimal count from the shared NumberHandle.
 */
package com.dordatia.operator.util.lin_kit

import com.dordatia.g3.utils.CommApi
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.util.INumberHandle
import com.dordatia.operator.util.NumberHandle
import java.math.BigDecimal
import java.math.MathContext

/**
 * Holds the frame and register decoding shared by concrete handlers, and keeps one NumberHandle
 * for precision lookups.
 */
abstract class BaseHardwareDataHandle :HardwareDataHandle, INumberHandle {

    /**
     * Private to each instance and used only by getPrecisionByOtherNumber.
     */
    private val numberHandle =NumberHandle()

    /**获取出数据类型
     */
    override fun getDataType(byteArray: ByteArray?) :Byte{
        //数据长度至少为6 且首字节为标志位时 下标1 是数据类型
        return if (byteArray !=null && byteArray.size >= 6 &&  byteArray[0] == DORDATIA_FLAG) byteArray[1]  else 0
    }


    /**获取出数据段的字符串
     * @see getDataContent 获取出字节数据
     * ***/
    override fun getStrDataContent(retData: ByteArray?) :String?{
        // Returns null when there is no payload; otherwise the bytes are decoded with the platform
        // default charset.
        val buf =  String(getDataContent(retData) ?: return null)

        // Cuts only at the last CR LF, so "A\r\nB\r\n" gives "A\r\nB"; with no CR LF the whole
        // string is kept.
        var index = buf.lastIndexOf("\r\n")
        if (index == -1)
            index = buf.length
        return buf.substring(0,index)
    }

    /**
     * 下标2 3 是 数据长度
     */
    override fun getDataLength(resultData: ByteArray?) :Int{
        // Needs at least 5 bytes. Bytes 2 and 3 are masked to 0..255 and read big-endian, so 0x01
        // 0x2C gives 300, within 0..65535.
        return if (resultData != null && resultData.size > 4){
            ((resultData[2].toInt()  and 0xFF shl 8 )or (resultData[3].toInt() and 0xFF ))
        }else
            0
    }

    /**获取出数据段的十六进制字符串
     */
    override fun getResultHexValue(resultData: ByteArray?)  :String? {
        return getResultHexValueByDataContent(getDataContent(resultData))
    }

    override fun getResultHexValueByDataContent(dataContent: ByteArray?): String? {
        // Unlike getStrDataContent, this removes every CR LF, not just the trailing one.
        return getResultHexValueByStrDataContent(dataContent?.let { String(it).replace("\r\n","") })

    }

    /**设置出数据段的对寄存器进行设置值
     * 根据不同类型 进行解析 数据赋值
     * @param retData 返回的数据对数据
     * @param registerBean 需要设置值的寄存器
     * */
    override fun setValue2RegisterBean(retData: ByteArray?, registerBean: RegisterBean){

        setValue2RegisterBeanByHexValue(getResultHexValue(retData),registerBean)

    }

    /**设置出数据段的对寄存器进行设置值
     * 根据不同类型 进行解析 数据赋值
     * @param hexValue 十六进制的数据对数据
     * @param registerBean 需要设置值的寄存器
     * */
    override fun setValue2RegisterBeanByHexValue(hexValue: String?, registerBean: RegisterBean){

        // The raw hex is kept even when decoding below yields an empty or null value.
        registerBean.originalValue = hexValue

        when (registerBean.type) {
            "1" -> {
                registerBean.value = hexValue2UIntStr(registerBean.offset,hexValue)

            }
            "2" -> {//整形

                // Sizes 2 and 4 are read as two's complement; any other size falls back to
                // unsigned.
                registerBean.value = when(registerBean.size){
                    2 -> hexValueTo16BIntStr(registerBean.offset,hexValue)
                    4 -> hexValueTo32BIntStr(registerBean.offset,hexValue)
                    else -> hexValue2UIntStr(registerBean.offset,hexValue)
                }

            }
            "3" -> {//字符串
                registerBean.value = hexValue ?:""
            }
            "4" -> {//时间
                registerBean.value = when {
                    hexValue == null -> null
                    // Digits are copied as text, not parsed: "12345678901234" gives "1234-56-78
                    // 90:12:34", and characters past 14 are ignored.
                    hexValue.length >= 14 -> "${hexValue.substring(IntRange(0,3))}-${hexValue.substring(IntRange(4,5))}-${hexValue.substring(IntRange(6,7))} ${hexValue.substring(IntRange(8,9))}:${hexValue.substring(IntRange(10,11))}:${hexValue.substring(IntRange(12,13))}"
                    else -> ""
                }
            }
            "5" -> {//枚举类型

                var enumIndex = -1
                registerBean.value =""
                // The hex is parsed to an Int and compared in decimal, so "0A" matches an entry
                // whose value is "10". Null or unparsable hex leaves the value empty.
                hexValue?.toIntOrNull(16)?.let {
                    val hexIntStr = it.toString()

                    // All entries are scanned, so if several match, the last one's name and index
                    // win.
                    registerBean.enumValues?.forEachIndexed { index, range ->
                        if (range !=null && hexIntStr == range.value){
                            enumIndex = index
                            registerBean.value  = range.name
                        }
                    }
                }

                // Stays -1 when nothing matched.
                registerBean.valueOfEnumIndex = "$enumIndex"
            }

            "6" -> {//IP

                registerBean.value = when {
                    hexValue == null -> null
                    hexValue.length >= 8 ->   StringBuilder().apply {
                        append(hexValue.substring(IntRange(0,1)).toIntOrNull(16) ?: 0)
                        append('.')
                        append(hexValue.substring(IntRange(2,3)).toIntOrNull(16) ?: 0)
                        append('.')
                        append(hexValue.substring(IntRange(4,5)).toIntOrNull(16) ?: 0)
                        append('.')
                        append(hexValue.substring(IntRange(6,7)).toIntOrNull(16) ?: 0)
                    }.toString()
                    else -> "0.0.0.0"
                }

            }
            "7" -> {//字符串版本 去除首尾空白字符
                val buf = CommApi.hexStrtoBytes(hexValue)
                // Bytes are decoded with the platform default charset.
                val str = String(buf)

                var startIndex =0
                var endIndex = str.length -1
                var startFound = false
                // Trims every char at or below space from both ends: startIndex first advances to
                // the first visible char, then endIndex walks back. For an all-blank string
                // startIndex passes endIndex and the result is empty.
                while (startIndex <= endIndex){
                    val isBlankChar = (if (!startFound) str[startIndex] else str[endIndex]) <= ' '
                    if (!startFound){
                        if (!isBlankChar)
                            startFound = true
                        else
                            startIndex++
                    }else{
                        if (!isBlankChar)
                            break
                        else
                            endIndex--
                    }
                }
                registerBean.value = str.subSequence(startIndex,endIndex + 1 ).toString()
            }
           "9" -> {//时间版本
                registerBean.value =
                    if (hexValue != null){
                        if (hexValue.length >= 14 ){
                            // Unlike type 4, each field is a hex number printed in decimal without
                            // zero padding: "000C0102030405" gives "12-1-2-3-4-5". The defaults
                            // apply only to a pair that is not hex.
                            val year =  hexValue.substring(0,4).toIntOrNull(16)?.toString() ?: "1970"
                            val month = hexValue.substring(4,6).toIntOrNull(16)?.toString() ?: "01"
                            val day = hexValue.substring(6,8).toIntOrNull(16)?.toString() ?: "01"
                            val hour = hexValue.substring(8,10).toIntOrNull(16)?.toString() ?: "00"
                            val minute = hexValue.substring(10,12).toIntOrNull(16)?.toString() ?: "00"
                            val second = hexValue.substring(12,14).toIntOrNull(16)?.toString() ?: "00"

                            "${year}-${month}-${day} ${hour}:${minute}:${second}"

                        }else {
                            ""
                        }
                    }else{
                        ""
                    }
            }
            else -> registerBean.value = ""
        }

    }

    /**
     * With no offset the raw integer is returned. Otherwise raw times offset is printed with as
     * many decimals as getPrecisionByOtherNumber gives for the offset; the 16-bit and unsigned
     * variants follow the same steps.
     */
    private fun hexValueTo32BIntStr(offset: Double?, hexValue: String?)  :String{
        val value = BigDecimal.valueOf(
            hexTo32BInt(
                hexValue
            ).toLong()
        )
        // Building from the Double's text keeps 0.1 as exactly 0.1 rather than its binary
        // expansion.
        val offsetBig = if (offset == null) null else BigDecimal(offset.toString())
        if(offsetBig == null)return value.toString()
        val  format = "%."+getPrecisionByOtherNumber(offsetBig.toDouble())+"f"
        return String.format(format,offsetBig.multiply(value).toDouble())
    }

    /**
     * Works like the 32-bit form, but the raw value is sign-extended from 16 bits, so "FFFF" with
     * offset 0.5 multiplies -1 by 0.5.
     */
    private fun hexValueTo16BIntStr(offset: Double?, hexValue: String?)  :String{
        val value = BigDecimal.valueOf(
            hexTo16BInt(
                hexValue
            ).toLong()
        )
        val offsetBig = if (offset == null) null else BigDecimal(offset.toString())
        if(offsetBig == null)return value.toString()
        val  format = "%."+getPrecisionByOtherNumber(offsetBig.toDouble())+"f"
        return String.format(format,offsetBig.multiply(value).toDouble())
    }

    override fun hexTo16BInt(hexValue: String?): Int {
        // Bit 15 marks a negative: "FFFE" is 65534, xor 0xFFFF gives 1, plus 1 is 2, so the result
        // is -2. Null or non-hex text yields 0.
        return hexValue?.toIntOrNull(16)?.let { 
            //判断是否为负数
            if (it and 0x8000 == 0x8000){
                //计算获取出对应的负数值
                -((it xor 0xFFFF) + 1)
            }else{
                it
            }
        }?:0
    }

    override fun hexTo32BInt(hexValue: String?): Int {
        // Parsed as Long because "FFFFFFFF" exceeds Int. With bit 31 set, "FFFFFFFF" becomes -1
        // and "80000000" becomes Int.MIN_VALUE; null or non-hex text yields 0.
        return hexValue?.toLongOrNull(16)?.let {
            //判断是否为负数
            if (it and 0x80000000L == 0x80000000L){
                (-((it xor 0xFFFFFFFFL) + 1L))
            }else{
                (it)
            }
        }?.toInt() ?:0
    }

    private fun hexValue2UIntStr(offset: Double?, hexValue: String?)  :String{

        // Read as an unsigned Long. Null or non-hex text counts as zero, so the result is "0" or
        // zero formatted to the offset's decimals.
        val value = hexValue?.toLongOrNull(16)?.let { BigDecimal.valueOf(it) }?: BigDecimal.ZERO
        val offsetBig = if (offset == null) null else BigDecimal(offset.toString())
        if(offsetBig == null)return value.toString()
        val  format = "%."+getPrecisionByOtherNumber(offsetBig.toDouble())+"f"
        return String.format(format,offsetBig.multiply(value).toDouble())
    }

    override fun getUnitStr(unit: String?) :String {
        // A null or blank unit, or any unit containing "N/A", shows as no unit.
        return if (unit == null || unit.isBlank() || unit.contains("N/A")) "" else unit
    }

    /**判断出真正的值是否正确 是否在取值范围出 并且 是否是OFFSET的倍数*/
    override fun isCorrectValue(value: String?,registerBean: RegisterBean) :Boolean{
        var isCorrectValue = false
        // Null or non-numeric input returns false, and so does a missing valueRange.
        value?.toDoubleOrNull()?.let {

            val valueBig = BigDecimal(it.toString())

            // With an offset, the entered value is turned back into the raw register value. It
            // passes only if that value lies inside one valueRange entry and the entered value
            // divides evenly by the offset.
            if (registerBean.offset?:0 != 0){
                // Reached whenever offset is non-null, since a Double never equals the Int 0.
                val offsetBig = BigDecimal(registerBean.offset.toString())
                // A quotient that never ends, such as 1 / 3, is rounded to 34 digits.
                val actualValue = valueBig.divide(offsetBig, MathContext.DECIMAL128)

                // The first matching range wins. For example, 2.5 with offset 0.5 gives raw 5,
                // which must fall inside min..max of some entry.
                registerBean.valueRange?.find {range -> actualValue >= BigDecimal(range?.minValue.toString()) && actualValue <= BigDecimal(range?.maxValue.toString()) }?.also {

                    // The entered value must be an exact multiple of the offset: 2.5 % 0.5 is 0
                    // and passes, while 2.3 % 0.5 leaves 0.3 and fails.
                    if(valueBig.remainder(offsetBig).compareTo(BigDecimal.ZERO) == 0){
                        isCorrectValue = true
                    }

                }
            }else{
                // Without an offset the entered value itself is range-checked, with no multiple
                // rule.
                registerBean.valueRange?.find {range -> valueBig >= BigDecimal(range?.minValue.toString()) && valueBig <= BigDecimal(range?.maxValue.toString()) }?.also {
                    isCorrectValue = true
                }
            }
        }

        return isCorrectValue
    }

    /**
     * Delegates to the private NumberHandle.
     */
    override fun getPrecisionByOtherNumber(otherNumber: Double): Int = numberHandle.getPrecisionByOtherNumber(otherNumber)

}

/**
 * Marker expected at byte 0 of a frame; getDataType checks for it.
 */
private const val DORDATIA_FLAG :Byte= 0x50
