/*
 * Bank table page fed by dcLiveData, registering three addresses on each resume.
 */
package com.dordatia.operator.mvp.linkit.bank

import android.os.Bundle
import android.view.View

class BankDcFragment : BankTableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = BankDcFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onResume() {
        super.onResume()
        // 2594 and 2595 also appear in the list BankBkFragment registers; each page keeps its own
        // rows for them.
        bankViewModel?.setTableRegister(
            intArrayOf(
                2594, 2595,
                2597
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bankViewModel?.dcLiveData?.observe(viewLifecycleOwner, refreshObserver())
    }
}
