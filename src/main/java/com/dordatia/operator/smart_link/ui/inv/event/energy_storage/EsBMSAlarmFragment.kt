/*
 * Lists BMS alarms for an energy-storage device, taken from the activity-scoped EventViewModel,
 * with pull-to-refresh. The view is built first with the spinner already running. Once the
 * activity exists, the fragment starts a query and appends each new alarm batch to the adapter,
 * and a separate end signal stops the spinner. A refresh empties the list before querying again,
 * so the batches of one query accumulate.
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

class EsBMSAlarmFragment : Fragment() {

    private val adapter = BankAlertPcsRecyclerViewAdapter()

    private var viewModel: EventViewModel? = null

    private var swipeRefresh: SwipeRefreshLayout? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_list_with_refresh, container, false)
        view.findViewById<RecyclerView>(R.id.recyclerView).let {
            it.adapter = adapter
            it.addItemDecoration(DividerLine())
        }
        // Shown whenever the adapter holds no items, including right after a refresh has cleared
        // it.
        adapter.setEmptyView(R.layout.empty_list)

        swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.apply {
            // The spinner stays on until esBmsAlarmListEndLiveData emits.
            isRefreshing = true
            setOnRefreshListener {
                // The list is cleared first because results are appended rather than replaced;
                // otherwise a refresh would duplicate every row.
                adapter.setList(null)
                viewModel?.getEsBmsData()
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        val viewModel = ViewModelProviders.of(activity).get(EventViewModel::class.java)
        // LiveData hands its current value to each new observer. Keeping that list's reference
        // lets the identity check below tell it apart from lists the new query produces.
        val staleList = viewModel.esBmsAlarmListLiveData.value
        viewModel.getEsBmsData()
        // Each new emission is appended to what is already shown; null emissions and the
        // value held from before this query are ignored.
        viewModel.esBmsAlarmListLiveData.observe(this) {
            if (it !== staleList) it?.let {
                adapter.addData(it)
            }
        }
        viewModel.esBmsAlarmListEndLiveData.observe(this) {
            swipeRefresh?.isRefreshing = false
        }
        this.viewModel = viewModel
    }


    class BankAlertPcsRecyclerViewAdapter :
        BaseQuickAdapter<Alarm?, BaseViewHolder>(R.layout.item_bank_alert_pcs) {
        override fun convert(holder: BaseViewHolder, item: Alarm?) {
            // Null entries are skipped, and missing description or code fields are shown as --.
            item ?: return
            holder.setText(R.id.alarmDesTv, item.alarmDesValue ?: "--")
            holder.setText(R.id.alarmCodeTv, item.alarmValue ?: "--")
        }
    }
    companion object {
        fun newInstance() =
            EsBMSAlarmFragment().apply {
                arguments = Bundle()
            }
    }

}
