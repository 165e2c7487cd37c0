/*
 * Lists register groups from the shared settings view model and opens a register read/write screen
 * for the tapped group. The view model is fetched in onViewCreated from the parent fragment's
 * scope, so this page shares it with sibling pages under the same parent. A reading dialog is
 * shown when the view is created and stays up until readEndLiveData emits. Each otherGroup
 * emission replaces the whole adapter list.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting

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
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

import me.yokeyword.fragmentation.ISupportFragment

class DongleGwInvOtherSettingFragment : Fragment(), Tips by TipsDelegate() {

    companion object {
        @JvmStatic
        fun newInstance() =
                DongleGwInvOtherSettingFragment().apply {
                    arguments = Bundle().apply {
                    }
                }
    }

    var recyclerView:RecyclerView? = null


    /**
     * Null until onViewCreated, and stays null when there is no parent fragment; a click then
     * passes null pId and modbusId.
     */
    var viewModel: DongleGwInvSettingViewModel? = null
    var adapter: RegisterGroupListAdapter =
        RegisterGroupListAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_list, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)?.also {
            it.adapter = adapter
            it.addItemDecoration(DividerLine(1))
        }

        // Navigation goes through the parent; if it is not a BaseSupportFragment, the tap does
        // nothing.
        adapter.setOnItemClickListener { _, _, position ->
            val it = adapter.getItem(position)
            (parentFragment as? BaseSupportFragment)?.start(
                DongleGwInvReadWriteRegisterFragment.newInstance(
                    it.getName(null),
                    viewModel?.pId,
                    it.id,
                    viewModel?.modbusId
                ) as ISupportFragment)
        }

        return view
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val parent = parentFragment ?: return

        // Scoped to the parent, not this fragment, so the data outlives switching between sibling
        // pages.
        viewModel = ViewModelProviders.of(parent).get(DongleGwInvSettingViewModel::class.java)

        viewModel?.apply {
            // Shown before the observers are attached; only a readEndLiveData emission dismisses
            // it.
            activity?.showTipsByDialog(getString(R.string.common_reading_inv_data), 0)
            otherGroup.observe(viewLifecycleOwner, Observer {
                adapter.setList(it)
            })

            readEndLiveData.observe(viewLifecycleOwner, Observer {
                activity?.cancelTips()
            })

        }
    }


    class RegisterGroupListAdapter :
        BaseQuickAdapter<RegisterGroup, BaseViewHolder>(
            R.layout.item_new_inverter_setting_mode_setting_list) {

        override fun convert(holder: BaseViewHolder, item: RegisterGroup) {

            holder.setText(R.id.nameTV, item.getName(null))

            // Shows how many templates the group holds, for example "3" for three entries, or "0"
            // when templateList is null.
            holder.setText(R.id.valueTV, (item.templateList?.size ?: 0).toString())
        }
    }
}
