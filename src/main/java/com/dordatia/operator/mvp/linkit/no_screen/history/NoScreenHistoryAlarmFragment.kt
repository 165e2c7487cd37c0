/*
 * Lists history alarm records in pages read from a fixed register range, each row showing the
 * time, the alarm text and whether it occurred or recovered. The overrides hand
 * BaseHistoryFragment its range, page size, adapter and ViewModel. The ViewModel is the
 * NoScreenHistoryViewModel of the parent fragment: its alarm LiveData results are appended to the
 * adapter, and its timeout signal calls the base timeOut.
 */
package com.dordatia.operator.mvp.linkit.no_screen.history

import androidx.lifecycle.ViewModelProviders

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.NoScreenHistoryAlarmRecord
import com.dordatia.operator.mvp.linkit.BaseHistoryFragment
import com.dordatia.operator.mvp.linkit.BaseHistoryViewModel

class NoScreenHistoryAlarmFragment : BaseHistoryFragment<NoScreenHistoryAlarmRecord>() {

    override fun startObserve() {
        viewModel?.noScreenAlarmRegisterResultLiveData?.observe(viewLifecycleOwner) {
            // addData appends, so each page adds to the rows already shown.
            handleDataResult { bankHistoryRunStatusRecyclerViewAdapter.addData(it) }
        }

        viewModel?.timeOutLiveData?.observe(viewLifecycleOwner) {
            timeOut()
        }
    }

    override fun getStartAddress(): Int {
        return NoScreenHistoryAlarmFragment.START_ADDRESS
    }

    override fun getEndAddress(): Int {
        return NoScreenHistoryAlarmFragment.END_ADDRESS
    }

    private var viewModel: NoScreenHistoryViewModel? = null

    override fun getRecyclerViewAdapter(): BaseQuickAdapter<NoScreenHistoryAlarmRecord, BaseViewHolder> {
        return bankHistoryRunStatusRecyclerViewAdapter
    }

    override fun getViewModel(): BaseHistoryViewModel? {
        // Scoped to the parent fragment, so it is the instance that fragment holds; with no parent
        // it returns null and the field stays null.
        viewModel = ViewModelProviders.of(parentFragment ?: return null).get(NoScreenHistoryViewModel::class.java)
        return viewModel
    }


    companion object {
        // registers a page: one record of 10 bytes, as HistoryDataHandle parses them
        private const val PAGE_SIZE = 5

        // Register range of the history alarm records
        const val START_ADDRESS = 0x2C94
        /**
         * The two addresses differ by 0x80, 128 registers, the same span as the current alarm
         * range.
         */
        const val END_ADDRESS = 0x2D14
        fun newInstance(): NoScreenHistoryAlarmFragment {
            return NoScreenHistoryAlarmFragment()
        }
    }

    private val bankHistoryRunStatusRecyclerViewAdapter = BankHistoryRunStatusRecyclerViewAdapter()


    override fun getPageSize(): Int {
        return PAGE_SIZE
    }


    class BankHistoryRunStatusRecyclerViewAdapter : BaseQuickAdapter<NoScreenHistoryAlarmRecord, BaseViewHolder>(R.layout.item_inverter_history_alarm),
            LoadMoreModule {
        /**
         * For alarmDesValue "Fan" and status 0x0F the row reads "Fan - Occur"; a null alarm with a
         * status other than 0x0F or 0xF0 still reads " - ".
         */
        override fun convert(holder: BaseViewHolder, item: NoScreenHistoryAlarmRecord) {
            holder.setText(R.id.time_tv, item.time)
            // Status 0x0F marks an occurring alarm, 0xF0 a recovered one
            holder.setText(R.id.status_tv, buildString { append("${item.alarm?.alarmDesValue ?: ""} - ").append(
                    when (item.status) {
                        0x0F -> {
                            "Occur"
                        }
                        0xF0 -> {
                            "Recover"
                        }
                        else -> {
                            ""
                        }
                    }
            ) })

        }
    }


}
