/*
 * Shows one bank tab's active alarms in a list with a pull-to-refresh spinner. onCreateView builds
 * the list and wires the refresh handler, then onViewCreated turns the spinner on and starts the
 * first read. Results come back through handleDataResult or notifyDataSetChanged, and both stop
 * the spinner.
 */
package com.dordatia.operator.mvp.linkit.bank.alert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.ui.widget.recylerview.DividerLine
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.Alarm

/**
 * One alarm tab of the bank (PCS or BMS): reads the alarm words when shown or pulled to refresh
 * and lists the active alarms. The view model belongs to the parent BankAlertFragment.
 */
abstract class BaseBankAlertFragment : Fragment() {

    private var refreshLayout: SwipeRefreshLayout? = null
    private val alarmAdapter = AlarmAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bank_history_fragment, container, false)
        view.findViewById<RecyclerView>(R.id.bank_history_recycler_view).apply {
            adapter = this@BaseBankAlertFragment.alarmAdapter
            addItemDecoration(DividerLine())
        }
        alarmAdapter.setEmptyView(R.layout.empty_list)
        // The refresh layout is looked up as nullable; when it is missing, the null-safe calls
        // skip pull-to-refresh and the spinner.
        refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.bank_history_refresh)?.apply {
            setOnRefreshListener { readRegister() }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first read starts as soon as the view exists, and the spinner stays on until a
        // result arrives.
        refreshLayout?.isRefreshing = true
        readRegister()
    }

    fun getViewModel(): BankAlertViewModel? {
        // Without a parent fragment there is no shared view model, so callers get null. Because
        // the view model is scoped to the parent, all alarm tabs share one BankAlertViewModel
        // instance.
        val parent = parentFragment ?: return null
        return ViewModelProviders.of(parent).get(BankAlertViewModel::class.java)
    }

    /** Asks the view model to read this tab's alarm words. */
    abstract fun readRegister()

    /** The active alarms of the last read. */
    fun handleDataResult(list: List<Alarm>) {
        refreshLayout?.isRefreshing = false
        alarmAdapter.setList(list)
    }

    /**
     * Redraws the rows the adapter already holds, without handing it a new list, and stops the
     * spinner.
     */
    fun notifyDataSetChanged() {
        refreshLayout?.isRefreshing = false
        alarmAdapter.notifyDataSetChanged()
    }

    class AlarmAdapter : BaseQuickAdapter<Alarm, BaseViewHolder>(R.layout.item_option_content_item) {
        override fun convert(holder: BaseViewHolder, item: Alarm) {
            // A null description or value shows as empty text, and the arrow of the shared item
            // layout is hidden.
            holder.setText(R.id.tv_key, item.alarmDesValue ?: "")
            holder.setText(R.id.tv_value, item.alarmValue ?: "")
            holder.setGone(R.id.tv_right_arrow, true)
        }
    }
}
