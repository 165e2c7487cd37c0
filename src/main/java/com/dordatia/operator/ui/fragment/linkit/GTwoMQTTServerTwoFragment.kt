/*
 * Lets the user edit a secondary MQTT server's address and TCP port for one device config key, and
 * pushes the change through a set, save and reset command sequence sent via the hosting activity's
 * Connecter. myInitView fills the two-slot mServerAddress array from the Analysis cache. The edit
 * dialogs and handleSave both read that array. Each accepted edit is queued in commandList.
 * handleSave sends the commands, and the reply listener then walks through save and reset before
 * it clears the list and posts ChangeMQTTServerEventBus. The isReset flag is shared state between
 * handleSave and the listener, and the listener only runs while the fragment is visible.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.dordatia.operator.Event.ChangeMQTTServerEventBus
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.NewCommandBean
import com.dordatia.operator.common.ToastUtil
import com.dordatia.operator.dialog.MyHintHandleDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis

import de.greenrobot.event.EventBus

class GTwoMQTTServerTwoFragment : BaseSupportFragment(), View.OnClickListener, Tips by TipsDelegate() {
    private var mConfigDialog: ConfigEditDialog? = null
    /**
     * Pending edits. A non-empty list means there are unsaved changes, which both the back button
     * and save check. It is cleared only after the reset reply arrives.
     */
    private var commandList: ArrayList<NewCommandBean>? = null
    /**
     * Slot 0 holds the server URL and slot 1 the TCP port. Every queued server command joins both
     * with a space, so each entry carries the full pair.
     */
    private val mServerAddress = arrayOf("", "")
    private var mKey: String? = null
    private var mType: String? = null
    private var mPort: String? = null
    /**
     * Counts set acknowledgements. It is false until the first set reply arrives and true after
     * that, so the second set reply triggers the save command.
     */
    var isReset = false
    var isSave = false
    var dpList: List<String>? = null
    private var mqtt1Url: String? = null

    override fun setLayoutId(): Int {
        return R.layout.fragment_mqtt_server_two
    }

    override fun myInitView() {
        // The arguments are read from the bundle rather than from fields set by newInstance, so
        // the values survive when the fragment is recreated from its arguments.
        mKey = arguments?.getString(KEY)
        mType = arguments?.getString(TYPE)
        mPort = arguments?.getString(PORT)
        mqtt1Url = arguments?.getString(MQTT1_URL)
        commandList = ArrayList()
        view?.findViewById<RelativeLayout>(R.id.serverRL)!!.setOnClickListener(this)
        view?.findViewById<RelativeLayout>(R.id.tcpRL)!!.setOnClickListener(this)
        view?.findViewById<MyToolBar>(R.id.toolbar)!!.leftText = context?.getString(R.string.common_back)
        view?.findViewById<MyToolBar>(R.id.toolbar)!!.rightText = context?.getString(R.string.common_save)
        view?.findViewById<MyToolBar>(R.id.toolbar)!!.setTvCenter(context?.getString(R.string.fgmore_secondary_server))
        // Back goes through isChangeCommand so that queued edits prompt before leaving.
        view?.findViewById<MyToolBar>(R.id.toolbar)!!.tvLeftIcon.setOnClickListener {
            isChangeCommand()
        }
        view?.findViewById<MyToolBar>(R.id.toolbar)!!.tvRightIcon.setOnClickListener {
            handleSave()
        }
        dpList = Analysis.getInstance().getReportShowAttrs(mKey) // 所有的dp点
        dpList?.let {
            if (it.isNotEmpty()) {
                for (name in it) {
                    // These attributes are skipped. Only a list-valued "server" attribute fills
                    // the screen.
                    if("alias" == name || "List" == name || "auth" == name || "pp" == name || "hb" == name) continue
                    val attrValue: Any? = Analysis.getInstance().getKeyValues(mKey, name)
                    if (attrValue is List<*>) {
                        val list = attrValue as List<String>
                        if("server" == name && !"mqtt1".contains("suns")){
                            val url = if(list.isEmpty()) "" else list[0]
                            mServerAddress[0] = url
                            view?.findViewById<TextView>(R.id.serverTV)!!.text = url
                            val tcpPort = if(list.size > 1) list[1] else "none"
                            mServerAddress[1] = tcpPort
                            view?.findViewById<TextView>(R.id.tcpTV)!!.text = tcpPort
                        }
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.zeninfor.operator.googleMapChint.R.id.serverRL -> {
                // Both rows open the same dialog, and the index tells the callback which slot to
                // update.
                showEditDialog(mKey!!, context!!.getString(R.string.fg_server_address), mServerAddress[0], 0)
            }
            com.zeninfor.operator.googleMapChint.R.id.tcpRL -> {
                showEditDialog(mKey!!, context!!.getString(R.string.fgmore_tcp_port), mServerAddress[1], 1)
            }
        }
    }

    private fun showEditDialog(key: String, secondKey: String, attrValue: String, position: Int) {
        mConfigDialog = ConfigEditDialog(activity)
        // Empty content is ignored. Position 0 checks that the input is a URL and differs from the
        // primary server, while position 1 accepts any text.
        mConfigDialog!!.onOkClickListener = {
            val firstKey = mConfigDialog!!.firstKey
            val content = mConfigDialog!!.content
            if (!TextUtils.isEmpty(content)) {
                if(position == 0){
                    // A secondary server equal to the primary one is rejected. The primary URL
                    // comes from newInstance and is kept in the arguments bundle.
                    val mqttUrl = mqtt1Url!!
                    if(mqttUrl != content){
                        if(AppUtils.isURL(content)){ // url
                            mServerAddress[0] = content
                            view?.findViewById<TextView>(R.id.serverTV)!!.text = content
                            // The new URL is combined with the current port. Each accepted edit
                            // appends a new entry rather than replacing an old one, so the list
                            // keeps earlier pairs.
                            commandList!!.add(NewCommandBean(firstKey + ".server", "server", mServerAddress[0] + " " + mServerAddress[1]))
                        }else{
                            showToast(context?.getString(R.string.bad_email))
                        }
                    } else{
                        showToast(context?.getString(R.string.fgmore_secondary_server_not_primary))
                    }
                } else{
                    mServerAddress[1] = content
                    view?.findViewById<TextView>(R.id.tcpTV)!!.text = content
                    commandList!!.add(NewCommandBean(firstKey + ".server", "server", mServerAddress[0] + " " + mServerAddress[1]))
                }
            }
        }
        // The dialog is configured after the callback is assigned. Its tag and title both use the
        // secondKey label.
        mConfigDialog!!.setPosition(position)
        mConfigDialog!!.setFirstKey(key)
        mConfigDialog!!.setSecondKey(secondKey)
        mConfigDialog!!.tag = secondKey
        // 设置标题
        mConfigDialog!!.setTitle(secondKey)
        // 设置内容
        mConfigDialog!!.setContent(attrValue)
        mConfigDialog!!.showMyDialog("")
    }

    /**
     * "Cancel" leaves and discards the queued edits. "Sure" saves, and handleSave itself does not
     * pop the fragment.
     */
    private fun isChangeCommand() {
        if (commandList!!.size > 0) {
            MyHintHandleDialog(MyHintHandleDialog.MyHintHandleDialogBuilder(context, context?.getString(R.string.my_hint_handle_msg), object : MyHintHandleDialog.OnClick {
                override fun onSure() {
                    handleSave()
                }

                override fun onCancel() {
                    pop()
                }
            }))
        } else {
            pop()
        }
    }

    /**
     * 保存
     */
    private fun handleSave() {
        isReset = false
        // Saving with no edits only shows a hint and sends nothing.
        if (commandList!!.isEmpty()) {
            ToastUtil.showShort(context, context?.getString(R.string.no_change_hint))
        } else {
            // The enable entry is inserted at the head on each save. Because of it the list always
            // has at least two entries, so the first and last entries differ.
            commandList!!.add(0, NewCommandBean("mqtt1.enabled", "enabled", "Y"))
            // Only the first and the last entries are sent, each as its key, a space and its
            // value. Because every server entry holds the full pair, the last one carries the
            // latest URL and port. For example, editing the URL and then the port gives [enabled
            // Y, server "url oldport", server "url newport"], and the device receives the enable
            // command followed by the "url newport" one.
            val command0 = LinKitProtocol.getSetCommand(commandList!![0].key + " " + commandList!![0].value)
            getConnecter()?.sendCommand(LinkitCommand(command0))
            val commandX = LinKitProtocol.getSetCommand(commandList!![commandList!!.size - 1].key + " " + commandList!![commandList!!.size - 1].value)
            getConnecter()?.sendCommand(LinkitCommand(commandX))

            // The local cache is updated at once, before any device reply arrives. Server entries
            // write the current pair under mKey, and the enabled entry writes true under "mqtt1".
            commandList!!.forEach {
                if (it.second == "server") {
                    val list = ArrayList<String>()
                    list.add(mServerAddress[0])
                    list.add(mServerAddress[1])
                    Analysis.getInstance().setKeyValues(mKey, it.second, list)
                } else if(it.second == "enabled"){
                    Analysis.getInstance().setKeyValues("mqtt1", "enabled", true)
                }  else {
                    Analysis.getInstance().setKeyValues(mKey, it.second, it.value)
                }
            }
        }
    }

    private fun onCancle() {
        val command = LinKitProtocol.getSetCommand("mqtt1.enabled N")
        getConnecter()?.sendCommand(LinkitCommand(command))
    }

    /**
     * Returns null when the activity does not implement Connecter. Every ?. send or listener
     * registration then does nothing.
     */
    private fun getConnecter(): Connecter? {
        if (activity is Connecter) {
            return (activity as Connecter?)
        }
        return null
    }

    /**
     * Replies that arrive while the fragment is hidden are not handled.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // 解绑数据监听
        getConnecter()?.removeReceiveListener(mqttServerTwoListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        getConnecter()?.addReceiveListener(mqttServerTwoListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { cancelTips(it) }
    }

    private val mqttServerTwoListener: TcpReceiveInterface = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            //接数据，用agent协议获取数据
            val what = LinKitProtocol.getAgentCommandType(lastSendCommand)
            //写入成功
            if (7 == what) {//设置
                // handleSave sends two set commands, so two set replies arrive. The first reply
                // flips the flag, and the second sends save. The flag stays true until the next
                // handleSave sets it back to false.
                if (!isReset) {
                    isReset = !isReset
                } else {
                    //保存
                    val saveCommand = LinKitProtocol.getSaveCommand()
                    getConnecter()?.sendCommand(LinkitCommand(saveCommand))
                }

            } else if (3 == what) {//保存
                //重启
                val resetCommand = LinKitProtocol.getResetCommand()
                // A save reply leads to the reset command, and the reset reply finishes the
                // sequence below.
                getConnecter()?.sendCommand(LinkitCommand(resetCommand))

            } else if (2 == what) {//重启
                // 设置mqtt命令发送成功，操作通知成功
                showToast(getString(R.string.setmod_success))
                // Clearing the list lets back leave without a prompt, and makes the next save show
                // the no-change hint.
                commandList!!.clear()
                EventBus.getDefault().post(ChangeMQTTServerEventBus(true))
            }
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {

        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            // 命令超时
            if (TextUtils.isEmpty(errStr)) {
                // The default timeout warning is shown when no error text comes with the timeout.
                context?.let { showTipsByDialog(it, getString(R.string.command_timeout_warn)) }
            } else {
                context?.let { showTipsByDialog(it, errStr)}
            }
        }
    }

    companion object {

        val KEY = "KEY"
        val TYPE = "TYPE"
        val PORT = "PORT"
        private const val MQTT1_URL = "MQTT1_URL"

        /**
         * mqtt1Url is stored both in the bundle and in the field. myInitView overwrites the field
         * from the bundle.
         */
        fun newInstance(port: String, key: String, type: String, mqtt1Url: String): GTwoMQTTServerTwoFragment {
            val fragment = GTwoMQTTServerTwoFragment()
            val bundle = Bundle()
            bundle.putString(KEY, key)
            bundle.putString(TYPE, type)
            bundle.putString(PORT, port)
            bundle.putString(MQTT1_URL, mqtt1Url)
            fragment.arguments = bundle
            fragment.mqtt1Url = mqtt1Url
            return fragment
        }
    }

}
