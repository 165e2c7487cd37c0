package com.dordatia.operator.presenter

import android.content.Context

import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.LinkStatusBean
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigFlexGatewayTestView

class NewConfigFlexGatewayTestPresenter(context: Context) : BasePresenter<NewConfigFlexGatewayTestView>(context) {

    var tcp: TcpReceiveInterface? = null

    override fun attachView(mvpView: NewConfigFlexGatewayTestView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun onContentList(maps: Map<String, String>) {

        val list = ArrayList<NewConfigFlexGatewayIndexBean>()


        val bean1 = NewConfigFlexGatewayIndexBean()
        bean1.name = "Model"
        // A key missing from the map leaves the value null.
        bean1.value = maps["Model"]
        list.add(bean1)
        val bea2 = NewConfigFlexGatewayIndexBean()
        bea2.name = "SN"
        bea2.value = maps["SN"]
        list.add(bea2)
        val bea3 = NewConfigFlexGatewayIndexBean()
        bea3.name = "Hardware"
        bea3.value = maps["Hardware Ver"]
        list.add(bea3)

        val bean4 = NewConfigFlexGatewayIndexBean()
        bean4.name = "MAC"
        bean4.value = maps["MAC"]
        list.add(bean4)
        val bea5 = NewConfigFlexGatewayIndexBean()
        bea5.name = "Firmware"
        bea5.value = maps["Firmware Ver"]
        list.add(bea5)

        val bean6 = NewConfigFlexGatewayIndexBean()
        bean6.name = "Status"
        bean6.type = 1
        bean6.value = "Ready for test"
        list.add(bean6)

        val bean7 = NewConfigFlexGatewayIndexBean()
        bean7.name = "Time Zone"
        bean7.value = Analysis.getInstance().timeZone
        list.add(bean7)


        // The cast is unchecked, so the stored values must really be a list of strings.
        val server: List<String> = Analysis.getInstance().getKeyValues("mqtt0", "server") as List<String>
        // Entries are joined with a space after each one, so ["a","b"] becomes "a b " and an empty
        // list becomes "- -".
        var psd = if (server.isEmpty()) "- -" else {
            var str = ""
            for (s in server) {
                str += (s + " ")
            }
            str
        }
        // Drops the trailing space left by the joining loop, so "a b " becomes "a b".
        psd = psd.trim { it <= ' ' }

        val bean9 = NewConfigFlexGatewayIndexBean()
        bean9.name = "Server"
        bean9.value = psd
        list.add(bean9)

        val bena10 = NewConfigFlexGatewayIndexBean()
        bena10.name = "IP Address"
        bena10.value = "0.0.0.0"
        list.add(bena10)

        val bean11 = NewConfigFlexGatewayIndexBean()
        bean11.name = "Mask"
        bean11.value = "0.0.0.0"
        bean11.show = true
        bean11.type = 2
        list.add(bean11)

        val bean10 = NewConfigFlexGatewayIndexBean()
        bean10.name = "Gateway"
        bean10.show = true
        bean10.type = 2
        bean10.value = "0.0.0.0"
        list.add(bean10)

        val bean12 = NewConfigFlexGatewayIndexBean()
        bean12.name = "DNS Server"
        bean12.value = "0.0.0.0"
        bean12.show = true
        bean12.type = 2
        list.add(bean12)


        val baudRates: ArrayList<String> = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
        // At least two entries are needed or indexing throws. For example, ["115200","8N1"] gives
        // "115200 8N1".
        val baudRate =
                String.format("%s %s", baudRates[0], baudRates[1])
        val bean13 = NewConfigFlexGatewayIndexBean()
        bean13.name = "Baud Rate"
        bean13.value = baudRate
        list.add(bean13)

        // The row indices are 5 Status, 6 Time Zone, 7 Server, 8 IP Address, 9 Mask, 10 Gateway,
        // 11 DNS Server and 12 Baud Rate.
        getMvpView().onContentList(list)
    }

    /**
     * Expects the list in the order built by onContentList and edits it in place before returning
     * it to the view.
     */
    fun onTestSuccess(list: ArrayList<NewConfigFlexGatewayIndexBean>) {
        list[5].type = 2

        list[6].type = 2

        list[7].type = 2

        list[8].type = 2

        list[9].show = false

        list[10].show = false

        list[11].show = false
        val ips: List<String> = Analysis.getInstance().getKeyValues("eth0", "ip") as List<String>

        val dnses: List<String> = Analysis.getInstance().getKeyValues("eth0", "dns") as List<String>
        // The IP list needs at least three entries and the DNS list at least one, or these reads
        // throw.
        list[8].value = ips[0]
        list[9].value = ips[1]
        list[10].value = ips[2]
        list[11].value = dnses[0]
        getMvpView().onTestSuccess(list)
    }

    fun onCheckStatus(str: String) {
        val bean = LinkStatusBean()
        // The first twelve characters are skipped, so a shorter string throws. Splitting on single
        // spaces can leave empty tokens between double spaces, and the loop skips them.
        val contents = str.substring(12, str.length).split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray();
        val statusMap = HashMap<String, String>()
        for (content in contents) {
            if (content.isEmpty()) continue
            val keyAndValue = content.split(":".toRegex()).toTypedArray();
            // If a key appears twice, the later value replaces the earlier one.
            statusMap[keyAndValue[0]] = keyAndValue[1]
        }
        // Keys absent from the text leave the matching bean fields null.
        bean.sta = statusMap["Sta"]
        bean.type = statusMap["Type"]
        bean.IP4 = statusMap["IP4"]
        bean.mask = statusMap["Mask"]
        bean.gateway = statusMap["Gateway"]
        bean.DNS1 = statusMap["DNS1"]
        bean.DNS2 = statusMap["DNS2"]
        bean.mac = statusMap["Mac"]
        getMvpView().onCheckStatus(bean)
    }


}
