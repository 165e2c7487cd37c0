/*
 * Configures a four-row, two-column table with the second table hidden. It lists the communication
 * parameter row and three temperature registers. getRegisterAddressList returns eight entries as
 * label/address pairs, which matches the 4 by 2 grid set in initTable1.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.other

import android.os.Bundle
import android.view.View
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.CommunicationParam
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil

class Other136Fragment : TableFragment() {
    override fun initTable1() {
        table1?.initByLineAndRow(4, 2)
    }

    override fun initTable2() {
        table2?.visibility = View.GONE
    }


    override fun getRegisterAddressList(): Array<Any?> {
        val registerAddressList: Array<Any?>
        // There are eight slots for four rows, so changing the row count in initTable1 needs a
        // matching change here.
        registerAddressList = arrayOfNulls(8)
        registerAddressList[0] = getString(R.string.lcd_communication_par)
        // The value slot of this row holds a CommunicationParam built from 11014 and 11015, not a
        // single address.
        registerAddressList[1] = CommunicationParam(11014, 11015)
        registerAddressList[2] = NameAndUtil("%s(%s)", 33538, getString(R.string.lcd_inv_model_temp) + "(°C)")
        registerAddressList[3] = 33538
        // Each temperature label adds °C in parentheses to its localized string.
        registerAddressList[4] = NameAndUtil("%s(%s)", 33555, getString(R.string.lcd_boost_temp) + "(°C)")
        registerAddressList[5] = 33555
        registerAddressList[6] = NameAndUtil("%s(%s)", 33539, getString(R.string.lcd_Inner_temp) + "(°C)")
        registerAddressList[7] = 33539
        return registerAddressList
    }

    companion object {
        @JvmStatic
        fun newInstance(): Other136Fragment {
            val fragment = Other136Fragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
