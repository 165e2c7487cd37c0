/*
 * Fills the version table with grid code, capacities and firmware versions read from registers,
 * shown as label and value pairs. Whether the info field V0X2B1B starts with one of four prefixes
 * decides whether two extra rows for registers 11047 and 11048 are shown and read. That same test
 * appears in initTable1, show and getRegisterAddressList, so all three must change together.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import java.util.LinkedList

class Version136And250Fragment : VersionFragment() {

    override fun initTable1() {
        // Uses nine label-value rows, or eleven when the prefix matches, one row for each pair
        // that show adds.
        table1?.initByLineAndRow(if (ModbusAnalysis.getInstance().modbusOperatorInfoBean.maps["V0X2B1B"]?.let { it.startsWith("0001") ||
                        it.startsWith("0101") ||
                        it.startsWith("0010") ||
                        it.startsWith("0110")} == true) 11 else 9, 2)
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {
        val list = LinkedList<String>().apply {
            add(getString(R.string.common_gridcode))
            add(getValue(registerMap, 10508))
            add(getString(R.string.lcd_active_capacity))
            add(getValue(registerMap, 70))
            add(getString(R.string.lcd_apparent_capacity))
            add(getValue(registerMap, 71))
            registerMap[11021].let {
                add("LCD Ver")
                // An original value of at least four characters becomes "AB.CD", e.g. "0102" gives
                // "01.02". A missing register counts as length -1 and gives an empty string.
                var lcdVerValue = if (it?.originalValue?.length ?: -1 >= 4) "${it?.originalValue?.substring(0..1)}.${it?.originalValue?.substring(2..3)}" else ""
                // Register 11019 is appended even when the version part is empty, so the
                // placeholder appears only when both registers are missing.
                registerMap[11019]?.let {
                    lcdVerValue += "     0x${it.originalValue ?: ""}"
                }
                add(if (lcdVerValue.isBlank()) getString(R.string.grid_feed_none) else lcdVerValue)
            }

            add("LCD Boot")
            // A missing 11018 still leaves a bare "0x" after the boot version.
            add("${getVerString(registerMap[11020])}     0x${registerMap[11018]?.originalValue ?: ""}")
            registerMap[10514].let {
                // DSP Ver joins the last two characters of 10514 with 10497 written as "AB.CD";
                // e.g. "0003" and "0102" give "03.01.02".
                var dspVerValue = if (it?.originalValue?.length ?: -1 >= 4) "${it?.originalValue?.substring(2..3)}." else ""
                registerMap[10497].let {
                    if (it?.originalValue?.length ?: -1 >= 4) {
                        dspVerValue = "$dspVerValue${it?.originalValue?.substring(0..1)}.${it?.originalValue?.substring(2..3)}"
                    }
                }
                // Like the LCD row, this appends the 10498 value after a "0x" prefix whenever that
                // register is present.
                registerMap[10498]?.let {
                    dspVerValue += "     0x${it.originalValue ?: ""}"
                }
                add("DSP Ver")
                add(if (dspVerValue.isBlank()) getString(R.string.grid_feed_none) else dspVerValue)

            }


            add("DSP Boot")
            add("${getVerString(registerMap[10499])}     0x${registerMap[10500]?.originalValue ?: ""}")
            add("MiniMCU Ver")
            add(getVerString(registerMap[10512]))
            add("CPLD Ver")
            add(getVerString(registerMap[10501]))

            // The two extra rows take each register's own name as their label, and a register
            // missing from the map adds no row.
            if ((ModbusAnalysis.getInstance().modbusOperatorInfoBean.maps["V0X2B1B"]?.let { it.startsWith("0001") ||
                            it.startsWith("0101") ||
                            it.startsWith("0010") ||
                            it.startsWith("0110")} == true)){
                registerMap[11047]?.let {
                    add(it.name)
                    add(getVerString(it))
                }
                registerMap[11048]?.let {
                    add(it.name)
                    add(getVerString(it))
                }
            }
        }

        table1?.setLayoutShowInfo(list)
    }

    override fun getRegisterAddressList(): IntArray {
            // Order matters: the two optional registers must stay last so that the truncation
            // below can drop them.
            val addresses = intArrayOf(70, 71, 11021,  11019, 11020, 11018, 10497, 10498, 10499, 10500, 10512, 10501, 11047, 11048)
        // A size of 14 keeps every address; a size of 12 cuts off 11047 and 11048.
        val size = if (ModbusAnalysis.getInstance().modbusOperatorInfoBean.maps["V0X2B1B"]?.let { it.startsWith("0001") ||
                        it.startsWith("0101") ||
                        it.startsWith("0010") ||
                        it.startsWith("0110")} == true) 14 else 12
        val result = IntArray(size)
        for (i in 0..size - 1) {
            result[i] = addresses[i]
        }
        return  result
    }

    companion object {

        /**
         * Creates the fragment with an empty arguments bundle.
         */
        @JvmStatic
        fun newInstance(): Version136And250Fragment {
            return Version136And250Fragment().apply {
                arguments = Bundle().apply {

                }
            }
        }
    }
}
