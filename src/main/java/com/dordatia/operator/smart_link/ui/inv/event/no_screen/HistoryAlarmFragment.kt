/*
 * Pages history alarm records between START_ADDRESS and END_ADDRESS into a list with
 * pull-to-refresh and load-more. The activity-scoped EventViewModel fetches each page through
 * getAlarmList and delivers it on alarmListLiveData. currentAddress is state shared by the
 * listeners and the observer. The listeners advance or reset it before each request, and the
 * observer reads it when the page arrives: a response at START_ADDRESS replaces the list and turns
 * load more on, and any other response is appended and marks load more as complete or ended. Each
 * row joins the alarm description with a label chosen from the record's status code.
 */
package com.dordatia.operator.smart_link.ui.inv.event.no_screen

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
import com.dordatia.operator.mvp.data.model.NoScreenHistoryAlarmRecord
import com.dordatia.operator.smart_link.ui.inv.event.EventViewModel
import kotlin.math.min

class HistoryAlarmFragment : Fragment() {

    private var swipeRefresh: SwipeRefreshLayout? = null
    private val currentEventAdapter = HistoryAlarmRecyclerViewAdapter()
    private var viewModel: EventViewModel? = null
    private var currentAddress = START_ADDRESS

    companion object {
        /**
         * The range spans 128 addresses, so at 8 per page it takes 16 requests, from 11412 up to
         * 11532.
         */
        const val START_ADDRESS = 11412
        const val END_ADDRESS = 11540
        private const val PAGE_SIZE = 8

        fun newInstance() =
            HistoryAlarmFragment().apply {
                arguments = Bundle()
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_list_with_refresh, container, false)
        // Set the adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = currentEventAdapter
        view.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerLine())
        currentEventAdapter.setEmptyView(R.layout.empty_list)
        // The address is reset here because the first request in onActivityCreated reads
        // currentAddress, so it starts at 11412 with count min(128, 8) = 8.
        currentAddress = START_ADDRESS
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        swipeRefresh?.isRefreshing = true
        swipeRefresh?.setOnRefreshListener {
            currentEventAdapter.setList(null)
            // Load more stays off while the reset page is pending, so it cannot move
            // currentAddress; the observer turns it back on when page one arrives.
            currentEventAdapter.loadMoreModule.isEnableLoadMore = false
            currentAddress = START_ADDRESS
            viewModel?.getAlarmList(currentAddress, min(END_ADDRESS - START_ADDRESS, PAGE_SIZE))
        }
        currentEventAdapter.loadMoreModule.setOnLoadMoreListener {
            swipeRefresh?.isRefreshing = false
            currentEventAdapter.loadMoreModule.isEnableLoadMore = true
            // Example: from 11524 the next page starts at 11532, and remaining 8 gives count 8.
            currentAddress += PAGE_SIZE
            val remaining = END_ADDRESS - currentAddress
            val count = min(remaining, PAGE_SIZE)
            viewModel?.getAlarmList(currentAddress, count)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        val viewModel = ViewModelProviders.of(activity).get(EventViewModel::class.java)
        viewModel.getAlarmList(currentAddress, min(END_ADDRESS - currentAddress, PAGE_SIZE))
        // A value LiveData replays to this observer while currentAddress is still START_ADDRESS
        // replaces the list instead of being added to it.
        viewModel.alarmListLiveData.observe(viewLifecycleOwner) { records ->
            if (currentAddress == START_ADDRESS) {
                swipeRefresh?.isRefreshing = false
                currentEventAdapter.loadMoreModule.isEnableLoadMore = true
                currentEventAdapter.setList(records)
            } else {
                // At 11532 the distance to END_ADDRESS is 8, so that page is marked as the end of
                // loading.
                if (END_ADDRESS - currentAddress <= PAGE_SIZE) {
                    currentEventAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    currentEventAdapter.loadMoreModule.loadMoreComplete()
                }
                // Null records add nothing, but the load-more state above has already been set.
                records?.let {
                    currentEventAdapter.addData(it)
                }
            }
        }
        this.viewModel = viewModel
    }

    class HistoryAlarmRecyclerViewAdapter :
        BaseQuickAdapter<NoScreenHistoryAlarmRecord, BaseViewHolder>(R.layout.item_inverter_history_alarm),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: NoScreenHistoryAlarmRecord) {
            holder.setText(R.id.time_tv, item.time)
            // Status 15 shows "Occur", status 240 shows "Recover" and any other code shows
            // nothing, so a record with no alarm and status 15 reads " - Occur".
            holder.setText(
                R.id.status_tv,
                "${item.alarm?.alarmDesValue ?: ""} - ${
                    when (item.status) {
                        15 -> "Occur"
                        240 -> "Recover"
                        else -> ""
                    }
                }"
            )
        }
    }
}
