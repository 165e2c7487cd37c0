/*
 * Version table of the storage PCS: six registers, each shown with its name, in one two-column
 * table with the second table hidden.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version

import android.os.Bundle
import android.view.View
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment

/**
 * 储能 PCS 版本页：寄存器 4、2564、2563、2562、2561、2621（名称来自协议）
 */
class VersionEsFragment : TableFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = VersionEsFragment().apply { arguments = Bundle() }

        private val ADDRESSES = intArrayOf(4, 2564, 2563, 2562, 2561, 2621)
    }

    override fun initTable1() {
        // Six addresses give six rows of label and value.
        table1?.initByLineAndRow(ADDRESSES.size, 2)
    }

    override fun initTable2() {
        table2?.visibility = View.GONE
    }

    /**
     * Each address becomes its name from getRegisterName, with the address text as the second
     * argument, followed by the address itself.
     */
    override fun getRegisterAddressList(): Array<Any> =
        ADDRESSES.flatMap { listOf(getRegisterName(it, it.toString()), it) }.toTypedArray()
}
