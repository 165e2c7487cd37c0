/*
 * Bank table page fed by versionLiveData, registering six addresses on each resume: address 4,
 * 2561 to 2564, and 2621.
 */
package com.dordatia.operator.mvp.linkit.bank

import android.os.Bundle
import android.view.View

class BankVerFragment : BankTableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = BankVerFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onResume() {
        super.onResume()
        bankViewModel?.setTableRegister(
            intArrayOf(
                4, 2564,
                2563, 2562,
                2561, 2621
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bankViewModel?.versionLiveData?.observe(viewLifecycleOwner, refreshObserver())
    }
}
