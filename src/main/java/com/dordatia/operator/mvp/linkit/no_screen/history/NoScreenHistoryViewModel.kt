/*
 * Routes each history reply by its start address to one of two LiveData. Alarm replies are parsed
 * into alarm records and run status replies into run records, each with a new HistoryDataHandle.
 */
package com.dordatia.operator.mvp.linkit.no_screen.history

import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.data.model.NoScreenHistoryAlarmRecord
import com.dordatia.operator.mvp.data.model.NoScreenHistoryRunRecord
import com.dordatia.operator.mvp.linkit.HistoryDataHandle
import com.dordatia.operator.mvp.linkit.HistoryReadViewModel

/**
 * History of a screenless inverter: alarm records (NoScreenHistoryAlarmFragment's range) and run
 * status records (NoScreenHistoryRunStatusFragment's range), shared by the two tabs.
 */
class NoScreenHistoryViewModel : HistoryReadViewModel() {
    val noScreenAlarmRegisterResultLiveData = MutableLiveData<List<NoScreenHistoryAlarmRecord>>()
    val noScreenRunStatusRecordRegisterResultLiveData = MutableLiveData<List<NoScreenHistoryRunRecord>>()

    override fun onResult(address: Int, data: String) {
        // Each range excludes END_ADDRESS, and an address in neither range is dropped. A null
        // parse result publishes an empty list, so the tab still gets a value.
        when (address) {
            in NoScreenHistoryAlarmFragment.START_ADDRESS until NoScreenHistoryAlarmFragment.END_ADDRESS ->
                noScreenAlarmRegisterResultLiveData.value = HistoryDataHandle().getNoScreenHistoryAlarmRecord(data) ?: emptyList()
            in NoScreenHistoryRunStatusFragment.START_ADDRESS until NoScreenHistoryRunStatusFragment.END_ADDRESS ->
                noScreenRunStatusRecordRegisterResultLiveData.value = HistoryDataHandle().getNoScreenHistoryRunRecord(data) ?: emptyList()
        }
    }
}
