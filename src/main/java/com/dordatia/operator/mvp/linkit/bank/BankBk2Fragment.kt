/*
 * Bank table page that names no registers and observes no data, so its table stays empty.
 */
package com.dordatia.operator.mvp.linkit.bank

import android.os.Bundle

class BankBk2Fragment : BankTableFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = BankBk2Fragment().apply {
            arguments = Bundle()
        }
    }
}
