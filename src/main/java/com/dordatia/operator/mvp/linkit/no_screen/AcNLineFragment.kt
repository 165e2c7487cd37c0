package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle

import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean

import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [AcNLineFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AcNLineFragment : AcFragment() {


    /**
     * Keeps the parent's seven-entry layout of three phase-to-neutral labels, the voltage label
     * and three values, so the rows after it stay aligned.
     */
    override fun neutralLine(registerMap: Map<Int, RegisterBean>, strs: MutableList<String>) {
        //TODO 相电压：
        val uareg1001 = getValue(registerMap, 0x8003)
        val ubreg1002 = getValue(registerMap, 0x8004)
        val ucreg1003 = getValue(registerMap, 0x8005)
        strs.add("L1-N")
        strs.add("L2-N")
        strs.add("L3-N")
        strs.add(getString(R.string.lcd_ac_v) + "(V)")
        strs.add(uareg1001)
        strs.add(ubreg1002)
        strs.add(ucreg1003)
    }

    /**
     * Phase voltages come from 0x8003–0x8005 in place of the line voltages. Every address show()
     * reads appears in this list.
     */
    override fun getRegisterAddressList(): IntArray =
        intArrayOf(
            0x8003, 0x8004, 0x8005, 0x8100, 0x8101, 0x8102, 0x8006, 0x8007,
            0x8008, 0x8013, 0x8014, 0x8015, 0x8016, 0x8017, 0x8018, 0x8112, 0x8113, 0x8114
        )

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AcNLineFragment.
         */
        @JvmStatic
        fun newInstance() =
            AcNLineFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
