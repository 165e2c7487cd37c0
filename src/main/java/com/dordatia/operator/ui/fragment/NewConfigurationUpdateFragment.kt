/*
 * Shows one firmware record picked by NewConfigurationUpdatePresenter and lets the user start its
 * broadcast upgrade. myInitView wires the two buttons, attaches the presenter and asks it to check
 * the firmware. The presenter answers through onCheckFirmwareInfo, which stores the record and
 * fills the labels. Pressing start pushes the upgrade screen for that record, and onDestroy
 * cancels pending requests before detaching.
 */
package com.dordatia.operator.ui.fragment

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.B4EAndB4EBroadcastUpgradeFragment
import com.dordatia.operator.presenter.NewConfigurationUpdatePresenter
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigurationUpdateView

/**
 * Des： 新配置升级
 */
class NewConfigurationUpdateFragment : BaseSupportFragment(), NewConfigurationUpdateView, View.OnClickListener {
    var presenter: NewConfigurationUpdatePresenter? = null
    /**
     * Stays null until the presenter's callback arrives, so a start click before then does
     * nothing.
     */
    var bean: FirmwareInfo? = null
    var path: String = ""

    override fun setLayoutId(): Int {
        return R.layout.fragment_new_configuration_update
    }

    override fun myInitView() {
        requireView().findViewById<ImageView>(R.id.backTV).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.startTV).setOnClickListener(this)
        presenter = NewConfigurationUpdatePresenter(context!!)
        presenter!!.attachView(this)
        presenter!!.onCheckFirmwareInfo()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.backTV -> {
                pop()
            }
            R.id.startTV -> {
                if (bean != null) {
                    bean!!.check = true
                    // Same model rule as the firmware list: any PORTAL value other than "G3.5",
                    // including none, forces "CPS-FG4E-US"; otherwise the record's own
                    // hardwareModel is used.
                    if (TextUtils.isEmpty(Analysis.getInstance().infoList["PORTAL"]) || Analysis.getInstance().infoList["PORTAL"] != "G3.5") {
                        start(B4EAndB4EBroadcastUpgradeFragment.newInstance(bean!!._id, bean!!.javaClass.simpleName, "CPS-FG4E-US"))
                    } else {
                        start(B4EAndB4EBroadcastUpgradeFragment.newInstance(bean!!._id, bean!!.javaClass.simpleName, bean!!.hardwareModel))
                    }
                }
            }
        }
    }

    override fun onCheckFirmwareInfo(bean: FirmwareInfo, path: String, mode: String?) {
        this.bean = bean
        this.path = path
        requireView().findViewById<TextView>(R.id.deviceModeTV).text = mode ?: ""
        requireView().findViewById<TextView>(R.id.firmwareVersionTV).text = getString(R.string.common_firmware_version) + ":" + bean.firmwareVersion
        requireView().findViewById<TextView>(R.id.firmwareModeTV).text = java.lang.String.format(getString(R.string.new_configuration_update_mode), bean.hardwareModel)
        requireView().findViewById<TextView>(R.id.firmwareNameTV).text = bean.fileName
        // uploadAt is parsed with a pattern that expects milliseconds and a numeric zone offset
        // after the seconds.
        requireView().findViewById<TextView>(R.id.firmwareTimeTV).text = CommApi.myStrToDate(bean.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Relies on myInitView having created the presenter; the request is cancelled before the
        // view is detached.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
