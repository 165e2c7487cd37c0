/*
 * Shows the first rack's register readings as a two-column grid of text cells, with the same
 * lifecycle as EsBankFragment and that fragment's SummaryListAdapter. onCreateView shows a loading
 * view, and refreshView binds the strings TableFragment returns. loadFail shows a retry view whose
 * tap reruns queryData. Only the register list differs: 25 label and address pairs, many without a
 * unit suffix.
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
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.TableFragment
import com.dordatia.operator.ui.widget.recyclerview.TableLineDecoration

class EsRack1Fragment : TableFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = EsRack1Fragment().apply {
            arguments = Bundle().apply {

            }
        }
    }

    private var recyclerView: RecyclerView? = null
    /**
     * Reusing the nested adapter class means the cells are built the same way as in the bank
     * table.
     */
    private val bankTableAdapter = EsBankFragment.SummaryListAdapter()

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
            // Fixed size tells RecyclerView that adapter changes don't resize it, so binding a new
            // list does not trigger a full relayout of its parent.
            setHasFixedSize(true)
        }
        bankTableAdapter.setEmptyView(R.layout.loading_horizontal_layout)
        return root
    }

    // Pairs of display label and register address; unitless registers show the name only
    override fun getRegisterAddressList(): Array<Any> {
        // This array alternates label and address, giving 50 elements. Ten registers (2800, 2801,
        // 2805, 2817, 2818, 2819, 2821, 2822, 2824, 2825) get a "(unit)" suffix from
        // getRegisterUtil, and the other fifteen show only the name. Addresses 2812, 2814, 2815,
        // 2827 and 2828 are skipped.
        return arrayOf(
            getRegisterName(2800) + getRegisterUtil("(%s)", 2800), 2800,
            getRegisterName(2801) + getRegisterUtil("(%s)", 2801), 2801,
            getRegisterName(2802), 2802,
            getRegisterName(2803), 2803,
            getRegisterName(2804), 2804,
            getRegisterName(2805) + getRegisterUtil("(%s)", 2805), 2805,
            getRegisterName(2806), 2806,
            getRegisterName(2807), 2807,
            getRegisterName(2808), 2808,
            getRegisterName(2809), 2809,
            getRegisterName(2810), 2810,
            getRegisterName(2811), 2811,
            getRegisterName(2813), 2813,
            getRegisterName(2816), 2816,
            getRegisterName(2817) + getRegisterUtil("(%s)", 2817), 2817,
            getRegisterName(2818) + getRegisterUtil("(%s)", 2818), 2818,
            getRegisterName(2819) + getRegisterUtil("(%s)", 2819), 2819,
            getRegisterName(2820), 2820,
            getRegisterName(2821) + getRegisterUtil("(%s)", 2821), 2821,
            getRegisterName(2822) + getRegisterUtil("(%s)", 2822), 2822,
            getRegisterName(2823), 2823,
            getRegisterName(2824) + getRegisterUtil("(%s)", 2824), 2824,
            getRegisterName(2825) + getRegisterUtil("(%s)", 2825), 2825,
            getRegisterName(2826), 2826,
            getRegisterName(2829), 2829,
        )
    }

    override fun initTable1() {

    }

    override fun initTable2() {

    }

    override fun loadFail() {
        // Without an attached context, neither View.inflate nor getString can run, so nothing is
        // shown.
        if (context == null) {
            return
        }
        val emptyView = View.inflate(context, R.layout.empty_list, null)
        val tipTv = emptyView.findViewById<TextView>(R.id.messageTv)
        tipTv.text = getString(R.string.error_load_faild_retry)
        bankTableAdapter.setEmptyView(emptyView)
        emptyView.setOnClickListener {
            // Clicks are disabled before reloading, so a second tap on this view can't start
            // another queryData.
            emptyView.isClickable = false
            bankTableAdapter.setEmptyView(R.layout.loading_horizontal_layout)
            queryData()
        }
    }

    override fun refreshView(list: List<String>) {
        recyclerView?.run {
            // The layout manager is set only once data arrives, with two columns, so items 0 and 1
            // share the first row.
            val layoutManager = GridLayoutManager(context, 2)
            layoutManager.orientation = RecyclerView.VERTICAL
            this.layoutManager = layoutManager
            addItemDecoration(TableLineDecoration())
        }
        // An empty list leaves the adapter showing whatever empty view was set last.
        bankTableAdapter.setList(list)
    }
}
