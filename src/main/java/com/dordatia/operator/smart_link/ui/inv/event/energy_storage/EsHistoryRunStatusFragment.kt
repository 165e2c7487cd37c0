/*
 * Lists energy-storage running-status history five records per request, through the EventViewModel
 * owned by the host activity. Pull-to-refresh, load-more and the first call in onActivityCreated
 * each set currentAddress and then call getEsRunStatusList. A single observer on
 * esRunStatusListLiveData handles every response: it replaces the list when currentAddress equals
 * START_ADDRESS and appends otherwise. Paging works as in the alarm list, but over a wider address
 * range.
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
import com.dordatia.operator.mvp.data.model.BankHistoryRunRecord
import com.dordatia.operator.smart_link.ui.inv.event.EventViewModel
import kotlin.math.min

class EsHistoryRunStatusFragment : Fragment() {
    private var viewModel: EventViewModel? = null
    private val currentEventAdapter: BankHistoryRunStatusRecyclerViewAdapter = BankHistoryRunStatusRecyclerViewAdapter()
    /**
     * Start of the most recently requested page, read by the observer to choose between replacing
     * and appending.
     */
    private var currentAddress: Int = START_ADDRESS
    private var swipeRefresh: SwipeRefreshLayout? = null

    companion object {
        // Records are read from START_ADDRESS up to END_ADDRESS, PAGE_SIZE at a time
        private const val PAGE_SIZE = 5
        const val START_ADDRESS = 11138
        /**
         * This is 256 past START_ADDRESS, so pages start at 11138, 11143, ... 11393, and the last
         * request asks for min(1, 5) = 1 record.
         */
        const val END_ADDRESS = 11394

        fun newInstance() = EsHistoryRunStatusFragment().apply {
            arguments = Bundle().apply {}
        }
    }

    class BankHistoryRunStatusRecyclerViewAdapter : BaseQuickAdapter<BankHistoryRunRecord, BaseViewHolder>(R.layout.item_bank_history_run_status),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: BankHistoryRunRecord) {
            holder.setText(R.id.timeTv, item.time)
            holder.setText(R.id.runStatusTv, item.runStatus)
            // toIntOrNull gives null for text that is not a number, so such values and any code
            // outside 1 to 3 show "--".
            val operatingSideDesc = when (item.operatingSide.toIntOrNull()) {
                1 -> "RS485"
                2 -> "APP"
                3 -> "TCPIP"
                else -> "--"
            }
            holder.setText(R.id.operatingSideValueTv, operatingSideDesc)
            // Same fallback as the operating side: unknown or non-numeric codes show "--".
            val registerTypeDesc = when (item.registerType.toIntOrNull()) {
                1 -> "Holding register"
                2 -> "Remote register"
                3 -> "Important registers"
                else -> "--"
            }
            holder.setText(R.id.registerTypeValueTv, registerTypeDesc)
            holder.setText(R.id.registerAddressValueTv, item.registerAddress)
            holder.setText(R.id.registerValueTv, item.registerValue)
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
                // The spinner stays on until the observer handles the first page.
                isRefreshing = true
                setOnRefreshListener {
                    currentEventAdapter.setList(null)
                    // Load-more stays disabled while the list is emptied and reloaded, and the
                    // observer re-enables it when the first page is handled.
                    currentEventAdapter.loadMoreModule.isEnableLoadMore = false
                    currentAddress = START_ADDRESS
                    viewModel?.getEsRunStatusList(START_ADDRESS, min(END_ADDRESS - START_ADDRESS, PAGE_SIZE))
                }
            }
            currentEventAdapter.loadMoreModule.setOnLoadMoreListener {
                // Starting a load-more turns off any refresh spinner before the next page is
                // requested.
                swipeRefresh?.isRefreshing = false
                currentEventAdapter.loadMoreModule.isEnableLoadMore = true
                // For example, 11138 becomes 11143, which requests min(251, 5) = 5 records; the
                // observer then appends because the address is no longer the start.
                currentAddress += PAGE_SIZE
                viewModel?.getEsRunStatusList(currentAddress, min(END_ADDRESS - currentAddress, PAGE_SIZE))
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity ?: return
        // Because this is scoped to the activity, the alarm list fragment in the same activity
        // gets the same EventViewModel instance.
        viewModel = ViewModelProviders.of(activity!!)[EventViewModel::class.java]
        viewModel?.getEsRunStatusList(currentAddress, min(END_ADDRESS - currentAddress, PAGE_SIZE))
        viewModel?.esRunStatusListLiveData?.observe(this) {
            // This branch is also reached after a refresh, because refresh resets currentAddress
            // to START_ADDRESS.
            if (currentAddress == START_ADDRESS) {
                swipeRefresh?.isRefreshing = false
                currentEventAdapter.loadMoreModule.isEnableLoadMore = true
                currentEventAdapter.setList(it)
            } else {
                // At 11388, 6 records remain and load-more stays active; at 11393 only 1 remains
                // and load-more is ended.
                if (END_ADDRESS - currentAddress > PAGE_SIZE) {
                    currentEventAdapter.loadMoreModule.loadMoreComplete()
                } else {
                    currentEventAdapter.loadMoreModule.loadMoreEnd()
                }
                // A null page adds nothing, but the load-more state is already settled above.
                if (it != null) currentEventAdapter.addData(it)
            }
        }
    }
}
