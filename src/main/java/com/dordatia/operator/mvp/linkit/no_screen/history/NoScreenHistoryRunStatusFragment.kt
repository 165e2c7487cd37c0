/*
 * Shows a paged list of run-status history records read from the device's register range 0x2C02 to
 * 0x2C82, a span of 0x80 (128) registers. The base history fragment asks this subclass for the
 * address range, page size, view model and adapter. Results come back through the parent's shared
 * view model and are appended to the adapter as they arrive. startObserve only attaches observers
 * once getViewModel has filled the viewModel field.
 */
package com.dordatia.operator.mvp.linkit.no_screen.history

import androidx.lifecycle.ViewModelProviders
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.NoScreenHistoryRunRecord
import com.dordatia.operator.mvp.linkit.BaseHistoryFragment
import com.dordatia.operator.mvp.linkit.BaseHistoryViewModel

class NoScreenHistoryRunStatusFragment : BaseHistoryFragment<NoScreenHistoryRunRecord>() {

    companion object {
        // registers a page: one record of 10 bytes, as HistoryDataHandle parses them
        private const val PAGE_SIZE = 5
        const val START_ADDRESS = 0x2C02 //11266
        const val END_ADDRESS = 0x2C82 //11394

        fun newInstance() = NoScreenHistoryRunStatusFragment()
    }

    private var viewModel: NoScreenHistoryViewModel? = null

    override fun getStartAddress(): Int = START_ADDRESS

    override fun getEndAddress(): Int = END_ADDRESS

    override fun getPageSize(): Int = PAGE_SIZE

    /**
     * Scopes the view model to the parent fragment so sibling history tabs share one instance and
     * its LiveData. With no parent this returns null, the field stays null and startObserve
     * attaches nothing.
     */
    override fun getViewModel(): BaseHistoryViewModel? {
        return parentFragment?.run {
            viewModel = ViewModelProviders.of(this).get(NoScreenHistoryViewModel::class.java)
            viewModel
        }
    }

    override fun startObserve() {
        // Each emitted list is appended rather than replacing the data, so pages pile up in
        // request order.
        viewModel?.noScreenRunStatusRecordRegisterResultLiveData?.observe(viewLifecycleOwner, { list ->
            handleDataResult {
                bankHistoryRunStatusRecyclerViewAdapter.addData(list)
            }
        })
        viewModel?.timeOutLiveData?.observe(viewLifecycleOwner, { timeOut() })
    }

    val bankHistoryRunStatusRecyclerViewAdapter = BankHistoryRunStatusRecyclerViewAdapter()
    override fun getRecyclerViewAdapter() = bankHistoryRunStatusRecyclerViewAdapter

    class BankHistoryRunStatusRecyclerViewAdapter :
        BaseQuickAdapter<NoScreenHistoryRunRecord, BaseViewHolder>(R.layout.item_inverter_history_status),
        LoadMoreModule {

        override fun convert(holder: BaseViewHolder, item: NoScreenHistoryRunRecord) {
            holder.setText(R.id.time_tv, item.time)

            // Matching is exact, so a byte with several flags set, such as 0xC0, falls through to
            // the else label.
            holder.setText(R.id.status_tv, when (item.runStatus) {
                0x80 -> "Fault"
                0x40 -> "Check"
                0x20 -> "Standby"
                0x10 -> "Running"
                0x08 -> "Derate"
                else -> "Unkown"
            })
        }
    }

}
