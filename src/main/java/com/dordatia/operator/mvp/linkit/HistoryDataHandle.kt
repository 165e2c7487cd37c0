/*
 * Turns hex-string register responses into lists of history records, alarm records and alarm
 * entries for display. Every public method first reads a byte count from characters 5..6 through
 * getDataLength and checks that the string holds that many bytes. It then walks fixed-width
 * records starting at character 7 and skips any whose leading field parses to zero. Timestamps
 * become text in year-month-day hour:minute:second form. Alarm, status and run-state names come
 * from protocol definitions in ProtocolRepository, fetched either for the protocol number held by
 * the ModbusAnalysis singleton or for the fixed number "19043360". The class keeps no state, so
 * its methods can be called in any order.
 */
package com.dordatia.operator.mvp.linkit

import com.dordatia.operator.mvp.data.model.Alarm
import com.dordatia.operator.mvp.data.model.AlarmHistory
import com.dordatia.operator.mvp.data.model.BankHistoryAlarmRecord
import com.dordatia.operator.mvp.data.model.BankHistoryRunRecord
import com.dordatia.operator.mvp.data.model.NoScreenHistoryAlarmRecord
import com.dordatia.operator.mvp.data.model.NoScreenHistoryRunRecord
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis

class HistoryDataHandle() {

    // 无屏历史运行记录
    fun getNoScreenHistoryRunRecord(data: String?): List<NoScreenHistoryRunRecord>? {
        // Returns null when data is null or fails the length check, and an empty list when every
        // slot is skipped. Otherwise it returns one record per non-empty 10-byte, 20-character
        // slot.
        return if (data != null) {
            val dataLength = getDataLength(data)

            // The byte count must be a non-zero multiple of 10, and the string must reach 9 + 2 *
            // count characters. With a count of 0x14 (20), that is 49 characters, holding two
            // records at characters 7..27 and 27..47.
            if (dataLength != 0 && dataLength % 10 == 0 && data.length >= 9 + 2 * dataLength) {
                val ret: MutableList<NoScreenHistoryRunRecord> = ArrayList()
                // The count comes from a single byte, so it is at most 255, which allows at most
                // 25 records.
                val count = dataLength / 10
                if (count > 0) {
                    for (i in 0 until count) {
                        val recordCode = data.substring(7 + i * 20, 7 + (i + 1) * 20)

                        val strIsverifyData = recordCode.substring(0..13)
                        // Only a field that parses to 0, such as fourteen zeros, marks an empty
                        // slot. A 14-digit value starting with a non-zero digit overflows Int, so
                        // toIntOrNull returns null and the record is kept.
                        val isverifyData = strIsverifyData.toIntOrNull()
                        if (isverifyData != null && isverifyData == 0) {
                            continue
                        }

                        // The 14 characters are split as a 4-character year followed by month,
                        // day, hour, minute and second at 2 characters each. They are copied as
                        // they are, without checking that they are digits.
                        val strTime: StringBuilder = StringBuilder(strIsverifyData.substring(0..3)).append("-")
                            .append(strIsverifyData.substring(4..5))
                            .append("-").append(strIsverifyData.substring(6..7)).append(" ")
                            .append(strIsverifyData.substring(8..9))
                            .append(":").append(strIsverifyData.substring(10..11))
                            .append(":").append(strIsverifyData.substring(12..13))
                        val time: String = strTime.toString()

                        // Characters 14..17 are not read. The last byte is parsed as hex, and the
                        // status is null if it is not valid hex.
                        val recordStatus = recordCode.substring(18..19).toIntOrNull(16)

                        ret.add(NoScreenHistoryRunRecord(time, recordStatus))
                    }
                }
                ret
            } else null
        } else null
    }


    // 无屏当前报警记录
    fun getNoScreenCurrentAlarmRecord(data: String?): List<NoScreenHistoryAlarmRecord>? {
        // getDataLength returns 0 for a null string, so it can run before the null check below.
        val dataLength = getDataLength(data)

        return if (data != null && dataLength != 0 && dataLength % 10 == 0 && data.length >= 9 + 2 * dataLength) {
            val ret: MutableList<NoScreenHistoryAlarmRecord> = ArrayList()
            val count = dataLength / 10
            if (count > 0) {
                for (i in 0 until count) {
                    val recordCode = data.substring(7 + i * 20, 7 + (i + 1) * 20)

                    val strIsverifyData = recordCode.substring(0..13)
                    val isverifyData = strIsverifyData.toIntOrNull()
                    if (isverifyData != null && isverifyData == 0) {
                        continue
                    }

                    val strTime: StringBuilder = StringBuilder(strIsverifyData.substring(0..3)).append("-")
                        .append(strIsverifyData.substring(4..5))
                        .append("-").append(strIsverifyData.substring(6..7)).append(" ")
                        .append(strIsverifyData.substring(8..9))
                        .append(":").append(strIsverifyData.substring(10..11))
                        .append(":").append(strIsverifyData.substring(12..13))
                    val time: String = strTime.toString()

                    // The type byte is kept as its two raw characters, while the status byte is
                    // parsed to an Int.
                    val type = recordCode.substring(14..15)

                    val recordStatus = recordCode.substring(16..17).toIntOrNull(16)

                    // The two nibbles of the last byte pick the alarm. The high nibble is matched
                    // against an AlarmHistory's alarmType, and the low nibble indexes that entry's
                    // alarm list. A nibble that is not hex becomes -1.
                    val historyIndex = recordCode.substring(18..18).toIntOrNull(16) ?: -1

                    val alarmIndex = recordCode.substring(19..19).toIntOrNull(16) ?: -1
                    var alarm: Alarm? = null
                    // The protocol content is fetched again for every record, using whatever
                    // number the ModbusAnalysis singleton holds at that moment.
                    ProtocolRepository
                        .takeProtocolContent(ModbusAnalysis.getInstance().protocolNumber)
                        ?.alarmHistoryList?.let {
                            val alarmHistory = it.find { alarmHistory ->
                                alarmHistory?.alarmType == historyIndex
                            }

                            // When no AlarmHistory matches, the range is 0..-1 and empty, so alarm
                            // stays null. For example, a low nibble of 3 needs a list of at least
                            // four alarms.
                            if (alarmIndex in 0..(alarmHistory?.alarm?.size?.minus(1) ?: -1)) {
                                alarm = alarmHistory?.alarm?.get(alarmIndex)
                            }
                        }

                    // A record is added even when alarm is null, so there is one entry per
                    // non-empty slot.
                    ret.add(NoScreenHistoryAlarmRecord(time, type, recordStatus, alarm))
                }
            }
            return ret
        } else null

    }


    //  无屏历史报警记录
    fun getNoScreenHistoryAlarmRecord(data: String?): List<NoScreenHistoryAlarmRecord>? {
        val dataLength = getDataLength(data)

        // The length rule and the 20-character slot layout match the current-alarm reader above.
        return if (data != null && dataLength != 0 && dataLength % 10 == 0 && data.length >= 9 + 2 * dataLength) {
            val ret: MutableList<NoScreenHistoryAlarmRecord> = ArrayList()
            val count = dataLength / 10
            if (count > 0) {
                for (i in 0 until count) {
                    val recordCode = data.substring(7 + i * 20, 7 + (i + 1) * 20)

                    val strIsverifyData = recordCode.substring(0..13)
                    val isverifyData = strIsverifyData.toIntOrNull()
                    if (isverifyData != null && isverifyData == 0) {
                        continue
                    }

                    val strTime: StringBuilder = StringBuilder(strIsverifyData.substring(0..3)).append("-")
                        .append(strIsverifyData.substring(4..5))
                        .append("-").append(strIsverifyData.substring(6..7)).append(" ")
                        .append(strIsverifyData.substring(8..9))
                        .append(":").append(strIsverifyData.substring(10..11))
                        .append(":").append(strIsverifyData.substring(12..13))
                    val time: String = strTime.toString()

                    val type = recordCode.substring(14..15)

                    val recordStatus = recordCode.substring(16..17).toIntOrNull(16)

                    // The high nibble selects an AlarmHistory by value, and the low nibble selects
                    // a position in its alarm list. A nibble that is not hex becomes -1 and
                    // usually finds nothing.
                    val historyIndex = recordCode.substring(18..18).toIntOrNull(16) ?: -1

                    val alarmIndex = recordCode.substring(19..19).toIntOrNull(16) ?: -1

                    var alarm: Alarm? = null

                    ProtocolRepository
                        .takeProtocolContent(ModbusAnalysis.getInstance().protocolNumber)
                        ?.alarmHistoryList?.let {
                            val alarmHistory = it.find { alarmHistory ->
                                alarmHistory?.alarmType == historyIndex
                            }

                            // Bounds are checked before get, so an out-of-range or negative index
                            // leaves alarm null instead of throwing.
                            if (alarmIndex in 0..(alarmHistory?.alarm?.size?.minus(1) ?: -1)) {
                                alarm = alarmHistory?.alarm?.get(alarmIndex)
                            }
                        }

                    ret.add(NoScreenHistoryAlarmRecord(time, type, recordStatus, alarm))
                }
            }
            return ret
        } else null
    }

    // 有屏报警记录
    fun getBankHistoryAlarmRecord(data: String?): List<BankHistoryAlarmRecord>? {
        val dataLength = getDataLength(data)
        // Records are 10 bytes, as in the no-screen layouts, but names come from the fixed
        // protocol "19043360" rather than from the ModbusAnalysis number.
        return if (data != null && dataLength != 0 && dataLength % 10 == 0 && data.length >= 9 + 2 * dataLength) {
            val ret: MutableList<BankHistoryAlarmRecord> = ArrayList()
            val count = dataLength / 10
            if (count > 0) {
                for (i in 0 until count) {
                    val recordCode = data.substring(7 + i * 20, 7 + (i + 1) * 20)

                    val strIsverifyData = recordCode.substring(0..13)
                    val isverifyData = strIsverifyData.toIntOrNull()
                    if (isverifyData != null && isverifyData == 0) {
                        continue
                    }

                    val strTime: StringBuilder = StringBuilder(strIsverifyData.substring(0..3)).append("-")
                        .append(strIsverifyData.substring(4..5))
                        .append("-").append(strIsverifyData.substring(6..7)).append(" ")
                        .append(strIsverifyData.substring(8..9))
                        .append(":").append(strIsverifyData.substring(10..11))
                        .append(":").append(strIsverifyData.substring(12..13))
                    val time: String = strTime.toString()

                    val type = recordCode.substring(14..15)

                    // The state stays as two raw characters and must equal a statusLanguageSet
                    // value exactly, including letter case; if nothing matches, status is null.
                    val state = recordCode.substring(16..17)

                    val statusList = ProtocolRepository.takeProtocolContent(
                        "19043360"
                    )?.statusLanguageSet
                    val status = statusList?.find {
                        it?.value == state
                    }

                    // Here the high nibble is a position in the pcs list, not a value matched
                    // against alarmType. For example, a nibble of 2 takes the third entry.
                    val historyType = recordCode.substring(18..18).toIntOrNull(16) ?: -1

                    val alarmType = recordCode.substring(19..19).toIntOrNull(16) ?: -1

                    var alarm: Alarm? = null
                    ProtocolRepository.takeProtocolContent(
                        "19043360"
                    )?.pcs?.let {
                        it?.let { his ->

                            if (historyType in 0..(his.size - 1)) {
                                val historyAlarm = his[historyType]
                                historyAlarm?.let { ha ->
                                    if (alarmType in 0..(ha.alarm?.size?.minus(1) ?: -1)) {
                                        alarm = ha.alarm!![alarmType]
                                    }
                                }
                            }
                        }

                    }

                    ret.add(BankHistoryAlarmRecord(time, type, status, alarm))
                }
            }
            return ret
        } else null
    }

    // 有屏运行记录
    fun getBankHistoryRunRecord(data: String?): List<BankHistoryRunRecord>? {
        val dataLength = getDataLength(data)
        // Records are 16 bytes, or 32 characters each, so a 255-byte count allows at most 15
        // records.
        return if (data != null && dataLength != 0 && dataLength % 16 == 0 && data.length >= 9 + 2 * dataLength) {
            val ret: MutableList<BankHistoryRunRecord> = ArrayList()
            val count = dataLength / 16
            if (count > 0) {
                for (i in 0 until count) {
                    val recordCode = data.substring(7 + i * 32, 7 + (i + 1) * 32)

                    val strIsverifyData = recordCode.substring(0..13)
                    val isverifyData = strIsverifyData.toIntOrNull()
                    if (isverifyData != null && isverifyData == 0) {
                        continue
                    }

                    val strTime: StringBuilder = StringBuilder(strIsverifyData.substring(0..3)).append("-")
                        .append(strIsverifyData.substring(4..5))
                        .append("-").append(strIsverifyData.substring(6..7)).append(" ")
                        .append(strIsverifyData.substring(8..9))
                        .append(":").append(strIsverifyData.substring(10..11))
                        .append(":").append(strIsverifyData.substring(12..13))
                    val time: String = strTime.toString()

                    var binaryStr = StringBuffer("0000000000000000")
                    var binaryNum = recordCode.substring(14..17).toIntOrNull(16)
                    if (binaryNum != null) {
                        val bStr = binaryNum.toString(2)
                        if (bStr.isNullOrEmpty() == false && bStr.length <= 16) {
                            // The word's binary digits are right-aligned in sixteen zeros and the
                            // string is reversed, so index k holds bit k. For example, 0x0801
                            // gives "1000000000010000", with '1' at indexes 0 and 11. A word that
                            // is not hex leaves all zeros.
                            binaryStr = binaryStr.replace(binaryStr.length - bStr.length, binaryStr.length, bStr).reverse()
                        }
                    }

                    var runStatus = StringBuffer()

                    // bits 11..15: the highest set bit selects the run state (none set gives bit 10)
                    ProtocolRepository
                        .getRegisterMap("19043360")[2613]?.bitValue?.let {
                            // For 0x0801, the slice 11..15 is "10000" and lastIndexOf returns 0,
                            // so the bean whose bit is "11" is chosen. The slice is rebuilt for
                            // each bean tested.
                            val bean = it.find { bitBean ->
                                val bit = binaryStr.slice(11..15)
                                (bit.lastIndexOf('1', bit.length - 1) + 11).toString() == bitBean?.bit
                            }
                            // When no bean matches, no name is added, but the two-space separator
                            // below is still appended.
                            bean?.nameOfCurrentLanguage?.let { runStatus.append(it) }
                        }

                    runStatus.append("  ")

                    // The loop runs exactly twice, for bit 10 and then bit 9. For each bit, it
                    // keeps the beans defined for that bit and appends the name of the one whose
                    // value equals that bit's '0' or '1'.
                    var index = 10
                    while(true) {
                        ProtocolRepository
                            .getRegisterMap("19043360")[2613]?.bitValue?.let {
                                val bitBeans = it.filter { bitBean ->
                                    bitBean?.bit == index.toString()
                                }

                                val bean = bitBeans.find { bitBean ->
                                    bitBean?.value == binaryStr[index].toString()
                                }
                                bean?.nameOfCurrentLanguage?.let { runStatus.append(it) }
                            }

                        runStatus.append("  ")

                        index -= 1

                        if (9 > index) {
                            break
                        }
                    }

                    // The remaining fields stay as raw hex: one byte each for temperature,
                    // humidity and evolve, and two bytes for pack. Characters 28..31 are not read.
                    val temperature = recordCode.substring(18..19)
                    val humidity = recordCode.substring(20..21)
                    val evolve = recordCode.substring(22..23)

                    var pack = recordCode.substring(24..27)

                    // trim removes only the outer separators, so separators left by missed lookups
                    // stay inside the text.
                    ret.add(BankHistoryRunRecord(time, runStatus.trim().toString(), temperature, humidity, evolve, pack))
                }
            }
            return ret
        } else null
    }


    // 有屏当前报警记录
    // protocolData 报警列表协议， address 报警列表协议起始地址
    fun getBankAlarmRecord(address: Int, data: String?, protocolData: List<AlarmHistory>?): List<Alarm?>? {
        // Returns one flat list of alarms from all words in order, without marking which word each
        // came from. It returns null when data is null or the length check fails.
        return if (data != null) {
            val dataLength = getDataLength(data)
            // Each register word is 2 bytes, so the count must be even. A count of 0x04 means two
            // words and requires at least 17 characters.
            if (dataLength != 0 && dataLength % 2 == 0 && data.length >= 9 + 2 * dataLength) {
                val ret: MutableList<Alarm?> = ArrayList()
                val count = dataLength / 2
                if (count > 0) {
                    for (i in 0 until count) {
                        // Word i occupies four characters starting at 7 + 4i.
                        val recordCode = data.substring(7 + i * 4, 7 + (i + 1) * 4)

                        val strIsverifyData = recordCode.substring(0..3)
                        // A word skipped here still advances i, so address + i stays aligned with
                        // the register for later words. A word containing hex letters parses to
                        // null and is kept.
                        val isverifyData = strIsverifyData.toIntOrNull()
                        if (isverifyData != null && isverifyData == 0) {
                            continue
                        }

                        var binaryStr = StringBuffer("0000000000000000")
                        var binaryNum = recordCode.toIntOrNull(16)
                        if (binaryNum != null) {
                            val bStr = binaryNum.toString(2)
                            if (bStr.isNullOrEmpty() == false && bStr.length <= 16) {
                                // The bit order is the same as in the run record, so 0x0005 sets
                                // indexes 0 and 2 and adds alarmList[0] and alarmList[2].
                                binaryStr = binaryStr.replace(binaryStr.length - bStr.length, binaryStr.length, bStr).reverse()
                            }
                        }

                        // Word i is the register at address + i, with its own alarm list.
                        val alarmList: List<Alarm?>? = protocolData?.find { bean ->
                            bean?.address != null && bean.address == address + i
                        }?.alarm

                        // Every set bit adds alarmList[j], with j counted up from bit 0. A set bit
                        // beyond the end of alarmList adds null. When no list matched, each
                        // set bit adds null.
                        var j = 0
                        for (ch in binaryStr) {
                            if (ch == '1') {
                                ret.add(alarmList?.getOrNull(j))
                            }

                            // j counts every position, set or not, so it always equals the bit
                            // number.
                            j+=1
                        }
                    }
                }
                ret
            } else null
        } else null
    }

    /**
     * Reads the byte count as the hex pair at characters 5..6; for example, "14" gives 20. It
     * returns 0 for null, empty or strings of six characters or fewer, and for a pair that is not
     * hex. Every caller treats 0 as invalid.
     */
    private fun getDataLength(data: String?): Int {
        if (data.isNullOrEmpty() || data.length <= 6) {
            return 0
        }
        var dataLength = data.substring(5..6).toIntOrNull(16)
        if (dataLength == null) {
            dataLength = 0
        }
        return dataLength
    }
}
