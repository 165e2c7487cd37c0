/*
 * Shows which network links a gateway supports and which one it uses, and lets the user pick
 * another and save it. newInstance packs the BLE MAC, a support bitmask (nets) and the current
 * link (netu) into arguments. onCreateView reads them, reveals the supported rows, ticks and
 * labels the current row, and wires its detail pages. Row taps only change currentSelectNetu and
 * the ticks. Save compares that choice with netu and, after a confirm dialog, hands it to the view
 * model, whose success and error signals become a restart loader or a tip.
 */
package com.dordatia.operator.mvp.dongle_gateway.network.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade.DgBleCommunicationViewModelFactory
import com.dordatia.operator.mvp.dongle_gateway.network.WiFiInfoFragment
import com.dordatia.operator.mvp.dongle_gateway.network.cellular.CellularInfoFragment
import com.dordatia.operator.ui.activity.BaseActivity
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.ble.ConfigRouteFragment

class NetworkSettingFragment : BaseSupportFragment() {

    companion object{
        @JvmStatic
        fun newInstance(mac:String?,nets:Int,netu:Int) = NetworkSettingFragment().apply {
            arguments = Bundle().apply {
                putString("BLE_MAC", mac)
                putInt("NETS",nets)
                putInt("NETU",netu)
            }
        }
    }

    /**
     * This stays null when no MAC was passed, and then confirming the Save dialog does nothing.
     */
    var viewModel: NetworkSettingViewModel? = null
    /**
     * This is the link the gateway reports as current. It is set from NETU in onCreateView and is
     * never changed by taps.
     */
    private var netu = -1
    /**
     * This is the link the user has ticked. It starts equal to netu, and Save acts only when the
     * two differ.
     */
    var currentSelectNetu = -1

    /**
     * This runs after onCreateView, so the views and netu already exist when the observers attach.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.getString("BLE_MAC")?.let {
            val viewModelFactory = DgBleCommunicationViewModelFactory(it)
            viewModel = ViewModelProviders.of(
                this, viewModelFactory
            )[NetworkSettingViewModel::class.java]
        }
        viewModel?.apply {
            // On success, any open tip is cleared and a restarting loader is shown, but only if
            // the host is a BaseActivity.
            saveSuccessLiveData.observe(viewLifecycleOwner){
                cancelTips()
                if (activity is BaseActivity){
                    (activity as BaseActivity).showLoading(getString(R.string.dg_restarting))
                }
            }
            // Errors arrive as string resource ids and are shown in a tip that the user closes.
            errorStringRes.observe(viewLifecycleOwner, Observer {
                activity?.apply {
                    showTipsWillUserClose(this,this@NetworkSettingFragment.getString(it))
                }
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_config_internet_settings, container, false).apply {
            findViewById<TextView>(R.id.backTV).setOnClickListener {
                pop()
            }
            // All three rows start hidden. Only rows whose bit is set in nets are shown below, and
            // the Ethernet row is never shown.
            findViewById<RelativeLayout>(R.id.ethernetRL).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.wifiRL).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.cellularRL).visibility = View.GONE
            findViewById<TextView>(R.id.saveTV).setOnClickListener {
                // Picking the link already in use does nothing; any other choice must be confirmed
                // before the switch is sent.
                if (currentSelectNetu != netu){
                    activity?.also { activity ->
                        cupertinoDialog = CupertinoDialog(activity).apply {
                            setIconResource(R.drawable.ic_login_error_hint)
                            setMessage(getString(R.string.dg_switch_network_need_restart_prompt))
                            setLeftButton(getString(R.string.common_cancel))
                            setRightButton(getString(R.string.common_save)) {
                                // currentSelectNetu is read when the dialog is confirmed, so it
                                // reflects the last row tapped.
                                viewModel?.switchNetwork(currentSelectNetu)
                            }
                            show()
                        }
                    }
                }
            }
            arguments?.apply {
                val nets = getInt("NETS",0)
                // WIFI支持
                if (nets and 1 == 1){
                    findViewById<TextView>(R.id.wifiLine).visibility =View.VISIBLE
                    // also, not apply: the ticks are looked up in the page, not in the row
                    findViewById<RelativeLayout>(R.id.wifiRL).also { row ->
                        row.visibility = View.VISIBLE
                        row.setOnClickListener {
                            // Only the local choice and the ticks change here; nothing is sent
                            // until Save is pressed.
                            currentSelectNetu = 1
                            findViewById<ImageView>(R.id.wifiCheckIV).visibility =View.VISIBLE
                            findViewById<ImageView>(R.id.ethernetCheckIV).visibility =View.INVISIBLE
                            findViewById<ImageView>(R.id.cellularCheckIV).visibility =View.INVISIBLE
                        }
                    }
                }
                // Cellular支持
                if (nets and 2 == 2){
                    findViewById<TextView>(R.id.cellularLine).visibility =View.VISIBLE
                    // also, not apply: the ticks are looked up in the page, not in the row
                    findViewById<RelativeLayout>(R.id.cellularRL).also { row ->
                        row.visibility = View.VISIBLE
                        row.setOnClickListener {
                            currentSelectNetu = 2
                            findViewById<ImageView>(R.id.wifiCheckIV).visibility =View.INVISIBLE
                            findViewById<ImageView>(R.id.ethernetCheckIV).visibility =View.INVISIBLE
                            findViewById<ImageView>(R.id.cellularCheckIV).visibility =View.VISIBLE
                        }
                    }
                }
                // 处理当前网络
                netu = getInt("NETU",0)
                currentSelectNetu = netu
                when(netu){
                    1 -> { // WIFI
                        findViewById<TextView>(R.id.moreBtn).apply {
                            setOnClickListener {
                                // Inside arguments.apply, this getString is the Bundle's, so the
                                // same MAC is passed on to the info page.
                                start(WiFiInfoFragment.newInstance(getString("BLE_MAC")))
                            }
                            text = "${getString(R.string.firmwarelist_more_info)}(${getString(R.string.new_config_internet_setting_wifi)})"
                        }
                        findViewById<TextView>(R.id.ethernetHandleTV).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.wifiHandleTV).apply {
                            visibility = View.VISIBLE
                            text = getString(R.string.fg_invsetting_current)
                            // Only the current link's label is made clickable; for Wi-Fi it opens
                            // ConfigRouteFragment.
                            setOnClickListener {
                                start(ConfigRouteFragment.newInstance())
                            }
                        }
                        findViewById<TextView>(R.id.cellularHandleTV).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.wifiCheckIV).visibility =View.VISIBLE
                        findViewById<ImageView>(R.id.ethernetCheckIV).visibility =View.INVISIBLE
                        findViewById<ImageView>(R.id.cellularCheckIV).visibility =View.INVISIBLE
                    }
                    // This branch mirrors the Wi-Fi one: the more-info button opens the cellular
                    // info page, and the current label opens CellularSettingFragment.
                    2 -> { // Cellular
                        findViewById<TextView>(R.id.moreBtn).apply {
                            setOnClickListener {
                                start(CellularInfoFragment.newInstance(getString("BLE_MAC")))
                            }
                            text = "${getString(R.string.firmwarelist_more_info)}(${getString(R.string.new_config_internet_setting_cellular)})"
                        }
                        findViewById<TextView>(R.id.ethernetHandleTV).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.wifiHandleTV).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.cellularHandleTV).apply {
                            visibility = View.VISIBLE
                            text = getString(R.string.fg_invsetting_current)
                            setOnClickListener {
                                start(CellularSettingFragment.newInstance())
                            }
                        }
                        findViewById<ImageView>(R.id.wifiCheckIV).visibility =View.INVISIBLE
                        findViewById<ImageView>(R.id.ethernetCheckIV).visibility =View.INVISIBLE
                        findViewById<ImageView>(R.id.cellularCheckIV).visibility =View.VISIBLE
                    } // Cellular
                }
            }
        }
    }

    /**
     * The dialog is kept so that onDestroy can dismiss one that is still open.
     */
    private var cupertinoDialog: CupertinoDialog? = null

    override fun onDestroy() {
        super.onDestroy()
        // Closes any tip and the dialog so that neither outlives the fragment.
        cancelTips()
        cupertinoDialog?.dismiss()
    }

}
