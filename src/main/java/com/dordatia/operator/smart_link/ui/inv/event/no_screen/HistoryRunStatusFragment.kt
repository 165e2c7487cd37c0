/*
 * Lists run-status history records, read page by page across the address range from START_ADDRESS
 * up to END_ADDRESS. The fragment asks the activity-scoped EventViewModel for a page, and an
 * observer on runStatusListLiveData shows each result. currentAddress is the shared cursor.
 * Pull-to-refresh resets it to the start, and load-more advances it by PAGE_SIZE before each
 * request. The observer uses the cursor to choose between replacing the list and appending to it.
 * It also decides whether more pages remain.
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
import com.dordatia.operator.mvp.data.model.NoScreenHistoryRunRecord
import com.dordatia.operator.smart_link.ui.inv.event.EventViewModel
import kotlin.math.min

class HistoryRunStatusFragment : Fragment() {

    companion object {
        /**
         * The range spans 11394 - 11266 = 128 addresses, so a full read takes 16 pages of 8.
         */
        const val START_ADDRESS = 11266
        const val END_ADDRESS = 11394

        /**
         * Each request asks for min(END_ADDRESS - currentAddress, PAGE_SIZE) entries.
         */
        private const val PAGE_SIZE = 8

        fun newInstance() = HistoryRunStatusFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }

    private val currentEventAdapter = BankHistoryRunStatusRecyclerViewAdapter()

    private var viewModel: EventViewModel? = null

    /**
     * The observer treats a result as a first load only while this equals START_ADDRESS.
     */
    private var currentAddress = START_ADDRESS

    private var swipeRefresh: SwipeRefreshLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_list_with_refresh, container, false)

        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = currentEventAdapter
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            DividerLine()
        )
        currentEventAdapter.setEmptyView(R.layout.empty_list)

        // 从起始地址开始读取
        currentAddress = START_ADDRESS

        // SwipeRefresh 脚本
        swipeRefresh = rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.apply {
            // The spinner shows at once because onActivityCreated issues the first request without
            // user action.
            isRefreshing = true
            setOnRefreshListener {
                // 初始化各项配置
                currentEventAdapter.setList(null)
                // Load-more is turned off during a refresh so scrolling cannot move the cursor
                // while the first page loads; the observer turns it back on.
                currentEventAdapter.loadMoreModule.isEnableLoadMore = false
                currentAddress = START_ADDRESS

                viewModel?.getRunStatusList(
                    currentAddress,
                    min(END_ADDRESS - currentAddress, PAGE_SIZE)
                )
            }
        }

        // 加载更多脚本 上划的动作
        currentEventAdapter.loadMoreModule.setOnLoadMoreListener {
            // Stops any refresh spinner so the two loading indicators are not shown together.
            swipeRefresh?.isRefreshing = false
            currentEventAdapter.loadMoreModule.isEnableLoadMore = true
            // The cursor moves before the request: from 11266 it becomes 11274, and the count is
            // min(120, 8) = 8.
            currentAddress += PAGE_SIZE

            viewModel?.getRunStatusList(
                currentAddress,
                min(END_ADDRESS - currentAddress, PAGE_SIZE)
            )
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        // Scoped to the activity, so other fragments of the same activity get this same
        // EventViewModel instance.
        viewModel = ViewModelProviders.of(activity).get(EventViewModel::class.java).apply {
            // 获取逆变器的运行状态记录列表
            getRunStatusList(currentAddress, min(END_ADDRESS - currentAddress, PAGE_SIZE))

            // 注册LiveData 令其自动返回 调用函数
            this.runStatusListLiveData.observe(viewLifecycleOwner) {

                // 首次加载
                if (currentAddress == START_ADDRESS) {
                    swipeRefresh?.isRefreshing = false
                    currentEventAdapter.loadMoreModule.isEnableLoadMore = true
                    currentEventAdapter.setList(it)
                } else {
                    // At 11386 only 8 addresses remain, so loadMoreEnd stops further loads; at
                    // 11378, 16 remain, so loadMoreComplete allows another page.
                    if (END_ADDRESS - currentAddress <= PAGE_SIZE) {
                        currentEventAdapter.loadMoreModule.loadMoreEnd()
                    } else {
                        currentEventAdapter.loadMoreModule.loadMoreComplete()
                    }
                    // A null result adds no rows, but the load-more state above is still updated.
                    if (it != null) {
                        currentEventAdapter.addData(it)
                    }
                }
            }
        }
    }

    class BankHistoryRunStatusRecyclerViewAdapter :
        BaseQuickAdapter<NoScreenHistoryRunRecord, BaseViewHolder>(R.layout.item_inverter_history_status),
        LoadMoreModule {
        /**
         * runStatus values other than the five listed fall through to the "Unkown" label.
         */
        override fun convert(holder: BaseViewHolder, item: NoScreenHistoryRunRecord) {
            holder
                .setText(R.id.time_tv, item.time)
                .setText(
                    R.id.status_tv, when (item.runStatus) {
                        128 -> "Fault"
                        64 -> "Check"
                        32 -> "Standby"
                        16 -> "Running"
                        8 -> "Derate"
                        else -> "Unkown"
                    }
                )
        }
    }
}
