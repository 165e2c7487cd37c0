/*
 * Shows one module's firmware entries as a single-choice list and reports the chosen entry's id to
 * a view model shared through the activity. Once the activity is created, the fragment observes
 * that view model's model data and asks it to load firmware for this module. setList takes a list
 * and checks the first entry when none is checked. Clicks move the check mark, and onResume writes
 * this page's selection back so the shared view model holds the page now showing.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.select_firmware

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.ui.widget.recyclerview.DividerLine2
import com.dordatia.operator.util.CommApi
import kotlinx.android.synthetic.main.fragment_list.view.*

abstract class BaseInvFirmwareListFragment : Fragment() {

    // Id of the entry checked on this page, kept so it can be written back to the shared view
    // model on resume.
    private var currentPagerSelectFirmwareId: String? = null
    private val listAdapter = ListAdapter()
    // Null until onActivityCreated runs, so earlier selection changes are only stored locally.
    private var parentFragmentViewModel: FirmwareUpdateListViewModel? = null
    abstract val module: String

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_list, container, false).apply {
            recyclerView.adapter = listAdapter
            recyclerView.addItemDecoration(DividerLine2())
            listAdapter.setEmptyView(R.layout.empty_list)
            listAdapter.setOnItemClickListener { _, _, position ->
                listAdapter.data.forEach { it.isCheck = false }
                val item = listAdapter.getItem(position)
                item.isCheck = true
                listAdapter.notifyDataSetChanged()
                currentPagerSelectFirmwareId = item._id
                parentFragmentViewModel?.currentSelectFirmwareId = currentPagerSelectFirmwareId
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The shared field may have been overwritten by other code while this page was away, so
        // the page restores its own selection here.
        parentFragmentViewModel?.currentSelectFirmwareId = currentPagerSelectFirmwareId
    }

    fun setList(list: List<FirmwareInfo>?) {
        // A null or empty list selects nothing and leaves the stored id as it was. For example,
        // [A, B checked] keeps B, and [A, B] with nothing checked marks A.
        if (list.isNullOrEmpty().not()) {
            //无选中项时默认选中第一项
            val checkItem = list?.filter { it.isCheck }?.getOrNull(0)
            if (checkItem == null) {
                list?.get(0)?.isCheck = true
                currentPagerSelectFirmwareId = list?.get(0)?._id
            } else {
                currentPagerSelectFirmwareId = checkItem._id
            }
            parentFragmentViewModel?.currentSelectFirmwareId = currentPagerSelectFirmwareId
        }
        listAdapter.setList(list)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        // Scoped to the activity, so this fragment shares the same instance with the activity's
        // other users.
        parentFragmentViewModel = ViewModelProviders.of(activity).get(FirmwareUpdateListViewModel::class.java)
        parentFragmentViewModel?.run {
            modelLiveData.observe(viewLifecycleOwner) {
                // Null model values are ignored.
                it ?: return@observe
                getFirmwareList(it, module)
            }
        }
    }

    class ListAdapter : BaseQuickAdapter<FirmwareInfo, BaseViewHolder>(R.layout.item_useful_firmware_upgrade) {
        override fun convert(holder: BaseViewHolder, item: FirmwareInfo) {
            // The check mark is hidden on unchecked rows.
            holder.setGone(R.id.tv_check, item.isCheck.not())
            holder.setText(R.id.fwversion_tv, "Version:${item.firmwareVersion}")
            holder.setText(com.zeninfor.operator.googleMapChint.R.id.model_info_tv, "Model:${item.hardwareModel}")
            holder.setText(R.id.version_info_tv, "File : ${item.fileName}")
            // An upload time that fails to parse shows as empty text instead of throwing.
            val date = kotlin.runCatching {
                CommApi.myStrToDate(item.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            }.getOrDefault("")
            holder.setText(R.id.time_tv, date)
        }
    }
}
