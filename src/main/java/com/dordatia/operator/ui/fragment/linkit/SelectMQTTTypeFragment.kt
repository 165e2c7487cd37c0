/*
 * Shows and edits the primary (mqtt0) and secondary (mqtt1) MQTT server settings of a device. It
 * reads current values from the Analysis singleton into a list of switch and child rows. Each
 * toggle or dialog edit stages a NewCommandBean in commandMap and marks the Save button usable.
 * Save turns every staged bean into a set command, queues save and reset commands through the
 * hosting Connecter activity, then writes the values back into Analysis. The reply listener is
 * attached only while the fragment is visible, and an "OK" reply to an agent command of type 2
 * clears the staged changes.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.Event.NewConfigurationSettingEventBus
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.NewCommandBean
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.dongle_gateway.network.cellular.CellularItem
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.google.android.material.switchmaterial.SwitchMaterial
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_select_mqtt_type_real.*
import kotlin.text.Charsets

/**
 * The LinKitDataHandle members are delegated to a new LinKitDataHandleDelegate created for each
 * fragment instance.
 */
class SelectMQTTTypeFragment : BaseSupportFragment(), View.OnClickListener, LinKitDataHandle by LinKitDataHandleDelegate() {
    private val TAG = "TAG"


    private var mKey: String? = null
    private var mPort: String? = null
    private var mType: String? = null
    /**
     * Secondary server as [host, port]. It is filled from Analysis on init and in customizeApn,
     * and the edit dialog overwrites it. Whenever a subserver command is staged, the two parts are
     * joined with a space.
     */
    private val mServerAddress = arrayOf("", "")
    private var mConfigDialog: ConfigEditDialog? = null

    /**
     * Primary host and port as read on init. onSave compares them with mServerAddress so the
     * secondary server cannot duplicate the primary.
     */
    var mqttUrl = ""
    var mqttPort = ""
    var CPS_auto = 1
    var HES_auto = 1

    /**
     * Gates the Save button. It is set by any toggle or accepted edit, and cleared only after a
     * successful "OK" reply.
     */
    var isBtnChange = false
    var isChange = false
    var dpList: List<String>? = null
    /**
     * Keys are row keys (CPS, HES, HES_Minutes) or "mqtt1.subserver", so a later edit of the same
     * thing replaces the earlier one. It is a HashMap, so set commands go out in its iteration
     * order, not in the order they were staged.
     */
    private var commandMap: HashMap<String, NewCommandBean?>? = null

    override fun setLayoutId(): Int {
        return R.layout.fragment_select_mqtt_type_real
    }

    override fun myInitView() {

        // Recreated on each view init, so changes staged before the view was rebuilt are dropped.
        commandMap = HashMap()
        mKey = arguments?.getString(KEY)
        mType = arguments?.getString(TYPE)
        mPort = arguments?.getString(PORT)

        toolbar.setLeftText(context?.getString(R.string.common_back))
        toolbar.setRightText(context?.getString(R.string.common_save))
        toolbar.setTvCenter(context?.getString(R.string.select_mqtt_type_title))

        toolbar.tvLeftIcon.setOnClickListener {
            pop()
        }

        // Save starts grey, and the success handler sets it grey again after a save is confirmed.
        toolbar.tvRightIcon.setTextColor(
                ContextCompat.getColor(
                        onContext(), R.color.grey
                )
        )
        toolbar.tvRightIcon.setOnClickListener {
            if (isBtnChange) {
                onSave()
            }
        }


        cellularRv = cellularList
        cellularRv?.adapter = cellularListAdapter

        val mqttList = mutableListOf<CellularItem>()
        // Section values come back untyped. Only a List is used, with element 0 as the host and
        // element 1 as the port; a missing or non-String element leaves "".
        val mqtt0_address = Analysis.getInstance().getKeyValues("mqtt0", "subserver")
        var mqtt0_host = ""
        var mqtt0_port = ""
        if (mqtt0_address is List<*>) {
            val temp0 = mqtt0_address.getOrNull(0)
            if (temp0 is String) {
                mqtt0_host = temp0
                mqttUrl = mqtt0_host
            }
            val temp1 = mqtt0_address.getOrNull(1)
            if (temp1 is String) {
                mqtt0_port = temp1
                mqttPort = mqtt0_port
            }
        }
        val mqtt1_address = Analysis.getInstance().getKeyValues("mqtt1", "subserver")
        val mqtt1_enable = Analysis.getInstance().getKeyValues("mqtt1", "enabled") as Boolean?
        var mqtt1_host = ""
        var mqtt1_port = ""
        if (mqtt1_address is List<*>) {
            val temp0 = mqtt1_address.getOrNull(0)
            if (temp0 is String) {
                mqtt1_host = temp0
                mServerAddress[0] = mqtt1_host
            }
            val temp1 = mqtt1_address.getOrNull(1)
            if (temp1 is String) {
                mqtt1_port = temp1
                mServerAddress[1] = mqtt1_port
            }
        }
        // The branch is chosen by whether mqtt0.silent exists. With silent = false, !false gives
        // "0", a checked switch. The secondary switch gets "2", which hides it, and its rows are
        // always listed. Without silent, boolenToString(null) gives "2" and hides the primary
        // switch instead.
        val cps_load_shedding = Analysis.getInstance().getKeyValues("mqtt0", "silent") as Boolean?

        if (cps_load_shedding != null) {
            // Records the branch taken: 2 when mqtt0.silent exists, 1 otherwise. It lives in the
            // companion object, so all instances share it.
            New = 2
            var switchName = getString(R.string.select_mqtt_type_primary)
            var value = boolenToString(!cps_load_shedding)
            mqttList.add(CellularItem(CPS, switchName, value, SWITCH_ITEM, true))

            var copName = getString(R.string.fg_server_address)
            value = mqtt0_host
            mqttList.add(CellularItem(CPS_Address, copName, value, CHILD_ITEM, false))

            copName = getString(R.string.fgmore_tcp_port)
            value = mqtt0_port
            mqttList.add(CellularItem(CPS_Port, copName, value, CHILD_ITEM, false))

            switchName = getString(R.string.select_mqtt_type_secondary)
            value = "2"
            mqttList.add(CellularItem(HES, switchName, value, SWITCH_ITEM, false))

            copName = getString(R.string.fg_server_address)
            value = mqtt1_host
            mqttList.add(CellularItem(HES_Address, copName, value, CHILD_ITEM, true))

            copName = getString(R.string.fgmore_tcp_port)
            value = mqtt1_port
            mqttList.add(CellularItem(HES_Port, copName, value, CHILD_ITEM, true))

            val uinterval = Analysis.getInstance().getKeyValues("mqtt1", "uinterval") as String?

            if (uinterval != null && uinterval != "") {
                // The interval is stored in seconds and shown in minutes with integer division:
                // "600" shows 10 and "90" shows 1.
                val tempInterval = (uinterval?.toInt()?.div(60)).toString()
                copName = getString(R.string.fg_gw_interval)
                value = tempInterval
                mqttList.add(CellularItem(HES_Minutes, copName, value, CHILD_ITEM, true))
            }
        } else {


            New = 1

            val mSwitchName = getString(R.string.select_mqtt_type_primary)
            val mValue1 = boolenToString(cps_load_shedding)
            mqttList.add(CellularItem(CPS, mSwitchName, mValue1, SWITCH_ITEM, false))

            var New_Name = getString(R.string.fg_server_address)
            var New_Value = mqtt0_host
            mqttList.add(CellularItem(CPS_Address, New_Name, New_Value, CHILD_ITEM, false))

            New_Name = getString(R.string.fgmore_tcp_port)
            New_Value = mqtt0_port
            mqttList.add(CellularItem(CPS_Port, New_Name, New_Value, CHILD_ITEM, false))


            // A null enabled flag counts as false. The switch then shows "1" (unchecked) and no
            // secondary rows are added.
            val mValue2 = mqtt1_enable ?: false

            val mSwitchName1 = getString(R.string.select_mqtt_type_secondary)
            val mValue3 = boolenToString(mValue2)

            mqttList.add(CellularItem(HES, mSwitchName1, mValue3, SWITCH_ITEM, false))
            if (mValue2) {
                New_Name = getString(R.string.fg_server_address)
                New_Value = mqtt1_host
                mqttList.add(CellularItem(HES_Address, New_Name, New_Value, CHILD_ITEM, true))

                New_Name = getString(R.string.fgmore_tcp_port)
                New_Value = mqtt1_port
                mqttList.add(CellularItem(HES_Port, New_Name, New_Value, CHILD_ITEM, true))

                val uinterval1 = Analysis.getInstance().getKeyValues("mqtt1", "uinterval") as String?
                if (uinterval1 != null && uinterval1 != "") {
                    val tempInterval = (uinterval1?.toInt()?.div(60)).toString()
                    New_Name = getString(R.string.fg_gw_interval)
                    New_Value = tempInterval
                    mqttList.add(CellularItem(HES_Minutes, New_Name, New_Value, CHILD_ITEM, true))
                }
            }
        }

        cellularListAdapter.setList(mqttList)


        // Only the three secondary rows react to clicks. The fourth argument picks the validation
        // in showEditDialog: 0 for host, 1 for port, 2 for minutes.
        cellularListAdapter.setOnItemClickListener { v, _, i ->
            val item = cellularListAdapter.data[i]
            when (item.key) {
                HES_Address -> {
                    showEditDialog(item.key, item.name, item.value ?: "", 0, i)
                }
                HES_Port -> {
                    showEditDialog(item.key, item.name, item.value ?: "", 1, i)
                }
                HES_Minutes -> {

                    showEditDialog(item.key, item.name, item.value ?: "", 2, i)
                }
            }
        }

        // The CPS switch shows the inverse of silent: checked stages silent "N", unchecked stages
        // "Y". Toggling HES rebuilds the secondary rows and stages enabled "Y" or "N".
        cellularListAdapter.setOnCheckedChangeListener { button, b, i ->
            //设置
            val item = cellularListAdapter.data[i]
            when (item.key) {
                CPS -> {
                    if (b) {
                        commandMap?.put(item.key, NewCommandBean(keyToCommand(item.key) + ".silent", "silent", "N"))
                    } else {
                        commandMap?.put(item.key, NewCommandBean(keyToCommand(item.key) + ".silent", "silent", "Y"))
                    }
                    isBtnChange = true
                }
                HES -> {
                    if (b) {
                        val item1 = CellularItem(item.key, item.name, item.value, item.itemType, true)
                        customizeApn(i, item)
                        commandMap?.put(item.key, NewCommandBean(keyToCommand(item.key) + ".enabled", "enabled", "Y"))
                    } else {
                        // Turning the secondary server off drops its staged address and interval
                        // changes, so Save sends only enabled "N" for it.
                        commandMap?.remove(HES_Address)
                        commandMap?.remove(HES_Port)
                        commandMap?.remove(HES_Minutes)
                        commandMap?.remove(keyToCommand(HES_Address) + ".subserver")
                        val item1 = CellularItem(item.key, item.name, item.value, item.itemType, false)
                        autoApn(i, item1)
                        commandMap?.put(item.key, NewCommandBean(keyToCommand(item.key) + ".enabled", "enabled", "N"))
                    }
                    isBtnChange = true
                }
            }
        }
    }


    private val cellularListAdapter = MQTTCellularListAdapter()

    private var cellularRv: RecyclerView? = null

    private fun getConnecter(): Connecter? {
        return activity as? Connecter
    }

    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            // Only replies to agent command type 2 are handled. A case-insensitive "OK" anywhere
            // in the content counts as success: it clears the command queue, greys Save and
            // forgets all staged changes.
            val agentCommandType = LinKitProtocol.getAgentCommandType(lastSendCommand)
            if (2 == agentCommandType) {
                val dataContent = getStrDataContent(retData)
                if (dataContent != null && dataContent.contains("OK", true)) {
                    getConnecter()?.clearCommndQueue()
                    showToast(getString(R.string.setmod_success))
                    requireView().findViewById<MyToolBar>(R.id.toolbar).tvRightIcon.setTextColor(
                            ContextCompat.getColor(
                                    onContext(), R.color.grey
                            )
                    )
                    isBtnChange = false
                    commandMap?.clear()
                }
            }
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {}
        // On timeout the pending command is popped and any progress tip is closed. A dialog then
        // shows errStr, or a generic timeout text when errStr is empty.
        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            getConnecter()?.popCommand()
            context?.let { cancelTips(it) }
            if (TextUtils.isEmpty(errStr)) {
                context?.let { showTipsByDialog(it, getString(R.string.command_timeout_warn)) }
            } else {
                context?.let { showTipsByDialog(it, errStr) }
            }
        }
    }

    /**
     * Maps a row key to its config section, for example HES_Port to "mqtt1", which callers extend
     * to "mqtt1.subserver". Any unmatched key gives "".
     */
    fun keyToCommand(key: String): String {
        when (key) {
            CPS -> return "mqtt0"
            CPS_Address -> return "mqtt0"
            CPS_Port -> return "mqtt0"
            CPS_Minutes -> return "mqtt0"
            HES -> return "mqtt1"
            HES_Address -> return "mqtt1"
            HES_Port -> return "mqtt1"
            HES_Minutes -> return "mqtt1"
        }
        return ""
    }

    //恢复自动
    private fun autoApn(position: Int, autoApnItem: CellularItem) {
        // The switch row is replaced with value "1" (unchecked). Then every row whose key starts
        // with "mqtt1" is removed. The HES switch itself is keyed "HES" and the primary rows start
        // with "mqtt0", so both stay.
        val mExtraItem = CellularItem(autoApnItem.key, autoApnItem.name, "1", autoApnItem.itemType, autoApnItem.operable)
        cellularListAdapter.setData(position, mExtraItem)
        // Walks backwards so each removal shifts only indexes that were already visited.
        for (i in cellularListAdapter.data.size - 1 downTo 0) {
            if (cellularListAdapter.data[i].key.startsWith("mqtt1")) {
                cellularListAdapter.removeAt(i)
            }
        }
    }

    //自定义
    private fun customizeApn(position: Int, autoApnItem: CellularItem) {
        // The switch row is replaced with value "0" (checked). Host and port are reloaded from
        // Analysis, which discards earlier dialog edits still held in mServerAddress.
        val mExtraItem = CellularItem(autoApnItem.key, autoApnItem.name, "0", autoApnItem.itemType, autoApnItem.operable)
        cellularListAdapter.setData(position, mExtraItem)


        val mList = mutableListOf<CellularItem>()

        val mServer = Analysis.getInstance().getKeyValues("mqtt1", "subserver")
        var host = ""
        var port = ""
        if (mServer is List<*>) {
            val temp0 = mServer.getOrNull(0)
            if (temp0 is String) {
                host = temp0
                mServerAddress[0] = host
            }
            val temp1 = mServer.getOrNull(1)
            if (temp1 is String) {
                port = temp1
                mServerAddress[1] = port
            }
        }
        // The current address is staged even without edits, so enabling alone resends it. With
        // ["h", "1883"] the value becomes "h 1883".
        commandMap?.put(keyToCommand(HES_Address) + ".subserver",
                NewCommandBean(keyToCommand(HES_Address) + ".subserver",
                        "subserver",
                        mServerAddress[0] +
                                " " +
                                mServerAddress[1]))

        var name = getString(R.string.fg_server_address)
        var value = host
        mList.add(CellularItem(HES_Address, name, value, CHILD_ITEM, true))

        name = getString(R.string.fgmore_tcp_port)
        value = port
        mList.add(CellularItem(HES_Port, name, value, CHILD_ITEM, true))
        //时间
        val uinterval = Analysis.getInstance().getKeyValues("mqtt1", "uinterval") as String?
        if (uinterval != null && uinterval != "") {
            val tempInterval = (uinterval?.toInt()?.div(60)).toString()
            name = getString(R.string.fg_gw_interval)
            value = tempInterval
            mList.add(CellularItem(HES_Minutes, name, value, CHILD_ITEM, true))
            // The stored interval is staged unchanged, in seconds, so enabling also resends it.
            commandMap?.put(HES_Minutes, NewCommandBean(keyToCommand(HES_Minutes) + ".uinterval", "uinterval", uinterval))
        }

        // The rows are appended at the end, which places them under the HES switch because the
        // secondary group is built last. The list then scrolls to show them.
        cellularListAdapter.addData(mList)
        cellularRv?.scrollToPosition(cellularListAdapter.itemCount - 1)
    }

    private fun onSave() {
        // Refuses to save a secondary server (enabled or edited) whose host and port equal the primary's.
        if (commandMap?.containsKey(keyToCommand(HES_Address) + ".subserver") == true
                && mServerAddress[0].isNotEmpty() && mqttUrl == mServerAddress[0] && mqttPort == mServerAddress[1]) {
            showToast(context?.getString(R.string.setting_mqtt_server_url_error_hint))
            return
        }
        commandMap?.forEach { (Key, value) ->
            val setCommand0 = LinKitProtocol.getSetCommand(value?.key + " " + value?.value)
            val command = LinkitCommand(setCommand0)
            String(setCommand0, Charsets.UTF_8)
            getConnecter()?.sendCommand(command)
        }
        // Save and reset are queued after all set commands, so the device applies the settings
        // before saving and resetting.
        val saveCommand = LinkitCommand(LinKitProtocol.getSaveCommand())
        getConnecter()?.sendCommand(saveCommand)
        val resetCommand = LinkitCommand(LinKitProtocol.getResetCommand())
        getConnecter()?.sendCommand(resetCommand)

        // The local Analysis copy is updated as soon as the commands are queued, without waiting
        // for the device reply.
        commandMap?.forEach { (Key, value) ->
            if (value?.second == "subserver") {
                val temp = mutableListOf<String>()
                temp.add(mServerAddress[0])
                temp.add(mServerAddress[1])
                // Stored as a two-element list, the same shape myInitView and customizeApn read
                // back.
                Analysis.getInstance().setKeyValues("mqtt1", value.second, temp)
            } else if (value?.second == "enabled") {
                Analysis.getInstance().saveKeyInfos("mqtt1", "enabled", value.value)
            } else if (value?.second == "silent") {
                Analysis.getInstance().saveKeyInfos("mqtt0", "silent", value.value)
            } else if (value?.second == "uinterval") {
                // Only an mqtt1 interval is written back; the mqtt0 branch stores nothing.
                if (value.key.contains("mqtt0")) {

                } else if (value.key.contains("mqtt1")) {

                    Analysis.getInstance().saveKeyInfos("mqtt1", "uinterval", value.value)
                }
            }
        }
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Detached on hide so replies meant for other screens do not trigger this fragment's
        // success or timeout handling.
        getConnecter()?.removeReceiveListener(mReceiveDataListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Attached each time the fragment becomes visible, pairing with the removal above.
        getConnecter()?.addReceiveListener(mReceiveDataListener)
    }

    /**
     * Encodes the three switch states read by the adapter: true gives "0" (checked), false gives
     * "1" (unchecked), null gives "2" (switch hidden).
     */
    private fun boolenToString(boolen: Boolean?): String {
        return if (boolen == null) {
            "2"
        } else if (boolen) {
            "0"
        } else if (!boolen) {
            "1"
        } else {
            "2"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted on every destroy, whether or not anything was saved.
        val event = NewConfigurationSettingEventBus(true)
        EventBus.getDefault().post(event)
        context?.let { cancelTips(it) }
    }

    /**
     * A new dialog is built on each call. key is stored as firstKey and read back in the OK
     * handler to choose the command section. Empty input is ignored without any message.
     */
    private fun showEditDialog(key: String, secondKey: String, attrValue: String, position: Int, index: Int) {
        mConfigDialog = ConfigEditDialog(activity)
        mConfigDialog?.setOnOkClickListener {
            val firstKey = mConfigDialog?.firstKey ?: ""
            val content = mConfigDialog?.content ?: ""
            if (TextUtils.isEmpty(content)) return@setOnOkClickListener
            when (position) {

                0 -> {
                    // A host must be under 64 characters. After it is accepted, the subserver
                    // command is restaged with the new host and the current port.
                    if (content.length < 64) {
                        mServerAddress[0] = content
                        val item = cellularListAdapter.data[index]
                        item.value = content
                        cellularListAdapter.setData(index, item)
                        commandMap?.put(keyToCommand(firstKey) + ".subserver", NewCommandBean(keyToCommand(firstKey) + ".subserver", "subserver", mServerAddress[0] + " " + mServerAddress[1]))
                        isBtnChange = true
                    } else {
                        showToast(context?.getString(R.string.bad_email))
                    }
                }
                1 -> {
                    val s = content.toIntOrNull()
                    // A port must parse as an integer from 1 to 65535. "70000" and "abc" are
                    // rejected.
                    if (s != null && s <= 65535 && s >= 1) {
                        mServerAddress[1] = content
                        val item = cellularListAdapter.data[index]
                        item.value = content
                        cellularListAdapter.setData(index, item)
                        commandMap?.put(keyToCommand(firstKey) + ".subserver", NewCommandBean(keyToCommand(firstKey) + ".subserver", "subserver", mServerAddress[0] + " " + mServerAddress[1]))
                        isBtnChange = true
                    } else {
                        showToast(context?.getString(R.string.bad_email))
                    }
                }
                2 -> {
                    if (content.toIntOrNull() == null) {
                        showToast(context?.getString(R.string.bad_email))
                    } else {
                        val item = cellularListAdapter.data[index]
                        item.value = content
                        cellularListAdapter.setData(index, item)
                        // Minutes are converted to seconds for the device: "5" is staged as "300".
                        // The row still shows the minutes value.
                        commandMap?.put(firstKey, NewCommandBean(keyToCommand(firstKey) + ".uinterval", "uinterval", (content.toInt() * 60).toString()))
                        isBtnChange = true
                    }
                }
            }
        }
        // Position tells the dialog which field is being edited, matching the branch used in the
        // OK handler.
        mConfigDialog?.setPosition(position)
        mConfigDialog?.firstKey = key
        mConfigDialog?.secondKey = secondKey
        mConfigDialog?.setTag(secondKey)
        mConfigDialog?.setTitle(secondKey)
        mConfigDialog?.setContent(attrValue)
        mConfigDialog?.showMyDialog("")
    }

    override fun onClick(v: View) {
    }


    /**
     * A three-type list adapter: CONTENT_ITEM and CHILD_ITEM rows show name and value text, and
     * SWITCH_ITEM rows show a switch. Switch changes are forwarded to one callback as (view,
     * checked, adapter position).
     */
    class MQTTCellularListAdapter :
            BaseMultiItemQuickAdapter<CellularItem, BaseViewHolder>() {
        init {
            addItemType(CONTENT_ITEM, R.layout.item_option)
            addItemType(CHILD_ITEM, R.layout.item_option_child)
            addItemType(SWITCH_ITEM, R.layout.item_option_switch)
        }

        private var onCheckedChangeListener: ((View, Boolean, Int) -> Unit)? = null
        fun setOnCheckedChangeListener(onCheckedChangeListener: ((View, Boolean, Int) -> Unit)?) {
            this.onCheckedChangeListener = onCheckedChangeListener
        }

        override fun convert(holder: BaseViewHolder, item: CellularItem) {
            when (item.itemType) {
                CONTENT_ITEM, CHILD_ITEM -> {
                    // The arrow is shown only for operable rows, which matches the click handling
                    // of the secondary rows.
                    if (item.operable) holder.setGone(R.id.tv_right_arrow, false)
                    else holder.setGone(R.id.tv_right_arrow, true)
                    holder.setText(R.id.tv_key, item.name)
                    holder.setText(R.id.tv_value, item.value)
                }
                SWITCH_ITEM -> {
                    if (item.key == CPS) {
                        holder.setText(R.id.tv_key, item.name)
                        val aSwitch = holder.getView<SwitchMaterial>(R.id.switchView)
                        // The listener is cleared before isChecked is set, so rebinding a recycled
                        // view does not fire the user callback and stage a command.
                        aSwitch.setOnCheckedChangeListener(null)
                        holder.setGone(R.id.switchView, false)
                        holder.setText(R.id.tv_value, "")
                        // A "2" hides the switch; "0" and "1" set its checked state.
                        when (item.value) {
                            "0" -> {
                                aSwitch.isChecked = true
                            }
                            "1" -> {
                                aSwitch.isChecked = false
                            }
                            "2" -> {
                                holder.setGone(R.id.switchView, true)
                            }
                        }
                        // The position is read when the switch changes, not at bind time, so it
                        // stays correct after rows are inserted or removed.
                        aSwitch.setOnCheckedChangeListener { b, isChecked ->
                            onCheckedChangeListener?.invoke(b, isChecked, holder.adapterPosition)
                        }
                    } else if (item.key == HES) {
                        holder.setText(R.id.tv_key, item.name)
                        val aSwitch = holder.getView<SwitchMaterial>(R.id.switchView)
                        aSwitch.setOnCheckedChangeListener(null)
                        holder.setGone(R.id.switchView, false)
                        holder.setText(R.id.tv_value, "")
                        when (item.value) {
                            "0" -> {
                                aSwitch.isChecked = true
                            }
                            "1" -> {
                                aSwitch.isChecked = false
                            }
                            "2" -> {
                                holder.setGone(R.id.switchView, true)
                            }
                        }
                        aSwitch.setOnCheckedChangeListener { b, isChecked ->
                            onCheckedChangeListener?.invoke(b, isChecked, holder.adapterPosition)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Bundle argument keys shared by newInstance and myInitView.
         */
        val KEY = "KEY"
        val TYPE = "TYPE"
        val PORT = "PORT"

        var New = 1

        const val CPS = "CPS"
        /**
         * Address, port and minutes keys carry an "mqtt0" or "mqtt1" prefix, which autoApn's
         * startsWith check depends on. The switch keys CPS and HES carry no prefix.
         */
        const val CPS_Address = "mqtt0_Address"
        const val CPS_Port = "mqtt0_Port"
        const val CPS_Minutes = "mqtt0_Minutes"

        const val HES = "HES"
        const val HES_Address = "mqtt1_Address"
        const val HES_Port = "mqtt1_Port"
        const val HES_Minutes = "mqtt1_Minutes"
        //adapter
        const val CONTENT_ITEM = 0
        const val CHILD_ITEM = 1
        const val SWITCH_ITEM = 2

        /**
         * Puts port, key and type into the arguments bundle, which myInitView reads back under the
         * same keys.
         */
        fun newInstance(port: String, key: String, type: String): SelectMQTTTypeFragment {
            val fragment = SelectMQTTTypeFragment()
            val bundle = Bundle()
            bundle.putString(KEY, key)
            bundle.putString(TYPE, type)
            bundle.putString(PORT, port)
            fragment.arguments = bundle
            return fragment
        }
    }
}
