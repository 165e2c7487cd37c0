/*
 * Edits the gateway's Ethernet addressing. onAddress reads the eth0 ip and dns lists from the
 * Analysis singleton and passes their parts to the view, and showEditDialog opens a
 * ConfigEditDialog for one part. On confirm, the edited part is merged with the current values of
 * the other parts, and the joined string goes to the view keyed as "key.group". The dialog holds
 * the group in its second key and the exact part in its tag; the OK handler uses the tag to know
 * which slot to replace.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils

import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigFlexGatewaySettingAddressView

class NewConfigFlexGatewaySettingAddressPresenter(context: Context) :
    BasePresenter<NewConfigFlexGatewaySettingAddressView>(context) {
    override fun attachView(mvpView: NewConfigFlexGatewaySettingAddressView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }


    /**
     * Passes the eth0 ip entries (address, mask, gateway) and the two eth0 dns entries to the
     * view, but only when ip has at least three entries and dns at least two; otherwise nothing
     * happens.
     */
    fun onAddress() {
        var ip = Analysis.getInstance().getKeyValues("eth0", "ip") as List<String>
        var dns = Analysis.getInstance().getKeyValues("eth0", "dns") as List<String>
        if (ip.size >= 3 && dns.size >= 2)
            getMvpView().onAddress(ip[0], ip[1], ip[2], dns[0], dns[1])
    }

    fun showEditDialog(key: String, secondKey: String, attrValue: String, position: Int) {
        var firstKey: String = key
        // Collapse sub-keys such as ip0 or dns1 into their attribute group
        var groupKey: String = secondKey
        // The checks run in this order: a key containing "ip" becomes "ip", otherwise one
        // containing "dns" becomes "dns", and then one containing "server" becomes "server". So
        // "ip2" gives "ip", "dns1" gives "dns" and "subserver" gives "server".
        if (!groupKey.contains("ip")) {
            if (groupKey.contains("dns"))
                groupKey = "dns"
        } else
            groupKey = "ip"

        if (groupKey.contains("server"))
            groupKey = "server"

        var attrList = Analysis.getInstance().getAttrsNameForShow(key, groupKey)
        // Without attribute names for the group, no dialog is shown. The first name's allowed
        // values seed the dialog.
        if (attrList == null || attrList.size == 0) return

        val attrValues = Analysis.getInstance().getAttrValues(firstKey, groupKey, attrList[0])
        val dialog = ConfigEditDialog(context)
        // The handler reads the keys back from the dialog, so secondKey here is the group and the
        // tag holds the exact part. onSettingEdit runs before the empty check, so an empty entry
        // still reaches the view but sends nothing.
        dialog.setOnOkClickListener {
            val firstKey = dialog.firstKey
            val secondKey = dialog.secondKey
            var content = dialog.getContent()
            getMvpView().onSettingEdit(content, position)
            // The parts not edited keep their current values.
            val address: Array<String?> = arrayOf(*currentValues(firstKey, "ip", 3))
            val dnsAddress: Array<String?> = arrayOf(*currentValues(firstKey, "dns", 2))
            var address1 = ""
            var dnsAddress1: String

            if (!TextUtils.isEmpty(content)) {
                when (dialog.getPosition()) {
                }

                // For example, with current values a, m, g and tag "ip1", content X sends "a X g";
                // a tag that matches none of ip0 to ip2 resends the current three values.
                if (secondKey == "ip") {
                    when (dialog.getTag()) {
                        "ip0" -> {
                            address[0] = content
                        }
                    }
                    if ("ip1" == dialog.getTag()) {
                        address[1] = content
                    } else if ("ip2" == dialog.getTag()) {
                        address[2] = content
                    }
                    address1 = String.format(
                        "%s %s %s",
                        address[0],
                        address[1],
                        address[2]
                    )
                    getMvpView().onSureAddress(java.lang.String.format("%s.%s", firstKey, secondKey), address1)
                } else if (secondKey == "dns") {
                    if ("dns0" == dialog.getTag()) {
                        dnsAddress[0] = content
                    } else if ("dns1" == dialog.getTag()) {
                        dnsAddress[1] = content
                    }

                    // Editing dns0 to X while the second entry is empty sends just "X"; with a
                    // second entry d, it sends "X d".
                    if (!TextUtils.isEmpty(dnsAddress[1])) {
                        dnsAddress1 = java.lang.String.format("%s %s", dnsAddress[0], dnsAddress[1])
                    } else {
                        dnsAddress1 = dnsAddress[0].toString()
                    }
                    getMvpView().onSureAddress(
                        java.lang.String.format(
                            "%s.%s",
                            firstKey,
                            secondKey
                        ), dnsAddress1
                    )
                } else {
                    // Other groups, such as server, send the content unchanged under key.group.
                    getMvpView().onSureAddress(java.lang.String.format("%s.%s", firstKey, secondKey), content)
                }
            }
        }

        dialog.setPosition(position)
        dialog.setFirstKey(key)
        dialog.setSecondKey(groupKey)
        // The original sub-key is kept as the tag and picks the title; any other key takes its
        // group name as the title.
        dialog.setTag(secondKey)
        when (secondKey) {
            "ip0" -> {
                dialog.setTitle("IP")
            }
            "ip1" -> {
                dialog.setTitle("Mask")
            }
            "ip2" -> {
                dialog.setTitle("Gateway")
            }
            "dns0" -> {
                dialog.setTitle("DNS 1")
            }
            "dns1" -> {
                dialog.setTitle("DNS 2")
            }
            else -> dialog.setTitle(groupKey)
        }
        dialog.setContent(attrValue)
        // The dialog opens with the first allowed value, or with "" when there is none.
        if (attrValues != null && attrValues.isNotEmpty())
            dialog.showMyDialog(attrValues[0])
        else dialog.showMyDialog("")
    }

    /** The current values of key.attr (e.g. eth0 ip: address, mask, gateway), "" where missing. */
    private fun currentValues(key: String?, attr: String, size: Int): Array<String> {
        // Any exception, or a result that is not a list, gives all-empty entries, and a null key
        // falls back to "eth0". A shorter list is padded; size 3 with [a, b] gives [a, b, ""].
        val values = runCatching { Analysis.getInstance().getKeyValues(key ?: "eth0", attr) as? List<*> }.getOrNull()
        return Array(size) { values?.getOrNull(it)?.toString() ?: "" }
    }
}
