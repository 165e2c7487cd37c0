package com.dordatia.operator.mvp.linkit.bank.history

import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.linkit.HistoryReadViewModel

/**
 * History of an ESS bank: alarm records (BankHistoryAlarmFragment's range) and run records
 * (BankHistoryRunStatusFragment's range). Each reply is passed on as it came; the records parse it.
 */
class BankHistoryViewModel : HistoryReadViewModel() {
    val bankAlarmRegisterResultLiveData = MutableLiveData<List<RegisterResult>>()
    val bankRunStatusRegisterResultLiveData = MutableLiveData<List<RegisterResult>>()
    private val counts = HashMap<Int, Int>()

    override fun readRegister(address: Int, count: Int) {
        counts[address] = count
        super.readRegister(address, count)
    }

    override fun onResult(address: Int, data: String) {
        val result = listOf(RegisterResult(address, counts[address] ?: 0, data))
        when (address) {
            in BankHistoryAlarmFragment.START_ADDRESS until BankHistoryAlarmFragment.END_ADDRESS ->
                bankAlarmRegisterResultLiveData.value = result
            in BankHistoryRunStatusFragment.START_ADDRESS until BankHistoryRunStatusFragment.END_ADDRESS ->
                bankRunStatusRegisterResultLiveData.value = result
        }
    }
}
