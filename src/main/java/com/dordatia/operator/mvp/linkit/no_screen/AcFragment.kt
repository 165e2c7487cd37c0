/*
 * Shows AC grid readings in two fixed-size tables, rebuilt by show each time the view model's AC
 * live data emits. Table 1 holds voltage, current, frequency, voltage harmonics and current
 * harmonics per phase. Table 2 holds active power plus either power factor or reactive power.
 * neutralLine is the open hook that fills the header and voltage rows, so a subclass can change
 * the voltage source while the rest of the layout stays. The command list adds two harmonic
 * requests after the base class's commands.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import android.view.View

import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol

import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [AcFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
open class AcFragment : TableFragment(), LinKitDataHandle by LinKitDataHandleDelegate() {


    /**
     * Reused buffer for table 1's 24 cells (6 rows by 4 columns); show clears and refills it on
     * each call.
     */
    private val strs = ArrayList<String>(24)
    /**
     * Reused buffer for table 2's 4 cells (2 by 2), a label then a value for each row.
     */
    private val table2Data = ArrayList<String>(4)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The emitted value is not used: each emission only triggers a reload of the register map
        // for the current protocol number. Observing with viewLifecycleOwner stops updates once
        // the view is destroyed.
        noScreenViewModel?.acLiveData?.observe(viewLifecycleOwner) {
            show(ProtocolRepository.getRegisterMap(ModbusAnalysis.getInstance().protocolNumber))
        }
    }

    /**
     * Registers read by show for line voltage, current, frequency and the table 2 rows.
     */
    override fun getRegisterAddressList(): IntArray {
        return intArrayOf(
            0x8000,
            0x8001,
            0x8002,
            0x8100,
            0x8101,
            0x8102,
            0x8006,
            0x8007,
            0x8008,
            0x8112,
            0x8113,
            0x8114
        )
    }

    /**
     * Copies the base class's commands and appends the grid voltage and current harmonic requests
     * after them.
     */
    override fun getLinKitCommandList(): MutableList<LinkitCommand> {
        return super.getLinKitCommandList().toMutableList().apply {
            //电网电压谐波
            add(LinkitCommand(ModbusProtocol.getGridThdv()))
            //电网电流谐波
            add(LinkitCommand(ModbusProtocol.getGridThdi()))
        } ?: let {
            return@let ArrayList<LinkitCommand>().apply {
                //电网电压谐波
                add(LinkitCommand(ModbusProtocol.getGridThdv()))
                //电网电流谐波
                add(LinkitCommand(ModbusProtocol.getGridThdi()))
            }
        }
    }


    override fun initTable1() {
        // The 6 by 4 size must match the 24 entries show builds: a header row plus five rows, each
        // a label and three phase values.
        table1?.initByLineAndRow(6, 4)
    }

    override fun initTable2() {
        table2?.initByLineAndRow(2, 2)
    }

    /**
     * Cells fill row by row. First comes a blank corner and three header labels, then the voltage
     * row. Then one label and three values each for current, frequency, voltage harmonics and
     * current harmonics, giving 4 + 4 + 16 = 24 cells.
     */
    override fun show(registerMap: Map<Int, RegisterBean>) {
        // Clearing is required because the same list is refilled on every emission; without it,
        // cells would pile up past 24.
        strs.clear()
        strs.add("")
        neutralLine(registerMap, strs)
        //TODO 交流电流：
        strs.add(getString(R.string.lcd_ac_a) + "(A)")
        val na = getValue(registerMap, 0x8100)
        val nb = getValue(registerMap, 0x8101)
        val nc = getValue(registerMap, 0x8102)
        strs.add(na)
        strs.add(nb)
        strs.add(nc)
        //TODO 交流频率：
        strs.add(getString(R.string.lcd_ac_f) + "(Hz)")
        val fa = getValue(registerMap, 0x8006)
        val fb = getValue(registerMap, 0x8007)
        val fc = getValue(registerMap, 0x8008)
        strs.add(fa)
        strs.add(fb)
        strs.add(fc)
        //TODO 电压谐波：
        strs.add(getString(R.string.lcd_ac_vol_harmonics) + "(%)")
        val thdvna = getValue(registerMap, 0x8013)
        val thdvnb = getValue(registerMap, 0x8014)
        val thdvnc = getValue(registerMap, 0x8015)
        strs.add(thdvna)
        strs.add(thdvnb)
        strs.add(thdvnc)
        //TODO 电流谐波：
        strs.add(getString(R.string.lcd_ac_cur_harmonics) + "(%)")
        val ithdina = getValue(registerMap, 0x8016)
        val ithdinb = getValue(registerMap, 0x8017)
        val ithdinc = getValue(registerMap, 0x8018)
        strs.add(ithdina)
        strs.add(ithdinb)
        strs.add(ithdinc)
        table1?.setLayoutShowInfo(strs)


        //有功功率
        table2Data.clear()
        table2Data.add(getString(R.string.lcd_command_p) + "(%)")
        val p = getValue(registerMap, 0x8112)
        table2Data.add(p)

        // A null register or originalValue makes equals return false, so a missing 0x8113 falls to
        // the reactive power branch; the comparison ignores case.
        if (registerMap[0x8113]?.originalValue.equals("AAAA", true)) {//原始值为 AAAA 时显示功率因数
            table2Data.add(getString(R.string.lcd_command_pf))
            // Power factor falls back to 1.000 when 0x8114 is missing, fails isCorrectValue, or
            // has a null value.
            registerMap[0x8114]?.let { registerBean ->
                table2Data.add(
                    if (isCorrectValue(registerBean.value, registerBean)) {//无效值时显示 1.000
                        registerBean.value ?: "1.000"
                    } else {
                        "1.000"
                    }
                )
            } ?: let { table2Data.add("1.000") }
        } else {//否则显示无功功率
            table2Data.add(getString(R.string.lcd_command_q) + "(%)")
            val q = registerMap[0x8113]?.value ?: ""
            // A blank or missing reactive value is shown as the grid_feed_none text.
            table2Data.add(q.ifBlank { getString(R.string.grid_feed_none) })
        }

        table2?.setLayoutShowInfo(table2Data)
    }

    /**
     * Overrides must add exactly seven entries, three column headers and then the voltage label
     * with three values, so table 1 keeps its 24 cells aligned.
     */
    open fun neutralLine(registerMap: Map<Int, RegisterBean>, strs: MutableList<String>) {
        //TODO 线电压：
        val uareg1001 = getValue(registerMap, 0x8000)
        val ubreg1002 = getValue(registerMap, 0x8001)
        val ucreg1003 = getValue(registerMap, 0x8002)
        strs.add("L1-L2")
        strs.add("L2-L3")
        strs.add("L3-L1")
        strs.add(getString(R.string.lcd_ac_v) + "(V)")
        strs.add(uareg1001)
        strs.add(ubreg1002)
        strs.add(ucreg1003)

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AcFragment.
         */
        @JvmStatic
        fun newInstance() =
            AcFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
