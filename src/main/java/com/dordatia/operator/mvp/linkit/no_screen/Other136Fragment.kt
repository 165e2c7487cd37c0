/*
 * Uses OtherFragment's rows and data handling unchanged and only restates the four-row, two-column
 * table setup.
 */
package com.dordatia.operator.mvp.linkit.no_screen

import android.os.Bundle
import kotlin.jvm.JvmStatic

class Other136Fragment : OtherFragment() {
    override fun initTable1() {
        table1?.initByLineAndRow(4, 2)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            Other136Fragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
