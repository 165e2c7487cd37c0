/*
 * Shows the seven consecutive registers 0x0A19 to 0x0A1F in one table. Each register fills a row
 * as a NameAndUtil cell followed by the register itself. The second table is hidden, because the
 * array holds nothing for it.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.ac

import android.os.Bundle
import android.view.View
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil
import kotlin.jvm.JvmStatic

class AcEsFragment : TableFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = AcEsFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

    override fun getRegisterAddressList(): Array<Any>  {
        // Fourteen entries make seven pairs, which matches initTable1's seven rows of two.
        return arrayOf(
            NameAndUtil("%s(%s)",0x0A19), 0x0A19,
            NameAndUtil("%s(%s)",0x0A1A), 0x0A1A,
            NameAndUtil("%s(%s)",0x0A1B), 0x0A1B,
            NameAndUtil("%s(%s)",0x0A1C), 0x0A1C,
            NameAndUtil("%s(%s)",0x0A1D), 0x0A1D,
            NameAndUtil("%s(%s)",0x0A1E), 0x0A1E,
            NameAndUtil("%s(%s)",0x0A1F), 0x0A1F,
        )
    }

    override fun initTable1() {
        table1?.initByLineAndRow(7, 2)
    }

    override fun initTable2() {
        // GONE rather than INVISIBLE, so the empty second table takes up no layout space.
        table2?.visibility = View.GONE
    }
}
