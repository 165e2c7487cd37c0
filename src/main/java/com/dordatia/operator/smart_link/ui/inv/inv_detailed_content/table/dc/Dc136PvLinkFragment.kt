/*
 * Builds the twelve-MPPT PV-link table, where table1 is 2x2 and table2Size fixes table2 at 6 * 12
 * = 72 cells, with no initTable2 override. The 76-entry list matches 4 + 72 and repeats
 * Dc100PvLinkFragment's layout, extended by MPPT10 to MPPT12. Each block is six entries: the MPPT
 * label, two PV labels, the MPPT address, then the two PV addresses.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc

import android.os.Bundle
import com.dordatia.operator.R

class Dc136PvLinkFragment : PvLinkTableFragment() {



    /**
     * Six entries per MPPT block times twelve blocks. The protected setter lets only subclasses
     * reassign it.
     */
    override var table2Size = 6 * 12
        protected set
    companion object {
        @JvmStatic
        fun newInstance() = Dc136PvLinkFragment().apply {
            // Attaches an empty Bundle; no arguments are passed.
            arguments = Bundle().apply {
            }
        }
    }

    /**
     * Same 2x2 layout as the other link fragments: the link type and PDC rows, each a name cell
     * followed by its address.
     */
    override fun initTable1() {
        table1?.initByLineAndRow(2, 2)
    }

    /**
     * Blocks 1 to 9 match Dc100PvLinkFragment exactly. MPPT10 to MPPT12 add MPPT addresses 33342,
     * 33344 and 33346 with PV pairs 33366 to 33371. This keeps the PV addresses consecutive from
     * 33348 for PV1 up to 33371 for PV24.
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
            33365, // 57
            "MPPT10", // 58
            "PV19", // 59
            "PV20", // 60
            33342, // 61
            33366, // 62
            33367, // 63
            "MPPT11", // 64
            "PV21", // 65
            "PV22", // 66
            33344, // 67
            33368, // 68
            33369, // 69
            "MPPT12", // 70
            "PV23", // 71
            "PV24", // 72
            33346, // 73
            33370, // 74
            33371  // 75
    )
}
