/*
 * Bank table page fed by rack1LiveData, asking for thirty register addresses on every resume.
 */
package com.dordatia.operator.mvp.linkit.bank

import android.os.Bundle
import android.view.View

class BankBk1Fragment : BankTableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = BankBk1Fragment().apply {
            arguments = Bundle()
        }
    }

    override fun onResume() {
        super.onResume()
        // Addresses 2814–2815, 2827–2828 and 2830–2831 are left out; rows appear in the order
        // values first arrive, not in the order of this list.
        bankViewModel?.setTableRegister(
            intArrayOf(
                2800, 2801, 2802, 2803, 2804, 2805, 2806, 2807, 2808, 2809, 2810,
                2811, 2812, 2813, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823,
                2824, 2825, 2826, 2829, 2832, 2833, 2834, 2835
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bankViewModel?.rack1LiveData?.observe(viewLifecycleOwner, refreshObserver())
    }
}
