/*
 * Shows a seven-row version table for one device variant and leaves out the parent's two capacity
 * rows. The parent observes version data and passes the register map to show. Here show builds a
 * flat list of labels and values for table1. getRegisterAddressList names the registers to read,
 * without 70 and 71.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import android.view.View
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import java.util.LinkedList
import kotlin.jvm.JvmStatic

class Version25Fragment : VersionFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): Version25Fragment {
            val fragment = Version25Fragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun initTable1() {
        // Seven rows of two columns give one row for each label and value pair that show adds,
        // from grid code to CPLD Ver.
        table1?.initByLineAndRow(7, 2)
    }

    override fun initTable2() {
        table2?.visibility = View.GONE
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {
        val tList = LinkedList<String>()
        tList.add(getString(R.string.common_gridcode))
        tList.add(getValue(registerMap,10508))
        val lcdVerBean = registerMap[11021]
        tList.add("LCD Ver")
        // Elvis binds before >=, so a missing bean or value gives -1 and takes the empty branch; a
        // value "0123" becomes "01.23".
        var lcdVer = if (lcdVerBean?.originalValue?.length ?: -1 >= 4) {
            "${lcdVerBean?.originalValue?.substring(IntRange(0, 1))}." +
                    "${lcdVerBean?.originalValue?.substring(IntRange(2, 3))}"
        } else {
            ""
        }
        val lcdBootBean = registerMap[11019]
        if (lcdBootBean != null) {
            lcdVer += "     0x${lcdBootBean?.originalValue ?: ""}"
        }
        tList.add(lcdVer.ifBlank { getString(R.string.grid_feed_none) })
        tList.add("LCD Boot")
        tList.add(getVerString(registerMap[11020]))
        tList.add("DSP Ver")
        val dspVerBean = registerMap[10514]
        // Only characters 2..3 are kept here, so 10514 "0005" and 10497 "0102" give "05.01.02",
        // plus the 10498 hex suffix when that register exists.
        var dspVer = if (dspVerBean?.originalValue?.length ?: -1 >= 4) {
            "${dspVerBean?.originalValue?.substring(IntRange(2, 3))}."
        }else {
            ""
        }
        val dspBootBean = registerMap[10497]
        if ((dspBootBean != null) && (dspBootBean?.originalValue?.length ?: -1 >= 4)) {
            dspVer += "${dspBootBean?.originalValue?.substring(IntRange(0, 1))}." +
                    "${dspBootBean?.originalValue?.substring(IntRange(2, 3))}"
        }
        val dspBootValueBean = registerMap[10498]
        if (dspBootValueBean != null) {
            dspVer += "     0x${dspBootValueBean?.originalValue ?: ""}"
        }
        tList.add(dspVer.ifBlank { getString(R.string.grid_feed_none) })
        tList.add("DSP Boot")
        tList.add(getVerString(registerMap[10499]))
        tList.add("MiniMCU Ver")
        tList.add(getVerString(registerMap[10512]))
        tList.add("CPLD Ver")
        tList.add(getVerString(registerMap[10501]))
        table1?.setLayoutShowInfo(tList)
    }

    override fun getRegisterAddressList(): IntArray {
        // Leaves out 70 and 71, which this variant does not display.
        return intArrayOf(11021,11019,11020,10497,10498,10499,10512,10501)
    }
}
