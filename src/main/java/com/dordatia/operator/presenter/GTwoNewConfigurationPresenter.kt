/*
 * Turns gateway configuration values read from the Analysis singleton into display rows, and opens
 * the dialogs that edit, reboot or reset the device. onList gathers serial, Modbus, IP, MQTT and
 * HTTP-server values, formats each as text and passes the row list to the attached view.
 * onShowRate opens a BottomDialog of choices and returns the picked value to the view under a
 * "first.second" key. showSendDialog asks for confirmation before calling the view's reboot or
 * factory-reset command. Every result goes out through getMvpView(), so attachView must run before
 * any of these methods.
 */
package com.dordatia.operator.presenter

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.base.NewConfigurationMoreBean
import com.dordatia.operator.dialog.LinkitSettingDialog
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigurationView
import com.kcode.bottomlib.BottomDialog

class GTwoNewConfigurationPresenter(context: Context) : BasePresenter<NewConfigurationView>(context) {

    private var mConfigDialog: ConfigEditDialog?= null

    /**
     * Keys that callers pass to showSendDialog to choose between the reboot dialog and the reset
     * dialog.
     */
    var reboot:String = "reboot"
    var reset:String = "reset"

    override fun attachView(mvpView: NewConfigurationView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * Builds one row per label, in a fixed order. Only the first five rows get a value; the
     * firmware, reboot and reset rows carry just a name.
     */
    fun onList(){
        val list = ArrayList<NewConfigurationMoreBean>()
        val stringList = ArrayList<String>()
        stringList.add(context.getString(R.string.common_inv_baud_rate))
        stringList.add(context.getString(R.string.common_modbus_range))
        stringList.add(context.getString(R.string.ip_auto))
        stringList.add(context.getString(R.string.fgmore_default_mqtt))
        stringList.add(context.getString(R.string.gfmore_http_server))
        stringList.add(context.getString(R.string.common_upgrade_firware))
        stringList.add(context.getString(R.string.common_Reboot))
        stringList.add(context.getString(R.string.common_reset))
        // The index in the when below selects each row's value source, so it must stay in step
        // with the order of stringList.
        for (i in 0 until stringList.size){
            val bean = NewConfigurationMoreBean()
            bean.name = stringList[i]
            when(i){
                0->{
                    // Requires ser0.line to hold at least two elements; otherwise the cast or the
                    // indexing throws. For example, ["9600", "8N1"] becomes "9600 8N1".
                    var modbusSerial1 = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
                    val result = String.format("%s %s", modbusSerial1[0], modbusSerial1[1])
                    bean.value = result
                }
                1 -> bean.value = getModbusRange()
                2 -> {
                    val check = if (onCheckIPAddressState()) "Enabled" else "Disabled"
                    bean.value = check
                }
                3 -> {
                    val check = if (onMqttStatus()) "2nd Server Enabled" else "2nd Server Disabled"
                    bean.value = check
                }
                4-> {
                    var check = "Enabled"
                    // The cast throws if suns0.enabled is missing or is not a Boolean.
                    val status = Analysis.getInstance().getKeyValues("suns0","enabled") as Boolean
                    if(!status){
                        check = "Disabled"
                    }
                    bean.value = check
                }
            }
            list.add(bean)
        }
        getMvpView().onList(list)
    }

    /**
     * Each entry is expected as "start end" split on a single space, and needs at least two parts.
     * Equal ends collapse to one number. For example, ["1 1", "3 5"] gives "1,3~5"; an empty list
     * gives "".
     */
    private fun getModbusRange() : String {
        val modbusModAll = Analysis.getInstance().getKeyValues("modm0", "List") as ArrayList<String>
        var sb = ""
        if (modbusModAll.size > 0) {
            for (i in 0 until modbusModAll.size) {
                val moddbusModRange = modbusModAll[i].split(" ")
                if (moddbusModRange[0] == moddbusModRange[1]) {
                    sb += moddbusModRange[0]
                } else {
                    sb += moddbusModRange[0] + "~" + moddbusModRange[1]
                }
                // Adds a comma between entries only, never after the last one.
                if (modbusModAll.size != i + 1) {
                    sb +=
                        ","
                }
            }
        }
        return sb
    }

    /**
     * 显示互联网通道信息
     */
    fun getInternetChannel() :String{
        // ichannel "1" gives Ethernet + 4G and "2" gives Ethernet + WiFi. "0" gives Ethernet + 4G
        // only when Model is FG4C. Any other value, or a missing key, keeps the default
        // "Ethernet".
        val submodule = Analysis.getInstance().submoduleList
        val internetType = submodule["ichannel"]
        var result = "Ethernet"
        when (internetType) {
            "1" -> {
                //Ethernet + 4G
                result = "Ethernet + 4G"
            }
            "2" -> {
                //Ethernet + WLAN
                result = "Ethernet + WiFi"
            }
            "0" -> {
                val infoList = Analysis.getInstance().infoList
                val gModel = infoList["Model"]
                if (gModel == "FG4C") {
                    result = "Ethernet + 4G"
                }
            }
        }
        return result
    }

    /**
     * Skips the alias, List, auth, pp and hb attributes of mqtt1 and reads the others. The last
     * one whose value is a Boolean decides the result; with no such attribute the result stays
     * false.
     */
    private fun onMqttStatus() :Boolean {
        var isOpen = false
        val name = Analysis.getInstance().getReportShowAttrs("mqtt1")
        if (null != name && name.isNotEmpty()) {
            for (i in name.indices) {
                val nodes = name[i]
                if ("alias"!=nodes&&"List" != nodes&& "auth" != nodes&&"pp" != nodes&&"hb" !=nodes){
                    val values = Analysis.getInstance().getKeyValues("mqtt1", nodes)
                    if (values is Boolean) {
                        isOpen = values
                    }
                }
            }
        }
        return isOpen
    }

    /**
     * 校验IP地址是自动还是手动
     */
    private fun onCheckIPAddressState() : Boolean {
        var isWriteMode = false
        val ip = arrayOf("", "", "")
        val ipInfo = Analysis.getInstance().getKeyValues("eth0", "ip") as List<String>
        if (3 <= ipInfo.size) {
            ip[0] = ipInfo[0]
            ip[1] = ipInfo[1]
            ip[2] = ipInfo[2]
        }
        if ("0.0.0.0" == ip[0]) {
            isWriteMode = true
        }
        return isWriteMode
    }

    /**
     * A key other than reboot or reset shows an empty text with icon 0. On OK, "reboot" triggers
     * sendResetCommand and "reset" triggers sendFactoryCommand; cancelling does nothing.
     */
    fun showSendDialog(key:String){
        var title = ""
        var icon = 0
        if (key == reboot){
            title = context.getString(R.string.reboot_device_info)
            icon = R.drawable.ic_configuration_reboot
        }else if(key == reset){
            title = context.getString(R.string.fgmore_gw_reset)
            icon = R.drawable.ic_configuration_reset
        }
        val linkitSettingDialog = LinkitSettingDialog(context)
        linkitSettingDialog.setCancelAble(false)
        linkitSettingDialog.setContent(title)
        linkitSettingDialog.setTitleIcon(icon)
        linkitSettingDialog.setOnOkClickListener(object :
            LinkitSettingDialog.OkOnClickListener {
            override fun onClick() {
                if (key == "reboot"){
                    getMvpView().sendResetCommand()
                }else if (key == "reset"){
                    getMvpView().sendFactoryCommand()
                }
            }

            override fun onCancel() {

            }

        })
        linkitSettingDialog.setOnCancelListener()
        linkitSettingDialog.showMyDialog()
    }

    /**
     * Asks for confirmation with a LinkitDialog that cannot be cancelled; OK sends the factory
     * command.
     */
    private fun showResetConfirmDialog(){
        val dialog = LinkitDialog(context)
        dialog.setCancelAble(false)
        dialog.setContent(context.getString(R.string.reset_flex_card_info_confirm))
        dialog.setTitleIcon(context.getString(R.string.fa_gear))
        dialog.setOnOkClickListener(object :
            LinkitDialog.OkOnClickListener {
            override fun onClick() {
                getMvpView().sendFactoryCommand()
            }

            override fun onCancel() {

            }
        })
        dialog.setOnCancelListener()
        dialog.showMyDialog()
    }

    /**
     * Same "first second" formatting as the baud-rate row in onList, with the same two-element
     * requirement.
     */
    fun onAttrValue():String{
        var modbusSerial1 = Analysis.getInstance().getKeyValues("ser0", "line") as ArrayList<String>
        val attrValue = String.format("%s %s", modbusSerial1[0], modbusSerial1[1])
        return attrValue
    }

    /**
     * @param key first key
     * @param secondKey second key
     * @param attrValue value
     */
    fun onShowRate(manager: FragmentManager, key:String, secondKey:String, attrValue:String) {
        // ir holds the column attribute names. attrs holds the choices for the first column, and
        // defScrollValue holds the preselected values split from attrValue.
        val ir = Analysis.getInstance().getAttrsNameForShow(key, secondKey) as ArrayList<String>
        val attrs = Analysis.getInstance().getAttrValues(key, secondKey, ir[0])
        var defScrollValue = Analysis.getInstance().splitAttrValues("line",attrValue)
        val keys = ArrayList<String>()
        // An upload interval uses a single "Upload Interval" column preselected with the raw
        // attrValue, instead of one column per attribute.
        if (secondKey == "uinterval"){
            defScrollValue = arrayOf(attrValue)
            keys.add("Upload Interval")
        }else{
            keys.addAll(ir)
        }
        val dialog = BottomDialog.newInstance("Edit", attrs,keys)
        dialog.firstKey = key
        dialog.secondKey = secondKey
        dialog.show(manager,defScrollValue)
        dialog.setListener(object : BottomDialog.OnClickListener{
            override fun itemClick(defaultItem: Int) {
            }

            // Tapping a column tag reloads the items from the options of that column's attribute.
            override fun tagClick(id: Int) {
                val attrKey = ir[id]
                val hFirstKey = dialog.firstKey
                val hSecondKey = dialog.secondKey
                val attrsShow = Analysis.getInstance().getAttrValues(hFirstKey, hSecondKey,attrKey)
                dialog.changeItems(attrsShow,id)
            }

            // An empty selection sends nothing. Otherwise the picked values are packed by
            // packageValues and sent under the "first.second" key; for example, ser0 and line
            // become "ser0.line".
            override fun okClick(selectItem: Array<out String>) {
                if(selectItem.isEmpty()){
                    return
                }
                val hFirstKey = dialog.firstKey
                val hSecondKey = dialog.secondKey
                var sendAgrument = Analysis.getInstance().packageValues(hSecondKey, selectItem)
                //uploadInterval 的键必须是具体值，选择时是value
                if (hSecondKey == "uinterval" && sendAgrument != null){
                    // Converts the interval label into seconds, for example "5 minutes" becomes
                    // "300". Any label not listed passes through unchanged.
                    when (sendAgrument) {
                        "1 minutes" -> {
                            sendAgrument = "60"
                        }
                        "2 minutes" -> {
                            sendAgrument = "120"
                        }
                        "5 minutes" -> {
                            sendAgrument = "300"
                        }
                        "10 minutes" -> {
                            sendAgrument = "600"
                        }
                        "30 minutes" -> {
                            sendAgrument = "1800"
                        }
                    }
                }
                val attributeValue = "$hFirstKey.$hSecondKey"
                getMvpView().onShowRate(attributeValue, sendAgrument)
            }

        })
    }

}
