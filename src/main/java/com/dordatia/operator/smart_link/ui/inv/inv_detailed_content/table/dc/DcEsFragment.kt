/*
 * Shows DC data in a single 3x2 table while table2 is hidden. The six-entry list pairs a
 * name-plus-unit label with each of the addresses 2594, 2595 and 2597.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.dc

import android.os.Bundle
import android.view.View
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment

@Suppress("DEPRECATION")
class DcEsFragment : TableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = DcEsFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

    override fun initTable1() {
        table1?.initByLineAndRow(3, 2)
    }

    override fun initTable2() {
        // GONE also frees table2's layout space, unlike INVISIBLE. If table2 is null, the call is
        // skipped.
        table2?.visibility = View.GONE
    }

    /**
     * Labels call getRegisterName with only the address, without the string resource the other
     * fragments pass. Address 2596 is not listed.
     */
    override fun getRegisterAddressList() = arrayOf(
            getRegisterName(2594) + getRegisterUtil("(%s)", 2594),  // 0
            2594, // 1
            getRegisterName(2595) + getRegisterUtil("(%s)", 2595), // 2
            2595, // 3
            getRegisterName(2597) + getRegisterUtil("(%s)", 2597), // 4
            2597 // 5
    )

}
