/*
 * Builds the rows for the scan screen and groups scan results for display. onContentList makes the
 * same fixed identity and configuration rows as the index presenter, from a map and the Analysis
 * singleton. onAddScanData turns one scan reply into a marked row, and onClearScanList and
 * onCheckScanList filter or group a row list that the caller keeps. Each method ends by handing
 * its result to the view, and none of them changes the presenter's state.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils

import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean
import com.dordatia.operator.bean.ScanDaisyChainBean
import com.dordatia.operator.ui.fragment.linkit.NewConfigFlexGatewayScanFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigFlexGatewayScanView

class NewConfigFlexGatewayScanPresenter(context: Context) :
    BasePresenter<NewConfigFlexGatewayScanView>(context) {
    var tcp: TcpReceiveInterface? = null
    override fun attachView(mvpView: NewConfigFlexGatewayScanView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun onContentList(maps: MutableMap<String, String>) {
        val list: ArrayList<NewConfigFlexGatewayIndexBean> = ArrayList()
        var bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Model"
        bean.value = maps.get("Model")
        list.add(bean)
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "SN"
        bean.value = maps.get("SN")
        list.add(bean)
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Hardware"
        bean.value = maps.get("Hardware Ver")
        list.add(bean)
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "MAC"
        bean.value = maps.get("MAC")
        list.add(bean)
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Firmware"
        bean.value = maps.get("Firmware Ver")
        list.add(bean)
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Status"
        bean.type = 1
        bean.value = "Ready for test"
        list.add(bean)
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Time Zone"
        bean.value = Analysis.getInstance().timeZone
        list.add(bean)
        var server = ""
        // The value must be a List. Entries are joined with spaces and trimmed, and an empty list
        // shows "- -".
        val serverList = Analysis.getInstance().getKeyValues("mqtt0", "server") as List<String>
        if (!serverList.isEmpty()) {
            for (s in serverList)
                server += s + " "
        } else
            server = "- -"

        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Server"
        bean.value = server.trim { it <= ' ' }
        list.add(bean)
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "IP Address"
        bean.value = "0.0.0.0"
        list.add(bean)

        var serialAttrs =
            Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
        // Requires at least two ser0 line entries; shows the first two joined by a space.
        var baudRate = java.lang.String.format("%s %s", serialAttrs[0], serialAttrs[1])
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Baud Rate"
        bean.value = baudRate
        list.add(bean)

        getMvpView().onContentList(list)
    }

    /**
     * A null id gives an empty name and id 0. Type 1 marks values equal to the scan fragment's
     * UNKNOW constant, read from a new fragment instance; any other value gets type 0.
     */
    fun onAddScanData(id: Int?, value: String) {
        val bean = NewConfigFlexGatewayIndexBean()
        bean.name = if (id == null) "" else "ID" + id
        bean.value = value
        bean.scan = true
        bean.title  = value
        bean.nameType = 1
        bean.type = if (value == NewConfigFlexGatewayScanFragment().UNKNOW) 1 else 0
        bean.id = id ?: 0
        getMvpView().onAddScanData(bean)
    }

    /**
     * Collects the rows whose title is null or empty. Scan rows take their value as title, so they
     * are left out unless that value is empty. The list must hold no null elements.
     */
    fun onClearScanList(list: ArrayList<NewConfigFlexGatewayIndexBean?>) {
        var scan: NewConfigFlexGatewayIndexBean
        val scanList = ArrayList<NewConfigFlexGatewayIndexBean?>()
        for (i in list.indices) {
            scan = list[i]!!
            if (TextUtils.isEmpty(scan.getTitle())) {
                scanList.add(scan)
            }
        }
        getMvpView().onClearScanList(scanList)
    }

    /**
     * Groups rows by value in two passes. The first pass collects the distinct values of scan rows
     * in first-seen order. The second builds one group per value, holding every row with that
     * value, scan or not, in list order. For example, scan rows A, B, A give group A with the
     * first and third rows, then group B with the second. Groups keep first-seen order and are not
     * sorted by id. No element may be null.
     */
    fun onCheckScanList(list: ArrayList<NewConfigFlexGatewayIndexBean?>) {
        var scan: NewConfigFlexGatewayIndexBean
        var scan2: NewConfigFlexGatewayIndexBean
        //去重复
        var isDuplicate: Boolean
        val s = ArrayList<String>()
        for (i in list.indices) {
            scan = list[i]!!
            if (scan.scan) {
                isDuplicate = false
                // Each candidate is checked against all values collected so far, so the cost grows
                // with the square of the number of distinct values.
                for (index in s.indices) {
                    if (scan.getValue() == s.get(index)) {
                        isDuplicate = true
                    }
                }
                if (!isDuplicate) {
                    s.add(scan.getValue())
                }
            }
        }
        // Group the beans by each distinct scanned value
        var scanList: ArrayList<NewConfigFlexGatewayIndexBean?>
        var scanDaisyChain: ScanDaisyChainBean
        val scanDaisyChainList = ArrayList<ScanDaisyChainBean>()
        for (i in s.indices) {
            scanDaisyChain = ScanDaisyChainBean()
            scanDaisyChain.title = s.get(i)
            scanList = ArrayList()
            for (a in list.indices) {
                scan2 = list[a]!!
                if (s.get(i) == scan2.getValue()) {
                    scanList.add(scan2)
                }
            }
            scanDaisyChain.list = scanList
            scanDaisyChainList.add(scanDaisyChain)
        }
        getMvpView().onCheckScanList(scanDaisyChainList)
    }
}
