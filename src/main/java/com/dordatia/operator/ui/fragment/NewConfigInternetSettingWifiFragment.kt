/*
 * Shows the device's Wi-Fi settings (DHCP switch, SSID, password, IP, mask, gateway, DNS) taken
 * from the shared `Analysis` wifiList, and lets the user edit each one through a dialog. Each
 * accepted edit is stored in two maps keyed by setting name: one holds a ready `LinkitCommand`,
 * the other holds the raw "wifi.<key> <value>" text. On save, the text entries are sent through
 * the hosting activity's `Connecter` and written back into wifiList, followed by a save command
 * and a reset command. While the fragment is visible, a TCP receive listener shows a loading state
 * during the restart and, once the device reports it has started, posts the displayed SSID on
 * `EventBus`.
 */
package com.dordatia.operator.ui.fragment

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dordatia.operator.Event.ChangeWifiSSIDEventBus
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.dialog.MySiteSettingEditDialog
import com.dordatia.operator.dialog.SettingEditIPDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.presenter.NewConfigInternetSettingWifiPresenter
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigInternetSettingWifiView
import de.greenrobot.event.EventBus

class NewConfigInternetSettingWifiFragment(): BaseSupportFragment(), NewConfigInternetSettingWifiView,
    View.OnClickListener, Tips by TipsDelegate() {

    /**
     * Created and attached in myInitView; onDestroy dereferences it with `!!`, so it relies on
     * myInitView having run.
     */
    var presenter: NewConfigInternetSettingWifiPresenter? = null
    /**
     * Current DHCP switch state; true means the device obtains its addresses automatically.
     */
    var isON = false
    /**
     * The same map instance held by the `Analysis` singleton, so writes made on save are visible
     * to other readers of that singleton.
     */
    var wifiList = Analysis.getInstance().wifiList

    /**
     * Pending edits keyed by setting name; a repeated edit of the same setting replaces the
     * earlier entry.
     */
    var commandMap=HashMap<String,LinkitCommand>()
    var commanValuedMap=HashMap<String,String>()

    override fun myInitView() {
        requireView().findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.saveTV).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.handleIV).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.selectSSIDTV).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.selectPwdTV).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.selectIPTV).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.selectMaskTV).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.selectGatewayTV).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.selectDnsOneTV).setOnClickListener(this)

        presenter  = NewConfigInternetSettingWifiPresenter(requireContext())
        presenter!!.attachView(this)
        // The nullable `equals` extension makes a missing "dhcp" entry compare as false, so the
        // switch starts off and the static-address fields are shown.
        isON=wifiList.get("dhcp").equals("1", false)
        requireView().findViewById<ImageView>(R.id.handleIV).setImageDrawable(ContextCompat.getDrawable(onContext(), if (isON) R.drawable.ic_button_on else R.drawable.ic_button_off))
        // The static address fields are only editable when DHCP is off.
        requireView().findViewById<LinearLayout>(R.id.editLL).visibility=if (isON) View.GONE else View.VISIBLE
        // Fills the value texts after the switch state is applied, so the screen starts in step
        // with wifiList.
        onEditValue()
    }

    /**
     * Returns null when the host activity is not a `Connecter`, which turns every send and
     * listener call in this fragment into a no-op.
     */
    private fun getConnecter(): Connecter? {
        val ac = activity
        return if (ac is Connecter) {
            ac
        } else null
    }

    /***
     * 接收tcp数据
     */
    private val mReceiveDataListener: TcpReceiveInterface = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            LinKitProtocol.getAgentCommandType(lastSendCommand)
            //判断是否是正在启动
            if (LinKitProtocol.isStartRestart(retData)) {
                activity?.showLoading(getString(R.string.common_loading))
            } else if (!LinKitProtocol.isOkResponse(retData) && LinKitProtocol.isStarted(retData)) {
                activity?.showTipsByDialog("Device reboot success...")
                // Posts the SSID text currently displayed, which after a save is the newly chosen
                // value, so other screens can follow the network change.
                EventBus.getDefault().post(
                    ChangeWifiSSIDEventBus(
                        requireView().findViewById<TextView>(R.id.selectSSIDTV).getText()
                            .toString()
                    )
                )
            }
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            // On a command timeout, the listener asks the `Connecter` to pop that command.
            getConnecter()?.popCommand()
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {}
    }


    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.backTV->{
                activity?.onBackPressed()
            }
            R.id.saveTV ->{
                // The early return checks `commandMap`, but the loop reads `commanValuedMap`; the
                // two stay equal in size because every edit puts into both.
                if(commandMap.size==0) return
                for ((key, value) in commanValuedMap) {
                  var command =LinkitCommand(LinKitProtocol.getSetCommand(value.toString()))
                    getConnecter()?.sendCommand(command)
                    Analysis.getInstance().wifiList.put(key,value.split(" ")[1])
                }
                // The save and reset commands are sent after all set commands, so the device
                // stores and restarts with every edit applied.
                onSaveAndStart()
                // Clearing both maps means a later save resends only edits made after this one.
                commandMap.clear()
                commanValuedMap.clear()
            }
            R.id.handleIV  ->{
                // Toggling twice leaves a "dhcp" entry equal to the final state, so a command is
                // still sent even if the state matches the starting value.
                isON = !isON
                requireView().findViewById<ImageView>(R.id.handleIV).setImageDrawable(ContextCompat.getDrawable(onContext(), if (isON) R.drawable.ic_button_on else R.drawable.ic_button_off))
                requireView().findViewById<LinearLayout>(R.id.editLL).visibility=if (isON) View.GONE else View.VISIBLE
                var command =LinkitCommand(LinKitProtocol.getSetCommand("wifi.dhcp "+ if (isON) "1" else "0"))
                commandMap.put("dhcp",command)
                commanValuedMap.put("dhcp", "wifi.dhcp " +  if (!isON) "0" else "1" )
            }
            //修改SSID
            R.id.selectSSIDTV->{
                MySiteSettingEditDialog(
                    MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(
                        context,
                        requireView().findViewById<TextView>(R.id.ssidTV).getText().toString()
                        , requireView().findViewById<TextView>(R.id.selectSSIDTV).getText()
                            .toString()
                    ) { s ->
                        if (s.contains("\"") || s.length <= 1 || s.length > 32) {
                            showToast(getString(R.string.bad_email))
                        } else {
                            requireView().findViewById<TextView>(R.id.selectSSIDTV).setText(s)
                            // The SSID is sent as hex, the same encoding wifiList holds and
                            // onEditValue decodes with hexToStr.
                            var command =LinkitCommand(LinKitProtocol.getSetCommand("wifi.ssid "+ CommApi.srtToHex(s)))
                            commandMap.put("ssid",command)
                            commanValuedMap.put("ssid","wifi.ssid "+CommApi.srtToHex(s))
                        }
                    }
                )
            }
            //修改密码
            R.id.selectPwdTV->{
                MySiteSettingEditDialog(
                    MySiteSettingEditDialog.WifiGatewayChangeDialogBuilder(
                        context
                        ,requireView().findViewById<TextView>(R.id.pwdTV).getText().toString()
                        ,requireView().findViewById<TextView>(R.id.selectPwdTV).getText().toString()
                    ) { s ->
                        if (s.length < 8 || s.length > 32) {
                            showToast(getString(R.string.bad_email))
                        }else{
                            requireView().findViewById<TextView>(R.id.selectPwdTV).setText(s)
                            var command =LinkitCommand(LinKitProtocol.getSetCommand("wifi.pwd "+CommApi.srtToHex(s)))
                            commandMap.put("pwd",command)
                            commanValuedMap.put("pwd","wifi.pwd "+CommApi.srtToHex(s))
                        }
                    }
                ).setEditType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)

            }
            //修改IP
            R.id.selectIPTV->{
                SettingEditIPDialog(SettingEditIPDialog.SettingEditIPDialogBuilder(
                    context,
                    requireView().findViewById<TextView>(R.id.IPTV).getText().toString()
                    ,requireView().findViewById<TextView>(R.id.selectIPTV).getText().toString())
                { s ->
                        requireView().findViewById<TextView>(R.id.selectIPTV).setText(s)
                    var command =LinkitCommand(LinKitProtocol.getSetCommand("wifi.ip "+ s))
                    commandMap.put("ip",command)
                    commanValuedMap.put("ip","wifi.ip "+ s)
                    }
                )
            }
            //修改MASK
            R.id.selectMaskTV->{
                SettingEditIPDialog(SettingEditIPDialog.SettingEditIPDialogBuilder(
                    context,
                    requireView().findViewById<TextView>(R.id.maskNameTV).getText().toString()
                    ,requireView().findViewById<TextView>(R.id.selectMaskTV).getText().toString())
                { s ->
                    requireView().findViewById<TextView>(R.id.selectMaskTV).setText(s)
                    // Same pattern as the IP edit, using the "mask" key.
                    var command =LinkitCommand(LinKitProtocol.getSetCommand("wifi.mask "+ s))
                    commandMap.put("mask",command)
                    commanValuedMap.put("mask","wifi.mask "+ s)
                }
                )
            }
            //修改Gateway
            R.id.selectGatewayTV->{
                SettingEditIPDialog(SettingEditIPDialog.SettingEditIPDialogBuilder(
                    context,
                    requireView().findViewById<TextView>(R.id.gatewayNameTV).getText().toString()
                    ,requireView().findViewById<TextView>(R.id.selectGatewayTV).getText().toString())
                 { s ->
                    requireView().findViewById<TextView>(R.id.selectGatewayTV).setText(s)
                     // The gateway is stored under the "gw" key, matching the key that onEditValue
                     // reads.
                     var command =LinkitCommand(LinKitProtocol.getSetCommand("wifi.gw "+ s))
                     commandMap.put("gw",command)
                     commanValuedMap.put("gw","wifi.gw "+ s)
                     }
                )
            }
            //修改DNS
            R.id.selectDnsOneTV->{
                SettingEditIPDialog(SettingEditIPDialog.SettingEditIPDialogBuilder(
                    context,
                    requireView().findViewById<TextView>(R.id.dnsOneNameTV).getText().toString()
                    ,requireView().findViewById<TextView>(R.id.selectDnsOneTV).getText().toString())
                 { s ->
                    requireView().findViewById<TextView>(R.id.selectDnsOneTV).text = s
                    // Only the first DNS server, "dns0", can be edited on this screen.
                    var command =LinkitCommand(LinKitProtocol.getSetCommand("wifi.dns0 "+ s))
                    commandMap.put("dns0",command)
                    commanValuedMap.put("dns0","wifi.dns0 "+ s)
                }
                )
            }
        }
    }

    /**
     * Fills the on-screen values from wifiList. The SSID and password are decoded from hex; the
     * address fields are shown exactly as stored.
     */
    private fun onEditValue(){
        requireView().findViewById<TextView>(R.id.selectSSIDTV).setText(CommApi.hexToStr(wifiList.get("ssid")))
        requireView().findViewById<TextView>(R.id.selectPwdTV).setText(CommApi.hexToStr(wifiList.get("pwd")))
        requireView().findViewById<TextView>(R.id.selectIPTV).setText(wifiList.get("ip"))
        requireView().findViewById<TextView>(R.id.selectMaskTV).setText(wifiList.get("mask"))
        requireView().findViewById<TextView>(R.id.selectGatewayTV).setText(wifiList.get("gw"))
        requireView().findViewById<TextView>(R.id.selectDnsOneTV).setText(wifiList.get("dns0"))

    }
    /**
     * Sends a save command and then a reset command. Their replies reach mReceiveDataListener,
     * which handles the restart and the started notification.
     */
    private fun onSaveAndStart(){
        var saveCommand =LinkitCommand(LinKitProtocol.getSaveCommand())
        getConnecter()?.sendCommand(saveCommand)
        var resetCommand =LinkitCommand(LinKitProtocol.getResetCommand())
        getConnecter()?.sendCommand(resetCommand)
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_new_config_internet_setting_wifi
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // The listener is removed whenever the fragment is hidden, so replies only reach it while
        // the screen is showing.
        getConnecter()?.removeReceiveListener(mReceiveDataListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // The listener is registered again each time the fragment becomes visible, pairing with
        // the removal in onSupportInvisible.
        getConnecter()?.addReceiveListener(mReceiveDataListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter's pending request is cancelled before the view is detached.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
