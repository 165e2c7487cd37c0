/*
 * Lets the user view and edit the eth0 address, mask, gateway and two DNS servers of a device, or
 * switch to an all-zero address mode, and then sends the result to the device. The presenter fills
 * the text views through onAddress, and its edit dialogs report back through onSettingEdit.
 * editDHCPBean mirrors whatever the screen shows. Tapping OK sends set commands through the host
 * activity's Connecter and stores the values in Analysis. The receive listener, registered only
 * while the screen is visible, handles the replies: it triggers save and reset, or it posts the
 * final bean over EventBus and closes the screen.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dordatia.operator.Event.EditDHCPEventBus
import com.dordatia.operator.Event.NewConfigFlexGatewayCommandEventBus
import com.dordatia.operator.R
import com.dordatia.operator.bean.EditDHCPBean
import com.dordatia.operator.bean.EditIPAddressBean
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.NewConfigFlexGatewayBean
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.presenter.NewGTwoConfigFlexGatewaySettingAddressPresenter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigFlexGatewaySettingAddressView

import de.greenrobot.event.EventBus

class NewGTwoConfigFlexGatewaySettingAddressFragment : BaseSupportFragment(), NewConfigFlexGatewaySettingAddressView, View.OnClickListener, Tips by TipsDelegate() {
    var presenter: NewGTwoConfigFlexGatewaySettingAddressPresenter? = null
    var isON = false
    var editBean: EditIPAddressBean? = null
    var editDHCPBean: EditDHCPBean? = null
    /**
     * Set only once, in myInitView, to pick the first toggle icon. Later toggles change isON but
     * not this field.
     */
    var isChange: Boolean? = null

    /**
     * Read again on every access. It is null when there is no activity or the activity does not
     * implement Connecter, and then every connecter?.sendCommand call is skipped.
     */
    private val connecter: Connecter?
        get() = activity as? Connecter

    override fun setLayoutId(): Int = R.layout.fragment_new_config_flex_gateway_setting_address

    @SuppressLint("SetTextI18n")
    override fun myInitView() {
        // Both beans must exist before presenter.onAddress runs, because its callback writes into
        // editDHCPBean.
        editBean = EditIPAddressBean()
        editDHCPBean = EditDHCPBean()

        view!!.findViewById<TextView>(R.id.selectAddressTV).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.selectMaskTV).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.selectGatewayTV).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.selectDnsOneTV).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.selectDnsTwoTV).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.handleIV).setOnClickListener(this)

        view!!.findViewById<MyToolBar>(R.id.toolbar).setLeftText(onContext().getString(R.string.common_back))
        view!!.findViewById<MyToolBar>(R.id.toolbar).setRightText(onContext().getString(R.string.common_ok))
        view!!.findViewById<MyToolBar>(R.id.toolbar).setCenterIcon("IP Address")
        view!!.findViewById<MyToolBar>(R.id.toolbar).tvLeftIcon.setOnClickListener { activity?.onBackPressed() }
        // OK handler: it builds the eth0 set commands, updates the Analysis store and
        // editDHCPBean, shows loading, and sends the ip command last.
        view!!.findViewById<MyToolBar>(R.id.toolbar).tvRightIcon.setOnClickListener {
            val ipList: ArrayList<String> = ArrayList()
            val dnsList: ArrayList<String> = ArrayList()
            val cmd: String
            var command: ByteArray
            if (!isON) {
                cmd = """eth0.ip ${view!!.findViewById<TextView>(R.id.selectAddressTV).text} ${view!!.findViewById<TextView>(R.id.selectMaskTV).text} ${view!!.findViewById<TextView>(R.id.selectGatewayTV).text}"""
                command = LinKitProtocol.getSetCommand("""eth0.dns ${view!!.findViewById<TextView>(R.id.selectDnsOneTV).text} ${view!!.findViewById<TextView>(R.id.selectDnsTwoTV).text}""")
                connecter?.sendCommand(LinkitCommand(command))
                editDHCPBean!!.address = view!!.findViewById<TextView>(R.id.selectAddressTV).text.toString()
                editDHCPBean!!.mask = view!!.findViewById<TextView>(R.id.selectMaskTV).text.toString()
                editDHCPBean!!.gateway = view!!.findViewById<TextView>(R.id.selectGatewayTV).text.toString()

                ipList.add(view!!.findViewById<TextView>(R.id.selectAddressTV).text.toString())
                ipList.add(view!!.findViewById<TextView>(R.id.selectMaskTV).text.toString())
                ipList.add(view!!.findViewById<TextView>(R.id.selectGatewayTV).text.toString())
                dnsList.add(view!!.findViewById<TextView>(R.id.selectDnsOneTV).text.toString())
                dnsList.add(view!!.findViewById<TextView>(R.id.selectDnsTwoTV).text.toString())
            } else {
                // Zero mode sends no DNS command, yet the DNS values on screen are still stored
                // and copied into the bean below.
                cmd = "eth0.ip " + "0.0.0.0 0.0.0.0 0.0.0.0"
                editDHCPBean!!.address = "0.0.0.0"
                editDHCPBean!!.mask = "0.0.0.0"
                editDHCPBean!!.gateway = "0.0.0.0"
                ipList.add("0.0.0.0")
                ipList.add("0.0.0.0")
                ipList.add("0.0.0.0")
                dnsList.add(view!!.findViewById<TextView>(R.id.selectDnsOneTV).text.toString())
                dnsList.add(view!!.findViewById<TextView>(R.id.selectDnsTwoTV).text.toString())
            }
            // ipList now holds four entries, the last one empty. onCheckIPAddressState reads only
            // the first three.
            ipList.add("")
            val config = NewConfigFlexGatewayBean()
            config.ip = ipList
            config.dns = dnsList
            // Writing to Analysis makes the next onCheckIPAddressState call, e.g. when the screen
            // reopens, reflect the values just chosen.
            Analysis.getInstance().setKeyValues("eth0", "ip", ipList)
            Analysis.getInstance().setKeyValues("eth0", "dns", dnsList)

            editDHCPBean!!.dns1 = view!!.findViewById<TextView>(R.id.selectDnsOneTV).text.toString()
            editDHCPBean!!.dns2 = view!!.findViewById<TextView>(R.id.selectDnsTwoTV).text.toString()

            context?.let { showLoading(it) }
            // The ip command goes last, so the listener's later check uses the command type of
            // this send.
            command = LinKitProtocol.getSetCommand(cmd)
            connecter?.sendCommand(LinkitCommand(command))
        }

        // presenter
        presenter = NewGTwoConfigFlexGatewaySettingAddressPresenter(onContext())
        // The view is attached before onAddress so that the presenter's result can reach this
        // fragment.
        presenter!!.attachView(this)
        presenter!!.onAddress()

        // The panel is hidden and the toggle shown as on when the stored first ip value is
        // 0.0.0.0.
        view!!.findViewById<LinearLayout>(R.id.editLL).visibility = if (onCheckIPAddressState()) View.GONE else View.VISIBLE
        isChange = onCheckIPAddressState()
        view!!.findViewById<ImageView>(R.id.handleIV).setImageDrawable(
                ContextCompat.getDrawable(onContext(),
                        if (isChange!!) R.drawable.ic_button_on
                        else R.drawable.ic_button_off))

        isON = onCheckIPAddressState()
        // Stores the starting mode in the bean that is later posted with EditDHCPEventBus.
        editDHCPBean!!.setNO(isON)
    }

    /**
     * Each field opens the presenter's edit dialog with a key and a position. Positions 0 to 4
     * match the branches of onSettingEdit, which puts the edited value back into the same field.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.selectAddressTV -> {
                presenter!!.showEditDialog("eth0", "ip0", view!!.findViewById<TextView>(R.id.selectAddressTV).text.toString(), 0)
            }
            R.id.selectMaskTV -> {
                presenter!!.showEditDialog("eth0", "ip1", view!!.findViewById<TextView>(R.id.selectMaskTV).text.toString(), 1)
            }
            R.id.selectGatewayTV -> {
                presenter!!.showEditDialog("eth0", "ip2", view!!.findViewById<TextView>(R.id.selectGatewayTV).text.toString(), 2)
            }
            R.id.selectDnsOneTV -> {
                presenter!!.showEditDialog("eth0", "dns0", view!!.findViewById<TextView>(R.id.selectDnsOneTV).text.toString(), 3)
            }
            R.id.selectDnsTwoTV -> {
                presenter!!.showEditDialog("eth0", "dns1", view!!.findViewById<TextView>(R.id.selectDnsTwoTV).text.toString(), 4)
            }
            R.id.handleIV -> {
                // A toggle changes only local state and the UI. Nothing reaches the device until
                // OK is tapped.
                isON = !isON
                view!!.findViewById<ImageView>(R.id.handleIV).setImageDrawable(
                        ContextCompat.getDrawable(onContext(),
                                if (isON) R.drawable.ic_button_on
                                else R.drawable.ic_button_off))

                view!!.findViewById<LinearLayout>(R.id.editLL).visibility = if (isON) View.GONE else View.VISIBLE
            }
            else -> {
            }
        }
    }

    private fun onCheckIPAddressState(): Boolean {
        val ip = arrayOf("", "", "")
        val ipValues = Analysis.getInstance().getKeyValues("eth0", "ip") as List<String>
        if (ipValues.size >= 3) {
            ip[0] = ipValues[0]
            ip[1] = ipValues[1]
            ip[2] = ipValues[2]
            return "0.0.0.0" == ip[0]
        }
        return false
    }

    @SuppressLint("SetTextI18n")
    override fun onSettingEdit(value: String, position: Int) {
        when (position) {
            0 -> {
                view!!.findViewById<TextView>(R.id.selectAddressTV).text = value
                editDHCPBean!!.address = value
            }
            1 -> {
                view!!.findViewById<TextView>(R.id.selectMaskTV).text = value
                editDHCPBean!!.mask = value
            }
            2 -> {
                view!!.findViewById<TextView>(R.id.selectGatewayTV).text = value
                editDHCPBean!!.gateway = value
            }
            3 -> {
                view!!.findViewById<TextView>(R.id.selectDnsOneTV).text = value
                editDHCPBean!!.dns1 = value
            }
            4 -> {
                view!!.findViewById<TextView>(R.id.selectDnsTwoTV).text = value
                editDHCPBean!!.dns2 = value
            }
            else -> {
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onAddress(address: String, mask: String, gateway: String, dns1: String, dns2: String) {
        view!!.findViewById<TextView>(R.id.selectAddressTV).text = address
        view!!.findViewById<TextView>(R.id.selectMaskTV).text = mask
        view!!.findViewById<TextView>(R.id.selectGatewayTV).text = gateway
        view!!.findViewById<TextView>(R.id.selectDnsOneTV).text = dns1
        view!!.findViewById<TextView>(R.id.selectDnsTwoTV).text = dns2
        editDHCPBean!!.address = address
        editDHCPBean!!.mask = mask
        editDHCPBean!!.gateway = gateway
        editDHCPBean!!.dns1 = dns1
        editDHCPBean!!.dns2 = dns2
    }

    @SuppressLint("SetTextI18n")
    override fun onSureAddress(key: String, value: String) {
        val sendCommandStr = "$key $value"
        val command = LinKitProtocol.getSetCommand(sendCommandStr)
        EventBus.getDefault().post(NewConfigFlexGatewayCommandEventBus(true, key, command))
    }

    @SuppressLint("SetTextI18n")
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        connecter?.removeReceiveListener(mReceiveDataListener)
    }

    @SuppressLint("SetTextI18n")
    override fun onSupportVisible() {
        super.onSupportVisible()
        connecter?.addReceiveListener(mReceiveDataListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending presenter requests before detaching the view, then closes any tip dialog
        // if a context is still available.
        presenter!!.cancleRequest()
        presenter!!.detachView()
        context?.let { cancelTips(it) }
    }

    @SuppressLint("SetTextI18n")
    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            val agentCmdType = LinKitProtocol.getAgentCommandType(lastSendCommand)
            // A reply that is not OK but reports started is treated as success. The final bean and
            // mode are posted over EventBus and the screen is popped. Other non-OK replies are
            // ignored.
            if (!LinKitProtocol.isOkResponse(retData)) {
                if (LinKitProtocol.isStarted(retData)) {
                    context?.let { showTipsByDialog(it,"Successful setup") }
                    EventBus.getDefault().post(EditDHCPEventBus(isON, editDHCPBean))
                    pop()
                }
            } else {
                // After an OK reply to a command of agent type 7, the save command is sent and
                // then the reset command. This happens only when isCommandEmpty returns true, so
                // it waits until no other commands are queued.
                if (7 == agentCmdType) {
                    if (connecter != null && connecter!!.isCommandEmpty()) {
                        // save
                        val commandSave = LinKitProtocol.getSaveCommand()
                        connecter?.sendCommand(LinkitCommand(commandSave))
                        // reset
                        val commandReset = LinKitProtocol.getResetCommand()
                        connecter?.sendCommand(LinkitCommand(commandReset))
                    }
                }
            }
        }

        // A timeout only shows a dialog. Nothing is resent.
        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            context?.let { showTipsByDialog(it,"Command Timeout") }
        }

        // Modbus replies are not used on this screen.
        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {

        }
    }


}
