/*
 * Shows an inverter's expert page with two parts. One part is a pair of buttons that open the raw
 * register read and write screens, each gated by its own stored permission flag. The other is a
 * list with one row per register group type. myInitView reads the arguments that newInstance
 * packed, wires the views, attaches the presenter and, if register reading is allowed, asks it for
 * the groups. The groups arrive through getAppRegisterSetting, which rebuilds types and rows at
 * matching indexes; a row tap hands every group plus that row's type to the presenter, and
 * onCheckSettingList opens the group list screen with whatever list it gets.
 */
package com.dordatia.g3.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.dordatia.g3.bean.NewRegisterGroupBean
import com.dordatia.g3.ui.activity.NewInverterSettingModeListActivity
import com.dordatia.g3.ui.activity.NewMySiteInfoExpertReadRegisterActivity
import com.dordatia.g3.ui.activity.NewMySiteInfoExpertWriteRegisterActivity
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.presenter.NewMySiteInfoExpertPresenter
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.view.NewMySiteInfoExpertView

/**
 * Expert page of an inverter: raw register read and write (by function code, start and count),
 * and the register groups of the inverter's protocol sorted by group type; a type opens its
 * groups in NewInverterSettingModeListActivity.
 */
class NewMySiteInfoExpertFragment : BaseSupportFragment(), NewMySiteInfoExpertView, View.OnClickListener {

    /**
     * Unpacked from the arguments in myInitView; device() and the group list screen both read it,
     * so it must be set before any click.
     */
    var mInverterDevice: MySiteInfoGatewayInvertersBean? = null
    var productBrandType = ""
    var viewPosition = 0
    var presenter: NewMySiteInfoExpertPresenter? = null
    /** Every group of the protocol, as loaded. */
    val groups = ArrayList<NewRegisterGroupBean>()
    /** The distinct group types, in the order they first appear; one row each. */
    val types = ArrayList<Int>()
    /**
     * One label per entry of types, at the same index, so a tapped row position also indexes
     * types.
     */
    val rows = ArrayList<String>()
    var rowAdapter: ArrayAdapter<String>? = null

    override fun setLayoutId(): Int = R.layout.fragment_new_my_site_info_expert

    override fun myInitView() {
        arguments?.let {
            mInverterDevice = it.getSerializable(INVERTER_DEVICE) as MySiteInfoGatewayInvertersBean?
            productBrandType = it.getString(PRODUCT_BRAND_TYPE) ?: ""
            viewPosition = it.getInt(VIEW_POSITION)
        }
        val root = view!!
        root.findViewById<TextView>(R.id.readRegisterTV).setOnClickListener(this)
        root.findViewById<TextView>(R.id.writeRegisterTV).setOnClickListener(this)
        val listView = root.findViewById<ListView>(R.id.listView)
        // The adapter holds the rows list itself, so getAppRegisterSetting refills rows in place
        // and only needs notifyDataSetChanged.
        rowAdapter = ArrayAdapter(onContext(), android.R.layout.simple_list_item_1, rows)
        listView.adapter = rowAdapter
        // getOrNull ignores a position past the end of types; the presenter receives all groups
        // and the row's type, not the row position.
        listView.setOnItemClickListener { _, _, position, _ ->
            types.getOrNull(position)?.let { presenter!!.onCheckSettingList(groups, it) }
        }

        // Made after the listeners are set, which works because their lambdas only read it on a
        // later tap.
        presenter = NewMySiteInfoExpertPresenter(onContext())
        presenter!!.attachView(this)
        if (SharedPrefUtil.with(onContext()).getBooleanEntity(Constants.expertReadRegister)) {
            // Needs the device from the arguments; without it the !! throws here.
            presenter!!.getAppRegisterSetting(mInverterDevice!!.versionNumber, mInverterDevice!!.id)
        } else {
            // Without read permission nothing is loaded, so the list stays empty and this notice
            // shows instead.
            root.findViewById<TextView>(R.id.permissionTV).visibility = View.VISIBLE
        }
    }

    /** The device as the cloud's register calls name it: gateway location and Modbus id. */
    private fun device(): String = mInverterDevice!!.gatewayLocationId + "-" + mInverterDevice!!.modbusId

    override fun onClick(v: View) {
        val pref = SharedPrefUtil.with(onContext())
        when (v.id) {
            R.id.readRegisterTV -> {
                if (!pref.getBooleanEntity(Constants.expertReadRegister)) {
                    showToast(getString(R.string.cm_the_feature_not_open))
                    return
                }
                startActivity(Intent(onContext(), NewMySiteInfoExpertReadRegisterActivity::class.java)
                    .putExtra(Constants.APP_PROJECT, device()))
            }
            R.id.writeRegisterTV -> {
                // Writing is gated by a separate flag from reading, so a user may be allowed to
                // read but not write.
                if (!pref.getBooleanEntity(Constants.expertReadWriteRegister)) {
                    showToast(getString(R.string.cm_the_feature_not_open))
                    return
                }
                startActivity(Intent(onContext(), NewMySiteInfoExpertWriteRegisterActivity::class.java)
                    .putExtra(Constants.APP_PROJECT, device()))
            }
        }
    }

    override fun getAppRegisterSetting(list: ArrayList<NewRegisterGroupBean>) {
        groups.clear()
        groups.addAll(list)
        types.clear()
        rows.clear()
        for (group in groups) {
            // For group types 2, 1, 2, 3 this keeps 2, 1, 3: order of first appearance, no
            // duplicates.
            if (group.type !in types) types.add(group.type)
        }
        // A Chinese UI shows groupName, any other language enName; a null name becomes an empty
        // part of the joined label.
        val chinese = CommonUtil.languageIsChinese()
        for (type in types) {
            // A type is shown by the names of its groups.
            rows.add(groups.filter { it.type == type }
                .joinToString(", ") { (if (chinese) it.groupName else it.enName) ?: "" })
        }
        rowAdapter!!.notifyDataSetChanged()
        // The empty view shows only when no group came back.
        view?.findViewById<TextView>(R.id.empty_view)?.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onCheckSettingList(list: ArrayList<NewRegisterGroupBean>, position: Int) {
        // An empty list opens nothing.
        if (list.isEmpty()) return
        startActivity(Intent(onContext(), NewInverterSettingModeListActivity::class.java).apply {
            putExtras(Bundle().apply {
                putSerializable(Constants.APP_PROJECT, list)
                putSerializable("devices", mInverterDevice)
            })
            putExtra("viewPosiont", viewPosition)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The pending request is cancelled before the view is detached.
        presenter?.cancleRequest()
        presenter?.detachView()
    }

    companion object {
        private const val INVERTER_DEVICE = "inverterDevice"
        private const val PRODUCT_BRAND_TYPE = "productBrandType"
        private const val VIEW_POSITION = "viewPosition"

        /**
         * Packs the arguments under the keys that myInitView reads back.
         */
        fun newInstance(
            inverterDevice: MySiteInfoGatewayInvertersBean,
            productBrandType: String,
            viewPosition: Int
        ) = NewMySiteInfoExpertFragment().apply {
            arguments = Bundle().apply {
                putSerializable(INVERTER_DEVICE, inverterDevice)
                putString(PRODUCT_BRAND_TYPE, productBrandType)
                putInt(VIEW_POSITION, viewPosition)
            }
        }
    }
}
