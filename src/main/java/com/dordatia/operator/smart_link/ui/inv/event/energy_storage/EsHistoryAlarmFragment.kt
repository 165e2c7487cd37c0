/*
 * Lists energy-storage alarm history in pages of five records, fetched through an EventViewModel
 * scoped to the host activity. onCreateView sets up the adapter and the refresh and load-more
 * listeners, and onActivityCreated makes the first request and observes esAlarmListLiveData. Each
 * request first sets currentAddress. The observer reads currentAddress to decide whether a
 * response replaces the list or is appended to it, so currentAddress must be set before each
 * request goes out.
 */
package com.dordatia.operator.smart_link.ui.inv.event.energy_storage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.ui.widget.recylerview.DividerLine
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.BankHistoryAlarmRecord
import com.dordatia.operator.smart_link.ui.inv.event.EventViewModel
import kotlin.math.min

class EsHistoryAlarmFragment : Fragment() {
    private var viewModel: EventViewModel? = null
    private val currentEventAdapter: BankHistoryRunStatusRecyclerViewAdapter =
        BankHistoryRunStatusRecyclerViewAdapter()
    /**
     * Start of the most recently requested page. When it equals START_ADDRESS, the next response
     * is treated as a first page.
     */
    private var currentAddress: Int = START_ADDRESS
    private var swipeRefresh: SwipeRefreshLayout? = null

    companion object {
        // Records are read from START_ADDRESS up to END_ADDRESS, PAGE_SIZE at a time
        private const val PAGE_SIZE = 5
        const val START_ADDRESS = 11410
        /**
         * This is 128 past START_ADDRESS, so pages start at 11410, 11415, ... 11535, and the last
         * request asks for min(3, 5) = 3 records.
         */
        const val END_ADDRESS = 11538
        fun newInstance() = EsHistoryAlarmFragment().apply {
            arguments = Bundle().apply {}
        }
    }

    class BankHistoryRunStatusRecyclerViewAdapter : BaseQuickAdapter<BankHistoryAlarmRecord, BaseViewHolder>(R.layout.item_bank_history_alarm),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: BankHistoryAlarmRecord) {
            holder.setText(R.id.timeTv, item.time)
            holder.setText(R.id.moduleNumberTv, "模块号：${item.moduleNumber}")
            holder.setText(R.id.statusTv, item.status?.statusDescValue)
            // Status "01" is shown in red; any other value, or a null status, is shown in green.
            holder.setTextColorRes(R.id.statusTv, if (item.status?.value == "01") R.color.red else R.color.green)
            val alarm = item.alarm
            // A null alarm shows "--" in both alarm fields.
            holder.setText(R.id.alarmTv, alarm?.alarmValue ?: "--")
            val alarmDes = item.alarm?.alarmDesValue ?: "--"
            holder.setText(R.id.alarmDesTv, alarmDes)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list_with_refresh, container, false).apply {
            findViewById<RecyclerView>(R.id.recyclerView).adapter = currentEventAdapter
            findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerLine())
            currentEventAdapter.setEmptyView(R.layout.empty_list)
            currentAddress = START_ADDRESS
            swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.apply {
                isRefreshing = true
                setOnRefreshListener {
                    // Refresh empties the list and blocks load-more until the observer handles the
                    // first page again.
                    currentEventAdapter.setList(null)
                    currentEventAdapter.loadMoreModule.isEnableLoadMore = false
                    currentAddress = START_ADDRESS
                    viewModel?.getEsAlarmList(START_ADDRESS, min(END_ADDRESS - START_ADDRESS, PAGE_SIZE))
                }
            }
            currentEventAdapter.loadMoreModule.setOnLoadMoreListener {
                swipeRefresh?.isRefreshing = false
                currentEventAdapter.loadMoreModule.isEnableLoadMore = true
                // For example, 11410 becomes 11415, which requests min(123, 5) = 5 records and
                // makes the observer append the response.
                currentAddress += PAGE_SIZE
                viewModel?.getEsAlarmList(currentAddress, min(END_ADDRESS - currentAddress, PAGE_SIZE))
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity ?: return
        viewModel = ViewModelProviders.of(activity!!)[EventViewModel::class.java]
        // currentAddress was reset in onCreateView, so this asks for min(128, 5) = 5 records
        // starting at 11410.
        viewModel?.getEsAlarmList(currentAddress, min(END_ADDRESS - currentAddress, PAGE_SIZE))
        viewModel?.esAlarmListLiveData?.observe(this) {
            if (currentAddress == START_ADDRESS) {
                swipeRefresh?.isRefreshing = false
                currentEventAdapter.loadMoreModule.isEnableLoadMore = true
                currentEventAdapter.setList(it)
            } else {
                // At 11530, 8 records remain and load-more stays active; at 11535 only 3 remain
                // and load-more is ended.
                if (END_ADDRESS - currentAddress > PAGE_SIZE) {
                    currentEventAdapter.loadMoreModule.loadMoreComplete()
                } else {
                    currentEventAdapter.loadMoreModule.loadMoreEnd()
                }
                // A null page appends nothing, but the load-more state above is still settled.
                if (it != null) currentEventAdapter.addData(it)
            }
        }
    }
}
