/*
 * Shows the firmware entries for one module as a single-choice list and reports the chosen entry's
 * id to a ViewModel shared through the parent fragment. Once the activity exists, the page takes
 * that ViewModel from its parent, watches the model name and asks for the list for that model and
 * the subclass's module. setList picks a default selection and fills the adapter, and row taps
 * move the check mark. Every selection change, and every resume, writes the page's own id into
 * currentSelectFirmwareId, so when several pages share the ViewModel, the page that resumed most
 * recently sets the value.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.ui.widget.recyclerview.DividerLine2
import com.dordatia.operator.util.CommApi

abstract class BaseDgInv25FirmwareListFragment : Fragment() {
    private val listAdapter = ListAdapter()

    /**
     * Stays null until onActivityCreated finds a parent fragment, so selections made before then,
     * or with no parent, update only the local id.
     */
    private var parentFragmentViewModel: DgInv25FirmwareListViewModel? = null

    /**
     * This page's own selection, kept so that onResume can write it back into the shared
     * ViewModel.
     */
    private var currentPagerSelectFirmwareId: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)?.apply {
            findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
            findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerLine2())
            listAdapter.setEmptyView(R.layout.empty_list)
            // Keeps one row checked by clearing every flag before checking the tapped row, then
            // redraws the whole list because two rows change.
            listAdapter.setOnItemClickListener { _, _, position ->
                listAdapter.data.forEach {
                    it.isCheck = false
                }
                listAdapter.getItem(position).apply {
                    this.isCheck = true
                    listAdapter.notifyDataSetChanged()
                    currentPagerSelectFirmwareId = this._id
                    parentFragmentViewModel?.currentSelectFirmwareId = this._id
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        parentFragmentViewModel?.currentSelectFirmwareId = currentPagerSelectFirmwareId
    }

    /**
     * A non-empty list keeps its first checked entry as the selection; otherwise entry 0 is
     * checked. For example, three entries with none checked leaves entry 0 checked and its id sent
     * to the ViewModel. A null or empty list leaves the previous id untouched, and the adapter
     * shows the empty view.
     */
    fun setList(list: List<FirmwareInfo>?) {
        if (!list.isNullOrEmpty()) {
            val first = list.firstOrNull {
                it.isCheck
            }
            if (first == null) {
                list[0].isCheck = true
                currentPagerSelectFirmwareId = list[0]._id
            } else {
                currentPagerSelectFirmwareId = first._id
            }
            parentFragmentViewModel?.currentSelectFirmwareId = currentPagerSelectFirmwareId
        }
        listAdapter.setList(list)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a parent fragment no ViewModel is obtained and no list is ever requested.
        parentFragment?.also { parent: Fragment ->
            val parentViewModel =
                ViewModelProviders.of(parent).get(DgInv25FirmwareListViewModel::class.java)
                    .also { parentFragmentViewModel = it }
            parentViewModel.modelLiveData
                .observe(viewLifecycleOwner, Observer { modelName: String? ->
                    if (modelName == null) return@Observer
                    // A null model name is skipped; otherwise the list is fetched for the model
                    // name together with this subclass's module.
                    parentViewModel.getFirmwareList(modelName, module)
                })
        }
    }

    /**
     * Module key that each subclass supplies for the firmware query.
     */
    abstract val module: String

    class ListAdapter :
        BaseQuickAdapter<FirmwareInfo, BaseViewHolder>(R.layout.item_useful_firmware_upgrade) {
        override fun convert(holder: BaseViewHolder, item: FirmwareInfo) {
            // The check mark is removed from the layout for every row that is not selected.
            holder.setGone(R.id.tv_check, !item.isCheck)
            holder.setText(R.id.fwversion_tv, "Version:${item.firmwareVersion}")
            holder.setText(com.zeninfor.operator.googleMapChint.R.id.model_info_tv, "Model:${item.hardwareModel}")
            holder.setText(R.id.version_info_tv, "File : ${item.fileName}")
            // If the upload time fails to parse, the row shows empty text instead of throwing.
            holder.setText(R.id.time_tv, Result.runCatching {
                CommApi.myStrToDate(item.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            }.fold({ it }, { "" }))
        }
    }
}
