/*
 * Pages through a register range into a list. One second after the view is created, the fragment
 * asks the view model for pageSize registers from startAddress. Each load-more moves
 * currentAddress on by pageSize and reads the rest, while pull-to-refresh clears the list and
 * starts again. Subclasses supply the range, adapter and view model, and their observers call
 * handleDataResult or timeOut when a read ends; both stop the spinner and decide whether more
 * pages remain. Coroutines run in MainScope and are cancelled in onDestroy.
 */
package com.dordatia.operator.mvp.linkit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.ui.widget.recylerview.DividerLine
import com.dordatia.operator.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class BaseHistoryFragment<T>: Fragment(), CoroutineScope by MainScope() {

    private var viewModel: BaseHistoryViewModel? = null
    private var bankHistoryRefresh: SwipeRefreshLayout? = null
    /**
     * Start address of the page last requested; it is reset to startAddress on refresh and on view
     * creation.
     */
    private var currentAddress = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view =
            inflater.inflate(R.layout.bank_history_fragment, container, false)
        view.findViewById<RecyclerView>(R.id.bank_history_recycler_view).adapter = recyclerViewAdapter
        view.findViewById<RecyclerView>(R.id.bank_history_recycler_view).addItemDecoration(DividerLine())
        recyclerViewAdapter.setEmptyView(com.dordatia.operator.R.layout.empty_list)
        currentAddress = startAddress
        bankHistoryRefresh = view.findViewById<SwipeRefreshLayout>(com.dordatia.operator.R.id.bank_history_refresh)
        bankHistoryRefresh?.apply {
            setOnRefreshListener {
                recyclerViewAdapter.setList(null)
                // Load-more is switched off while the first page reloads, so scrolling cannot ask
                // for the next page at the same time; handleDataResult or timeOut switches it back
                // on.
                recyclerViewAdapter.loadMoreModule.isEnableLoadMore = false
                currentAddress = startAddress
                viewModel?.readRegister(currentAddress, pageSize)
            }
        }
        recyclerViewAdapter.loadMoreModule.setOnLoadMoreListener {
            view.findViewById<SwipeRefreshLayout>(com.dordatia.operator.R.id.bank_history_refresh).isRefreshing = false
            recyclerViewAdapter.loadMoreModule.isEnableLoadMore = true
            currentAddress += pageSize
            // The last page is cut short so the read stops at endAddress: with start 0, end 50 and
            // page 20, the second load reads 20 from address 20 and the third reads 10 from
            // address 40.
            val readCount = endAddress - currentAddress
            if (readCount < pageSize) {
                viewModel?.readRegister(currentAddress, readCount)
            } else {
                viewModel?.readRegister(currentAddress, pageSize)
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = getViewModel()
        startObserve()
        bankHistoryRefresh?.isRefreshing = true
        currentAddress = startAddress
        launch(Dispatchers.IO) {
            // The first read waits one second on the IO dispatcher, so readRegister runs off the
            // main thread here.
            delay(1000)
            viewModel?.readRegister(currentAddress, pageSize)
        }

    }

    abstract fun getViewModel(): BaseHistoryViewModel?

    abstract fun getRecyclerViewAdapter(): BaseQuickAdapter<T, BaseViewHolder>?

    abstract fun getStartAddress(): Int

    abstract fun getPageSize(): Int

    abstract fun getEndAddress(): Int

    // The subclasses give these as functions.
    private val recyclerViewAdapter: BaseQuickAdapter<T, BaseViewHolder>
        @JvmName("recyclerViewAdapterValue") get() = getRecyclerViewAdapter()!!
    private val startAddress: Int
        @JvmName("startAddressValue") get() = getStartAddress()
    private val pageSize: Int
        @JvmName("pageSizeValue") get() = getPageSize()
    private val endAddress: Int
        @JvmName("endAddressValue") get() = getEndAddress()

    abstract fun startObserve()

    fun handleDataResult(addData: () -> Unit) {
        bankHistoryRefresh?.isRefreshing = false
        recyclerViewAdapter.loadMoreModule.isEnableLoadMore = true
        // The list is marked ended once at most one page lies past currentAddress; with end 50 and
        // page 20 this happens at address 40 (10 ≤ 20) but not at 20 (30 > 20).
        if (endAddress - currentAddress <= pageSize) {
            recyclerViewAdapter.loadMoreModule.loadMoreEnd()
        } else {
            recyclerViewAdapter.loadMoreModule.loadMoreComplete()
        }
        // The load-more state is set before the subclass callback adds its rows.
        addData()
    }

    fun timeOut() {
        bankHistoryRefresh?.isRefreshing = false
        recyclerViewAdapter.loadMoreModule.isEnableLoadMore = true
        // Same end check as handleDataResult, but with no new rows it only redraws the current
        // list.
        if (endAddress - currentAddress <= pageSize) {
            recyclerViewAdapter.loadMoreModule.loadMoreEnd()
        } else {
            recyclerViewAdapter.loadMoreModule.loadMoreComplete()
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending coroutines, such as the delayed first read if the fragment is destroyed
        // within a second.
        this.cancel()
    }
}
