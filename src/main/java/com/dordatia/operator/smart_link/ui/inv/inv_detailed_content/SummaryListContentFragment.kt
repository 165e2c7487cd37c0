package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment

/**
 * A summary page as a list of rows, two values a row (label, value): the subclass names the
 * registers in getRegisterAddressList.
 */
abstract class SummaryListContentFragment : TableFragment() {

    private val summaryListAdapter = SummaryListAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_inv_summary, container, false)
        rootView?.let {
            it.findViewById<RecyclerView>(R.id.summaryList)?.let { summaryListRV ->
                summaryListRV.adapter = summaryListAdapter
                summaryListAdapter.setEmptyView(R.layout.empty_list)
                table2 = summaryListRV.findViewById<RecyclerView>(R.id.summaryList)
            }
        }

        loadingGroup = rootView.findViewById<Group>(R.id.loadingGroup)
        loadingProgressBar = rootView.findViewById<ProgressBar>(R.id.loadingProgressBar)

        return rootView
    }

    override fun loadFail() {
        super.loadFail()
        val view = context?.run { View.inflate(this, R.layout.empty_list, null) } ?: return
        view.findViewById<TextView>(R.id.messageTv).text =
            getString(R.string.error_load_faild_retry)
        summaryListAdapter.setEmptyView(view)
        view.setOnClickListener {
            view.isClickable = false
            summaryListAdapter.setEmptyView(R.layout.empty_list)
            queryData()
        }
    }

    override fun initTable2() {
    }

    override fun initTable1() {
    }

    override fun refreshView(list: List<String>) {
        super.refreshView(list)
        val showList = mutableListOf<Pair<String, String>>()
        // An odd count leaves the second cell of the last row empty.
        for (i in list.indices step 2) {
            val first = list.getOrNull(i) ?: ""
            val second = list.getOrNull(i + 1) ?: ""
            showList.add(Pair(first, second))
        }
        table2?.visibility = View.VISIBLE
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
