/*
 * Turns a map of gateway identity fields plus values read from the Analysis singleton into an
 * ordered list of label/value rows, and hands it to the view in one onContentList call. Each row
 * is built in turn by reusing one variable, so the order of the code is the order on screen:
 * model, SN, hardware, MAC, firmware, a fixed status, time zone, server, a fixed IP and the serial
 * line values.
 */
package com.dordatia.operator.presenter

import android.content.Context

import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigFlexGatewayIndexView

class NewConfigFlexGatewayIndexPresenter(context: Context) :
    BasePresenter<NewConfigFlexGatewayIndexView>(context) {
    var tcp: TcpReceiveInterface? = null
    override fun attachView(mvpView: NewConfigFlexGatewayIndexView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun onContentList(maps: MutableMap<String, String>) {
        val list: ArrayList<NewConfigFlexGatewayIndexBean> = ArrayList()
        var bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Model"
        // A key that is absent from the map gives a null value in its row, not an error.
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
        // Only this row sets type 1; every other row keeps the bean's default type.
        bean.type = 1
        bean.value = "Ready for test"
        list.add(bean)
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Time Zone"
        bean.value = Analysis.getInstance().timeZone
        list.add(bean)
        var server = ""
        // The value must be a List. Entries are joined with single spaces and the trailing space
        // is trimmed below, so ["a", "b"] becomes "a b"; an empty list shows "- -".
        val addr = Analysis.getInstance().getKeyValues("mqtt0", "server") as List<String>
        if (!addr.isEmpty()) {
            for (s in addr)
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
        // Requires the ser0 line list to hold at least two entries; only the first two are shown,
        // joined by a space, e.g. ["a", "b"] gives "a b".
        var baudRate = java.lang.String.format("%s %s", serialAttrs[0], serialAttrs[1])
        bean = NewConfigFlexGatewayIndexBean()
        bean.name = "Baud Rate"
        bean.value = baudRate
        list.add(bean)
        getMvpView().onContentList(list)
    }


}
