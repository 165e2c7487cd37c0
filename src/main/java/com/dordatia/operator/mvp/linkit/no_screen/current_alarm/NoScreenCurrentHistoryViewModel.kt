/*
 * Turns each reply in the current-alarm range into alarm records for the list page.
 */
package com.dordatia.operator.mvp.linkit.no_screen.current_alarm

import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.data.model.NoScreenHistoryAlarmRecord
import com.dordatia.operator.mvp.linkit.HistoryDataHandle
import com.dordatia.operator.mvp.linkit.HistoryReadViewModel

/**
 * Current alarms of a screenless inverter (NoScreenCurrentAlarmListFragment's range).
 */
class NoScreenCurrentHistoryViewModel : HistoryReadViewModel() {
    val noScreenCurrentAlarmRegisterResultLiveData = MutableLiveData<List<NoScreenHistoryAlarmRecord>>()

    override fun onResult(address: Int, data: String) {
        // Replies outside the half-open range are ignored. A null parse result publishes an empty
        // list, so the page still gets a value.
        if (address in NoScreenCurrentAlarmListFragment.START_ADDRESS until NoScreenCurrentAlarmListFragment.END_ADDRESS) {
            noScreenCurrentAlarmRegisterResultLiveData.value = HistoryDataHandle().getNoScreenCurrentAlarmRecord(data) ?: emptyList()
        }
    }
}
