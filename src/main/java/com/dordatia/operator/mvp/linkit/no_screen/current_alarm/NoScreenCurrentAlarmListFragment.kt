/*
 * Lists the current alarm records in pages read from a fixed register range. The overrides hand
 * BaseHistoryFragment its range, page size, adapter and ViewModel. The ViewModel is the
 * NoScreenCurrentHistoryViewModel owned by the parent fragment: its LiveData results are appended
 * to the adapter, and its timeout signal calls the base timeOut.
 */
package com.dordatia.operator.mvp.linkit.no_screen.current_alarm

import androidx.lifecycle.ViewModelProviders

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.NoScreenHistoryAlarmRecord
import com.dordatia.operator.mvp.linkit.BaseHistoryFragment
import com.dordatia.operator.mvp.linkit.BaseHistoryViewModel

class NoScreenCurrentAlarmListFragment : BaseHistoryFragment<NoScreenHistoryAlarmRecord>() {

    override fun startObserve() {
        viewModel?.noScreenCurrentAlarmRegisterResultLiveData?.observe(viewLifecycleOwner) {
            // addData appends, so each page adds to the rows already shown.
            handleDataResult { bankHistoryRunStatusRecyclerViewAdapter.addData(it) }
        }

        viewModel?.timeOutLiveData?.observe(viewLifecycleOwner) {
            timeOut()
        }
    }

    override fun getStartAddress(): Int {
        return Companion.START_ADDRESS
    }


    override fun getEndAddress(): Int {
        return Companion.END_ADDRESS
    }

    private var viewModel: NoScreenCurrentHistoryViewModel? = null

    override fun getRecyclerViewAdapter(): BaseQuickAdapter<NoScreenHistoryAlarmRecord, BaseViewHolder> {
        return bankHistoryRunStatusRecyclerViewAdapter
    }

    override fun getViewModel(): BaseHistoryViewModel? {
        // Scoped to the parent, so this list shares the instance that NoScreenCurrentAlarmFragment
        // feeds; with no parent it returns null and the field stays null.
        viewModel = ViewModelProviders.of(parentFragment ?: return null).get(NoScreenCurrentHistoryViewModel::class.java)
        return viewModel
    }


    companion object {
        // registers a page: one record of 10 bytes, as HistoryDataHandle parses them
        private const val PAGE_SIZE = 5

        // Register range of the current alarm records
        const val START_ADDRESS = 0x2D26
        /**
         * The two addresses differ by 0x80, that is 128 registers.
         */
        const val END_ADDRESS = 0x2DA6
        fun newInstance(): NoScreenCurrentAlarmListFragment {
            return NoScreenCurrentAlarmListFragment()
        }
    }

    private val bankHistoryRunStatusRecyclerViewAdapter = BankHistoryRunStatusRecyclerViewAdapter()


    override fun getPageSize(): Int {
        return PAGE_SIZE
    }


    class BankHistoryRunStatusRecyclerViewAdapter : BaseQuickAdapter<NoScreenHistoryAlarmRecord, BaseViewHolder>(R.layout.item_inverter_history_alarm),
            LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: NoScreenHistoryAlarmRecord) {
            holder.setText(R.id.time_tv, item.time)
            // A record without an alarm shows an empty status rather than the text null.
            holder.setText(R.id.status_tv, "${item.alarm?.alarmDesValue ?: ""}")

        }
    }


}
