/*
 * Configures a three-row, two-column table with the second table hidden. It shows the
 * communication parameter row and the 33538 and 33539 registers. The six-entry array alternates
 * row label and register, keeping two entries for each of the three rows set in initTable1.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.other

import android.os.Bundle
import android.view.View
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.CommunicationParam
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil

class Other25CnFragment : TableFragment(){
    override fun initTable1() {
        table1?.initByLineAndRow(3,2)
    }
    override fun initTable2() {
        table2?.visibility = View.GONE
    }

    override fun getRegisterAddressList(): Array<Any?> {
        // All six null slots from arrayOfNulls are overwritten below, in label/address order.
        val registerAddressList = arrayOfNulls<Any>(6)
        registerAddressList[0] = getString(R.string.lcd_communication_par)
        // The first row's value slot holds a CommunicationParam built from 11014 and 11015, not a
        // single address.
        registerAddressList[1] = CommunicationParam(11014, 11015)
        registerAddressList[2] = NameAndUtil("%s(%s)", 33538, getString(R.string.lcd_inv_model_temp) + "(°C)")
        registerAddressList[3] = 33538
        registerAddressList[4] = NameAndUtil("%s(%s)", 33539, getString(R.string.lcd_Inner_temp) + "(°C)")
        registerAddressList[5] = 33539
        return registerAddressList
    }

    companion object {
        @JvmStatic
        fun newInstance(): Other25CnFragment {
            // Attaches an empty Bundle as arguments, so the result matches a plain constructor
            // call.
            val fragment = Other25CnFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
