/*
 * A screen for choosing how the device reaches the internet: ethernet, cellular, wifi or
 * automatic, talking through a Connecter supplied by the hosting activity. On setup it sends a
 * show command, and replies arrive in mReceiveDataListener, which parses them into the Analysis
 * singleton and then calls onSettingView. onSettingView redraws the check marks and sets the
 * shared ichannelValue and selectAuto from the parsed submodule map. Row taps change only that
 * shared selection. Save sends either an Auto set plus save, or a channel set plus save and reset.
 * The listener is registered only while the fragment is visible.
 */
package com.dordatia.operator.ui.fragment

import android.content.Context
import android.text.TextUtils
import android.view.View

import com.dordatia.operator.Event.ChangeWifiSSIDEventBus
import com.dordatia.operator.Event.NewConfigurationSettingEventBus
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.presenter.NewConfigInternetSettingsPresenter
import com.dordatia.operator.ui.fragment.linkit.NewConfigFlexGatewaySettingAddressFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.dialog.StateDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigInternetSettingsView
import com.hwangjr.rxbus.annotation.Subscribe

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.fragment_new_config_internet_settings.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Tips calls are forwarded to tipsDelegate, and MainScope makes every launch here run on the main
 * thread.
 */
class NewConfigInternetSettingsFragment : BaseSupportFragment(), NewConfigInternetSettingsView,
        View.OnClickListener, Tips, CoroutineScope by MainScope() {
    var presenter: NewConfigInternetSettingsPresenter? = null
    /**
     * Channel code written after CHANGE_CHANNEL: 0 for ethernet, 1 for cellular and 2 for wifi,
     * set both by row taps and by onSettingView from map["ichannel"].
     */
    var ichannelValue = 0
    private var stateDialog: StateDialog? = null
    /**
     * Picks which Save path runs, and whether an OK reply counts as success in receiveAgent.
     */
    private var selectAuto = false

    private val tipsDelegate = TipsDelegate()

    /**
     * Counts re-queries made while the reported state is "0"; onSettingView compares it with
     * searchCount.
     */
    var searchIndex = 0
    /**
     * The trailing space separates key from value, so ichannelValue 2 gives "submodule.ichannel
     * 2".
     */
    val CHANGE_CHANNEL = "submodule.ichannel "
    override fun myInitView() {

        moreBtn.visibility = View.GONE
        backTV.setOnClickListener(this)
        saveTV.setOnClickListener(this)
        ethernetRL.setOnClickListener(this)
        wifiRL.setOnClickListener(this)
        cellularRL.setOnClickListener(this)
        ethernetHandleTV.setOnClickListener(this)
        wifiHandleTV.setOnClickListener(this)
        cellularHandleTV.setOnClickListener(this)
        autoRL.setOnClickListener(this)
        // Detached again in onDestroy, which uses !! and so relies on this line having run.
        presenter = NewConfigInternetSettingsPresenter(context!!)
        presenter!!.attachView(this)
        // Without an activity there is no dialog and no first show command.
        activity?.run {
            stateDialog = StateDialog(this)
            stateDialog?.show(getString(R.string.common_loading), 0)
            onShowCommand()
        }
    }

    /**
     * Asks the device for its current settings, retried twice at 1000 ms intervals; the reply is
     * only handled if mReceiveDataListener is registered at that time.
     */
    fun onShowCommand() {
        getConnecter()
                ?.sendCommand(
                        LinkitCommand().apply {
                            setBody(LinKitProtocol.getShowCommand())
                            retryTimes = 2
                            delayMillSeconds = 1000
                        }
                )
    }

    override fun onClick(v: View?) {
        // The !! throws if a null view is passed.
        when (v!!.id) {
            R.id.backTV -> {
                activity?.run {
                    onBackPressed()
                }
            }
            R.id.ethernetHandleTV -> {
                start(NewConfigFlexGatewaySettingAddressFragment())
            }
            R.id.wifiHandleTV -> {
                start(NewConfigInternetSettingWifiFragment())
            }
            R.id.saveTV -> {
                // Auto path: set Auto Y, then save with no reset; success is shown when the OK
                // reply arrives.
                if (selectAuto) {
                    stateDialog?.show(getString(R.string.saving), 0)
                    getConnecter()
                            ?.sendCommand(
                                    LinkitCommand(
                                            LinKitProtocol.getSetCommand(
                                                    "submodule.Auto Y"
                                            )
                                    )
                            )
                    getConnecter()
                            ?.sendCommand(LinkitCommand(LinKitProtocol.getSaveCommand()))
                } else {
                    // Manual path: set the channel, then save and reset; success is shown only
                    // once the device reports it has started again.
                    stateDialog?.show(getString(R.string.saving), 0)
                    getConnecter()
                            ?.sendCommand(
                                    LinkitCommand(
                                            LinKitProtocol.getSetCommand(
                                                    CHANGE_CHANNEL + ichannelValue
                                            )
                                    )
                            )
                    onSaveAndStart()
                }
            }
            // Row taps only change local state; nothing is sent until Save.
            R.id.ethernetRL -> {
                onAllGone()
                ethernetCheckIV.visibility = View.VISIBLE
                ichannelValue = 0
                selectAuto = false
            }
            R.id.wifiRL -> {
                onAllGone()
                wifiCheckIV.visibility = View.VISIBLE
                ichannelValue = 2
                selectAuto = false
            }
            R.id.cellularRL -> {
                onAllGone()
                cellularCheckIV.visibility = View.VISIBLE
                ichannelValue = 1
                selectAuto = false
            }
            // ichannelValue is left as it was, so the last manual channel stays stored.
            R.id.autoRL -> {
                onAllGone()
                autoCheckIV.visibility = View.VISIBLE
                selectAuto = true
            }
        }
    }

    /**
     * Each reply comes paired with the command that produced it; restart, OK and started replies
     * are checked before the per-command parsing.
     */
    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            val agentCommandType = LinKitProtocol.getAgentCommandType(lastSendCommand)
            // While the device restarts, the saving dialog stays up.
            if (LinKitProtocol.isStartRestart(retData)) {
                stateDialog?.show(getString(R.string.saving), 0)
            } else if (LinKitProtocol.isOkResponse(retData)) {
                // In manual mode OK replies are ignored here, because success waits for the
                // started reply after reset.
                if (selectAuto) {
                    // Updates the cached map at once, so the view matches the new setting before
                    // the fresh show reply is parsed.
                    Analysis.getInstance().getSubmoduleList().put("Auto", "Y")
                    stateDialog?.show(getString(R.string.set_successfully), R.drawable.ic_success_1)
                    // Runs in this fragment's MainScope, so onSupportInvisible cancels it if the
                    // fragment is hidden first.
                    launch { onShowCommand() }
                }
            } else if (LinKitProtocol.isStarted(retData)) {
                // The device is back after a reset: store the chosen channel with Auto N in the
                // cached map, clear the auto label and re-query.
                autoHandleTV.text = ""
                Analysis.getInstance().getSubmoduleList().put("ichannel", ichannelValue.toString())
                Analysis.getInstance().getSubmoduleList().put("Auto", "N")
                stateDialog?.show(getString(R.string.set_successfully), R.drawable.ic_success_1)
                launch { onShowCommand() }
            } else {
                // Type 0 replies are parsed in full and clear the tips; type 6 replies fill the
                // server info and redraw the view.
                when (agentCommandType) {
                    0 -> {
                        Analysis.getInstance().analysisAll(retData, true)
                        cancelTips()
                    }
                    6 -> {
                        Analysis.getInstance().analysisServerInfo(retData)
                        onSettingView()
                    }
                }
            }
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            // The state dialog is left open on timeout; only the tips are cleared.
            getConnecter()?.popCommand()
            cancelTips()
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {

        }
    }

    /**
     * 设置View显示
     */
    private fun onSettingView() {
        val map = Analysis.getInstance().submoduleList
        val wifiList = Analysis.getInstance().wifiList
        //取消点击
        ethernetHandleTV.isClickable = false
        // With no submodule data, ethernet is the default and every dialog closes.
        if (map == null || map.size == 0) {
            ethernetCheckIV.visibility = View.VISIBLE
            ethernetHandleTV.isClickable = true
            ichannelValue = 0
            stateDialog?.cancel()
            cancelTips()
        } else {
            // While the state is "1", the selection is not drawn; only the re-query below runs.
            if ("1" != map["state"]) {
                // Automatic mode checks the auto row and labels it with the channel in use; an
                // unknown channel shows ethernet.
                if ("Y" == map["Auto"]) {
                    autoRL.visibility = View.VISIBLE
                    autoLine.visibility = View.VISIBLE
                    autoCheckIV.visibility = View.VISIBLE
                    selectAuto = true
                    //取消点击
                    ethernetHandleTV.isClickable = false
                    when (map["ichannel"]) {
                        "0" -> autoHandleTV.text = getString(R.string.fgmain_ethernet)
                        "1" -> autoHandleTV.text = getString(R.string.new_config_internet_setting_cellular)
                        "2" -> autoHandleTV.text = getString(R.string.new_config_internet_setting_wifi)
                        else -> autoHandleTV.text = getString(R.string.fgmain_ethernet)
                    }
                } else {
                    autoHandleTV.text = ""
                    autoRL.visibility = View.VISIBLE
                    autoLine.visibility = View.VISIBLE
                    // Manual mode checks the row matching ichannel, and an unknown value falls
                    // back to ethernet (0). The ethernet handle is clickable only when ethernet is
                    // the selection.
                    when (map["ichannel"]) {
                        "0" -> {
                            ethernetHandleTV.isClickable = true
                            ethernetCheckIV.visibility = View.VISIBLE
                            ichannelValue = 0
                        }
                        "1" -> {
                            cellularCheckIV.visibility = View.VISIBLE
                            ichannelValue = 1
                        }
                        "2" -> {
                            wifiCheckIV.visibility = View.VISIBLE
                            ichannelValue = 2
                        }
                        else -> {
                            ethernetHandleTV.isClickable = true
                            ethernetCheckIV.visibility = View.VISIBLE
                            ichannelValue = 0
                        }
                    }
                }
            }
            // "1" re-queries, "0" retries up to the limit, "2" shows the cellular row and "3"
            // shows the wifi row. Any other value leaves the dialog open.
            when (map["state"]) {
                "1" -> {
                    //1    开始检测Submodule
                    stateDialog?.show("Detecting submodule status, please wait", 0)
                    onShowCommand()
                }
                "0" -> {
                    // Query again until searchCount is exceeded, then fall back to Ethernet
                    searchIndex++
                    if (searchIndex > searchCount) {
                        ethernetHandleTV.isClickable = true
                        ethernetCheckIV.visibility = View.VISIBLE
                        ichannelValue = 0
                        stateDialog?.cancel()
                        cancelTips()
                    } else {
                        onShowCommand()
                    }
                    // The auto row is hidden whenever the state is "0", including while retries
                    // continue.
                    autoRL.visibility = View.GONE
                    autoLine.visibility = View.GONE
                }

                "2" -> {
                    cellularRL.visibility = View.VISIBLE
                    cellularLine.visibility = View.VISIBLE
                    stateDialog?.cancel()
                    cancelTips()
                }
                "3" -> {
                    wifiRL.visibility = View.VISIBLE
                    wifiLine.visibility = View.VISIBLE
                    stateDialog?.cancel()
                    cancelTips()
                }
            }
        }
        ethernetHandleTV.text = if (onCheckIPAddressState()) "DHCP enabled" else {
            "Disabled"
        }
        // The cached SSID is hex, so it is converted for display; an empty or missing SSID shows
        // the "none" string.
        wifiHandleTV.text = if (TextUtils.isEmpty(wifiList["ssid"])) {
            context!!.getString(R.string.none)
        } else {
            CommApi.hexToStr(wifiList["ssid"])
        }
    }



    override fun onSupportInvisible() {
        super.onSupportInvisible()

        // Removing the listener means replies that arrive while the fragment is hidden are not
        // handled here; onSupportVisible adds it back.
        getConnecter()
                ?.removeReceiveListener(mReceiveDataListener)
        // Cancels the coroutines of this MainScope, so those started by the listener do not run
        // after the fragment is hidden.
        coroutineContext.cancelChildren()

        context?.cancelTips()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        getConnecter()
                ?.addReceiveListener(mReceiveDataListener)
    }

    private fun onAllGone() {
        ethernetCheckIV.visibility = View.INVISIBLE
        wifiCheckIV.visibility = View.INVISIBLE
        cellularCheckIV.visibility = View.INVISIBLE
        autoCheckIV.visibility = View.INVISIBLE
    }

    /**
     * Upper bound on re-queries while the state is "0".
     */
    var searchCount = 10
    private fun onCheckIPAddressState(): Boolean {
        val content = arrayOf("", "", "")
        // The cast to List<String> is unchecked; fewer than three entries returns false.
        val map = Analysis.getInstance().getKeyValues("eth0", "ip") as List<String>
        return if (3 <= map.size) {
            content[0] = map[0]
            content[1] = map[1]
            content[2] = map[2]
            "0.0.0.0" == content[0]
        } else {
            false
        }
    }

    private fun onSaveAndStart() {
        // Save is sent before reset, so the reset follows the stored values.
        getConnecter()?.sendCommand(LinkitCommand(LinKitProtocol.getSaveCommand()))
        getConnecter()?.sendCommand(LinkitCommand(LinKitProtocol.getResetCommand()))
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_new_config_internet_settings
    }

    private fun getConnecter(): Connecter? {
        // Returns null when the activity is missing or is not a Connecter, which turns every send
        // into a no-op.
        return when (val activity = activity) {
            is Connecter -> {
                activity
            }
            else -> {
                null
            }
        }
    }

    /**
     * wifi SSID修改回调
     * @param eventBus
     */
    @Subscribe
    fun onEventMainThread(eventBus: ChangeWifiSSIDEventBus) {
        // Shows the SSID exactly as the event carries it, with no hex conversion, unlike
        // onSettingView.
        wifiHandleTV.text = eventBus.ssid
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelTips()
        presenter!!.cancleRequest()
        presenter!!.detachView()
        // The greenrobot EventBus post is separate from the rxbus @Subscribe used above.
        EventBus.getDefault().post(
                NewConfigurationSettingEventBus(true)
        )
    }

    override fun Context.cancelTips() {
        // Inside apply, tipsDelegate is the dispatch receiver and the outer Context is the
        // extension receiver, so the call resolves to the delegate's implementation and not back
        // to this override.
        tipsDelegate.apply { cancelTips() }
    }

    override fun Context.showLoading(msg: String) {
        tipsDelegate.apply { showLoading(msg) }
    }

    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        tipsDelegate.apply { showTipsByToast(msg, duration, iconRes) }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        tipsDelegate.apply { showTipsByDialog(msg, iconRes) }
    }

    override fun Context.showTipsWillUserClose(msg: String, closeButtonNameStrRes: Int, iconRes: Int?, cancelListener: ((dialog: CupertinoDialog) -> Unit)?) {
        tipsDelegate.apply {
            showTipsWillUserClose(
                    msg,
                    closeButtonNameStrRes,
                    iconRes,
                    cancelListener
            )
        }
    }
}
