/*
 * Shows one dongle gateway's status read over BLE and opens its inverter settings, network
 * settings and LAN info pages. The toolbar and buttons are set up in onCreateView, but the view
 * model only exists from onActivityCreated, which asks for the status at once. Each status JSON
 * that arrives is parsed by showStatus, which lists its values and keeps nets and netu. The
 * network setting page receives whatever nets and netu held when its button was tapped.
 */
package com.dordatia.operator.mvp.dongle_gateway.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dordatia.operator.R
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.DongleGatewayInverterSettingFragment
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade.DgBleCommunicationViewModelFactory
import com.dordatia.operator.mvp.dongle_gateway.network.LANInfoFragment
import com.dordatia.operator.mvp.dongle_gateway.network.setting.NetworkSettingFragment
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.MyToolBar
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Home of one dongle gateway: its status (top-level values of the status JSON) and the ways to
 * its inverter settings, network settings and LAN info.
 */
class DGMainFragment : BaseSupportFragment() {

    companion object {
        @JvmStatic
        fun newInstance(mac: String?, name: String?) = DGMainFragment().apply {
            arguments = Bundle().apply {
                putString("BLE_MAC", mac)
                putString("NAME", name)
            }
        }
    }

    /**
     * Stays null unless onActivityCreated finds both a MAC and an activity, so the ?. calls on it
     * do nothing before then.
     */
    private var viewModel: DGMainViewModel? = null
    /** Networks the gateway supports (nets) and the one in use (netu), -1 until known. */
    private var nets = -1
    private var netu = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_dg_main, container, false)
        val mac = arguments?.getString("BLE_MAC")
        root.findViewById<MyToolBar>(R.id.toolbar)?.apply {
            // The title falls back from the name to the MAC, then to an empty string.
            setTvCenter(arguments?.getString("NAME") ?: mac ?: "")
            setLeftText(getString(R.string.common_back))
            tvLeftIcon.setOnClickListener { activity?.finish() }
        }
        root.findViewById<TextView>(R.id.macTv).text = mac
        root.findViewById<View>(R.id.invSettingBtn).setOnClickListener {
            start(DongleGatewayInverterSettingFragment.newInstance())
        }
        root.findViewById<View>(R.id.networkSettingBtn).setOnClickListener {
            // nets and netu are read at tap time, so they are -1 until a status with those keys
            // has been parsed.
            start(NetworkSettingFragment.newInstance(mac, nets, netu))
        }
        root.findViewById<View>(R.id.lanInfoBtn).setOnClickListener {
            start(LANInfoFragment.newInstance(mac))
        }
        root.findViewById<View>(R.id.refreshBtn).setOnClickListener {
            // The loading tip is dismissed by cancelTips in whichever observer fires next.
            showLoading(getString(R.string.common_loading))
            viewModel?.getGatewayStatusInfoStr()
        }
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a MAC argument no view model is created and no status is requested.
        val mac = arguments?.getString("BLE_MAC") ?: return
        val owner = activity ?: return
        // Scoped to the activity, so the network info pages share the same status.
        viewModel = ViewModelProvider(owner, DgBleCommunicationViewModelFactory(mac)).get(DGMainViewModel::class.java)
        viewModel?.apply {
            // This is bound to viewLifecycleOwner so that replies posted after the view is
            // destroyed are not delivered to it.
            gatewayStatusInfoStrLiveData.observe(viewLifecycleOwner) {
                cancelTips()
                showStatus(it)
            }
            errorStringRes.observe(viewLifecycleOwner) {
                cancelTips()
                // A null resource only dismisses the loading tip.
                it?.let { res -> showTipsByDialog(getString(res), R.drawable.ic_fail) }
            }
            showLoading(getString(R.string.common_loading))
            getGatewayStatusInfoStr()
        }
    }

    private fun showStatus(json: String?) {
        // If the JSON is null, unparsable or not an object, the method returns, leaving the shown
        // text, nets and netu unchanged.
        val obj: JsonObject = runCatching { JsonParser().parse(json).asJsonObject }.getOrNull() ?: return
        // A missing or non-numeric key throws inside runCatching and gives -1; for example,
        // {"nets":3,"netu":1} gives nets 3 and netu 1.
        nets = runCatching { obj.get("nets").asInt }.getOrDefault(-1)
        netu = runCatching { obj.get("netu").asInt }.getOrDefault(-1)
        val text = StringBuilder()
        // Only primitive values are listed, so nested objects, arrays and JSON nulls are skipped;
        // for example, {"ver":"1.2","sim":{}} gives the single line "ver : 1.2".
        obj.entrySet().forEach { (key, value) ->
            if (value.isJsonPrimitive) text.append(key).append(" : ").append(value.asString).append('\n')
        }
        // trimEnd drops the last newline; if the view is already gone, nothing is shown.
        view?.findViewById<TextView>(R.id.statusTv)?.text = text.toString().trimEnd()
    }
}
