/*
 * Shows eight register readings as a two-column grid of text cells, built on TableFragment.
 * getRegisterAddressList supplies label and address pairs. onCreateView first shows a loading
 * view. refreshView binds the resulting strings, and loadFail swaps in a tap-to-retry view that
 * calls queryData again.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.battery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.ui.widget.recyclerview.TableLineDecoration

class EsBankFragment : TableFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = EsBankFragment().apply {
            // The arguments Bundle is empty, so the fragment takes no parameters.
            arguments = Bundle().apply {

            }
        }
    }

    private var recyclerView: RecyclerView? = null
    /**
     * This adapter is created with the fragment, not with its view, and is also reused by
     * EsRack1Fragment.
     */
    private val bankTableAdapter = SummaryListAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_list_with_refresh, container, false)
        recyclerView = root.findViewById(R.id.recyclerView)
        (root.findViewById(R.id.swipeRefresh) as SwipeRefreshLayout).isEnabled = false
        recyclerView?.run {
            adapter = bankTableAdapter
            isFocusableInTouchMode = false
            isFocusable = false
            setHasFixedSize(true)
        }
        bankTableAdapter.setEmptyView(R.layout.loading_horizontal_layout)
        return root
    }

    // Pairs of display label and register address
    override fun getRegisterAddressList(): Array<Any> {
        // This is a flat array that alternates label and Int address, so 8 pairs give 16 elements:
        // index 0 is the label for 2704 with its unit in parentheses, and index 1 is 2704. Cells
        // follow this listed order, not address order.
        return arrayOf(
            getRegisterName(2704) + getRegisterUtil("(%s)", 2704), 2704,
            getRegisterName(2703) + getRegisterUtil("(%s)", 2703), 2703,
            getRegisterName(2694) + getRegisterUtil("(%s)", 2694), 2694,
            getRegisterName(2695) + getRegisterUtil("(%s)", 2695), 2695,
            getRegisterName(2696) + getRegisterUtil("(%s)", 2696), 2696,
            getRegisterName(2697) + getRegisterUtil("(%s)", 2697), 2697,
            getRegisterName(2706) + getRegisterUtil("(%s)", 2706), 2706,
            getRegisterName(2707) + getRegisterUtil("(%s)", 2707), 2707,
        )
    }

    override fun initTable1() {

    }

    override fun initTable2() {

    }

    override fun loadFail() {
        // A detached fragment has no context, and getString would throw without one.
        if (context == null) {
            return
        }
        val emptyView = View.inflate(context, R.layout.empty_list, null)
        val tipTv = emptyView.findViewById<TextView>(R.id.messageTv)
        tipTv.text = getString(R.string.error_load_faild_retry)
        bankTableAdapter.setEmptyView(emptyView)
        emptyView.setOnClickListener {
            // Only the first tap counts; the loading view then replaces this view while queryData
            // runs again.
            emptyView.isClickable = false
            bankTableAdapter.setEmptyView(R.layout.loading_horizontal_layout)
            queryData()
        }
    }

    override fun refreshView(list: List<String>) {
        recyclerView?.run {
            // With two columns, the strings fill rows left to right: items 0 and 1 form the first
            // row, and items 2 and 3 the second.
            val layoutManager = GridLayoutManager(context, 2)
            layoutManager.orientation = RecyclerView.VERTICAL
            this.layoutManager = layoutManager
            addItemDecoration(TableLineDecoration())
        }
        bankTableAdapter.setList(list)
    }

    class SummaryListAdapter :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_table_cell) {
        /**
         * Each string becomes the whole text of one cell.
         */
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(R.id.contentTv, item)
        }
    }
}
