/*
 * Builds the rows of a device configuration screen and runs its edit and command dialogs. All
 * device data is read from the Analysis singleton, and results go back only through the attached
 * NewConfigurationView. onList turns a fixed list of eight localized names into
 * NewConfigurationMoreBean rows and fills values for four of them: the serial line, the Modbus id
 * ranges, the internet channel and the suns0 flag. showSendDialog and showResetConfirmDialog chain
 * confirmation dialogs before a reboot or factory command reaches the view. onShowRate opens a
 * bottom picker and turns its result into a "key.senKey" path plus a value.
 */
package com.dordatia.operator.presenter

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.base.NewConfigurationMoreBean
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.dialog.LinkitSettingDialog
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigurationView
import com.kcode.bottomlib.BottomDialog

class NewConfigurationPresenter(context: Context) : BasePresenter<NewConfigurationView>(
    context
) {
    private var mConfigDialog: ConfigEditDialog? = null

    /**
     * Keys that showSendDialog compares its argument with to pick the dialog text and icon.
     */
    var reboot: String = "reboot"

    var reset: String = "reset"

    override fun attachView(mvpView: NewConfigurationView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    fun onList() {
        val dataList = ArrayList<NewConfigurationMoreBean>()
        val dataNameList: MutableList<String> = ArrayList<String>()

        dataNameList.add(context.getString(R.string.common_inv_baud_rate))
        dataNameList.add(context.getString(R.string.common_modbus_range))

        dataNameList.add(context.getString(R.string.fgmain_internet))
        dataNameList.add(context.getString(R.string.fgmore_default_mqtt))
        dataNameList.add(context.getString(R.string.gfmore_http_server))
        dataNameList.add(context.getString(R.string.common_upgrade_firware))
        dataNameList.add(context.getString(R.string.common_Reboot))
        dataNameList.add(context.getString(R.string.common_reset))
        // Row order comes from the insertion order above, and the when blocks match by index: 0 is
        // the serial line, 1 the Modbus range, 2 the internet channel and 4 the suns0 flag. Rows
        // 3, 5, 6 and 7 are left without a value.
        for (p in dataNameList.indices) {
            val bean = NewConfigurationMoreBean()
            bean.name = dataNameList[p]
            when (p) {
                0 -> {
                    // Needs at least two entries in the ser0 line list; the first two are joined
                    // with a space, so ["a", "b"] gives "a b".
                    val data = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
                    val serialValues = String.format("%s %s", data[0], data[1])
                    bean.value = serialValues
                }
                1 -> {
                    bean.value = modbusRange
                }
                2 -> {
                    bean.value = internetChannel
                }
                4 -> {
                    // A missing or non-Boolean value becomes null through the safe cast and is
                    // shown as Disabled.
                    val state = Analysis.getInstance().getKeyValues("suns0", "enabled") as? Boolean
                    bean.value = if (state == true) "Enabled" else "Disabled"
                }
            }
            dataList.add(bean)
        }
        getMvpView().onList(dataList)
    }

    /**
     * Joins every id range of every config table entry into one comma-separated string. A range
     * whose start equals its end is written once, otherwise as start~end. For entries {1,1} and
     * {3,5} the loop builds "1,3~5," and the return drops the final comma to give "1,3~5".
     */
    private val modbusRange: String
        private get() {
            var modbusRange = ""
            val mList = Analysis.getInstance().configTable
            // A null or empty table leaves the string empty; lastIndex is then -1, and clamping it
            // to 0 returns "" instead of throwing.
            if (mList != null && mList.size > 0) {
                for (m in mList.indices) {
                    val idList = mList[m].idL
                    if (idList.size > 0) {
                        for (i in idList.indices) {
                            val idlBean = idList[i]
                            modbusRange += if (idlBean.s == idlBean.e) {
                                idlBean.s
                            } else {
                                "${idlBean.s}~${idlBean.e}"
                            }
                            modbusRange += ","
                        }
                    }
                }
            }

            // drop the trailing comma
            return modbusRange.subSequence(0, modbusRange.lastIndex.coerceAtLeast(0)).toString()
        }

    /**
     * Maps the ichannel submodule value to a label. "1" and "2" name the second link directly,
     * while "0" reports 4G only when the Model info is FG4C. A missing or unknown value falls back
     * to plain Ethernet.
     */
    val internetChannel: String
        get() {
            return when (Analysis.getInstance().submoduleList["ichannel"]) {
                "0" -> {
                    // equals on a nullable String is null-safe, so a missing Model compares false
                    // and yields "Ethernet".
                    if ((Analysis.getInstance().infoList["Model"] as String?)
                            .equals("FG4C")
                    ) {
                        "Ethernet + 4G"
                    } else "Ethernet"
                }
                "1" -> "Ethernet + 4G"
                "2" -> "Ethernet + WiFi"
                else -> "Ethernet"
            }
        }

    /**
     * Returns the last Boolean found among mqtt1's shown attributes, skipping alias, List, auth,
     * pp and hb. Non-Boolean values leave the state unchanged, and a null or empty list gives
     * false.
     */
    private fun onMqttStatus(): Boolean {
        val attrList: List<String>? = Analysis.getInstance().getReportShowAttrs("mqtt1")
        var state = false
        if (attrList != null && attrList.isNotEmpty()) {
            for (index in attrList.indices) {
                val key = attrList[index]
                if (key != "alias" && key != "List" && key != "auth" && key != "pp" && key != "hb") {
                    val `object` = Analysis.getInstance().getKeyValues("mqtt1", key)
                    if (`object` is Boolean) state = `object`
                }
            }
        } else {
            state = false
        }
        return state
    }

    private fun onCheckIPAddressState(): Boolean {
        val ipValues = arrayOf<String>("", "", "")
        val data: List<String> =
            Analysis.getInstance().getKeyValues("eth0", "ip") as List<String>
        if (ipValues.size <= data.size) {
            ipValues[0] = data[0]
            ipValues[1] = data[1]
            ipValues[2] = data[2]
            return "0.0.0.0" == ipValues[0]
        }
        return false
    }

    /**
     * For a reboot, the command is sent right after this first dialog's OK. A reset needs a second
     * confirmation from showResetConfirmDialog. Any other key shows an empty dialog with icon 0
     * whose OK does nothing.
     */
    fun showSendDialog(key: String) {
        var str = ""
        var icon = 0
        if (key == reboot) {
            str = context.getString(R.string.reboot_device_info)
            icon = R.drawable.ic_configuration_reboot
        } else if (key == reset) {
            str = context.getString(R.string.fgmore_gw_reset)
            icon = R.drawable.ic_configuration_reset
        }
        val okDialog = LinkitSettingDialog(context)
        okDialog.setCancelAble(false)
        okDialog.setContent(str)
        okDialog.setTitleIcon(icon)
        okDialog.setOnOkClickListener(object : LinkitSettingDialog.OkOnClickListener {
            override fun onClick() {
                when (key) {
                    "reboot" -> {
                        getMvpView().sendResetCommand()
                    }
                    "reset" -> {
                        showResetConfirmDialog()
                    }
                }
            }

            override fun onCancel() {}
        })
        okDialog.setOnCancelListener()
        okDialog.showMyDialog()
    }

    /**
     * Second step of the reset path: only its OK calls sendFactoryCommand, and cancelling drops
     * the reset.
     */
    internal fun showResetConfirmDialog() {
        val confirmDialog = LinkitDialog(context)
        confirmDialog.setCancelAble(false)
        confirmDialog.setContent(context.getString(R.string.reset_flex_card_info_confirm))
        confirmDialog.setTitleIcon(context.getString(R.string.fa_gear))
        confirmDialog.setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
            override fun onClick() {
                getMvpView().sendFactoryCommand()
            }

            override fun onCancel() {}
        })
        confirmDialog.setOnCancelListener()
        confirmDialog.showMyDialog()
    }
    /**
     * Same format as row 0 of onList, the first two ser0 line values joined by a space; fewer than
     * two values throws.
     */
    fun onAttrValue(): String {
        var data: List<String> = ArrayList()
        data = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
        return String.format("%s %s", data[0], data[1])
    }

    /**
     * Opens a bottom picker for key.senKey with the options of the first shown attribute. The
     * current value, split by splitAttrValues("line", ...), is the initial selection. For
     * uinterval the selection is the raw infoValues and the only column name is Upload Interval.
     */
    fun onShowRate(manager: FragmentManager,
                   key: String, senKey: String, infoValues: String) {
        val attrList = Analysis.getInstance().getAttrsNameForShow(key, senKey)
        val values = Analysis.getInstance().getAttrValues(key, senKey, attrList[0]) as ArrayList<String>

        var selectorValueList: Array<String> = arrayOf()
        selectorValueList = Analysis.getInstance().splitAttrValues("line", infoValues)

        val nameList = ArrayList<String>()
        if (senKey == "uinterval") {
            selectorValueList = arrayOf<String>(infoValues)
            nameList.add("Upload Interval")
        } else {
            nameList.addAll(attrList)
        }
        val dialog = BottomDialog.newInstance("Edit", values, nameList)
        dialog.firstKey = key
        dialog.secondKey = senKey
        dialog.show(manager, selectorValueList)
        dialog.setListener(object : BottomDialog.OnClickListener {
            // Switching tabs reloads the options of the chosen attribute, using the keys stored on
            // the dialog.
            override fun tagClick(position: Int) {
                val tag = attrList[position]
                val key = dialog.firstKey
                val senKey = dialog.secondKey
                val values =
                    Analysis.getInstance().getAttrValues(key, senKey, tag) as ArrayList<String?>
                dialog.changeItems(values, position)
            }

            override fun okClick(resultList: Array<String>) {
                // An empty selection returns without reporting anything to the view.
                if (resultList.size == 0) return
                val key = dialog.firstKey
                val senKey = dialog.secondKey
                val selectorValue = Analysis.getInstance().packageValues(senKey, resultList)
                var valueRate = ""
                if (senKey == "uinterval") {
                    // Upload interval labels become seconds, so "5 minutes" becomes "300". Any
                    // other packed value is sent unchanged.
                    valueRate = when (selectorValue) {
                        "1 minutes" -> {
                            "60"
                        }
                        "2 minutes" -> {
                            "120"
                        }
                        "5 minutes" -> {
                            "300"
                        }
                        "10 minutes" -> {
                            "600"
                        }
                        "30 minutes" -> {
                            "1800"
                        }
                        else -> {
                            selectorValue!!
                        }
                    }
                } else {
                    valueRate = selectorValue!!
                }
                val value = "$key.$senKey"
                // The view gets the dotted path, such as "ser0.line", with the new value.
                getMvpView().onShowRate(value, valueRate)
            }

            override fun itemClick(position: Int) {}
        })
    }
}
