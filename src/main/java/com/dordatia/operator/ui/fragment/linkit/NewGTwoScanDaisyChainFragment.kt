/*
 * Shows the results of a daisy-chain scan as a list, with a toolbar back button and a hint line
 * giving the scan time and the number of devices found. A caller builds the fragment through
 * newInstance, which stores the group list. myInitView then passes that same list to the adapter
 * and registers this fragment as the adapter's row and click listener. list must therefore be set
 * before the view is created, because myInitView dereferences it with !!.
 */
package com.dordatia.operator.ui.fragment.linkit

import androidx.recyclerview.widget.LinearLayoutManager
import com.dordatia.operator.R
import com.dordatia.operator.adapter.NewScanDaisyChainItemAdapter
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean
import com.dordatia.operator.bean.ScanDaisyChainBean
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.util.view.OnRecyclerListener
import kotlinx.android.synthetic.main.fragment_new_scan_daisy_chain.*

class NewGTwoScanDaisyChainFragment : BaseSupportFragment(), OnRecyclerListener,
    NewScanDaisyChainItemAdapter.OnClick {
    var list: ArrayList<ScanDaisyChainBean>? = null


    var adapter: NewScanDaisyChainItemAdapter? = null
    // Read once, when the fragment object is constructed, from the shared Analysis instance.
    private var mConfigTable: List<ConfigTableBean> = Analysis.getInstance().configTable


    var UNKNOW = "UnKnow"
    var NULL = "null"

    // Works as a factory even though it is an instance method. It returns a new fragment that
    // holds the given list by reference and leaves the receiving instance unchanged.
    fun newInstance(list: ArrayList<ScanDaisyChainBean>): NewGTwoScanDaisyChainFragment {
        val fragment = NewGTwoScanDaisyChainFragment()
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
        // The adapter gets the same list reference, not a copy made here.
        adapter!!.list = list
        adapter!!.onClick = this
        recyclerView.adapter = adapter
        adapter!!.notifyDataSetChanged()
        // Counts devices across all groups by adding up the sizes of each bean's inner list. For
        // example, groups of 3 and 2 give num = 5.
        var num = 0
        list!!.forEach {
            it.list.forEach {
                num++
            }
        }
        // Built from localized strings, the current time-zone time from CommApi and the device
        // count from the loop above.
        hintTV.text = ("${getString(R.string.fg_scanResult_last_sacn)} ${CommApi.getCurrentTimeZoneTime()} " +
                "${getString(R.string.fg_scanResult_discovered)} $num ${getString(R.string.common_devices)}").trimIndent()


    }

    override fun onItemClickListener(position: Int) {
    }


    override fun onSure(bean: NewConfigFlexGatewayIndexBean) {
    }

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
