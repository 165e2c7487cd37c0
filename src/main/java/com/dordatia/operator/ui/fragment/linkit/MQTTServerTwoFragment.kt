/*
 * Lets the user view and edit a secondary server address and TCP port for a device, then send them
 * over the activity's connection. myInitView reads the current pair from Analysis for the key
 * passed in arguments. Each confirmed edit in showEditDialog appends a change to commandList, and
 * handleSave sends set commands and writes the values back into Analysis. Replies arrive through
 * mqttServerTwoListener, which is registered only while the fragment is visible. They drive the
 * follow-up save and reset commands, then clear the pending list and post a change event. isReset
 * is shared between handleSave and the listener to sequence those follow-ups.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.dordatia.operator.Event.ChangeMQTTServerEventBus
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.NewCommandBean
import com.dordatia.operator.common.ToastUtil
import com.dordatia.operator.dialog.MyHintHandleDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis

import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_mqtt_server_two.*

class MQTTServerTwoFragment : BaseSupportFragment(), View.OnClickListener,Tips by TipsDelegate() {
    // Key from the arguments, used to look up and store values in Analysis and passed to the edit
    // dialog as its first key; onClick forces it non-null.
    private var mKey: String? = null
    private var mType: String? = null
    private var mPort: String? = null
    // Pending edits, created in myInitView; an empty list means nothing to save, and the list is
    // cleared only when a type-2 reply arrives.
    private var commandList: ArrayList<NewCommandBean>? = null
    private var mConfigDialog: ConfigEditDialog? = null
    // Index 0 holds the server address and index 1 the port; both are joined with a space into
    // each subserver change value.
    private val mServerAddress = arrayOf("", "")
    // Cleared by handleSave and flipped by the first type-7 reply, so the save command goes out on
    // the second such reply.
    var isReset = false
    var isSave = false
    private var mqtt1Url: String? = null

    var dpList: List<String>? = null

    private val mqttServerTwoListener = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            val agentCommandType = LinKitProtocol.getAgentCommandType(lastSendCommand)
            when {
                // isReset is not cleared in this branch, so every further reply of this type sends
                // the save command again until handleSave runs.
                7 == agentCommandType -> if (!isReset) {
                    // 第一次收到只切换标记，下一次再保存
                    isReset = !isReset
                } else {
                    // 保存
                    val command = LinKitProtocol.getSaveCommand()
                    getConnecter()?.sendCommand(LinkitCommand(command))
                }
                3 == agentCommandType -> {
                    // 系统重新启动
                    val command = LinKitProtocol.getResetCommand()
                    getConnecter()?.sendCommand(LinkitCommand(command))
                }
                // Clearing commandList makes isChangeCommand pop without asking, and makes
                // handleSave show the no-change hint until new edits are made.
                2 == agentCommandType -> {
                    context?.let { it.showTipsByDialog(getString(R.string.setmod_success)) }
                    // 清空修改列表
                    commandList!!.clear()
                    // 发事件，通知修改已保存
                    EventBus.getDefault().post(ChangeMQTTServerEventBus(true))
                }
            }
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {

        }

        // An empty error string falls back to the generic timeout message.
        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            if (TextUtils.isEmpty(errStr)) {
                context?.let { it.showTipsByDialog(getString(R.string.command_timeout_warn)) }
            } else {
                context?.let { it.showTipsByDialog(errStr) }
            }
        }
    }

    override fun myInitView() {
        // The arguments repeat the mqtt1Url already set by newInstance, so it is restored after
        // recreation when only the bundle survives.
        arguments?.let {
            mKey = it.getString(KEY)
            mType = it.getString(TYPE)
            mPort = it.getString(PORT)
            mqtt1Url = it.getString(MQTT1_URL)
        }

        //list中存放修改了的请求参数
        commandList = ArrayList<NewCommandBean>()

        serverRL.setOnClickListener(this)
        tcpRL.setOnClickListener(this)

        toolbar.leftText = context?.getString(R.string.common_back)
        toolbar.rightText = context?.getString(R.string.common_save)
        toolbar.tvCenter = context?.getString(R.string.fgmore_secondary_server)

        // Back goes through isChangeCommand, so pending edits trigger a prompt before leaving.
        toolbar.tvLeftIcon.setOnClickListener { isChangeCommand() }
        toolbar.tvRightIcon.setOnClickListener { handleSave() }

        val listDP =
            Analysis.getInstance().getReportShowAttrs(mKey)
        dpList = listDP
        //判断返回值是否为null
        if (listDP != null && listDP.isNotEmpty()) {
            // These attribute names are skipped; only values returned as lists are used, and only
            // for subserver.
            for (dp in listDP) {
                when (dp) {
                    "alias", "List", "auth", "pp", "hb" -> continue
                }
                //获取该dp下的second key的值，可能是list或boolean
                val second = Analysis.getInstance().getKeyValues(mKey,dp)
                when (second) {
                    is List<*> -> {
                        val listSec = second as List<String>
                        when {
                            "subserver" == dp -> when {
                                "mqtt1".contains("suns") -> {
                                }
                                else -> {
                                    // An empty list gives an empty server, and a list of one entry
                                    // gives port "none"; for example, ["a","8080"] shows a and
                                    // 8080.
                                    val server = if (listSec.isNotEmpty()) listSec[0] else ""
                                    mServerAddress[0] = server
                                    serverTV.text = server
                                    val tcpPort = if (listSec.size > 1) listSec[1] else "none"
                                    mServerAddress[1] = tcpPort
                                    tcpTV.text = tcpPort
                                }
                            }
                        }
                    }
                    is Boolean -> {
                        //boolean型无需处理
                    }
                }
            }
        }
    }

    override fun setLayoutId(): Int = R.layout.fragment_mqtt_server_two

    override fun onClick(view: View) {
        when (view.id) {
            // The server row edits slot 0 and the port row slot 1; the position is passed on so
            // the OK handler knows which slot to update.
            com.zeninfor.operator.googleMapChint.R.id.serverRL -> {
                showEditDialog(mKey!!, context!!.getString(R.string.fg_server_address),
                        mServerAddress[0], 0)
            }
            com.zeninfor.operator.googleMapChint.R.id.tcpRL -> {
                showEditDialog(mKey!!, context!!.getString(R.string.fgmore_tcp_port),
                        mServerAddress[1], 1)
            }
            else -> {
            }
        }
    }

    private fun showEditDialog(first: String, second: String, value: String, position: Int) {
        mConfigDialog = ConfigEditDialog(activity)
        // OK ignores empty input. For the server slot the value must differ from mqtt1Url and pass
        // AppUtils.isURL; otherwise a toast is shown and nothing is recorded.
        mConfigDialog!!.setOnOkClickListener {
            val firstKey = mConfigDialog!!.firstKey
            val content = mConfigDialog!!.content
            if (!TextUtils.isEmpty(content)) {
                if (position == 0) {
                    if (mqtt1Url!! != content) {
                        if (AppUtils.isURL(content)) {
                            mServerAddress[0] = content
                            serverTV.text = content
                            // Each accepted edit appends a new bean carrying both slots, e.g.
                            // server a and port 8080 give value "a 8080"; later edits append
                            // again, so the last entry holds the latest pair.
                            commandList!!.add(NewCommandBean(firstKey.toString() + ".subserver", "subserver", mServerAddress[0] + " " + mServerAddress[1]))
                        } else {
                            showToast(context!!.getString(R.string.bad_email))
                        }
                    } else {
                        showToast(context!!.getString(R.string.fgmore_secondary_server_not_primary))
                    }
                } else {
                    // The port is accepted without validation.
                    mServerAddress[1] = content
                    tcpTV.text = content
                    commandList!!.add(NewCommandBean(firstKey.toString() + ".subserver", "subserver", mServerAddress[0] + " " + mServerAddress[1]))
                }
            }
        }
        // Dialog setup runs after the listener is attached, and the current slot value is
        // prefilled.
        mConfigDialog!!.setPosition(position)
        mConfigDialog!!.setFirstKey(first)
        mConfigDialog!!.setSecondKey(second)
        mConfigDialog!!.setTag(second)
        mConfigDialog!!.setTitle(second)
        mConfigDialog!!.setContent(value)
        mConfigDialog!!.showMyDialog("")
    }

    private fun isChangeCommand() {
        // With pending edits the user chooses between saving and leaving without saving; onCancel
        // pops and leaves commandList unchanged.
        if (commandList!!.size > 0) {
            MyHintHandleDialog(MyHintHandleDialog.MyHintHandleDialogBuilder(context,
                    context?.getString(R.string.my_hint_handle_msg),
                    object : MyHintHandleDialog.OnClick {
                        override fun onSure() {
                            handleSave()
                        }

                        override fun onCancel() {
                            pop()
                        }
                    }))
        } else
            pop()
    }

    /**
     * 保存
     */
    private fun handleSave() {
        // Reset so the next round of type-7 replies starts again from the first one.
        isReset = false
        if (commandList!!.isEmpty()) {
            ToastUtil.showShort(context, context?.getString(R.string.no_change_hint))
        } else {
            // The enable entry is inserted at index 0 on each call, so repeated saves without a
            // type-2 reply add another copy.
            commandList!!.add(0, NewCommandBean("mqtt1.enabled", "enabled", "Y"))
            //发送第一条命令
            var key = commandList!![0].getKey()
            // The string sent is key, space, value, e.g. "mqtt1.enabled Y".
            var command = LinKitProtocol.getSetCommand(key + " " + commandList!![0].getValue())
            getConnecter()?.sendCommand(LinkitCommand(command))
            //发送最后一条命令
            key = commandList!![commandList!!.size - 1].getKey()
            command = LinKitProtocol.getSetCommand(key + " " + commandList!![commandList!!.size - 1].getValue())
            getConnecter()?.sendCommand(LinkitCommand(command))

            // Analysis is updated locally for every entry before any reply arrives; subserver
            // entries take the pair from mServerAddress rather than from the bean value.
            for (bean in commandList!!) {
                //修改了server地址或者port号
                if ("subserver" == bean.getSecond()) {
                    val list = ArrayList<String>()
                    list.add(mServerAddress[0])
                    list.add(mServerAddress[1])
                    Analysis.getInstance().setKeyValues(mKey, bean.getSecond(), list)
                } else if ("enabled" == bean.getSecond()) {
                    // The enable flag is stored under mqtt1 as a Boolean, not as the Y string that
                    // was sent.
                    Analysis.getInstance().setKeyValues("mqtt1", bean.getSecond(), true)
                } else {
                    Analysis.getInstance().setKeyValues(mKey, bean.getSecond(), bean.getValue())
                }
            }
        }
    }

    private fun onCancle() {
        val command = LinKitProtocol.getSetCommand("mqtt1" + ".enabled N")
        getConnecter()?.sendCommand(LinkitCommand(command))
    }

    // Returns null when the fragment is not attached or the activity is not a Connecter, so all
    // sends and listener changes are skipped without notice.
    private fun getConnecter(): Connecter? {
        val activity: FragmentActivity? = activity
        return if (activity is Connecter) activity else null
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Adding the listener on visible and removing it on invisible keeps replies from reaching
        // this fragment while it is hidden.
        getConnecter()?.addReceiveListener(mqttServerTwoListener)
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        getConnecter()?.removeReceiveListener(mqttServerTwoListener)
    }

    companion object {
        /**
         * Stores all four strings in the arguments under the companion keys.
         */
        fun newInstance(port: String, key: String, type: String, mqtt1Url: String): MQTTServerTwoFragment {
            val fragment = MQTTServerTwoFragment()
            val bundle = Bundle()
            bundle.putString(KEY, key)
            bundle.putString(TYPE, type)
            bundle.putString(PORT, port)
            bundle.putString(MQTT1_URL, mqtt1Url)
            fragment.arguments = bundle
            // The primary URL is kept on the instance and in the arguments bundle.
            fragment.mqtt1Url = mqtt1Url
            return fragment
        }

        val KEY = "KEY"
        val TYPE = "TYPE"
        val PORT = "PORT"
        val MQTT1_URL = "MQTT1_URL"
    }
}
