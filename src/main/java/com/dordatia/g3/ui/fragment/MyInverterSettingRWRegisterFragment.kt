/*
 * Shows the register groups of one inverter on one page of a pager. newInstance packs the
 * inverter, a flag and the page position into the arguments, and myInitView reads them back. If
 * the read permission for that position is granted, the presenter is asked for the register
 * settings of the inverter's version and id; otherwise a permission notice is shown. The reply to
 * getAppRegisterSetting goes back to the presenter with mFlag, and onCheckSettingList then
 * receives the resulting groups and replaces the list. Tapping a group opens
 * NewInverterSettingModeSettingListActivity with every group, the inverter, the tapped index and
 * the page position.
 */
package com.dordatia.g3.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.g3.adapter.NewInverterSettingModeListAdapter
import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.g3.ui.activity.NewInverterSettingModeSettingListActivity
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
import com.dordatia.operator.presenter.MyInverterSettingRWRegisterPresenter
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.view.OnRecyclerListener
import com.dordatia.operator.view.MyInverterSettingRWRegisterView

/**
 * Register page of an inverter of brand type "2": the register groups whose type equals the flag,
 * each opening its registers (live values, writable ones editable) in
 * NewInverterSettingModeSettingListActivity.
 */
class MyInverterSettingRWRegisterFragment : BaseSupportFragment(), MyInverterSettingRWRegisterView, OnRecyclerListener {

    var mInverterDevice: MySiteInfoGatewayInvertersBean? = null
    /**
     * Passed to the presenter along with the fetched groups to choose which groups are shown.
     */
    var mFlag = 0
    var viewPosition = 0
    val list = ArrayList<NewRegisterGroupBean>()
    var adapter: NewInverterSettingModeListAdapter? = null
    var presenter: MyInverterSettingRWRegisterPresenter? = null

    override fun setLayoutId(): Int = R.layout.fragment_my_inverter_setting

    override fun myInitView() {
        arguments?.let {
            mInverterDevice = it.getSerializable(INVERTER_DEVICE) as MySiteInfoGatewayInvertersBean?
            mFlag = it.getInt(FLAG)
            // A missing position reads as 0, which selects the limitedReadRegisters permission.
            viewPosition = it.getInt(VIEW_POSITION)
        }
        val root = view!!
        val recyclerView = root.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(onContext())
        adapter = NewInverterSettingModeListAdapter()
        adapter!!.list = list
        adapter!!.onRecyclerListener = this
        recyclerView.adapter = adapter

        presenter = MyInverterSettingRWRegisterPresenter(onContext())
        presenter!!.attachView(this)
        // Without the permission no request is made, and the list stays empty.
        if (SharedPrefUtil.with(onContext()).getBooleanEntity(readFlag())) {
            presenter!!.getAppRegisterSetting(mInverterDevice!!.versionNumber, mInverterDevice!!.id)
        } else {
            root.findViewById<TextView>(R.id.permissionTV).visibility = View.VISIBLE
        }
    }

    /** The permission that lets this page read, by its place in the pager. */
    private fun readFlag(): String = when (viewPosition) {
        // For example, position 1, or any other position than 0 and 2, falls to
        // expertReadRegister.
        0 -> Constants.limitedReadRegisters
        2 -> Constants.upgradeFirmware
        else -> Constants.expertReadRegister
    }

    override fun getAppRegisterSetting(list: ArrayList<NewRegisterGroupBean>) {
        // The fetched groups go back through the presenter, and the result arrives in
        // onCheckSettingList.
        presenter!!.onCheckSettingList(list, mFlag)
    }

    override fun onCheckSettingList(list: ArrayList<NewRegisterGroupBean>) {
        this.list.clear()
        this.list.addAll(list)
        adapter!!.notifyDataSetChanged()
        view?.findViewById<TextView>(R.id.empty_view)?.visibility = if (this.list.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onItemClickListener(position: Int) {
        // A stale index is ignored.
        if (position !in list.indices) return
        startActivity(Intent(onContext(), NewInverterSettingModeSettingListActivity::class.java).apply {
            putExtras(Bundle().apply {
                // Passes a copy of all groups along with the tapped index, so the next screen gets
                // the whole set.
                putSerializable(Constants.APP_PROJECT, ArrayList(list))
                putSerializable("devices", mInverterDevice)
            })
            putExtra("position", position)
            // The key is spelled "viewPosiont", and the receiving screen has to use the same
            // spelling.
            putExtra("viewPosiont", viewPosition)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.cancleRequest()
        presenter?.detachView()
    }

    companion object {
        private const val INVERTER_DEVICE = "inverterDevice"
        private const val FLAG = "flag"
        private const val VIEW_POSITION = "viewPosition"

        fun newInstance(
            inverterDevice: MySiteInfoGatewayInvertersBean,
            flag: Int,
            viewPosition: Int
        ) = MyInverterSettingRWRegisterFragment().apply {
            // Everything travels in the arguments bundle, which myInitView reads back with the
            // same three keys.
            arguments = Bundle().apply {
                putSerializable(INVERTER_DEVICE, inverterDevice)
                putInt(FLAG, flag)
                putInt(VIEW_POSITION, viewPosition)
            }
        }
    }
}
