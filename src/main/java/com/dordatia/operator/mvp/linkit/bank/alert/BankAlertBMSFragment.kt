/*
 * Shows the BMS half of the bank alarm history. It collects the BMS alarm register addresses from
 * the protocol configuration and asks the view model to read them in readRegister. Each non-null
 * decoded alarm list is passed to handleDataResult. Results and timeouts arrive through LiveData
 * observed on the view lifecycle.
 */
package com.dordatia.operator.mvp.linkit.bank.alert

import android.os.Bundle
import androidx.lifecycle.Observer
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository

class BankAlertBMSFragment:BaseBankAlertFragment() {
    companion object {
        fun newInstance():BankAlertBMSFragment {
            return BankAlertBMSFragment()
        }
    }
    // Register addresses of the BMS alarm items in the protocol configuration
    private val sendRegisterArray: Array<Int?> by lazy {
        // Built on first use. `.let` is used instead of `?.let`, so a missing protocol entry or
        // bms list still reaches the block and gives a zero-length array, which means no command
        // is sent. Entries without an address stay null and are skipped when sending.
        ProtocolRepository.takeProtocolContent("19043360")?.bms.let { list ->
            arrayOfNulls<Int>(list?.size ?: 0).apply {
                list?.forEachIndexed { index, sendRegisterConfig ->
                    set(
                        index,
                        sendRegisterConfig?.address
                    )
                }
            }
        }
    }

    override fun readRegister() {
        getViewModel()?.readBmsRegister(sendRegisterArray)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getViewModel()?.getBmsRegisterResultLiveData()?.observe(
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
