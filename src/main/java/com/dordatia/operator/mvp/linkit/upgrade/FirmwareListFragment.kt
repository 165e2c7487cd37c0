/*
 * Shows a single-choice list of firmware entries for a hardware model and passes the chosen one to
 * a subclass through startUpgrade. onCreate reads the model from the arguments. onCreateView
 * builds the list, its empty view, the spinner and the start button. onViewCreated then gets the
 * view model, observes its firmware LiveData and has the subclass's getListData extension load it.
 * Each delivered list replaces the adapter data and stops the spinner. Selection lives in each
 * FirmwareInfo's isCheck flag, which the adapter draws and the start button searches.
 */
package com.dordatia.operator.mvp.linkit.upgrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.linkit.gateway.FirmwareListViewModel
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.MyTextView
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.Tips

abstract class FirmwareListFragment : BaseSupportFragment() {

    /**
     * Held by the fragment, not the view, so it keeps its data and check flags across view
     * recreation while the fragment lives.
     */
    private val adapter = FirmwareListAdapter()

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var firmwareListRv: RecyclerView? = null

    private var viewModel: FirmwareListViewModel? = null

    private var hardwareModel: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one newInstance writes; if it is absent, null is passed on to
        // getListData.
        hardwareModel = arguments?.getString("HARDWARE_MODEL")
    }

    /**
     * Names the same layout that onCreateView inflates directly.
     */
    override fun setLayoutId() = R.layout.fragment_scan_daisy_chain

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_scan_daisy_chain, container, false)
        firmwareListRv = view.findViewById(R.id.firmwareListRv)
        firmwareListRv?.adapter = adapter
        firmwareListRv?.also {
            it.addItemDecoration(DividerLine())
        }
        // Single selection: only the tapped firmware stays checked
        adapter.setOnItemClickListener { _, _, position ->
            adapter.data.forEach {
                it.isCheck = false
            }
            // The position comes from the adapter's own click, so it indexes adapter.data; the
            // full redraw hides the previous check mark.
            adapter.data[position].isCheck = true
            adapter.notifyDataSetChanged()
        }
        activity?.also {
            val emptyView = View.inflate(it, R.layout.empty_list, null)
            emptyView.findViewById<TextView>(R.id.messageTv).text =
                it.getString(R.string.invupgrade_no_firmware_aletr)
            // Shown whenever the adapter holds no items, for example after an empty list is
            // delivered.
            adapter.setEmptyView(emptyView)
        }

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout?.also {
            // Pull-to-refresh is off, so the layout serves only as a loading indicator that stays
            // on until the first list arrives.
            it.isEnabled = false
            it.isRefreshing = true
        }
        val startUpdateTV = view.findViewById<MyTextView>(R.id.start_upgrade_tv)
        startUpdateTV?.setOnClickListener {
            // The click handler keeps at most one item checked, so the first match is the
            // selection.
            val firmwareInfo = adapter.data.find { item -> item.isCheck }
            if (firmwareInfo != null) {
                startUpgrade(firmwareInfo)
            } else {
                context?.also {
                    (this as Tips).showTipsByToast(it, getString(R.string.please_select_the_firmware_to_upgrade))
                }

            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same view model is returned if the view is created
        // again.
        viewModel = ViewModelProviders.of(this).get(FirmwareListViewModel::class.java)
        viewModel?.also {
            // Observing with viewLifecycleOwner removes the observer when the view is destroyed,
            // so recreating the view adds no duplicate observers.
            it.firmwareInfoListLiveData.observe(viewLifecycleOwner) { dataList ->
                adapter.setList(dataList)
                swipeRefreshLayout?.isRefreshing = false
            }
            // Runs on every view creation. Being an extension, it lets each subclass choose which
            // view model query fills the list.
            it.getListData(hardwareModel)
        }
    }

    abstract fun startUpgrade(firmwareInfo: FirmwareInfo)

    abstract fun FirmwareListViewModel.getListData(hardwareModel: String?)
    class FirmwareListAdapter :
        BaseQuickAdapter<FirmwareInfo, BaseViewHolder>(R.layout.item_useful_firmware_upgrade) {
        override fun convert(holder: BaseViewHolder, item: FirmwareInfo) {
            // Null fields are shown as empty text.
            holder.setText(R.id.version_info_tv, "File : ${item.fileName ?: ""}")
            holder.setText(R.id.fwversion_tv, "Version:${item.firmwareVersion ?: ""}")
            // A parse failure is caught and gives null, so the row then reads only " released".
            val releaseStr = kotlin.runCatching { CommApi.myStrToDate(item.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ") }.getOrNull()
            holder.setText(
                R.id.time_tv, "${releaseStr ?: ""} released"
            )
            holder.setText(R.id.model_info_tv, "Model:${item.hardwareModel ?: ""}")
            // The check mark mirrors isCheck, which the click handler in onCreateView sets.
            holder.setVisible(R.id.tv_check, item.isCheck)
        }
    }

}
