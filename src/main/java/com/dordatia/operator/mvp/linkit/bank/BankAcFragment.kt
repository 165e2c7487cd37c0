/*
 * Bank table page fed by acLiveData; each time it resumes it hands the shared view model seven
 * register addresses, and the base class adds or updates a row for each value that arrives.
 */
package com.dordatia.operator.mvp.linkit.bank

import android.os.Bundle
import android.view.View

class BankAcFragment : BankTableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = BankAcFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onResume() {
        super.onResume()
        bankViewModel?.setTableRegister(
            intArrayOf(
                2585, 2586,
                2587, 2588,
                2589, 2590, 2591
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bankViewModel?.acLiveData?.observe(viewLifecycleOwner, refreshObserver())
    }
}
