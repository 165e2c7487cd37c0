/*
 * Shows a daily summary as a list of name/value rows, built on TableFragment.
 * getRegisterAddressList gives alternating label and register-address entries. refreshView
 * receives a flat list of strings and pairs consecutive entries into rows for SummaryListAdapter.
 * loadFail replaces the empty view with a tappable retry message, and a tap calls queryData again.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil

open class EsDailySummaryContentFragment : TableFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
            EsDailySummaryContentFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }

    /**
     * Created with the fragment, so the same adapter instance is reused if the view is recreated.
     */
    private val summaryListAdapter = SummaryListAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_inv_summary, container, false)
        rootView?.let {
            it.findViewById<RecyclerView>(R.id.summaryList)?.let { summaryListRV ->
                summaryListRV.adapter = summaryListAdapter
                summaryListAdapter.setEmptyView(R.layout.empty_list)
                // The RecyclerView matches the id itself, so table2 ends up as summaryListRV.
                table2 = summaryListRV.findViewById<RecyclerView>(R.id.summaryList)
            }
        }


        // Assigns fields of TableFragment so the base class can show or hide loading state.
        loadingGroup = rootView.findViewById<Group>(R.id.loadingGroup)
        loadingProgressBar = rootView.findViewById<ProgressBar>(R.id.loadingProgressBar)

        return rootView
    }

    override fun loadFail() {
        super.loadFail()
        // Inflated without a parent; if the fragment has no context, no retry view is set.
        val view = context?.run { View.inflate(this, R.layout.empty_list, null) } ?: return
        view.findViewById<TextView>(R.id.messageTv).text =
            getString(R.string.error_load_faild_retry)
        summaryListAdapter.setEmptyView(view)
        view.setOnClickListener {
            // Disabling clicks first keeps further taps from starting more queries while the retry
            // runs.
            view.isClickable = false
            // Puts back the plain empty view before querying, so the error text goes away during
            // the retry.
            summaryListAdapter.setEmptyView(R.layout.empty_list)
            queryData()
        }
    }

    override fun initTable2() {
    }

    override fun initTable1() {
    }

    override fun getRegisterAddressList(): Array<Any> {
        // Entries alternate label, then address: two plain names from getRegisterName, then six
        // NameAndUtil labels with the "%s-%s" format.
        return arrayOf(
            getRegisterName(2580), 2580,
            getRegisterName(2584), 2584,
            // ES项为带单位
            NameAndUtil("%s-%s", 2579),
            2579,
            NameAndUtil("%s-%s", 2583),
            2583,

            NameAndUtil("%s-%s", 2577),
            2577,
            NameAndUtil("%s-%s", 2581),
            2581,

            NameAndUtil("%s-%s", 2578),
            2578,
            NameAndUtil("%s-%s", 2582),
            2582,
        )
    }


    // 两个值一对
    override fun refreshView(list: List<String>) {
        // 调用父类方法
        super.refreshView(list)
        // Pairs run two at a time: ["A","1","B"] becomes (A,1) and (B,""), so an odd-length list
        // gets an empty value.
        val showList = mutableListOf<Pair<String, String>>()
        for (i in list.indices step 2) {
            val first = list.getOrNull(i) ?: ""
            val second = list.getOrNull(i + 1) ?: ""
            showList.add(Pair(first, second))
        }
        // The list is made visible only once data has arrived.
        table2?.isVisible = true
        summaryListAdapter.setList(showList)
    }

    class SummaryListAdapter :
        BaseQuickAdapter<Pair<String, String>, BaseViewHolder>(R.layout.item_inv_summary) {
        override fun convert(holder: BaseViewHolder, item: Pair<String, String>) {
            holder.setText(R.id.nameTv, item.first)
            holder.setText(R.id.valueTv, item.second)
        }
    }
}
