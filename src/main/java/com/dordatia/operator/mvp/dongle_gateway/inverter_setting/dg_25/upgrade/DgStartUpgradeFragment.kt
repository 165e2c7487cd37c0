/*
 * Shows the progress of a firmware upgrade for one device, identified by the MAC in the fragment
 * arguments, and asks for confirmation before the user leaves. newInstance packs the MAC, firmware
 * id and optional current version into arguments. onCreateView inflates the layout and keeps
 * references to the detail text views. onActivityCreated builds the view model from the MAC and
 * firmware id, calls start(), and then observes its LiveData: it fills in firmware details,
 * updates a list of progress rows, and shows success or failure dialogs that finish the activity.
 * Both the on-screen back icon and the system back key go through exit().
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.UpgradeProgress
import com.dordatia.operator.ui.widget.HorProgressView
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

class DgStartUpgradeFragment : Fragment(), Tips by TipsDelegate() {
    private val adapter = ProgressListAdapter()
    /**
     * Holds the most recent exit or finish dialog so onDestroy can dismiss it; each new dialog
     * replaces the earlier reference.
     */
    private var cupertinoDialog: CupertinoDialog? = null
    private var viewModel: DgStartUpgradeViewModel? = null
    private var titleTV:TextView? = null
    private var modelTv:TextView?=null
    private var upgradeTypeTv:TextView? =null
    private var toVersionTv:TextView?=null
    private var fileNameTv:TextView?=null
    private var timeTv:TextView?=null

    companion object {
        @JvmStatic
        fun newInstance(mac: String, firmwareId: String?,currentVer:String? = null): DgStartUpgradeFragment {
            return DgStartUpgradeFragment().apply {
                arguments = Bundle().apply {
                    putString("BLE_MAC", mac)
                    putString("FIRMWARE_ID", firmwareId)
                    putString("CURRENT_VER",currentVer)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =inflater.inflate(R.layout.broadcast_upgrade_fragment, container, false)
        // The loading indicator stays up until the first file-transfer or file-exists event calls
        // cancelTips, or until onDestroy does.
        activity?.showLoading("")
        view?.run {
            findViewById<RecyclerView>(R.id.progressList).adapter = adapter
            findViewById<ImageView>(R.id.backTV).setOnClickListener {
                exit()
            }
            titleTV = findViewById<TextView>(R.id.titleTV)
            modelTv = findViewById<TextView>(R.id.modelTv)
            upgradeTypeTv = findViewById<TextView>(R.id.upgradeTypeTv).apply {
                // Until the view model reports anything, this label shows the current-version
                // argument, or is empty; backup info later replaces it with cVer.
                text = arguments?.getString("CURRENT_VER")?:""
            }
            toVersionTv = findViewById<TextView>(R.id.toVersionTv)
            fileNameTv = findViewById<TextView>(R.id.fileNameTv)
            timeTv = findViewById<TextView>(R.id.timeTv)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //拦截系统返回键
        view?.apply {
            isFocusableInTouchMode = true
            // The view must hold focus for the key listener below to receive the back key.
            requestFocus()
            setOnKeyListener { _, keyCode, event ->
                when (event.action) {
                    // Only the key release triggers exit, so one press of back opens one
                    // confirmation dialog instead of one per key event.
                    KeyEvent.ACTION_UP -> {
                        when (keyCode) {
                            KeyEvent.KEYCODE_BACK -> {
                                exit()
                                true
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
        }

        // With no MAC the method returns here, so no view model or observers are set up and only
        // the loading indicator and back handling remain.
        val bleMac = arguments?.getString("BLE_MAC") ?: return
        val firmwareId = arguments?.getString("FIRMWARE_ID")

        viewModel = ViewModelProviders
            .of(this, DgStartUpgradeViewModelFactory(bleMac, firmwareId))
            .get(DgStartUpgradeViewModel::class.java)
        viewModel?.run {
            val currentVer = arguments?.getString("CURRENT_VER")?:""
            // currentVer is assigned before start() so the value is already set when start() runs.
            this.currentVer = currentVer
            start()
            showBasicInfo().observe(viewLifecycleOwner){
                if (it!=null){
                    titleTV?.text = it.hardwareModel
                    modelTv?.text = "${it.hardwareModel} : ${it.module}"
                    toVersionTv?.text = it.firmwareVersion
                    fileNameTv?.text = it.fileName
                    // If uploadAt does not match the pattern, the exception is swallowed and the
                    // field shows empty text.
                    timeTv?.text =
                        runCatching { CommApi.myStrToDate(it.uploadAt,"yyyy-MM-dd'T'HH:mm:ss.SSSZ")}.getOrNull() ?:""
                }
            }
            // This is a second source for the same fields, so whichever LiveData emits last
            // decides what is shown; only this one also sets the upgrade-type label.
            showBackupInfoLiveData.observe(viewLifecycleOwner){
                if (it!=null){
                    titleTV?.text = it.hardwareModel
                    modelTv?.text = "${it.hardwareModel} : ${it.module}"
                    toVersionTv?.text = it.toVer
                    fileNameTv?.text = it.fileName
                    timeTv?.text =
                        runCatching { CommApi.myStrToDate(it.uploadAt,"yyyy-MM-dd'T'HH:mm:ss.SSSZ")}.getOrNull() ?:""
                    upgradeTypeTv?.text = it.cVer
                }
            }
            fileUpdateProgressLiveData.observe(viewLifecycleOwner) {
                activity?.cancelTips()

                it?.run {
                    // Formatted to two decimals, so 37.5 becomes "… 37.50%". String.format uses
                    // the default locale, so the decimal separator can be a comma.
                    val progress = "${getString(R.string.upgrade_send_firmware)} ${String.format("%.2f", this)}%"
                    showFileUpdateStatus(UpgradeProgress(progress, this))
                }

            }
            fileAlreadyExistsLiveData.observe(viewLifecycleOwner) { data ->
                activity?.cancelTips()
                data?.run {
                    showFileUpdateStatus(this)
                }
            }
            upgradeProgressLiveData.observe(viewLifecycleOwner) {
                it?.run {
                    // The inner it is the list item, and id refers to the emitted progress, so
                    // rows are matched by id.
                    val position = adapter.data.indexOfFirst {
                        it.id == id
                    }
                    if (position != -1) {
                        adapter.data[position] = this
                        // The row is redrawn directly, without notifying the adapter. If the row
                        // is off screen the view is null, but the data is already replaced, so
                        // convert binds the new values when the row scrolls in.
                        val itemView = adapter.getViewByPosition(position, R.id.progress_view)
                        (itemView as? HorProgressView)?.run {
                            setProgress(it.progress)
                            setShowInfo(it.content)
                        }
                    } else {
                        // An id not seen before gets a new row at the end of the list.
                        adapter.addData(it)
                    }
                }
            }
            // Registered once, so each finish opens one dialog, whether or not progress came first
            allDeviceUpgradeFinishedLiveData.observe(viewLifecycleOwner) {
                // An Int is treated as a string resource id; if it does not resolve, the generic
                // success message is used instead.
                val msg = when (it) {
                    is String -> it
                    is Int -> {
                        kotlin.runCatching {
                            getString(it)
                        }.getOrElse {
                            getString(R.string.common_firmware_upgrade_success)
                        }
                    }
                    else -> getString(R.string.common_firmware_upgrade_success)
                }
                activity?.run {
                    // Pressing OK and cancelling the dialog both finish the activity, so a
                    // completed upgrade always leaves the screen.
                    cupertinoDialog = CupertinoDialog(this).apply {
                        setIconResource(R.drawable.ic_success_1)
                        setMessage(msg)
                        setLeftButton(getString(R.string.common_ok)) {
                            this@run.finish()
                        }
                        setOnCancelListener {
                            this@run.finish()
                        }
                        show()
                    }
                }
            }
            errorStringRes_2.observe(viewLifecycleOwner) {
                activity?.run {
                    // A null resource id falls back to the generic upgrade-failed text.
                    val msg = getString(it ?: R.string.upgrade_failed)
                    showTipsWillUserClose(msg) {
                        finish()
                    }
                }
            }
            error_2.observe(viewLifecycleOwner) { msg ->
                activity?.run {
                    // A null or blank message is replaced by the generic upgrade-failed text.
                    showTipsWillUserClose(if (msg.isNullOrBlank()) {
                        getString(R.string.upgrade_failed)
                    } else {
                        msg
                    }) { finish() }
                }
            }
        }

    }

    /**
     * The first row is reserved for file-transfer status: when the list is empty the status is
     * added as row 0, otherwise row 0 is overwritten and redrawn if it is visible.
     */
    private fun showFileUpdateStatus(upgradeProgress: UpgradeProgress) {
        if (adapter.data.isEmpty()) {
            adapter.addData(upgradeProgress)
        } else {
            adapter.data[0] = upgradeProgress
            (adapter.getViewByPosition(0, R.id.progress_view) as? HorProgressView)?.let { itemView ->
                itemView.setProgress(upgradeProgress.progress)
                itemView.setShowInfo(upgradeProgress.content)
            }
        }
    }


    /**
     * Binds each row's progress bar from its UpgradeProgress; if the row has no progress view, it
     * is left unbound.
     */
    class ProgressListAdapter : BaseQuickAdapter<UpgradeProgress, BaseViewHolder>(R.layout.item_progress) {
        override fun convert(holder: BaseViewHolder, item: UpgradeProgress) {
            val child = holder.getViewOrNull<HorProgressView>(R.id.progress_view)
            child?.run {
                setProgress(item.progress)
                setShowInfo(item.content)
            }
        }
    }

    /**
     * If the user confirms leaving, the activity finishes with result code 20210; without an
     * attached activity nothing is shown.
     */
    fun exit(){
        val activity = activity ?: return
        cupertinoDialog = CupertinoDialog(activity).apply {
            setIconResource(R.drawable.ic_login_error_hint)
            setMessage(getString(R.string.upgrade_tip))
            setLeftButton(getString(R.string.common_ok)){
                this@DgStartUpgradeFragment.activity?.run {
                    setResult(20210)
                    finish()
                }
            }
            setRightButton(getString(R.string.common_cancel))
            show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.cancelTips()
        // Dismissing the dialog here means no dialog remains attached to the window after the
        // fragment is gone.
        cupertinoDialog?.dismiss()
    }

}
