/*
 * Pages current alarm records between START_ADDRESS and END_ADDRESS into a list with
 * pull-to-refresh and load-more. currentAddress is state shared by the listeners and the observer.
 * The refresh and load-more listeners set it before asking the activity-scoped EventViewModel for
 * a page. The observer reads it when the records arrive: a response at START_ADDRESS replaces the
 * list, and any other response is appended and updates the load-more state. Each request must move
 * currentAddress before it fetches.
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

class CurrentAlarmFragment : Fragment() {

    private var swipeRefresh: SwipeRefreshLayout? = null
    private val currentEventAdapter = CurrentEventAdapter()
    private var viewModel: EventViewModel? = null
    private var currentAddress = START_ADDRESS

    companion object {
        /**
         * The range spans 128 addresses, so with PAGE_SIZE 8 it takes 16 requests of 8, starting
         * at 11558, 11566 and so on up to 11678.
         */
        const val START_ADDRESS = 11558
        const val END_ADDRESS = 11686
        private const val PAGE_SIZE = 8

        fun newInstance() =
            CurrentAlarmFragment().apply {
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
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        swipeRefresh?.isRefreshing = true
        swipeRefresh?.setOnRefreshListener {
            currentEventAdapter.setList(null)
            // Load more stays off until the first page arrives, so it cannot advance
            // currentAddress while the reset page is pending; the observer turns it back on.
            currentEventAdapter.loadMoreModule.isEnableLoadMore = false
            currentAddress = START_ADDRESS
            viewModel?.getCurrentAlarmList(
                currentAddress,
                min(END_ADDRESS - START_ADDRESS, PAGE_SIZE)
            )
        }
        currentEventAdapter.loadMoreModule.setOnLoadMoreListener {
            swipeRefresh?.isRefreshing = false
            currentEventAdapter.loadMoreModule.isEnableLoadMore = true
            // Example: from 11670 the next page starts at 11678, remaining is 8 and count is 8,
            // which makes it the last page.
            currentAddress += PAGE_SIZE
            val remaining = END_ADDRESS - currentAddress
            val count = min(remaining, PAGE_SIZE)
            viewModel?.getCurrentAlarmList(currentAddress, count)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        val viewModel = ViewModelProviders.of(activity).get(EventViewModel::class.java)
        // The address is reset so that the first response, and any value LiveData replays to the
        // new observer, takes the replace branch instead of being appended.
        currentAddress = START_ADDRESS
        viewModel.getCurrentAlarmList(currentAddress, min(END_ADDRESS - START_ADDRESS, PAGE_SIZE))
        viewModel.currentAlarmListLiveData.observe(viewLifecycleOwner) { records ->
            if (currentAddress == START_ADDRESS) {
                swipeRefresh?.isRefreshing = false
                currentEventAdapter.loadMoreModule.isEnableLoadMore = true
                currentEventAdapter.setList(records)
            } else {
                // At 11678 the distance to END_ADDRESS is 8, so this page is marked as the end and
                // no further load is requested.
                if (END_ADDRESS - currentAddress <= PAGE_SIZE) {
                    currentEventAdapter.loadMoreModule.loadMoreEnd()
                    // itemCount is read before this page is added, so it counts only the earlier
                    // pages.
                    if (currentEventAdapter.itemCount < 8) {
                        currentEventAdapter.loadMoreModule.isEnableLoadMore = false
                    }
                } else {
                    currentEventAdapter.loadMoreModule.loadMoreComplete()
                }
                // Null records leave the list unchanged, but the load-more state above has already
                // been updated.
                records?.let {
                    currentEventAdapter.addData(it)
                }
            }
        }
        this.viewModel = viewModel
    }

    class CurrentEventAdapter :
        BaseQuickAdapter<NoScreenHistoryAlarmRecord, BaseViewHolder>(R.layout.item_inverter_history_alarm),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: NoScreenHistoryAlarmRecord) {
            holder.setText(R.id.time_tv, item.time)
            // A record without an alarm shows an empty status.
            holder.setText(R.id.status_tv, item.alarm?.alarmDesValue ?: "")
        }
    }
}
