package com.dordatia.operator.smart_link.ui.inv

import com.dordatia.operator.R
import java.util.Calendar
import java.util.Date

/*
 * Writes of the Solar-4 screen. Every word goes as its own no-Modbus frame,
 * c_red = <word id, two hex digits><value, four hex digits byte-swapped>, after the unlock with
 * the inverter's password (Solar4InvActivity.write).
 */

/** Swaps the two bytes of a four-digit hex word: "07e2" becomes "e207". */
fun String.switchHL() = substring(2..3) + substring(0..1)

/** The unlock menu: the typed password is checked by the inverter. */
suspend fun Solar4InvActivity.unlockInverter(password: String) {
    if (password.toIntOrNull() == null) {
        passwordDialog?.closeDialog()
        showTipsByDialog(this, getString(R.string.lcd_password_incorrent))
        return
    }
    unlockWithPassword(password)
}

/** Option rows: index value of enumArray (string resources or texts) to word register. */
suspend fun Solar4InvActivity.applyEnum(value: Int, position: Int, register: Int, enumArray: Array<*>) {
    writeEnumValue(value, position, register, enumArray.map { it ?: "" }.toTypedArray<Any>())
}

/**
 * Clock row: seconds, minutes, hours, day, month and year-2000 to words 0x19..0x1e, the words the
 * clock is read from.
 */
suspend fun Solar4InvActivity.applyRtcTime(date: Date, position: Int) {
    val c = Calendar.getInstance().apply { time = date }
    val words = listOf(
        0x19 to c.get(Calendar.SECOND),
        0x1a to c.get(Calendar.MINUTE),
        0x1b to c.get(Calendar.HOUR_OF_DAY),
        0x1c to c.get(Calendar.DAY_OF_MONTH),
        0x1d to c.get(Calendar.MONTH) + 1,
        0x1e to c.get(Calendar.YEAR) - 2000,
    )
    val text = String.format(
        "%04d-%02d-%02d %02d:%02d:%02d",
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)
    )
    writeWords(words, position, text)
}

/** A period given by one word: hour in the high byte, minute in the low byte. */
suspend fun Solar4InvActivity.applyTime(date: Date, position: Int, register: Int) {
    val (h, m) = hourAndMinute(date)
    writeWords(listOf(register to (h shl 8 or m)), position, timeText(h, m))
}

/** A period given by two words: the hour to register, the minute to register2. */
suspend fun Solar4InvActivity.applyTime2(date: Date, position: Int, register: Int, register2: Int) {
    val (h, m) = hourAndMinute(date)
    writeWords(listOf(register to h, register2 to m), position, timeText(h, m))
}

private fun hourAndMinute(date: Date): Pair<Int, Int> {
    val c = Calendar.getInstance().apply { time = date }
    return c.get(Calendar.HOUR_OF_DAY) to c.get(Calendar.MINUTE)
}

private fun timeText(h: Int, m: Int) = "${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}"

/**
 * Writes the words in order and stops at the first failure. On success the row shows text.
 */
private suspend fun Solar4InvActivity.writeWords(words: List<Pair<Int, Int>>, position: Int, text: String) {
    val result = runCatching {
        words.all { (id, value) ->
            val word = (value and 0xffff).toString(16).padStart(4, '0')
            write(
                "{\"reqShd\":{\"dev_type\":530,\"c_hdr\":\"1005\",\"c_type\":0,\"c_rsl\":7, \"c_rel\":3,\"c_red\":\"${
                    id.toString(16).padStart(2, '0')
                }${word.switchHL()}\"}}"
            )
        }
    }
    val error = result.exceptionOrNull()
    when {
        result.getOrNull() == true -> {
            adapter.getItem(position).valueStr = text
            adapter.notifyItemChanged(position)
            showTipsByDialog(this, getString(R.string.common_write_success))
        }
        error is Solar4InvActivity.UnlockFailException ->
            showTipsByDialog(this, getString(R.string.s4a_reset_try_again))
        else -> showTipsByDialog(this, getString(R.string.http_fail_text))
    }
}
