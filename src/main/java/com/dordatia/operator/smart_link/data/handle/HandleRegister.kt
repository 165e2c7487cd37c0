/*
 * Converts between raw hex register payloads and display or write strings, driven by the fields of
 * RegisterBean. On the read side, valueStrToRegisterArray slices one hex response into consecutive
 * registers by byte size and formatRegister decodes each slice by its type code, then rescales
 * large power and energy readings to the next unit. On the write side, formatValueByRegister turns
 * a user value into the hex string for one register, and getDecValue checks range, offset multiple
 * and width for the numeric types. getRegisterGroupList sorts registers by start address and
 * batches neighbours that share a read code. The read-side methods set fields on the RegisterBean
 * objects passed in and return those same objects rather than copies.
 */
package com.dordatia.operator.smart_link.data.handle

import com.dordatia.g3.utils.CommApi
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.util.INumberHandle
import com.dordatia.operator.util.NumberHandle
import java.math.BigDecimal
import java.math.MathContext
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TreeSet
import kotlin.math.max

/**
 * Holds no state of its own; INumberHandle members are delegated to a new NumberHandle instance.
 */
class HandleRegister : IHandleRegister, INumberHandle by NumberHandle() {
    /**
     * Null or non-numeric input returns false. With an offset, the value divided by offset must
     * fall inside some valueRange entry, and the raw value must be an exact multiple of offset.
     * Example: 12.5 with offset 0.5 gives 25, so some range must cover 25, and 12.5 mod 0.5 is 0.
     * Without an offset, the raw value itself is checked against the ranges.
     */
    override fun isCorrectValue(value: String?, registerBean: RegisterBean): Boolean {
        return value?.toDoubleOrNull()?.let {
            // Going through Double.toString keeps the short decimal form, so 0.1 stays 0.1 instead
            // of the long binary expansion that BigDecimal(Double) would produce.
            val value = BigDecimal(it.toString())
            if (registerBean.offset != null) {
                val offset = BigDecimal(registerBean.offset.toString())
                // DECIMAL128 bounds the division, so quotients that do not terminate, such as 1 /
                // 0.3, are rounded instead of throwing ArithmeticException.
                val atomicValue = value.divide(offset, MathContext.DECIMAL128)
                // A null valueRange or no matching entry makes the whole method return false.
                registerBean.valueRange?.firstOrNull {
                    // Range entries are force-unwrapped, so a null entry in valueRange throws
                    // NullPointerException.
                    atomicValue >= BigDecimal(it!!.minValue.toString()) && atomicValue <= BigDecimal(
                        it.maxValue.toString()
                    )
                } ?: return false
                //输入值必须是offset的整倍数
                value.remainder(offset).toDouble() == 0.0
            } else {
                // A null or empty valueRange yields null here, so the comparison gives false.
                registerBean.valueRange?.firstOrNull {
                    value >= BigDecimal(it!!.minValue.toString()) && value <= BigDecimal(
                        it.maxValue.toString()
                    )
                } != null
            }
        } ?: false
    }

    /**
     * Walks the registers in list order and takes size*2 hex characters for each one, since size
     * counts bytes. Example: '0001000A' with two registers of size 2 gives '0001' and '000A'. A
     * register whose slice no longer fits is skipped without consuming anything, so a later
     * smaller register can still take the rest.
     */
    override fun valueStrToRegisterArray(value: String?, registerArray: List<RegisterBean>): List<RegisterBean>? {
        if (value == null) return null
        val newRegisterArray = LinkedList<RegisterBean>()
        var tempValue: String = value
        registerArray.forEach {
            // A null size counts as 0, so that register gets an empty slice, consumes nothing and
            // decodes as zero for the numeric types.
            val newLength = (it.size ?: 0) * 2
            if (tempValue.length >= newLength) {
                it.originalValue = tempValue.substring(0, newLength)
                if (formatRegister(it)) newRegisterArray.add(it)
                tempValue = tempValue.substring(newLength)
            }
        }
        // Returns an empty list, not null, when no register fits.
        return newRegisterArray
    }

    /**
     * Encodes a value as the hex string written to this register. A date String that does not
     * match the pattern throws ParseException. Every other rejection is an
     * IllegalArgumentException.
     */
    @Throws(ParseException::class)
    override fun <T> formatValueByRegister(register: RegisterBean, value: T): String {
        return when (register.startAddr) {
            // These two start addresses skip all encoding: the value must already be a String and
            // is returned unchanged.
            10508, 10502 -> {
                (value as? String)?.let { value: String ->
                    value
                } ?: throw IllegalArgumentException("不能为空")
            }

            else -> {
                // The type code picks the encoding. Codes 1 and 2 are numbers scaled by offset, 3
                // is raw hex, 4 and 9 are timestamps, 5 is an enum index and 7 is ASCII text. Code
                // 6 is decoded only on the read side, so here it falls to the unknown-type error.
                when (register.type) {
                    "1" -> {
                        if (value is String) {
                            if (value.isBlank()) throw IllegalArgumentException("不能为空")
                            // Blank strings and non-numeric strings are rejected with different
                            // messages.
                            value.toDoubleOrNull()
                                ?: throw IllegalArgumentException("非法参数")
                        } else {
                            if (value is Number) {
                                value.toDouble()
                            } else {
                                throw IllegalArgumentException("非法参数")
                            }
                        }.let {
                            // Type 1 rejects negative values before scaling, while type 2 below
                            // passes negatives on to getDecValue.
                            if (it < 0) throw IllegalArgumentException("非法参数")
                            getDecValue(register, it)
                        }
                    }

                    "2" -> {
                        if (value is String) {
                            if (value.isBlank()) throw IllegalArgumentException("不能为空")
                            value.toDoubleOrNull()
                                ?: throw IllegalArgumentException("非法参数")
                        } else {
                            if (value is Number) {
                                value.toDouble()
                            } else {
                                throw IllegalArgumentException("非法参数")
                            }
                        }.let {
                            getDecValue(register, it)
                        }
                    }

                    "3" -> {
                        // A non-negative Int or Long becomes uppercase hex without padding, e.g.
                        // 255 -> 'FF'. A String is passed through unchecked.
                        when (value) {
                            is Int -> {
                                if (value < 0) throw IllegalArgumentException("非法参数")
                                value.toString(radix = 16)
                                    .uppercase()
                            }

                            is Long -> {
                                if (value < 0) throw IllegalArgumentException("非法参数")
                                value.toString(radix = 16)
                                    .uppercase()
                            }

                            is String -> {
                                value
                            }

                            else -> {
                                throw IllegalArgumentException("非法参数")
                            }
                        }
                    }

                    "4" -> { //日期时间
                        // A Date, epoch milliseconds or a string in the same spaced pattern is
                        // first turned into a Date.
                        when (value) {
                            is Date -> value
                            is Long -> Date(value)
                            is String -> SimpleDateFormat(
                                "yyyy MM dd HH mm ss",
                                Locale.getDefault()
                            ).parse(value)

                            else -> throw IllegalArgumentException("非法参数")
                        }.let {
                            // Formatting back through the fixed pattern zero-pads every field.
                            // With the spaces removed this gives 4 year digits and five 2-digit
                            // fields, 14 characters, and the '00' brings it to 16.
                            SimpleDateFormat(
                                "yyyy MM dd HH mm ss",
                                Locale.getDefault()
                            ).format(it)
                        }.let {
                            it.split(" ")
                        }.let {
                            // The let chain ends with the StringBuilder returned by append, which
                            // is why toString() follows.
                            val sb = StringBuilder()
                            it.forEach { item ->
                                sb.append(item.uppercase())
                            }

                            //补齐8个字节
                            sb.append("00")
                        }.toString()
                    }

                    "5" -> {//枚举数
                        // The value is an enum index given as a String or an Int. The chosen
                        // entry's value string must parse as an Int and is written as 4 hex
                        // digits.
                        when (value) {
                            is String -> value.toIntOrNull()
                                ?: throw IllegalArgumentException("非法参数")

                            is Int -> value
                            else -> throw IllegalArgumentException("非法参数")
                        }.let { index ->
                            val writeValues = register.writeValues
                            val enumValues = register.enumValues
                            // A non-empty writeValues takes priority. enumValues is used only when
                            // writeValues is null or empty, and having neither throws with a
                            // separate message. An index out of bounds throws.
                            if (!writeValues.isNullOrEmpty()) {
                                writeValues.getOrNull(index)?.value
                                    ?: throw IllegalArgumentException("非法参数")
                            } else {
                                if (enumValues.isNullOrEmpty()) throw IllegalArgumentException("写入失败")
                                enumValues.getOrNull(index)?.value
                                    ?: throw IllegalArgumentException("非法参数")
                            }
                        }.let { value ->
                            value.toIntOrNull() ?: throw IllegalArgumentException("非法参数")
                        }.let {
                            // Example: an entry value of '26' gives '001a', which is uppercased to
                            // '001A' below.
                            String.format("%04x", it)
                        }.let {
                            // Values above 0xFFFF need more than 4 digits, and negatives format as
                            // 8 digits, so both are rejected here.
                            if (it.length != 4) {
                                throw IllegalArgumentException("非法参数")
                            } else {
                                it.uppercase()
                            }
                        }
                    }

                    "7" -> {//ASCII
                        (value?.toString()?.let {it ->
                            val sb = StringBuilder()
                            // Each character becomes two uppercase hex digits of its code cut to
                            // one byte, e.g. 'A' -> '41'. Codes above 0xFF keep only their low
                            // byte, and the result is not padded to the register size.
                            it.forEach { char ->
                                sb.append(String.format("%02X", char.code.toByte()))
                            }
                            sb.toString()
                        }) ?: throw IllegalArgumentException("非法参数")
                    }

                    "9" -> {
                        // Uses the same date normalization as type 4, but writes each field in
                        // hex: month 12 -> '0C', second 59 -> '3B'.
                        when (value) {
                            is Date -> value
                            is Long -> Date(value)
                            is String -> SimpleDateFormat(
                                "yyyy MM dd HH mm ss",
                                Locale.getDefault()
                            ).parse(value)

                            else -> throw IllegalArgumentException("非法参数")
                        }.let {
                            SimpleDateFormat(
                                "yyyy MM dd HH mm ss"
                                , Locale.getDefault()
                            ).format(it)
                        }.let {
                            it.split(" ")
                        }.let {
                            val sb = StringBuilder()
                            // Index 0 is the year field, so it gets 4 hex digits; every other
                            // field gets 2.
                            it.forEachIndexed { index, item ->
                                val format = if (index == 0) {
                                    "%04x"
                                } else {
                                    "%02x"
                                }
                                sb.append(
                                    String.format(
                                        format
                                        , item.toIntOrNull()
                                    ).uppercase()
                                )
                            }

                            //补齐8个字节
                            sb.append("00")
                        }.toString()
                    }

                    else -> {
                        // Any type code not listed above, including 6, is rejected.
                        throw IllegalArgumentException("未知的值类型")
                    }
                }
            }
        }
    }

    /**
     * Validates a numeric write value and encodes value / offset as uppercase hex of exactly
     * size*2 characters. Example: 230.5 with offset 0.1 and size 2 gives 2305, which is 0x901, so
     * the result is '0901'.
     */
    private fun getDecValue(register: RegisterBean, doubleValue: Double): String {
        val value: BigDecimal
        val offset: BigDecimal
        (register.offset ?: 0.0).let { doubleOffset: Double ->
            if (doubleOffset == 0.0) {
                // A missing or zero offset is rejected, which also keeps the division below from
                // dividing by zero.
                throw IllegalArgumentException("非法参数")
            } else {
                value = BigDecimal(doubleValue.toString()).divide(BigDecimal(doubleOffset.toString()), MathContext.DECIMAL128)
                offset = BigDecimal(doubleOffset.toString())
            }
        }
        // The range check runs only when valueRange has entries, and it compares the scaled value,
        // not the raw input. Float.MIN_VALUE and Float.MAX_VALUE act as markers for temporary
        // bounds that are not set.
        if(!register.valueRange.isNullOrEmpty())register.valueRange?.find {
            val tempMin = it?.tempMinValue ?: Float.MIN_VALUE
            val tempMax = it?.tempMaxValue ?: Float.MAX_VALUE
            //上下限都设置了临时值时才使用临时范围
            val useTempRange = tempMin != Float.MIN_VALUE && tempMax != Float.MAX_VALUE
            val minValue = if (useTempRange) {
                it!!.tempMinValue
            } else {
                it!!.minValue
            }
            val maxValue = if (useTempRange) {
                it.tempMaxValue
            } else {
                it.maxValue
            }
            // An entry accepts the value when minValue <= value <= maxValue, inclusive, using the
            // temporary bounds when both are set.
            value >= BigDecimal(minValue.toString()) && value <= BigDecimal(maxValue.toString())
        }?:throw IllegalArgumentException("输入值不在协议范围值内")
        // The remainder is taken on the unscaled input in BigDecimal, so 230.5 mod 0.1 is exactly
        // 0, which double arithmetic would not give.
        val compare: BigDecimal = BigDecimal(doubleValue.toString()).remainder(offset)
        if (compare.toDouble() != 0.0) {
            throw IllegalArgumentException("输入的值不是offset比例因子的整倍数，弹出提示，并让用户重新输入")
        }
        // size is force-unwrapped, so a register without a size throws NullPointerException.
        val size = register.size!!
        // Positive values that need more bits than size bytes are rejected. Example: 70000 with
        // size 2 needs 17 bits, more than 16.
        if (value.signum() > 0 && value.toBigInteger().bitLength() > size * 8) throw IllegalArgumentException("非法参数")
        // value.toInt() drops any fraction. For a negative value, keeping the last size*2
        // characters leaves the low bytes of its two's complement: -1 with size 2 gives
        // 'ffffffff', then 'FFFF'.
        return (String.format("%0${size * 2}x", value.toInt()).substring(
            max(
                0,
                String.format("%0${size * 2}x", value.toInt()).length - size * 2
            )
        )).let { s: String ->
            if (s.length != size * 2) {
                // Can only trigger when the formatted string is shorter than size*2, since the
                // padding width already equals that length.
                throw IllegalArgumentException("非法参数")
            } else {
                s.uppercase()
            }
        }
    }

    /**
     * Decodes originalValue into value according to type, and for enums also sets
     * valueOfEnumIndex. Returns false only when originalValue is null. Every other path returns
     * true, and an unknown type leaves value empty.
     */
    override fun formatRegister(register: RegisterBean): Boolean {
        register.originalValue ?: return false
            // formattedUnit starts as units and is changed only by the unit rescaling at the end.
            register.formattedUnit = register.units
            when (register.type) {
                "1" -> {
                    register.value = hexValue2UIntStr(register.offset, register.originalValue!!)
                }

                "2" -> {
                    // Type 2 is read as signed only for sizes 2 and 4. Any other size is decoded
                    // as unsigned.
                    register.value = when (register.size) {
                        2 -> {
                            hexValueTo16BIntStr(register.offset, register.originalValue!!)
                        }
                        4 -> {
                            hexValueTo32BIntStr(register.offset, register.originalValue!!)
                        }
                        else -> {
                            hexValue2UIntStr(register.offset, register.originalValue!!)
                        }
                    }
                }

                "3" -> {
                    register.value = register.originalValue!!
                }

                "4" -> {//日期时间
                    // The first 14 characters are used as decimal digits and split as
                    // yyyyMMddHHmmss with separators added. Shorter input gives an empty value.
                    if (register.originalValue!!.length >= 14) {
                        register.originalValue!!.substring(0..3) + "-" + register.originalValue!!.substring(
                            4..5
                        ) + "-" + register.originalValue!!.substring(
                            6..7
                        ) + " " + register.originalValue!!.substring(
                            8..9
                        ) + ":" + register.originalValue!!.substring(
                            10..11
                        ) + ":" + register.originalValue!!.substring(12..13)
                    } else {
                        ""
                    }.let {
                        register.value = it
                    }
                }

                "5" -> {//枚举数
                    // value stays empty unless an enum entry matches. The hex payload is parsed to
                    // an Int and its decimal text is compared with each entry's value: '001A' ->
                    // 26 matches an entry whose value is '26'.
                    register.value = ""
                    register.valueOfEnumIndex = register.originalValue!!.toIntOrNull(16)?.toString()?.let { t ->
                        var index = -1
                        register.enumValues?.forEachIndexed { i, it ->
                            if (t == it?.value) {
                                index = i
                                register.value = it.name
                                // return@forEachIndexed only ends the current iteration, so a
                                // later entry with the same value overwrites index and name; the
                                // last match wins.
                                return@forEachIndexed
                            }
                        }
                        // valueOfEnumIndex is '-1' when nothing matches or the payload is not
                        // valid hex.
                        index.toString()
                    } ?: "-1"
                }

                "6" -> {//IP地址
                    register.value = if (register.originalValue!!.length >= 8) {
                        "${register.originalValue!!.substring(0..1).toIntOrNull(16) ?: 0}." +
                                "${register.originalValue!!.substring(2..3).toIntOrNull(16) ?: 0}." +
                                "${register.originalValue!!.substring(4..5).toIntOrNull(16) ?: 0}." +
                                "${register.originalValue!!.substring(6..7).toIntOrNull(16) ?: 0}"
                    } else {
                        "0.0.0.0"
                    }
                }

                "7" -> {//ASCII
                    // The bytes are decoded as UTF-8 by Kotlin's String(ByteArray). Leading and
                    // trailing characters at or below space, such as NUL padding, are then
                    // trimmed.
                    register.value = String(CommApi.hexStrtoBytes(register.originalValue)).trim { it <= ' ' }
                }

                "9" -> {
                    // The fields are hex (4 digits of year, then 2 each) printed in decimal
                    // without zero padding, e.g. month '0C' -> '12' and day '05' -> '5'. A field
                    // that does not parse falls back to the default shown, and input shorter than
                    // 14 characters gives an empty value.
                    if (register.originalValue!!.length >= 14) {
                        (register.originalValue!!.substring(0, 4).toIntOrNull(16)
                            ?: "1970").toString() +
                                "-" + (register.originalValue!!.substring(4, 6).toIntOrNull(16)
                            ?: "01").toString() +
                                "-" + (register.originalValue!!.substring(6, 8).toIntOrNull(16)
                            ?: "01").toString() +
                                " " + (register.originalValue!!.substring(8, 10).toIntOrNull(16)
                            ?: "00").toString() +
                                ":" + (register.originalValue!!.substring(
                            10,
                            12
                        ).toIntOrNull(16)
                            ?: "00").toString() +
                                ":" + (register.originalValue!!.substring(
                            12,
                            14
                        ).toIntOrNull(16)
                            ?: "00").toString()
                    } else {
                        ""
                    }.let {
                        register.value = it
                    }
                }

                else -> {
                    register.value = ""
                }
            }
            // Only numeric types are rescaled. An integer value of 1000 or more is divided by 1000
            // and the unit promoted, matched case-insensitively: 2500 W becomes '2.5' kW.
            // toIntOrNull fails on text with a decimal point, so a value formatted with decimals
            // keeps its original unit.
            if (register.type == "2" || register.type == "1") {
                when (register.units.uppercase()) {
                    "W" -> {
                        var value = register.value.toIntOrNull()
                        if (value != null && value >= 1000) {
                            register.value = (value / 1000f).toString()
                            register.formattedUnit = "kW"
                        }
                    }

                    "KW" -> {
                        var value = register.value.toIntOrNull()
                        if (value != null && value >= 1000) {
                            register.value = (value / 1000f).toString()
                            register.formattedUnit = "MW"
                        }
                    }

                    "WH" -> {
                        var value = register.value.toIntOrNull()
                        if (value != null && value >= 1000) {
                            register.value = (value / 1000f).toString()
                            register.formattedUnit = "kWh"
                        }
                    }

                    "KWH" -> {
                        var value = register.value.toIntOrNull()
                        if (value != null && value >= 1000) {
                            register.value = (value / 1000f).toString()
                            register.formattedUnit = "MWh"
                        }
                    }

                    else -> {}
                }
            }
        return true
    }

    /**
     * Sorts by startAddr, then builds read batches. A register joins the current group only if its
     * read code equals the previous register's and it starts right after it. Registers without a
     * parsable read code are dropped.
     */
    override fun getRegisterGroupList(registerArray: List<RegisterBean>): List<List<RegisterBean>> {
        //排序
        val newRegisterList = mutableListOf<RegisterBean>()
        // The TreeSet treats equal startAddr as duplicates, so only the first register added at
        // each address survives the sort.
        TreeSet { o1: RegisterBean, o2: RegisterBean -> //按起始地址排序
            o1.startAddr?.compareTo(o2.startAddr) ?: -1
        }.apply {
            addAll(registerArray)
        }.let {
            newRegisterList.addAll(it)
        }


        LinkedList<LinkedList<RegisterBean>>().apply {
            newRegisterList.forEach { item ->
                //先拿到List<RegisterBean>的最后一个元素
                val lastRegisterList: LinkedList<RegisterBean>? = lastOrNull()
                //再拿到最后一个RegisterBean.
                val lastRegister: RegisterBean? = lastRegisterList?.lastOrNull()
                //拿到 最后一个RegisterBean 的读取指令
                val lastReadCode: Int? = if (lastRegister == null) {
                    null
                } else {
                    // Size 2 is a single 2-byte register and uses readOne; any other size uses
                    // readMultiple.
                    when (lastRegister.size) {
                        2 -> {
                            lastRegister.readOne?.toIntOrNull()
                        }

                        else -> {
                            lastRegister.readMultiple?.toIntOrNull()
                        }
                    }
                }

//                读取指令相同且寄存器地址连续的 RegisterBean 加入同一组[List<RegisterBean>]
                val itemReadCode: Int? = when (item.size) {
                    2 -> {
                        item.readOne?.toIntOrNull()
                    }

                    else -> {
                        item.readMultiple?.toIntOrNull()
                    }
                }
                // A skipped register is not recorded, so the next one is compared with the last
                // register that was grouped.
                if (itemReadCode == null) {
                    //没有读取指令的寄存器不参与分组
                } else {
                    if (lastReadCode != null && lastReadCode == itemReadCode) {
                        // Addresses count 2-byte registers, so contiguity means previous startAddr
                        // + size/2 equals item.startAddr. Example: address 100 with size 4 is
                        // followed by 102.
                        if (lastRegister!!.startAddr?.let { it + (lastRegister.size ?: 0) / 2 } == item.startAddr) { //说明item就是lastRegister的后一个元素
                            //如果 List<RegisterBean>所有元素地址之和 不小于 32 则 重新开一个List<RegisterBean>
                            var groupRegisterCount: Int = 0
                            last().forEach { groupItem ->
                                groupRegisterCount += (groupItem.size ?: 0) / 2
                            }
                            // The group's existing registers are summed as size/2 each, and the
                            // item joins while that sum is under 32. An item can therefore push a
                            // group past 32, e.g. 31 + 2.
                            groupRegisterCount.let {//协议寄存器最大长度
                                if (it < 32) {
                                    last().add(item)
                                } else { //集合最大长度
                                    LinkedList<RegisterBean>().apply {
                                        add(item)
                                    }.let {
                                        add(it)
                                    }
                                }
                            }
                        } else { //说明item不是lastRegister的后一个元素
                            LinkedList<RegisterBean>().apply {
                                add(item)
                            }.let {
                                add(it)
                            }
                        }
                    } else {
                        LinkedList<RegisterBean>().apply {
                            add(item)
                        }.let {
                            add(it)
                        }
                    }
                }
            }
        }.let { newList: LinkedList<LinkedList<RegisterBean>> ->
            return newList
        }
    }

    /**
     * Reads the hex as 32-bit two's complement: 'FFFFFFFE' -> -2. Null or text that does not parse
     * gives 0. Digits beyond 32 bits are dropped by toInt().
     */
    private fun hexTo32BInt(hexValue: String?): Int {
        return hexValue?.toLongOrNull(16)?.let {
            if ((it and 0x80000000) == 0x80000000)
                -((it.inv() and 0xFFFFFFFF) + 1)
            else it
        }?.toInt() ?: 0
    }

    /**
     * Without an offset, returns the plain integer. Otherwise it multiplies by the offset and
     * formats with the number of decimals from getPrecisionByOtherNumber(offset).
     */
    private fun hexValueTo32BIntStr(offset: Double?, hexValue: String?): String {
        //将16进制字符串转32位有符号数, 再乘以offset
        return BigDecimal.valueOf(hexTo32BInt(hexValue).toLong()).let {
            val ofs = offset ?: return@let it.toString()
            val bdOffset = BigDecimal(ofs.toString())
            String.format(
                "%.${getPrecisionByOtherNumber(bdOffset.toDouble())}f",
                bdOffset.multiply(it)?.toDouble() ?: it.toDouble()
            )
        }
    }

    /**
     * Reads the hex as 16-bit two's complement: 'FFFF' -> -1 and '8000' -> -32768. Null or text
     * that does not parse gives 0.
     */
    private fun hexTo16BInt(hexValue: String?): Int {
        return hexValue?.toIntOrNull(16)?.let {
            if ((it and 0x8000) == 0x8000)
                -((it xor 0xFFFF) + 1)
            else it
        } ?: 0
    }

    private fun hexValueTo16BIntStr(offset: Double?, hexValue: String?): String {
        //将16进制字符串转16位有符号数, 再乘以offset
        return BigDecimal.valueOf(hexTo16BInt(hexValue).toLong()).let {
            val ofs = offset ?: return@let it.toString()
            val bdOffset = BigDecimal(ofs.toString())
            String.format(
                "%.${getPrecisionByOtherNumber(bdOffset.toDouble())}f",
                bdOffset.multiply(it)?.toDouble() ?: it.toDouble()
            )
        }

    }

    /**
     * Reads the hex as unsigned: 'FFFF' -> 65535. Null, text that does not parse, or more hex
     * digits than a Long can hold all give 0.
     */
    private fun hexValue2UIntStr(offset: Double?, hexValue: String?): String {
        //将16进制字符串转无符号数, 再乘以offset
        val result = hexValue?.toLongOrNull(16)?.let { BigDecimal.valueOf(it) }
            ?: BigDecimal.ZERO
        return result.let {
            val ofs = offset ?: return@let it.toString()
            val bdOffset = BigDecimal(ofs.toString())
            String.format(
                "%.${getPrecisionByOtherNumber(bdOffset.toDouble())}f",
                bdOffset.multiply(it)?.toDouble() ?: it.toDouble()
            )
        }
    }
}
