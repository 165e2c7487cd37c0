/*
 * Sets up a two-column table of register readings with the second table hidden. It uses four or
 * five rows, depending on whether the current protocol's register map has an entry for address
 * 33537. getRegisterAddressList feeds the table as label/address pairs, one pair per row, so it
 * returns eight or ten entries. Both methods test the same condition on
 * ProtocolManager.currentProtocolRegisterMap, and the row count and the pair count only match
 * while both tests give the same answer.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.other

import android.os.Bundle
import android.view.View
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.CommunicationParam
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil

class Other125Fragment : TableFragment() {
    override fun initTable1() {
        val protocolRegisterMap = ProtocolManager.currentProtocolRegisterMap
        // A null map counts as having no 33537 entry, so the four-row layout is used.
        if (protocolRegisterMap?.get(33537) != null) table1?.initByLineAndRow(5, 2) else table1?.initByLineAndRow(4, 2)
    }

    override fun initTable2() {
        // Only the top grid is used here.
        table2?.visibility = View.GONE
    }


    override fun getRegisterAddressList(): Array<Any?> {
        val protocolRegisterMap = ProtocolManager.currentProtocolRegisterMap
        var registerAddressList: Array<Any?>
        // Even slots hold a row's label and odd slots hold what that row reads. In the first row
        // the label is a plain string and the value slot holds a CommunicationParam built from
        // 11014 and 11015, not a single address.
        if (protocolRegisterMap?.get(33537) != null) {
            registerAddressList = arrayOfNulls(10)
            registerAddressList[0] = getString(R.string.lcd_communication_par)
            registerAddressList[1] = CommunicationParam(11014, 11015)
            registerAddressList[2] = NameAndUtil("%s(%s)", 33538, getString(R.string.lcd_inv_model_temp) + "(°C)")
            registerAddressList[3] = 33538
            registerAddressList[4] = NameAndUtil("%s(%s)", 33539, getString(R.string.lcd_Inner_temp) + "(°C)")
            registerAddressList[5] = 33539
            // Unlike the two rows above, this label passes only the format and address, with no
            // explicit text.
            registerAddressList[6] = NameAndUtil("%s(%s)", 33553)
            registerAddressList[7] = 33553
            // The extra fifth row takes its label from getRegisterName, using the same address it
            // reads.
            registerAddressList[8] = getRegisterName(33537)
            registerAddressList[9] = 33537
        } else {
            registerAddressList = arrayOfNulls(8)
            registerAddressList[0] = getString(R.string.lcd_communication_par)
            registerAddressList[1] = CommunicationParam(11014, 11015)
            registerAddressList[2] = NameAndUtil("%s(%s)", 33538, getString(R.string.lcd_inv_model_temp) + "(°C)")
            registerAddressList[3] = 33538
            registerAddressList[4] = NameAndUtil("%s(%s)", 33539, getString(R.string.lcd_Inner_temp) + "(°C)")
            registerAddressList[5] = 33539
            registerAddressList[6] = NameAndUtil("%s(%s)", 33553)
            registerAddressList[7] = 33553
        }
        return registerAddressList
    }

    companion object {
        @JvmStatic
        fun newInstance(): Other125Fragment {
            val fragment = Other125Fragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
