/*
 * Shows and edits the eth0 address, mask, gateway and two DNS servers of a device, with a toggle
 * (isON) that mirrors whether the cached eth0 address is 0.0.0.0. On init the fields are filled
 * from the presenter's onAddress callback, and the toggle state is read from the Analysis cache.
 * Field taps open presenter dialogs whose results return through onSettingEdit. OK builds
 * "eth0.ip"/"eth0.dns" set commands, updates the Analysis cache and editDHCPBean, and sends them
 * through the hosting activity's Connecter. A receive listener, registered only while the fragment
 * is visible, sends save and reset once the command queue drains, and on a started reply posts
 * EditDHCPEventBus and pops.
 */
package com.dordatia.operator.ui.fragment.linkit

import android.content.Context
import android.view.View

import androidx.core.content.ContextCompat

import com.dordatia.operator.Event.EditDHCPEventBus
import com.dordatia.operator.Event.NewConfigFlexGatewayCommandEventBus
import com.dordatia.operator.Event.NewConfigurationSettingEventBus
import com.dordatia.operator.R
import com.dordatia.operator.bean.EditDHCPBean
import com.dordatia.operator.bean.EditIPAddressBean
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.NewConfigFlexGatewayBean
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.presenter.NewConfigFlexGatewaySettingAddressPresenter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigFlexGatewaySettingAddressView

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.fragment_new_config_flex_gateway_setting_address.*

import java.util.ArrayList

/**
 * The Tips methods are implemented by forwarding each call to a TipsDelegate, with the receiver
 * Context passed as the first argument.
 */
class NewConfigFlexGatewaySettingAddressFragment :
        BaseSupportFragment(),
        NewConfigFlexGatewaySettingAddressView,
        View.OnClickListener,
        Tips {

    override fun setLayoutId(): Int {
        return R.layout.fragment_new_config_flex_gateway_setting_address
    }

    var presenter: NewConfigFlexGatewaySettingAddressPresenter? = null
    var editBean: EditIPAddressBean? = null
    /**
     * When true, OK sends the all-zero address and no DNS command; it starts from the cached state
     * and flips on each toggle tap.
     */
    var isON: Boolean = false
    /**
     * Set only at init, where it picks the first toggle icon.
     */
    var isChange: Boolean? = null
    /**
     * Holds the values posted with EditDHCPEventBus; every writer uses !!, so it must exist before
     * any callback runs.
     */
    var editDHCPBean: EditDHCPBean? = null

    /**
     * The beans are created first because presenter.onAddress below calls back into onAddress,
     * which writes into editDHCPBean.
     */
    override fun myInitView() {
        editBean = EditIPAddressBean()
        editDHCPBean = EditDHCPBean()
        selectAddressTV.setOnClickListener(this)
        selectMaskTV.setOnClickListener(this)
        selectGatewayTV.setOnClickListener(this)
        selectDnsOneTV.setOnClickListener(this)
        selectDnsTwoTV.setOnClickListener(this)
        handleIV.setOnClickListener(this)

        //MyToolBar
        toolbar.setLeftText(onContext().getString(R.string.common_back))
        toolbar.setRightText(onContext().getString(R.string.common_ok))
        toolbar.setCenterIcon(onContext().getString(R.string.fgmain_ethernet))
        toolbar.tvLeftIcon.setOnClickListener {
            activity?.onBackPressed()
        }
        toolbar.tvRightIcon.setOnClickListener {
            val ipList = ArrayList<String>()
            val dnsList = ArrayList<String>()
            val commandStr: String;
            if (!isON)
            {
                commandStr = "eth0.ip " + selectAddressTV.text + ' ' + selectMaskTV.text + ' ' + selectGatewayTV.text

                var commandStrSetDns = "eth0.dns " + selectDnsOneTV.text + ' ' + selectDnsTwoTV.text

                var dnsCommand = LinKitProtocol.getSetCommand(commandStrSetDns)
                getConnecter()?.sendCommand(LinkitCommand(dnsCommand))

                editDHCPBean!!.setAddress(selectAddressTV.text.toString())
                editDHCPBean!!.setMask(selectMaskTV.text.toString())
                editDHCPBean!!.setGateway(selectGatewayTV.text.toString())
                ipList.add(selectAddressTV.text.toString())
                ipList.add(selectMaskTV.text.toString())
                ipList.add(selectGatewayTV.text.toString())
                dnsList.add(selectDnsOneTV.text.toString())
                dnsList.add(selectDnsTwoTV.text.toString())

            } else {
                // This branch sends no DNS command, but the DNS values are still cached and stored
                // in the bean.
                commandStr = "eth0.ip " + "0.0.0.0 0.0.0.0 0.0.0.0"
                editDHCPBean!!.setAddress("0.0.0.0")
                editDHCPBean!!.setMask("0.0.0.0")
                editDHCPBean!!.setGateway("0.0.0.0")
                ipList.add("0.0.0.0")
                ipList.add("0.0.0.0")
                ipList.add("0.0.0.0")
                dnsList.add(selectDnsOneTV.text.toString())
                dnsList.add(selectDnsTwoTV.text.toString())

            }
            // The trailing empty entry makes the cached ip list four items long;
            // onCheckIPAddressState reads only the first three.
            ipList.add("")
            val config = NewConfigFlexGatewayBean()
            config.setIp(ipList)
            config.setDns(dnsList)
            // The cache is updated before the device replies, so the next screen open reads these
            // values even if the commands fail.
            Analysis.getInstance().setKeyValues("eth0", "ip", ipList)
            Analysis.getInstance().setKeyValues("eth0", "dns", dnsList)
            editDHCPBean!!.setDns1(selectDnsOneTV.text.toString())
            editDHCPBean!!.setDns2(selectDnsTwoTV.text.toString())
            context?.let { showLoading(it)  }
            val command = LinKitProtocol.getSetCommand(commandStr)
            // The IP command is sent last; replies are handled by mReceiveDataListener.
            getConnecter()?.sendCommand(LinkitCommand(command))
        }

        presenter =
                NewConfigFlexGatewaySettingAddressPresenter(context = onContext())
        presenter!!.attachView(this)
        presenter!!.onAddress()

        editLL.visibility = if (!onCheckIPAddressState()) View.VISIBLE else View.GONE
        isChange = onCheckIPAddressState()
        handleIV.setImageDrawable(
            ContextCompat.getDrawable(
                onContext()!!, if (isChange!!) R.drawable.ic_button_on else R.drawable.ic_button_off
            )
        )
        isON = onCheckIPAddressState()
        editDHCPBean!!.setNO(isON)
    }

    /**
     * Gets replies only between onSupportVisible and onSupportInvisible.
     */
    private val mReceiveDataListener: TcpReceiveInterface = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            println("----" + String(retData))
            val commandType = LinKitProtocol.getAgentCommandType(lastSendCommand)
            if (LinKitProtocol.isOkResponse(retData)) {
                // Acts only when the last sent command's agent type is 7. Save and reset are sent
                // once the Connecter's queue is empty, so they follow the last of the queued set
                // commands rather than each one.
                if (7 == commandType){
                    getConnecter()?.let {
                        if (it.isCommandEmpty()) {
                            val data = LinKitProtocol.getSaveCommand()
                            getConnecter()?.sendCommand(LinkitCommand(data))
                            val data2 = LinKitProtocol.getResetCommand()
                            getConnecter()?.sendCommand(LinkitCommand(data2))
                        }
                    }
                }

            }else if (LinKitProtocol.isStarted(retData)) {
                context?.let { showTipsByDialog(it, "Successful setup") }
                EventBus.getDefault().post(EditDHCPEventBus(isON, editDHCPBean))
                pop()
            }
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {

        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            // Only a tip is shown; the loading shown by OK is not dismissed here.
            context?.let { showTipsByDialog(it, "Command Timeout") }

        }
    }


    /**
     * Each field passes its index 0–4, which onSettingEdit uses to choose the field to update.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.handleIV -> {
                // Only the local state and the view change here; nothing is sent until OK.
                isON = !isON
                handleIV.setImageDrawable(
                    ContextCompat.getDrawable(
                        onContext()!!, if (isON)
                            R.drawable.ic_button_on else R.drawable.ic_button_off
                    )
                )

                editLL.visibility = if (isON) View.GONE else View.VISIBLE

            }
            R.id.selectAddressTV -> presenter!!.showEditDialog("eth0",
                "ip0",
                selectAddressTV.text.toString(),
                0)
            R.id.selectMaskTV -> presenter!!.showEditDialog("eth0",
                "ip1",
                selectMaskTV.text.toString(),
                1)
            R.id.selectGatewayTV -> presenter!!.showEditDialog("eth0",
                "ip2",
                selectGatewayTV.text.toString(),
                2)
            R.id.selectDnsOneTV -> presenter!!.showEditDialog("eth0",
                "dns0",
                selectDnsOneTV.text.toString(),
                3)
            R.id.selectDnsTwoTV -> presenter!!.showEditDialog("eth0",
                "dns1",
                selectDnsTwoTV.text.toString(),
                4)

        }
    }

    private fun onCheckIPAddressState(): Boolean {
        val content = arrayOf("", "", "")
        // The cast is unchecked; the list elements are compared as strings.
        val ipList =
                Analysis.getInstance().getKeyValues("eth0", "ip") as List<String>
        if (3<= ipList.size)
        {
            content[0] = ipList[0]
            content[1] = ipList[1]
            content[2] = ipList[2]
            return  content[0] == "0.0.0.0"
        }
        return false;
    }

    /**
     * The position values match the indexes passed to showEditDialog in onClick.
     */
    override fun onSettingEdit(value: String, position: Int) {
        when (position) {
            0 -> {
                selectAddressTV.setText(value)
                editDHCPBean!!.setAddress(value)
            }
            1 -> {
                selectMaskTV.setText(value)
                editDHCPBean!!.setMask(value)
            }
            2 -> {
                selectGatewayTV.setText(value)
                editDHCPBean!!.setGateway(value)
            }
            3 -> {
                selectDnsOneTV.setText(value)
                editDHCPBean!!.setDns1(value)
            }
            4 -> {
                selectDnsTwoTV.setText(value)
                editDHCPBean!!.setDns2(value)
            }
        }
    }

    /**
     * Called back from presenter.onAddress during init. It overwrites both the views and the bean,
     * so it also resets any earlier edits.
     */
    override fun onAddress(
        address: String,
        mask: String,
        gateway: String,
        dns1: String,
        dns2: String
    ) {
        selectAddressTV.text = address
        selectMaskTV.text = mask
        selectGatewayTV.text = gateway
        selectDnsOneTV.text = dns1
        selectDnsTwoTV.text = dns2

        editDHCPBean!!.setAddress(address)
        editDHCPBean!!.setMask(mask)
        editDHCPBean!!.setGateway(gateway)
        editDHCPBean!!.setDns1(dns1)
        editDHCPBean!!.setDns2(dns2)
    }

    override fun onSureAddress(key: String, value: String) {
        // Unlike OK, this command goes out as an EventBus event that carries its key, not through
        // the Connecter.
        var command = LinKitProtocol.getSetCommand("$key $value")
        EventBus.getDefault().post(NewConfigFlexGatewayCommandEventBus(true, key, command))
    }

    /**
     * Returns null when the hosting activity is not a Connecter; every send and listener call then
     * becomes a silent no-op through ?.
     */
    private fun getConnecter(): Connecter? {
        return if (activity is Connecter) activity as Connecter else null
    }


    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Removing the listener here means replies that arrive while another screen is on top are
        // not handled by this fragment.
        getConnecter()?.removeReceiveListener(mReceiveDataListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        getConnecter()?.addReceiveListener(mReceiveDataListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancleRequest runs before detachView, so pending presenter requests are cancelled while
        // the view is still attached.
        presenter!!.cancleRequest()
        presenter!!.detachView()
        // Tells listeners that this settings screen has closed; it is posted on every destroy,
        // whether or not OK was used.
        EventBus.getDefault().post(NewConfigurationSettingEventBus(true))
        //关闭弹窗
        context?.let { cancelTips(it) }
    }
    /***************************** 弹窗及loading提示框 使用委托实现 ********************************************/
    private val tipsDelegate = TipsDelegate()

    //显示loading
    override fun Context.showLoading(hintMessage: String) {
        // Loading is shown with the hint text supplied by the caller.
        tipsDelegate.showLoading(this, hintMessage)
    }

    override fun Context.showTipsByDialog(tip: String, iconResId: Int?) {
        // iconResId may be null; it is passed to the delegate unchanged.
        tipsDelegate.showTipsByDialog(this, tip, iconResId)
    }

    override fun Context.cancelTips() {
        tipsDelegate.cancelTips(this)
    }

    override fun Context.showTipsByToast(tip: String, length: Int, iconResId: Int?) {
        tipsDelegate.showTipsByToast(this, tip, length, iconResId)
    }

    override fun Context.showTipsWillUserClose(hintMessage: String, positiveButtonStrId: Int, iconResId: Int?, cancelListener: (CupertinoDialog.() -> Unit)?) {
        // The cancel listener runs with the CupertinoDialog as receiver and is passed to the
        // delegate unchanged.
        tipsDelegate.showTipsWillUserClose(this, hintMessage, positiveButtonStrId, iconResId, cancelListener)
    }


}
