/*
 * Shows energy-storage PCS alarms from the activity-scoped EventViewModel in a pull-to-refresh
 * list. onCreateView sets up the list, the empty view and the spinner. onActivityCreated starts
 * the first fetch and registers two observers: one appends each alarm batch, the other stops the
 * spinner when the view model signals the end of a fetch. A pull clears the list and fetches
 * again, and the results come back through the same observers.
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
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.ui.widget.recylerview.DividerLine
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.Alarm
import com.dordatia.operator.smart_link.ui.inv.event.EventViewModel

class EsPCSAlarmFragment : Fragment() {

    companion object {

        fun newInstance() =
            EsPCSAlarmFragment().apply {
                arguments = Bundle()
            }
    }

    private var viewModel: EventViewModel? = null

    private var swipeRefresh: SwipeRefreshLayout? = null
    private val adapter = BankAlertPcsRecyclerViewAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_list_with_refresh, container, false)
        // Set the adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerLine())
        adapter.setEmptyView(R.layout.empty_list)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        // The spinner starts on because onActivityCreated fires the first fetch; only the end
        // signal from the view model turns it off.
        swipeRefresh?.isRefreshing = true
        swipeRefresh?.setOnRefreshListener {
            // The list is cleared first because batches are appended; without this a refresh would
            // show the old alarms followed by the new ones.
            adapter.setList(null)
            viewModel?.getEsPcsData()
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        val viewModel = ViewModelProviders.of(activity).get(EventViewModel::class.java)
        // LiveData hands a new observer its current value, so keeping this reference lets the
        // observer skip a list left from an earlier query instead of appending it again.
        val staleList = viewModel.esPcsListLiveData.value
        viewModel.getEsPcsData()
        // Each emission is appended, not replaced; the value held from before this query is
        // ignored. Only esPcsListEndLiveData marks a fetch as finished.
        viewModel.esPcsListLiveData.observe(this) { alarmList ->
            if (alarmList !== staleList) alarmList?.let {
                adapter.addData(it)
            }
        }
        viewModel.esPcsListEndLiveData.observe(this) {
            swipeRefresh?.isRefreshing = false
        }
        // The field is set only at this point, so a pull before onActivityCreated finishes fetches
        // nothing.
        this.viewModel = viewModel
    }

    class BankAlertPcsRecyclerViewAdapter :
        BaseQuickAdapter<Alarm?, BaseViewHolder>(R.layout.item_bank_alert_pcs) {

        override fun convert(holder: BaseViewHolder, item: Alarm?) {
            // A null item sets neither text, and a null field shows as "--".
            if (null != item) {
                holder.setText(R.id.alarmDesTv, item.alarmDesValue ?: "--")
                holder.setText(R.id.alarmCodeTv, item.alarmValue ?: "--")
            }
        }
    }
}
