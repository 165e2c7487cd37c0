/*
 * Shows daisy-chain scan results and opens a detail screen for a chosen device. newInstance stores
 * the scanned groups, and myInitView binds them to the adapter and writes a hint with the scan
 * time and total device count. When the adapter reports a confirmed entry through onSure, entries
 * whose title is one of two sentinel strings get a hint dialog instead of navigation. Any other
 * entry pushes NewScanDaisyChainDetailFragment. That screen receives the config table entry whose
 * id ranges cover the entry's id, as found by getConfigTableBeanbyId in the table loaded at
 * construction.
 */
package com.dordatia.operator.ui.fragment.linkit

import androidx.recyclerview.widget.LinearLayoutManager
import com.dordatia.operator.R
import com.dordatia.operator.adapter.NewScanDaisyChainItemAdapter
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean
import com.dordatia.operator.bean.ScanDaisyChainBean
import com.dordatia.operator.dialog.SettingModbusHintDialog
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.util.view.OnRecyclerListener
import kotlinx.android.synthetic.main.fragment_new_scan_daisy_chain.*

class NewScanDaisyChainFragment : BaseSupportFragment(), OnRecyclerListener,
    NewScanDaisyChainItemAdapter.OnClick {
    var list: ArrayList<ScanDaisyChainBean>? = null


    var adapter: NewScanDaisyChainItemAdapter? = null
    private var mConfigTable: List<ConfigTableBean> = Analysis.getInstance().configTable


    // Sentinel titles that onSure compares against bean.title. The comparison is on exact text, so
    // "null" is the literal string, not a Kotlin null.
    var UNKNOW = "UnKnow"
    var NULL = "null"

    // Returns a new fragment holding the given list by reference. The receiving instance is not
    // changed.
    fun newInstance(list: ArrayList<ScanDaisyChainBean>): NewScanDaisyChainFragment {
        val fragment = NewScanDaisyChainFragment()
        fragment.list = list
        return fragment
    }


    override fun setLayoutId(): Int {
        return R.layout.fragment_new_scan_daisy_chain
    }

    override fun myInitView() {
        toolbar.setCenterIcon(getString(R.string.lcd_inverter_daisy_chain))
        toolbar.setLeftText(onContext().getString(R.string.common_back))
        (toolbar as MyToolBar).getTvLeftIcon().setOnClickListener { activity?.onBackPressed() }
        recyclerView.layoutManager = LinearLayoutManager(onContext())
        adapter = NewScanDaisyChainItemAdapter()
        adapter!!.onRecyclerListener = this
        adapter!!.list = list
        adapter!!.onClick = this
        recyclerView.adapter = adapter
        adapter!!.notifyDataSetChanged()
        // Total devices is the sum of every group's inner list size. For example, groups of 4, 0
        // and 1 give 5.
        var num = 0
        list!!.forEach {
            it.list.forEach {
                num++
            }
        }
        hintTV.text = ("${getString(R.string.fg_scanResult_last_sacn)} ${CommApi.getCurrentTimeZoneTime()} " +
                "${getString(R.string.fg_scanResult_discovered)} $num ${getString(R.string.common_devices)}").trimIndent()


    }

    override fun onItemClickListener(position: Int) {
    }


    override fun onSure(bean: NewConfigFlexGatewayIndexBean) {
        // An unknown device and an absent device each build a SettingModbusHintDialog with their
        // own message, and neither case navigates.
        if (bean.title == UNKNOW) {
            SettingModbusHintDialog(
                SettingModbusHintDialog.SettingModbusHintDialogBuilder(
                    onContext(),
                    onContext().getString(R.string.fg_scanResult__unknown_device)
                )
            )
        } else if (bean.title == NULL) {
            SettingModbusHintDialog(
                SettingModbusHintDialog.SettingModbusHintDialogBuilder(
                    onContext(),
                    onContext().getString(R.string.fg_scanResult__no_device_exist)
                )
            )
        } else {
            // The config table entry passed on may be null when no range covers bean.id.
            activity.let {
                start(
                    NewScanDaisyChainDetailFragment.newInstance(
                        bean.title,
                        bean.id,
                        getConfigTableBeanbyId(bean.id)
                    )
                )
            }
        }
    }

    // Linear search that returns the first bean with any inclusive range [s, e] containing id. For
    // example, with ranges 1..10 and 20..30, id 25 matches the second and id 15 returns null. If
    // ranges overlap, table order decides the match.
    private fun getConfigTableBeanbyId(id: Int):ConfigTableBean?{
        for (bean in mConfigTable){
            for (idl in bean.idL){
                if (id >= idl.s && id <= idl.e){
                    return bean
                }
            }
        }
        return null
    }
}
