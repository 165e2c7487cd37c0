/*
 * Describes a PV-link DC table in which table1 is 2x2 and table2 gets its size from table2Size
 * instead of an initTable2 override. Here that size is 6 * 9 = 54 cells, and the address list
 * holds 58 entries, matching 4 + 54. Each of the nine MPPT blocks is six entries: the MPPT label,
 * two PV labels, then the MPPT's address followed by the two PV addresses.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc

import android.os.Bundle
import com.dordatia.operator.R

class Dc100PvLinkFragment : PvLinkTableFragment() {



    /**
     * Six entries per MPPT block times nine blocks. The protected setter lets only subclasses
     * reassign it.
     */
    override var table2Size = 6*9
        protected set

    companion object {
        @JvmStatic
        fun newInstance() = Dc100PvLinkFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }

    override fun initTable1() {
        table1?.initByLineAndRow(2, 2)
    }

    /**
     * The MPPT addresses are the first of each pair used in Dc100Fragment (33282, 33284, ...,
     * 33340). The PV addresses run consecutively from 33348 to 33365, two per block, so PV1 and
     * PV2 map to 33348 and 33349.
     */
    override fun getRegisterAddressList() = arrayOf(
            getRegisterName(33280, getString(R.string.lcd_pv_link_type)),  // 0
            33280, // 1
            getRegisterName(33281, getString(R.string.lcd_pdc)) + getRegisterUtil("(%s)", 33281), // 2
            33281, // 3
            "MPPT1", // 4
            "PV1", // 5
            "PV2", // 6
            33282, // 7
            33348, // 8
            33349, // 9
            "MPPT2", // 10
            "PV3", // 11
            "PV4", // 12
            33284, // 13
            33350, // 14
            33351, // 15
            "MPPT3", // 16
            "PV5", // 17
            "PV6", // 18
            33286, // 19
            33352, // 20
            33353, // 21
            "MPPT4", // 22
            "PV7", // 23
            "PV8", // 24
            33330, // 25
            33354, // 26
            33355, // 27
            "MPPT5", // 28
            "PV9", // 29
            "PV10", // 30
            33332, // 31
            33356, // 32
            33357, // 33
            "MPPT6", // 34
            "PV11", // 35
            "PV12", // 36
            33334, // 37
            33358, // 38
            33359, // 39
            "MPPT7", // 40
            "PV13", // 41
            "PV14", // 42
            33336, // 43
            33360, // 44
            33361, // 45
            "MPPT8", // 46
            "PV15", // 47
            "PV16", // 48
            33338, // 49
            33362, // 50
            33363, // 51
            "MPPT9", // 52
            "PV17", // 53
            "PV18", // 54
            33340, // 55
            33364, // 56
            33365  // 57
    )
}
