/*
 * Displays the grid code, two capacity values and firmware versions read from device registers in
 * a nine-row, two-column table. When the view model's version data emits, the current protocol
 * number picks a register map from the repository. show turns that map into a list that alternates
 * labels and values for table1. getRegisterAddressList and getLinKitCommandList tell the base
 * fragment what to read. Subclasses override show, the table size and the address list while
 * reusing getVerString.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import android.view.View
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import java.util.LinkedList
import kotlin.jvm.JvmStatic

open class VersionFragment : TableFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): VersionFragment {
            val fragment = VersionFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each emission reads the protocol number again, so the map follows the protocol in effect
        // when the data arrives; the emitted value itself is not used.
        noScreenViewModel?.versionLiveData?.observe(viewLifecycleOwner) {
            val protocolModel = ModbusAnalysis.getInstance().protocolNumber
            show(ProtocolRepository.getRegisterMap(protocolModel))
        }
    }

    override fun initTable1() {
        table1?.initByLineAndRow(9, 2)
    }

    override fun initTable2() {
        table2?.visibility = View.GONE
    }

    override fun show(registerMap: Map<Int, RegisterBean>) {
        val tList = LinkedList<String>()
        tList.add(getString(R.string.common_gridcode))
        tList.add(getValue(registerMap,10508))
        // Labels for 70 and 71 come from the register's own name when it has one, and from string
        // resources otherwise.
        tList.add(registerMap[70]?.name ?: getString(R.string.lcd_active_capacity))
        tList.add(getValue(registerMap, 70))
        tList.add(registerMap[71]?.name ?: getString(R.string.lcd_apparent_capacity))
        tList.add(getValue(registerMap, 71))
        val lcdVerBean = registerMap[11021]
        tList.add("LCD Ver")
        var lcdVer = if (lcdVerBean?.originalValue?.length ?: -1 >= 4) {
            "${lcdVerBean?.originalValue?.substring(IntRange(0, 1))}." +
                    "${lcdVerBean?.originalValue?.substring(IntRange(2, 3))}"
        } else {
            ""
        }
        val lcdBootBean = registerMap[11019]
        if (lcdBootBean != null) {
            // The boot value is added whenever 11019 exists, even if the version part is empty, so
            // the result can be "01.23     0x5A" or "     0x5A". A null value leaves only "0x".
            lcdVer += "     0x${lcdBootBean?.originalValue ?: ""}"
        }
        // The none text appears only when there is no usable version and no 11019 register.
        tList.add(lcdVer.ifBlank { getString(R.string.grid_feed_none) })
        tList.add("LCD Boot")
        tList.add(getVerString(registerMap[11020]))
        tList.add("DSP Ver")
        val dspVerBean = registerMap[10514]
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

    // Formats the first four characters of the register value as "AB.CD"
    protected fun getVerString(register: RegisterBean?): String {
        // A missing register, or a value shorter than four characters, gives the none text. Longer
        // values keep only the first four characters, so "012345" shows "01.23".
        return if (register?.originalValue?.length ?: -1 >= 4) {
            "${register?.originalValue?.substring(IntRange(0, 1))}." +
                    "${register?.originalValue?.substring(IntRange(2, 3))}"
        } else{
            getString(R.string.grid_feed_none)
        }
    }

    override fun getRegisterAddressList(): IntArray {
        return intArrayOf(70,71,11021,11019,11020,10497,10498,10499,10512,10501)
    }

    override fun getLinKitCommandList(): List<LinkitCommand> {
        // Starts from the parent's commands, or from a new list if there are none, and adds two
        // requests.
        val list = super.getLinKitCommandList() as MutableList<LinkitCommand>?
        (list ?: mutableListOf()).run {
            add(LinkitCommand(ModbusProtocol.getGridCode()))
            // Reads one holding register at 10514, the DSP version source that show uses; the
            // address goes through int2CharacterList with width 2.
            add(LinkitCommand(ModbusProtocol.getHoldingModbusCommand(
                    InverterUpgrade.int2CharacterList(10514,2),1)))
            return this
        }
    }
}
