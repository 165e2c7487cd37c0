/*
 * Decodes record strings read from devices into history records for display. Each parser cuts the
 * input into fixed-width records, skips records whose 14-character timestamp parses to zero,
 * reformats that timestamp, and decodes the remaining characters. Alarm and status text comes from
 * ProtocolRepository, either for ProtocolManager.currentProtocolNumber or for the fixed key
 * "19043360". A failed lookup leaves a null field in the record instead of failing the parse.
 * getBankAlarmRecord expands 4-character fault words bit by bit into Alarm entries, and no state
 * is kept between calls.
 */
package com.dordatia.operator.smart_link.ui.inv.event

import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.mvp.data.model.Alarm
import com.dordatia.operator.mvp.data.model.AlarmHistory
import com.dordatia.operator.mvp.data.model.BankHistoryAlarmRecord
import com.dordatia.operator.mvp.data.model.BankHistoryRunRecord
import com.dordatia.operator.mvp.data.model.NoScreenHistoryAlarmRecord
import com.dordatia.operator.mvp.data.model.NoScreenHistoryRunRecord
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository

class EventDataHandle {
    /**
     * 获取无屏的 历史运行记录原始数据解析
     */
    fun getNoScreenHistoryRunRecord(originalData: String?): List<NoScreenHistoryRunRecord>? {
        // A null input, or a length that is not a whole number of 20-character records, returns
        // null. An empty string passes this check and yields an empty list.
        if (originalData == null || originalData.length % 20 != 0) {
            return null
        }
        var historyList: MutableList<NoScreenHistoryRunRecord>? = null
        //一条取20个字符
        val num = originalData.length / 20
        historyList = mutableListOf()
        if (num > 0) {
            // The timestamp is parsed as a decimal Int. A real 14-digit timestamp is too large for
            // Int, so toIntOrNull gives null and the record is kept, while an all-zero slot parses
            // to 0 and is dropped as empty.
            for (i in 0 until num) {
                //每条记录如果有内容 将原始记录截取数据
                val curOriginalData = originalData.substring(i * 20, (i + 1) * 20)
                //时间标识
                var timeFlag = curOriginalData.substring(0..13).toIntOrNull()
                //如果时间标识不是null，且数据是0 则过滤掉
                if (timeFlag == null || timeFlag != 0) {
                    //0-3 year,4-5 month 6-7day 8-9 hour 10-11 minute 12-13 second
                    var timestamp = curOriginalData.substring(0..13)
                    // The digits are copied into the pattern as they are, without any range check.
                    var date =
                        "${timestamp.substring(0..3)}-${timestamp.substring(4..5)}-${timestamp.substring(6..7)} ${timestamp.substring(8..9)}:${
                            timestamp.substring(
                                10..11
                            )
                        }:${timestamp.substring(12..13)}"
                    // Only the last two characters are read, as a hexadecimal flag byte: "1F"
                    // gives 31, and invalid hex leaves the flag null. Characters 14-17 are not
                    // decoded.
                    val flagBit = curOriginalData.substring(18..19).toIntOrNull(16)
                    historyList.add(
                        NoScreenHistoryRunRecord(
                            date,
                            flagBit
                        )
                    )
                }
            }
        }
        return historyList
    }

    /**
     * 获取无屏的 历史故障记录数据解析
     */
    fun getNoScreenHistoryAlarmRecord(originalData: String?): List<NoScreenHistoryAlarmRecord>? {
        if (originalData == null || originalData.length % 20 != 0) {
            return null
        }
        var historyList: MutableList<NoScreenHistoryAlarmRecord>? = null
        //一条取20个字符
        val num = originalData.length / 20
        historyList = mutableListOf()
        if (num > 0) {
            for (i in 0 until num) {
                //每条记录如果有内容 将原始记录截取数据
                val curOriginalData = originalData.substring(i * 20, (i + 1) * 20)
                var timeFlag = curOriginalData.substring(0..13).toIntOrNull()
                //如果时间标识不是null，且数据是0 则过滤掉
                if (timeFlag == null || timeFlag != 0) {
                    //0-3 year,4-5 month 6-7day 8-9 hour 10-11 minute 12-13 second
                    var timestamp = curOriginalData.substring(0..13)
                    var date =
                        "${timestamp.substring(0..3)}-${timestamp.substring(4..5)}-${timestamp.substring(6..7)} ${timestamp.substring(8..9)}:${
                            timestamp.substring(
                                10..11
                            )
                        }:${timestamp.substring(12..13)}"
                    // The level is kept as its raw two characters, while the type byte is parsed
                    // as hex and becomes null if it does not parse.
                    var level = curOriginalData.substring(14..15)
                    var type = curOriginalData.substring(16..17).toIntOrNull(16)
                    // Characters 18 and 19 are single hex digits: the first selects the alarm
                    // group and the second the entry within it. A non-hex digit becomes -1, which
                    // makes getOrNull return null.
                    var pcs = curOriginalData.substring(18..18).toIntOrNull(16) ?: -1
                    var alarmValue = curOriginalData.substring(19..19).toIntOrNull(16) ?: -1
                    // The alarm is looked up in the currently selected protocol: the first group
                    // whose alarmType equals the group digit, then the entry at the alarm digit.
                    // For example, "3A" means group 3, entry 10. Any missing step leaves history
                    // null, but the record is still added.
                    val history = ProtocolRepository.takeProtocolContent(
                        ProtocolManager.currentProtocolNumber.toString()
                    )?.alarmHistoryList?.find {
                        it != null && it.alarmType == pcs
                    }?.alarm?.getOrNull(alarmValue)
                    historyList.add(
                        NoScreenHistoryAlarmRecord(
                            date,
                            level,
                            type,
                            history
                        )
                    )
                }
            }
        }
        return historyList
    }

    /**
     * 获取 储能 历史故障记录原始数据解析
     */
    fun getBankHistoryAlarmRecord(originalData: String?): List<BankHistoryAlarmRecord>? {
        if (originalData == null || originalData.length % 20 != 0) {
            return null
        }
        var historyList: MutableList<BankHistoryAlarmRecord>? = null
        //一条取20个字符
        val num = originalData.length / 20
        historyList = mutableListOf()
        if (num > 0) {
            for (i in 0 until num) {
                //每条记录如果有内容 将原始记录截取数据
                val curOriginalData = originalData.substring(i * 20, (i + 1) * 20)

                var timeFlag = curOriginalData.substring(0..13).toIntOrNull()
                //如果时间标识不是null，且数据是0 则过滤掉
                if (timeFlag == null || timeFlag != 0) {
                    //0-3 year,4-5 month 6-7day 8-9 hour 10-11 minute 12-13 second
                    var timestamp = curOriginalData.substring(0..13)
                    var date =
                        "${timestamp.substring(0..3)}-${timestamp.substring(4..5)}-${timestamp.substring(6..7)} ${timestamp.substring(8..9)}:${
                            timestamp.substring(
                                10..11
                            )
                        }:${timestamp.substring(12..13)}"
                    var level = curOriginalData.substring(14..15)
                    // The status byte is compared as text, without hex parsing, against the status
                    // language set; no match leaves bankStatusHistory null.
                    var state = curOriginalData.substring(16..17)
                    val bankStatusHistory =
                        ProtocolRepository.takeProtocolContent("19043360")
                            ?.statusLanguageSet?.find {
                                it?.value == state
                            }
                    var type = curOriginalData.substring(18..18).toIntOrNull(16) ?: -1
                    var alarmValue = curOriginalData.substring(19..19).toIntOrNull(16) ?: -1
                    // The type digit indexes the pcs list directly, and getOrElse turns -1 or an
                    // index past the end into null before the alarm digit is applied.
                    val history = ProtocolRepository.takeProtocolContent(
                        "19043360"
                    )?.pcs?.getOrElse(type) { null }?.alarm?.getOrNull(alarmValue)
                    historyList.add(
                        BankHistoryAlarmRecord(
                            date,
                            level,
                            bankStatusHistory, history
                        )
                    )
                }
            }
        }
        return historyList
    }

    /**
     * 获取 储能 历史运行记录原始数据解析
     */
    fun getBankHistoryRunRecord(originalData: String?): List<BankHistoryRunRecord>? {
        // Bank run records are 32 characters wide, so the same null and empty rules apply with 32
        // in place of 20.
        if (originalData == null || originalData.length % 32 != 0) {
            return null
        }
        var historyList: MutableList<BankHistoryRunRecord>? = null
        //一条取32个字符
        val num = originalData.length / 32
        historyList = mutableListOf()
        if (num > 0) {
            for (i in 0 until num) {  //每条记录如果有内容 将原始记录截取数据
                val curOriginalData = originalData.substring(i * 32, (i + 1) * 32)
                var timeFlag = curOriginalData.substring(0..13).toIntOrNull()
                //如果时间标识不是null，且数据是0 则过滤掉
                if (timeFlag == null || timeFlag != 0) {
                    //0-3 year,4-5 month 6-7day 8-9 hour 10-11 minute 12-13 second
                    var timestamp = curOriginalData.substring(0..13)
                    var date =
                        "${timestamp.substring(0..3)}-${timestamp.substring(4..5)}-${timestamp.substring(6..7)} ${timestamp.substring(8..9)}:${
                            timestamp.substring(
                                10..11
                            )
                        }:${timestamp.substring(12..13)}"

                    //14-17 bcd客警码 解析
                    var bcd = "0000000000000000"
                    // The four hex digits become a 16-character bit string with bit 0 first. For
                    // example, "0801" is 2049, binary "100000000001", padded to "0000100000000001"
                    // and reversed, so bcd[0] and bcd[11] are '1'. If the hex does not parse, bcd
                    // stays all zeros.
                    curOriginalData.substring(14..17).toIntOrNull(16)?.let {
                        val bits = it.toString(2)
                        if (bits.length in 0..16) {
                            bcd = StringBuffer(bcd).replace(
                                bcd.length - bits.length, bcd.length, bits
                            ).reverse().toString()
                        }
                    }
                    val bcdRet = StringBuffer()
                    val bitValueRet = ProtocolRepository.getRegisterMap("19043360")[2613]?.bitValue
                    //解析比特位 bit每位的 名称（11-15 位中最后一个为1的位）
                    val bitRet = bitValueRet?.find {
                        // This picks the highest set bit among 11-15 and matches its number as the
                        // bit name. If none of bits 11-15 is set, index stays -1 and no entry
                        // matches.
                        it?.bit == "${run slot@{
                            var index = -1
                            run loop@{
                                (11..15).reversed().forEach {
                                    if (bcd[it] == '1') {
                                        index = it - 11
                                        return@loop
                                    }
                                }
                            }
                            if (index < 0) return@find false else index
                        } + 11}"
                    }
                    // In the "0801" example, bit 11 is the highest set bit, so the entry with bit
                    // "11" supplies the first name. When bits 11-15 are all clear, no name is
                    // added but the separator still is.
                    bitRet?.nameOfCurrentLanguage?.let {
                        bcdRet.append(it)
                    }
                    bcdRet.append("  ")
                    //获取 每位bit 位的名称
                    (10 downTo 9).forEach { i ->
                        val bitValue = ProtocolRepository.getRegisterMap("19043360")[2613]?.bitValue
                        // For bit 10 and then bit 9, this picks the entry whose value equals that
                        // bit's current '0' or '1', so either state can carry its own name.
                        val bitValueSub = bitValue?.filter {
                            it?.bit == "$i"
                        }
                        val bitRet = bitValueSub?.find {
                            it.value == bcd[i].toString()
                        }
                        bitRet?.nameOfCurrentLanguage?.let {
                            bcdRet.append(it)
                        }
                        // Each name is followed by two spaces. The later trim removes only the
                        // outer spaces, so double spaces stay between names, and a skipped name
                        // still leaves its separator.
                        bcdRet.append("  ")

                    }

                    //掉电再投-分
                    var dropTime: String = curOriginalData.substring(18..19)
                    //掉电再投-秒
                    var secTime: String = curOriginalData.substring(20..21)
                    //掉电次数
                    var dropCount: String = curOriginalData.substring(22..23)
                    //放电量
                    var batteryOut: String = curOriginalData.substring(24..27)
                    // The drop-minute, drop-second, drop-count and discharge fields are passed as
                    // raw characters without number conversion, and characters 28-31 are not read.
                    historyList.add(
                        BankHistoryRunRecord(
                            date,
                            bcdRet.toString().trim(),
                            dropTime,
                            secTime,
                            dropCount,
                            batteryOut
                        )
                    )
                }
            }
        }
        return historyList
    }


    //bank故障转换细化为错误码
    fun getBankAlarmRecord(
        address: Int,
        errorValue: String?,
        protocolData: List<AlarmHistory>?
    ): List<Alarm?>? {
        // errorValue must consist of whole 4-character words: null or a ragged length returns
        // null, and an empty string returns an empty list.
        if (errorValue == null || errorValue.length % 4 != 0) {
            return null
        }
        val ret: MutableList<Alarm?> = mutableListOf()
        val num = errorValue.length / 4
        if (num > 0) {
            for (i in 0 until num) {  //每条记录如果有内容 将原始记录截取数据
                val curOriginalData = errorValue.substring(i * 4, (i + 1) * 4)
                // A word whose decimal value is zero, such as "0000", is skipped. Words containing
                // hex letters fail the decimal parse and are still decoded.
                var timeFlag = curOriginalData.toIntOrNull()
                if (timeFlag == null || timeFlag != 0) {
                    var bcd = "0000000000000000"
                    var bcdRet: StringBuffer = StringBuffer(bcd)
                    // This uses the same bit-0-first expansion as the run records. An unparsable
                    // word leaves all sixteen positions '0' and adds nothing.
                    curOriginalData.toIntOrNull(16)?.let {
                        val bits = it.toString(2)
                        if (bits.length in 0..16) {
                            bcdRet = StringBuffer(bcd).replace(
                                bcd.length - bits.length, bcd.length, bits
                            ).reverse()
                        }
                    }
                    // The alarm list is chosen only by address, so bit k in any word maps to the
                    // same entry k.
                    val fault = protocolData?.find {
                        it.address == address
                    }?.alarm
                    // One entry is added per set bit, so "0005" (bits 0 and 2) adds alarm[0] and
                    // alarm[2]. A missing address or a short alarm list adds null rather than
                    // skipping. The same bit set in several words adds duplicates, and the result
                    // follows word order and then ascending bit order.
                    bcdRet.forEachIndexed { index, c ->
                        if(c == '1') {
                            ret.add(fault?.getOrNull(index))
                        }
                    }
                }
            }
        }
        return ret
    }

}
