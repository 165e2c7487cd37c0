/*
 * Bank table page fed by otherLiveData; on each resume it registers eight addresses with the
 * shared view model, and rows are added or updated as values arrive.
 */
package com.dordatia.operator.mvp.linkit.bank

import android.os.Bundle
import android.view.View

class BankOtherFragment : BankTableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = BankOtherFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onResume() {
        super.onResume()
        bankViewModel?.setTableRegister(
            intArrayOf(
                2592, 2593, 2622,
                2596, 2598, 2599, 2600,
                2601
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bankViewModel?.otherLiveData?.observe(viewLifecycleOwner, refreshObserver())
    }
}
