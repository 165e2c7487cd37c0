/*
 * Shows the PCS half of the bank alarm history in the same way as the BMS tab. It gathers the PCS
 * alarm register addresses from the protocol configuration and has the view model read them in
 * readRegister. Each non-null decoded alarm list goes to handleDataResult, while a timeout only
 * triggers a list refresh.
 */
package com.dordatia.operator.mvp.linkit.bank.alert

import android.os.Bundle
import androidx.lifecycle.Observer
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository

class BankAlertPCSFragment:BaseBankAlertFragment() {
    companion object {
        fun newInstance():BankAlertPCSFragment {
            return BankAlertPCSFragment()
        }
    }

    // Register addresses of the PCS alarm items in the protocol configuration
    private val sendRegisterArray:Array<Int?> by lazy{
        // `.let` is used instead of `?.let`, so a null pcs list still reaches the block and yields
        // a zero-length array, and readPcsRegister then sends no command.
        ProtocolRepository.takeProtocolContent("19043360")?.pcs.let { list ->
            arrayOfNulls<Int>(list?.size ?: 0).apply {
                list?.forEachIndexed { index, sendRegisterConfig ->
                    set(index,sendRegisterConfig?.address)
                }
            }
        }
    }

    override fun readRegister() {
        getViewModel()?.readPcsRegister(sendRegisterArray)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getViewModel()?.getPcsRegisterResultLiveData()?.observe(
            viewLifecycleOwner,
            Observer {
                it?.let {
                    handleDataResult(it)
                }
            }
        )

        getViewModel()?.getTimeOutLiveData()?.observe(
            viewLifecycleOwner,
            Observer {
                notifyDataSetChanged()
            }
        )
    }

}
