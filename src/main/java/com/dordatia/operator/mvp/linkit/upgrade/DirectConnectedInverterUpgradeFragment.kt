/*
 * Drives a firmware upgrade of a directly connected device and shows its progress. Arguments from
 * newInstance carry a firmware id, a version label and a register address. onActivityCreated does
 * one of two things: if the id is blank it offers a firmware download, otherwise it builds the
 * view model and observes its LiveData. Modbus replies and timeouts from the host activity reach
 * the view model through mReceiver only while the fragment is visible. The progress list keeps the
 * file-transfer row at index 0 and appends or updates later steps by id, while results and errors
 * open one shared dialog.
 */
package com.dordatia.operator.mvp.linkit.upgrade

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareActivity
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.B4EAndB4EBroadcastUpgradeFragment
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.ui.widget.HorProgressView
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.util.CommApi

class DirectConnectedInverterUpgradeFragment: BaseSupportFragment() {

    private var titleTV: TextView? = null
    private var modelTv: TextView? = null
    private var upgradeTypeTv: TextView? = null
    private var toVersionTv: TextView? = null
    private var fileNameTv: TextView? = null
    private var timeTv: TextView? = null
    private var progressList: RecyclerView? = null
    private val adapter = B4EAndB4EBroadcastUpgradeFragment.ProgressListAdapter()

    private var upgradeResultDialog: CupertinoDialog? = null
    private var viewModel: DirectConnectedInverterUpgradeViewModel? = null
    /**
     * Same value as the newInstance default 0x2901; it is overwritten from the arguments in
     * onCreateView, before the view model is created.
     */
    private var dspVerRegisterAddress: Int = 10497

    companion object {
        @JvmStatic
        fun newInstance(firmwareId: String?, version: String?, dspVerRegisterAddress: Int = 0x2901): DirectConnectedInverterUpgradeFragment {
            val fragment = DirectConnectedInverterUpgradeFragment()
            val bundle = Bundle()
            bundle.putString("FIRMWARE_ID", firmwareId)
            bundle.putString("VER", version)
            bundle.putInt("DSP_VER_REGISTER_ADDRESS", dspVerRegisterAddress)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.broadcast_upgrade_fragment, container, false)
        val version = arguments?.getString("VER")
        // Bundle.getInt gives 0 when the key is missing, so a fragment built without newInstance
        // ends up with address 0 rather than the field default.
        arguments?.getInt("DSP_VER_REGISTER_ADDRESS")?.let {
            dspVerRegisterAddress = it
        }
        view?.let {
            titleTV = it.findViewById(R.id.titleTV)
            modelTv = it.findViewById(R.id.modelTv)
            upgradeTypeTv = it.findViewById(R.id.upgradeTypeTv)
            upgradeTypeTv?.text = version ?: ""
            toVersionTv = it.findViewById(R.id.toVersionTv)
            fileNameTv = it.findViewById(R.id.fileNameTv)
            timeTv = it.findViewById(R.id.timeTv)
            progressList = it.findViewById(R.id.progressList)
            progressList?.adapter = adapter
            // Seeds row 0 with the file-send entry at 0%, so later upgradeProgress items are
            // appended after it.
            showFileUpdateStatus(UpgradeProgress("1. ${getString(R.string.upgrade_send_firmware)} 0%", 0f))
            it.findViewById<ImageView>(R.id.backTV).setOnClickListener { clickBack() }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val firmwareId = arguments?.getString("FIRMWARE_ID")
        if (firmwareId.isNullOrBlank()) {
            // Without a context no dialog is shown and the fragment stays as it is.
            val ctx = context ?: return
            AlertDialog.Builder(ctx)
                .setMessage(R.string.invupgrade_no_firmware_aletr)
                .setPositiveButton(R.string.goto_download) { _, _ ->
                    mainActivity?.disconnect()
                    mainActivity?.setDisconnectByUser(true)
                    activity?.let {
                        it.finish()
                        it.startActivity(Intent(it, FirmwareActivity::class.java))
                    }
                }.setNegativeButton(R.string.common_cancel) { _, _ ->
                    pop()
                }.show()
        } else {
            // The view model is scoped to this fragment, so the factory's firmware id and register
            // address are used only when no instance exists yet.
            viewModel = ViewModelProviders
                .of(this, DirectConnectedInverterUpgradeViewModelFactory(firmwareId, dspVerRegisterAddress))
                .get(DirectConnectedInverterUpgradeViewModel::class.java)
            viewModel?.apply {
                // Inside apply this assigns the view model's own property, handing it the host
                // activity so it can send commands.
                mainActivity = this@DirectConnectedInverterUpgradeFragment.mainActivity
                // Every emission, including null, ends in startUpgrade, so the upgrade begins once
                // basic info has been delivered.
                showBasicInfo().observe(viewLifecycleOwner, Observer {
                    it?.let { firmwareInfo ->
                        titleTV?.text = firmwareInfo.hardwareModel
                        modelTv?.text = firmwareInfo.hardwareModel
                        toVersionTv?.text = firmwareInfo.firmwareVersion
                        fileNameTv?.text = firmwareInfo.fileName
                        timeTv?.run {
                            text = runCatching {
                                // A missing or differently formatted uploadAt is caught by
                                // runCatching and leaves the time blank.
                                CommApi.myStrToDate(firmwareInfo.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                            }.getOrNull() ?: ""
                        }
                    }
                    startUpgrade()
                })
                fileUpdateProgress.observe(viewLifecycleOwner, Observer { fileUpdateProgress ->
                    fileUpdateProgress?.let {
                        // Percent is shown with two decimals, e.g. 12.3456 becomes "12.35%"; this
                        // always goes to row 0.
                        showFileUpdateStatus(UpgradeProgress("1. ${getString(R.string.upgrade_send_firmware)} ${String.format("%.2f", it)}%", it))
                    }
                })
                upgradeProgress.observe(viewLifecycleOwner, Observer { upgradeProgress ->
                    upgradeProgress?.let {
                        // Steps are matched by id: a known id replaces its entry and refreshes the
                        // bound view if one is on screen, and a new id is appended.
                        val index = adapter.data.indexOfFirst { it.id == upgradeProgress.id }
                        if (index != -1) {
                            // 更新数据
                            adapter.data[index] = upgradeProgress
                            // getViewByPosition gives null for rows that are not currently bound;
                            // the replaced data item is then what a later bind shows.
                            adapter.getViewByPosition(index, R.id.progress_view)?.let { progressView ->
                                if (progressView is HorProgressView) {
                                    progressView.setProgress(upgradeProgress.progress)
                                    progressView.setShowInfo(upgradeProgress.content)
                                }
                            }
                        } else {
                            adapter.addData(upgradeProgress)
                        }
                    }
                })
                // Any value other than true, including null, is shown as a failure.
                upgradeResult.observe(viewLifecycleOwner, Observer {
                    if (it == true) {
                        showUpgradeResultDialog(R.drawable.ic_success_1, getString(R.string.common_firmware_upgrade_success))
                    } else {
                        showUpgradeResultDialog(R.drawable.ic_login_error_hint, getString(R.string.common_firmware_upgrade_fail))
                    }
                })
                errorStringRes.observe(viewLifecycleOwner, Observer {
                    it?.let { showUpgradeResultDialog(R.drawable.ic_login_error_hint, getString(it)) }
                })
                error.observe(viewLifecycleOwner, Observer {
                    it?.let { showUpgradeResultDialog(R.drawable.ic_login_error_hint, it) }
                })
            }

        }
    }

    /**
     * Row 0 belongs to the file-transfer status; if the list is empty the row is added, otherwise
     * it is replaced and its view redrawn in place.
     */
    private fun showFileUpdateStatus(upgradeProgress: UpgradeProgress) {
        if (adapter.data.isEmpty()) {
            adapter.addData(upgradeProgress)
        } else {
            adapter.data[0] = upgradeProgress
            adapter.getViewByPosition(0, R.id.progress_view)?.let { progressView ->
                if (progressView is HorProgressView) {
                    progressView.setProgress(upgradeProgress.progress)
                    progressView.setShowInfo(upgradeProgress.content)
                }
            }
        }
    }

    /**
     * One CupertinoDialog is created lazily and reused; while it is showing, further results or
     * errors are dropped, so the first message wins.
     */
    private fun showUpgradeResultDialog(iconResource: Int, msg: String) {
        activity?.run {
            if (upgradeResultDialog == null) {
                upgradeResultDialog = CupertinoDialog(this)
            }
            upgradeResultDialog?.run {
                if (isShowing()) {
                    return@run
                }
                this.setIconResource(iconResource)
                    .setMessage(msg)
                    .setLeftButton(getString(R.string.common_ok)) {
                        // With no previous fragment the activity is closed and the hardware
                        // connection dropped; otherwise only this fragment is popped. The cancel
                        // listener below takes the same path.
                        if (preFragment == null) {
                            activity?.finish()
                            HardwareDataSource.disconnect()
                        } else {
                            pop()
                        }
                    }.setOnCancelListener {
                        if (preFragment == null) {
                            activity?.finish()
                            HardwareDataSource.disconnect()
                        } else {
                            pop()
                        }
                    }.show()
            }
        }
    }

    /**
     * Returning true consumes the back press; leaving goes only through the confirmation in
     * clickBack.
     */
    override fun onBackPressedSupport(): Boolean {
        clickBack()
        return true
    }

    private fun clickBack() {
        // Asks for confirmation first; OK leaves the same way as the result dialog, and cancel
        // keeps the upgrade screen.
        LinkitDialog(_mActivity).run {
            setOnCancelListener()
            setContent(getString(R.string.lcd_upgrade_exit))
            setTitleIcon(getString(R.string.fa_link))
            setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
                override fun onClick() {
                    if (preFragment == null) {
                        activity?.finish()
                        HardwareDataSource.disconnect()
                    } else {
                        pop()
                    }
                }

                override fun onCancel() {}
            })
            showMyDialog()
        }
    }

    /**
     * Null when detached or when the host does not implement Connecter; every use is null-safe.
     */
    val mainActivity: Connecter?
        get() {
            return activity as? Connecter
        }



    override fun onSupportVisible() {
        super.onSupportVisible()
        // Queued commands are cleared before mReceiver is registered; it is removed again in
        // onSupportInvisible.
        mainActivity?.clearCommndQueue()
        mainActivity?.addReceiveListener(mReceiver)
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        mainActivity?.removeReceiveListener(mReceiver)
    }

    /**
     * Agent replies are ignored, and Modbus replies and timeouts are forwarded with the command
     * that caused them. Nothing is forwarded before the view model exists.
     */
    private val mReceiver = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray?, retData: ByteArray?) {
        }

        override fun receiveModbus(lastSendCommand: ByteArray?, retData: ByteArray?) {
            viewModel?.receiveModbus(lastSendCommand, retData)
        }

        override fun commandTimeOut(lastSendCommand: ByteArray?, errStr: String?) {
            viewModel?.commandTimeOut(lastSendCommand, errStr)
        }
    }
}
