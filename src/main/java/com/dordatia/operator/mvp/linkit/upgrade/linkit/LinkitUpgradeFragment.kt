/*
 * Shows the progress of a Linkit firmware upgrade as a list of rows. Row 0 shows the file transfer
 * percentage reported by the view model. The row with id 1 shows hardware execution, driven by a
 * 35-step timer that starts once the transfer reaches 100. The hosting activity, if it is a
 * Connecter, passes command replies and timeouts to the view model through a listener that is
 * registered only while the fragment is visible. When the final result arrives, the timer stops, a
 * success or failure dialog appears, and closing it finishes the activity.
 */
package com.dordatia.operator.mvp.linkit.upgrade.linkit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade.DgStartUpgradeViewModelFactory
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.ui.widget.HorProgressView
import com.dordatia.operator.util.CommApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Coroutines launched here run on the main thread, so they can touch views; onDestroy cancels them
 * all.
 */
class LinkitUpgradeFragment : BaseSupportFragment(), CoroutineScope by MainScope() {
    companion object {
        @JvmStatic
        fun newInstance(fid: String?, currentVer: String?): LinkitUpgradeFragment {
            return LinkitUpgradeFragment().apply {
                arguments = Bundle().apply {
                    putString(FIRMWARE_ID, fid)
                    putString("CURRENT_VER", currentVer)
                }
            }
        }
    }

    /**
     * Built on the first exit request and reused for later ones.
     */
    private var cupertinoDialog: CupertinoDialog? = null
    private var viewModel: LinkitUpgradeViewModel? = null
    private var adapter = ProgressListAdapter()
    /**
     * Guards against a second hardware timer when 100 is reported more than once, and is cancelled
     * when the final result arrives.
     */
    var progressJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_start_upgrade, container, false)

        // The loading indicator stays up until the first transfer progress value arrives and calls
        // cancelTips.
        context?.showLoading()

        view.findViewById<RecyclerView>(R.id.progressList).adapter = adapter
        view.findViewById<TextView>(R.id.upgradeTypeTv).text =
            arguments?.getString("CURRENT_VER")?.let { "FROM $it" } ?: ""

        viewModel = ViewModelProviders.of(
            this,
            DgStartUpgradeViewModelFactory("", arguments?.getString(FIRMWARE_ID))
        )[LinkitUpgradeViewModel::class.java].also {
            // The connecter is assigned before startUpgrade runs; it is null when the activity
            // does not implement Connecter.
            it.connecter = getConnecter()
            it.startUpgrade()

            it.showBasicInfo().observe(viewLifecycleOwner, Observer { info ->
                info?.apply {
                    view.findViewById<TitleBar>(R.id.titleBar).title = hardwareModel
                    // The title bar's back arrow gets its confirmation handler only after the
                    // first basic info arrives.
                    view.findViewById<TitleBar>(R.id.titleBar)
                        .setNavigationOnClickListener {
                            exit()
                        }

                    view.findViewById<TextView>(R.id.modelTv)?.text = "$hardwareModel : $module"
                    view.findViewById<TextView>(R.id.toVersionTv)?.text = firmwareVersion
                    view.findViewById<TextView>(R.id.fileNameTv)?.text = info.fileName
                    view.findViewById<TextView>(R.id.timeTv)?.text =
                        runCatching {
                            // If uploadAt is missing or does not match the pattern, runCatching
                            // yields null and the time field is left empty.
                            CommApi.myStrToDate(info.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                        }.getOrNull() ?: ""

                }
            })

            it.fileUpdateProgressLiveData.observe(viewLifecycleOwner, Observer { progress ->

                context?.cancelTips()

                // For example, p = 37.5 becomes the send-firmware label followed by "37.50%".
                progress?.also { p ->
                    val contentStr = "${getString(R.string.upgrade_send_firmware)} ${
                        String.format(
                            "%.2f",
                            p
                        )
                    }%"
                    showFileUpdateStatus(UpgradeProgress(contentStr, p.toFloat()))
                    // Exact equality is used, so a value such as 99.99 never starts the hardware
                    // timer.
                    if (p == 100f && progressJob?.isActive != true) {
                        startUpgradeProgress()
                    }
                }
            })

            // The timer is cancelled first so its timeout failure dialog cannot appear after a
            // real result. A value of true shows 100% and success; false or null shows failure.
            it.allUpgradeFinishedLiveData.observe(viewLifecycleOwner, Observer { finished ->

                progressJob?.cancel()

                if (finished == true) {
                    showHardwareExecutionProgress(100f)
                    context?.showTipsWillUserClose(
                        getString(R.string.common_firmware_upgrade_success),
                        R.string.common_ok,
                        R.drawable.ic_success_1
                    ) {
                        activity?.finish()
                    }
                } else {
                    context?.showTipsWillUserClose(getString(R.string.upgrade_failed)) {
                        activity?.finish()
                    }
                }
            })
        }

        return view
    }

    private val mReceiveDataListener = object : TcpReceiveInterface {
        // Every reply is forwarded to the view model without filtering.
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
            viewModel?.dataResult(lastSendCommand, retData)
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String?) {
            // The timed-out command is dropped, and the view model hears about the timeout only
            // once no commands remain queued.
            getConnecter()?.popCommand()

            if (getConnecter()?.isCommandEmpty() == true) {
                viewModel?.timeOut(lastSendCommand)
            }

        }

        // Modbus replies are ignored on this screen.
        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {

        }

    }

    // Shows hardware execution progress for up to 35 seconds; reports failure if no result arrives in time
    private fun startUpgradeProgress() {
        progressJob = launch {
            // t counts elapsed seconds and maps to a percentage; for example, t = 7 gives 7 / 35 ×
            // 100 = 20%.
            var t = 0
            while (isActive) {
                showHardwareExecutionProgress(t / 35f * 100f)


                if (getConnecter()?.isConnected() != true) {
                    // Inside launch this cancels only this coroutine, so a lost connection ends
                    // the timer silently, with no failure dialog.
                    cancel()
                    break
                }

                delay(1000)
                // At t = 35 the row shows 100%, then one more second passes before the loop
                // breaks.
                if (t < 35) {
                    t++
                } else {
                    break
                }
            }

            // Reaching here while active means the timer ran out with no result, which is treated
            // as failure.
            if (!isActive) {
                return@launch
            }

            context?.showTipsWillUserClose(getString(R.string.upgrade_failed)) {
                activity?.finish()
            }
        }
    }

    private fun showHardwareExecutionProgress(progress: Float) {
        // The hardware row is found by id 1 rather than by position. It is appended on the first
        // call and later replaced in place.
        val index = adapter.data.indexOfFirst { p -> p.id == 1 }
        if (index == -1) {
            adapter.addData(UpgradeProgress("Hardware Execution", progress, 1))
        } else {
            adapter.data[index] = UpgradeProgress("Hardware Execution", progress, 1)
            val pv = adapter.getViewByPosition(index, R.id.progress_view)
            // If no HorProgressView is found for the row, only the stored item changes.
            if (pv is HorProgressView) {
                pv.setProgress(progress)
                pv.setShowInfo("Hardware Execution")
            }
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // Back presses are always consumed and replaced by the exit confirmation.
        exit()
        return true
    }

    private fun exit() {
        // With no activity attached, this returns without showing anything.
        cupertinoDialog = cupertinoDialog ?: CupertinoDialog(activity ?: return)
        cupertinoDialog?.apply {
            setIconResource(R.drawable.ic_login_error_hint)
            setMessage(getString(R.string.upgrade_tip))
            setLeftButton(getString(R.string.common_ok)) {
                activity?.finish()
            }
            // Only OK finishes the activity; the cancel button is given no action.
            setRightButton(getString(R.string.common_cancel))
            show()
        }
    }

    private fun showFileUpdateStatus(upgradeProgress: UpgradeProgress) {
        // The first transfer value creates row 0; later values overwrite it and update the visible
        // progress view directly instead of notifying the adapter.
        if (adapter.data.isEmpty()) {
            adapter.addData(upgradeProgress)
        } else {
            adapter.data[0] = upgradeProgress
            val pv = adapter.getViewByPosition(0, R.id.progress_view)
            if (pv is HorProgressView) {
                pv.setProgress(upgradeProgress.progress)
                pv.setShowInfo(upgradeProgress.content)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    /**
     * Binds each row's progress value and label onto its HorProgressView when the row is bound.
     */
    class ProgressListAdapter : BaseQuickAdapter<UpgradeProgress, BaseViewHolder>(R.layout.item_progress) {
        override fun convert(holder: BaseViewHolder, item: UpgradeProgress) {
            val pv = holder.getViewOrNull<HorProgressView>(R.id.progress_view)
            pv?.setProgress(item.progress)
            pv?.setShowInfo(item.content)
        }

    }

    private fun getConnecter(): Connecter? {
        // The hosting activity itself serves as the connection; any other activity yields null,
        // and every connection call is then skipped.
        if (activity is Connecter) {
            return activity as  Connecter
        }

        return null
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Removing the listener while invisible stops replies from reaching the view model when
        // another screen is on top.
        getConnecter()?.removeReceiveListener(mReceiveDataListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // The command queue is cleared before the listener is added, so commands left from earlier
        // screens are not answered here.
        getConnecter()?.clearCommndQueue()
        getConnecter()?.addReceiveListener(mReceiveDataListener)
    }
}
