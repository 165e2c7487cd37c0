/*
 * Fills an eight-row, two-column table from eight registers between 2592 and 2622, with the second
 * table hidden and no communication parameter row. The returned array gives each row its label
 * followed by its address, which makes sixteen entries for the 8 by 2 grid.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.other

import android.os.Bundle
import android.view.View
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil

class OtherEsFragment : TableFragment() {
    override fun initTable1() {
        table1?.initByLineAndRow(8,2)
    }
    override fun initTable2() {
        table2?.visibility = View.GONE
    }

    override fun getRegisterAddressList(): Array<Any?> {
        // Seven rows build their label with NameAndUtil from only a format and the address. The
        // last row, 2601, uses getRegisterName instead.
        return arrayOf(
            NameAndUtil("%s(%s)", 2592),
            2592,
            NameAndUtil("%s(%s)", 2593),
            2593,
            NameAndUtil("%s(%s)", 2622),
            2622,
            NameAndUtil("%s(%s)", 2596),
            2596,
            NameAndUtil("%s(%s)", 2598),
            2598,
            NameAndUtil("%s(%s)", 2599),
            2599,
            NameAndUtil("%s(%s)", 2600),
            2600,
            getRegisterName(2601),
            2601,
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(): OtherEsFragment {
            val fragment = OtherEsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
