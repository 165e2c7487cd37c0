/*
 * Bank table page fed by bankLiveData, registering ten addresses each time it resumes.
 */
package com.dordatia.operator.mvp.linkit.bank

import android.os.Bundle
import android.view.View

class BankBkFragment : BankTableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = BankBkFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is not in numeric order (2704 comes before 2703), but the table orders rows by
        // first arrival, so this order doesn't set row order.
        bankViewModel?.setTableRegister(
            intArrayOf(
                2594, 2595,
                2704, 2703,
                2694, 2695,
                2696, 2697,
                2706, 2707
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bankViewModel?.bankLiveData?.observe(viewLifecycleOwner, refreshObserver())
    }
}
