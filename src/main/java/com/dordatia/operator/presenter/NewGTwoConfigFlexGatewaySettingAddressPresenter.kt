/*
 * Edits a gateway's network address settings. onAddress pushes the five server-info strings to
 * NewConfigFlexGatewaySettingAddressView, and showEditDialog opens a ConfigEditDialog for one
 * field. Per-field keys such as ip1 or dns0 are collapsed into their ip or dns group. On OK, the
 * edited part is merged with the current values read back from Analysis, so the whole group is
 * sent as one space-separated value.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigFlexGatewaySettingAddressView

class NewGTwoConfigFlexGatewaySettingAddressPresenter(context: Context) :
    BasePresenter<NewConfigFlexGatewaySettingAddressView>(context) {
    override fun attachView(mvpView: NewConfigFlexGatewaySettingAddressView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun onAddress() {
        val serverInfoList: Map<*, *> =
            Analysis.getInstance().getServerInfoList() as Map<*, *>
        // Each of the five entries must exist and be a String; a missing key throws on the !!
        // before the view is called.
        val address = serverInfoList["Ip Address"]!! as String
        val mask = serverInfoList["Mask"]!! as String
        val gateway = serverInfoList["Gateway"]!! as String
        val dns1 = serverInfoList["DNS1"]!! as String
        val dns2 = serverInfoList["DNS2"]!! as String
        getMvpView().onAddress(address, mask, gateway, dns1, dns2)
    }

    fun showEditDialog(key: String, senKey: String, values: String, position: Int) {
        var senKey = senKey
        var preVal = ""
        // ip0, ip1 and ip2 map to the ip group, and dns0 and dns1 to dns. After that, any key
        // containing server becomes server. The group selects which attributes and options are
        // looked up.
        preVal = if (senKey.contains("ip")) {
            "ip"
        } else if (senKey.contains("dns")) {
            "dns"
        } else {
            senKey
        }
        if (preVal.contains("server")) preVal = "server"
        val attrList = Analysis.getInstance().getAttrsNameForShow(key, preVal)
        // If the group has no shown attributes, no dialog opens.
        if (attrList == null || attrList.size == 0) return
        val selectorValueList = Analysis.getInstance().getAttrValues(key, preVal, attrList[0])
        val dialog = ConfigEditDialog(context)
        dialog.setOnOkClickListener {
            val key = dialog.firstKey
            val senKey = dialog.secondKey
            val value = dialog.content
            // The view hears about the edit before the empty check, so an empty entry still
            // reaches onSettingEdit but sends no onSureAddress.
            getMvpView().onSettingEdit(value, position)
            // The parts not edited keep their current values.
            val address = currentValues(key, "ip", 3)
            val dnsAddress = currentValues(key, "dns", 2)
            if (TextUtils.isEmpty(value)) return@setOnOkClickListener
            val senKey2 = dialog.position
            val senKey2Only = dialog.secondKey
            // The group in secondKey picks the merge, and tag holds the original field key, which
            // chooses the slot. With current values [a, b, c] and tag ip1 set to x, the sent value
            // is "a x c".
            if (senKey2Only == "ip") {
                val tag = dialog.tag
                if ("ip0" == tag) {
                    address[0] = value
                } else if ("ip1" == tag) {
                    address[1] = value
                } else if ("ip2" == tag) {
                    address[2] = value
                }
                val address_v =
                    "" + address[0] + " " + address[1] + " " + address[2]
                getMvpView().onSureAddress("$key.$senKey2Only", address_v)
            } else if (senKey2Only == "dns") {
                val tag = dialog.tag
                if ("dns0" == tag) {
                    dnsAddress[0] = value
                } else if ("dns1" == tag) {
                    dnsAddress[1] = value
                }
                // DNS 2 is appended only when non-empty, so a blank second entry sends just the
                // first.
                var address_v = "" + dnsAddress[0]
                if (!TextUtils.isEmpty(
                        dnsAddress[1]
                    )
                ) address_v = "$address_v " + dnsAddress[1]
                getMvpView().onSureAddress("$key.$senKey2Only", address_v)
            } else {
                // Here senKey is the dialog's group name, which shadows the parameter.
                getMvpView().onSureAddress("$key.$senKey", value)
            }
        }
        // The OK handler reads these fields back from the dialog, so they must be set before it is
        // shown.
        dialog.position = position
        dialog.firstKey = key
        dialog.secondKey = preVal
        dialog.tag = senKey
        when (senKey) {
            "ip0" -> dialog.setTitle("IP")
            "ip1" -> dialog.setTitle("Mask")
            "ip2" -> dialog.setTitle("Gateway")
            "dns0" -> dialog.setTitle("DNS 1")
            "dns1" -> dialog.setTitle("DNS 2")
            else -> dialog.setTitle(preVal)
        }
        dialog.setContent(values)
        if (selectorValueList != null && selectorValueList.size > 0) dialog.showMyDialog(
            selectorValueList[0]
        ) else dialog.showMyDialog("")
    }

    /** The current values of key.attr (e.g. eth0 ip: address, mask, gateway), "" where missing. */
    private fun currentValues(key: String?, attr: String, size: Int): Array<String> {
        // A thrown exception or a result that is not a List gives all blank entries; elements past
        // size are ignored.
        val values = runCatching { Analysis.getInstance().getKeyValues(key ?: "eth0", attr) as? List<*> }.getOrNull()
        return Array(size) { values?.getOrNull(it)?.toString() ?: "" }
    }
}
