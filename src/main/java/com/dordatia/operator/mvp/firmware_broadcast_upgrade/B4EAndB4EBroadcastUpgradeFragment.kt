/*
 * Runs a broadcast firmware upgrade screen. It reads a firmware id, a device model and an id list
 * from its arguments and fills the header labels. After any model-specific confirmation dialog, it
 * creates a BroadcastUpgradeViewModel and turns that view model's LiveData streams into progress
 * rows and dialogs. One RecyclerView holds the rows: row 0 is the file-transfer row, and the rows
 * after it are keyed by id. While the fragment is visible, TCP replies and timeouts from the
 * hosting Connecter are passed to the view model through a listener that is added on visibility
 * and removed when hidden.
 */
package com.dordatia.operator.mvp.firmware_broadcast_upgrade

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareActivity
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.ui.widget.HorProgressView
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.linkitanalysis.Analysis

/**
 * 广播升级
 */
class B4EAndB4EBroadcastUpgradeFragment : BaseSupportFragment() {

    /**
     * Created together with the fragment, so the 0% transfer row added in onCreateView is already
     * row 0 when the view model starts sending progress.
     */
    private val adapter = ProgressListAdapter()

    private var titleTV: TextView? = null
    private var modelTv:TextView? = null
    private var upgradeTypeTv:TextView? = null
    private var toVersionTv:TextView? = null
    private var fileNameTv:TextView? = null
    private var timeTv:TextView? = null
    private var progressList:RecyclerView? = null

    /**
     * Stays null until start() runs. Until then, clickBack shows the plain exit message and
     * incoming TCP data finds no view model and is dropped.
     */
    private var viewModel: BroadcastUpgradeViewModel? = null

    /**
     * Model text from the DEVICE_MODEL argument. It picks the header label, decides whether the
     * firmware version gate runs, and is handed to the view model as the upgrade target.
     */
    private var upgradeType : String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.broadcast_upgrade_fragment, container, false)
        // Read before the views are looked up because the label choice just below depends on it.
        upgradeType = arguments?.getString(DEVICE_MODEL)
        view?.apply {
            titleTV = findViewById(R.id.titleTV)
            modelTv = findViewById(R.id.modelTv)
            upgradeTypeTv = findViewById(R.id.upgradeTypeTv)
            // InvDSP and InvLCD get a fixed broadcast-upgrade label. Any other model shows the
            // current "Firmware Ver" from Analysis, and if that key is missing the label keeps its
            // layout text.
            if (upgradeType == "InvDSP" || upgradeType == "InvLCD") {
                upgradeTypeTv?.apply {
                    text = getString(R.string.firmware_broadcast_upgrade)
                }
            }
            else {
               val analysis = Analysis.getInstance()
               analysis.infoList["Firmware Ver"]?.let {
                   upgradeTypeTv?.apply {
                       text = String.format("%s %s",getString(R.string.lcd_upgrade_from), it)
                   }
               }
            }
            toVersionTv = findViewById(R.id.toVersionTv)
            fileNameTv = findViewById(R.id.fileNameTv)
            timeTv = findViewById(R.id.timeTv)
            progressList = findViewById(R.id.progressList)
            progressList?.adapter = adapter

            // Seeds row 0 at 0%, so every later transfer update replaces this row instead of
            // adding one.
            showFileUpdateStatus(
                    UpgradeProgress(
                            "${getString(R.string.upgrade_send_firmware)} 0%",
                            0f
                    )
            )

            findViewById<ImageView>(R.id.backTV).setOnClickListener {
                clickBack()
            }

        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is created here rather than in onCreateView because start() observes with
        // viewLifecycleOwner, which needs the view to exist.
        val firmwareId = arguments?.getString(FIRMWARE_ID)

        // With no firmware id nothing can be upgraded. Both buttons disconnect the Connecter, mark
        // the disconnect as user-initiated and finish the activity, and the positive button also
        // opens FirmwareActivity.
        if (firmwareId.isNullOrBlank()) {
            // If the fragment has no context, the method returns and no dialog is shown.
            AlertDialog.Builder(context ?: return).setMessage(R.string.invupgrade_no_firmware_aletr)
                    .setPositiveButton(R.string.goto_download) { _, _ ->
                        getMainActivity()?.let {
                            it.disconnect()
                            it.setDisconnectByUser(true)
                            activity?.finish()
                            startActivity(Intent(context, FirmwareActivity::class.java))
                        }
                    }
                    .setNegativeButton(R.string.common_cancel) { _, _ -> getMainActivity()?.let {
                        it.disconnect()
                        it.setDisconnectByUser(true)
                        activity?.finish()
                    } }
                    .show()
        }
        else {
            // Only CPS-FG4E-US, which is also the default model in newInstance, is checked against
            // the device firmware version before starting.
            if(upgradeType == "CPS-FG4E-US") {
                val version = kotlin.run {
                    val firmwareVer = Analysis.getInstance().infoList["Firmware Ver"]

                    // Dots and the letter V are removed and the rest is parsed as an int, so
                    // V01.2345 becomes 12345. A missing or unparsable value becomes Int.MAX_VALUE,
                    // which passes the check and starts at once.
                    firmwareVer?.replace("\\.".toRegex(), "")?.replace("V".toRegex(), "")?.toIntOrNull()
                            ?: Int.MAX_VALUE
                }
                // A parsed version below 16160 shows a dialog first, and the upgrade starts only
                // if that dialog allows it.
                if (version < 16160) {
                    val dialog = LinkitDialog(activity)
                    // For this exact version text, both OK and cancel just leave the screen, so no
                    // upgrade is started.
                    if("V01.5251" == Analysis.getInstance().infoList["Firmware Ver"]) {
                        dialog.setContent(getString(R.string.not_app_support_upgrade))
                        dialog.setOnOkClickListener(object : LinkitDialog.OkOnClickListener{
                            override fun onClick() {
                                exit()
                            }
                            override fun onCancel() {
                                exit()
                            }
                        })
                    } else {
                        // For other versions below the limit, OK starts the upgrade and cancel
                        // leaves the screen.
                        dialog.setContent(getString(R.string.disconnect_ethernet_cable))
                        dialog.setOnOkClickListener(object : LinkitDialog.OkOnClickListener{
                            override fun onClick() {
                                start(firmwareId)
                            }
                            override fun onCancel() {
                                exit()
                            }
                        })
                        dialog.setOnCancelListener()
                    }
                    dialog.showMyDialog()
                } else {
                    start(firmwareId)
                }
            } else {
                start(firmwareId)
            }
        }
    }

    /**
     * Returning true consumes the back press, so the screen is only left through the confirmation
     * dialog.
     */
    override fun onBackPressedSupport(): Boolean {
        clickBack()
        return true
    }

    private fun clickBack(){

        val dialog = LinkitDialog(_mActivity)
        dialog.setOnCancelListener()
        // A fileUpdateStatus of 1 selects the in-transfer warning. In every other case, including
        // no view model yet, the plain exit message is used.
        if (viewModel?.fileUpdateStatus == 1) {
            dialog.setContent(getString(R.string.exit_in_transfer_file))
        }
        else {
            dialog.setContent(getString(R.string.exit_show_status))
        }
        dialog.setTitleIcon(getString(R.string.fa_link))

        //确定和取消监听
        dialog.setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
            // OK pops this fragment. Cancel only closes the dialog.
            override fun onClick() {
                exit()
            }

            override fun onCancel() {}
        })
        dialog.showMyDialog()
    }

    private fun exit() {
        pop()
    }

    private fun start(firmwareId: String?) {
        // The view model is scoped to this fragment, and the factory passes the firmware id in.
        // Each observer below is tied to viewLifecycleOwner, so it stops when the view is
        // destroyed.
        viewModel = ViewModelProviders.of(this, BroadcastUpgradeSelectModelViewModelFactory(firmwareId)).get(BroadcastUpgradeViewModel::class.java)
                .also { viewModel ->
                    viewModel.mainActivity = getMainActivity()
                    // The upgrade target and id list are given to the view model only after basic
                    // info arrives, and after the header labels have been filled from that same
                    // info.
                    viewModel.showBasicInfo().observe(viewLifecycleOwner) {info ->
                        info?.let {
                            titleTV?.text = it.hardwareModel
                            modelTv?.text = it.hardwareModel
                            toVersionTv?.text = it.firmwareVersion
                            fileNameTv?.text = it.fileName
                            // an unparsable upload time is shown as empty text
                            timeTv?.text = runCatching {
                                // Parses the upload time in ISO form with milliseconds and a
                                // numeric zone offset.
                                CommApi.myStrToDate(it.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                            }.getOrNull().orEmpty()
                            viewModel.specifyUpgradeTargetAndFileInfo(
                                upgradeType,
                                arguments?.getString(ID_LIST)
                            )
                        }
                    }
                    viewModel.getFileUpdateProgress().observe(viewLifecycleOwner) {
                        it?.let {
                            // The percentage is formatted to two decimals, so 37.5 shows as
                            // 37.50%. The result always goes to row 0.
                            val content = getString(R.string.upgrade_send_firmware) + " " + String.format("%.2f", it) + "%"
                            showFileUpdateStatus(
                                    UpgradeProgress(
                                            content,
                                            it
                                    )
                            )
                        }
                    }

                    viewModel.fileAlreadyExistsLiveData().observe(viewLifecycleOwner) {
                        it?.let {
                            // A ready-made row from the view model replaces row 0 as it is.
                            showFileUpdateStatus(it)
                        }
                    }

                    viewModel.getUpgradeProgress().observe(viewLifecycleOwner) { upgradeProgress ->
                        upgradeProgress?.let {
                            // 第幾個選項下表
                            var index = -1
                            // Rows are matched by id. A known id updates its row's item and view,
                            // and a new id is appended as a new row.
                            for ((i, v) in adapter.data.withIndex()) {

                                if (upgradeProgress.id == v.id) {
                                    index = i
                                    break
                                }
                            }

                            if (index != -1) {
                                // Assigning into the list does not notify the adapter, so the
                                // bound view is also updated directly. When getViewByPosition
                                // gives no view, the stored item is drawn by convert on the next
                                // bind.
                                adapter.data[index] = upgradeProgress
                                (adapter.getViewByPosition(index,
                                        R.id.progress_view) as? HorProgressView)?.let { progressView ->
                                    progressView.setProgress(upgradeProgress.progress)
                                    progressView.setShowInfo(upgradeProgress.content)
                                }
                            } else {
                                adapter.addData(upgradeProgress)
                            }
                        }
                    }

                    viewModel.getAllDeviceUpgradeFinishedLiveData().observe(viewLifecycleOwner) {
                        it?.let {
                            // The finished message is shown once per emission, and OK finishes the
                            // whole activity.
                            AlertDialog.Builder(context?: return@observe).setMessage(it)
                                    .setPositiveButton(R.string.common_ok) { _, _ ->
                                        activity?.finish()
                                    }
                                    .show()
                        }
                    }

                    // On OK, this error dialog marks the disconnect as user-initiated and
                    // disconnects the Connecter. The emitted value is passed straight to
                    // setMessage.
                    viewModel.errorStringRes.observe(viewLifecycleOwner) { errorStringRes_2 ->
                        errorStringRes_2?.let {
                            AlertDialog.Builder(context?: return@observe).also { builder ->
                                builder.setMessage(errorStringRes_2)
                                        .setPositiveButton(R.string.common_ok) { _, _ ->
                                            getMainActivity()?.also {
                                                it.setDisconnectByUser(true)
                                                it.disconnect()
                                            }
                                        }
                                        .show()
                            }
                        }
                    }

                    viewModel.error.observe(viewLifecycleOwner) {
                        AlertDialog.Builder(context ?: return@observe).also { builder ->
                            builder.setMessage(if (it.isNullOrBlank()) getString(R.string.common_firmware_upgrade_fail) else it)
                                    .setPositiveButton(R.string.common_ok) { _, _ ->
                                        getMainActivity()?.also {
                                            it.setDisconnectByUser(true)
                                            it.disconnect()
                                        }
                                    }
                                    .show()
                        }
                    }
                }
    }

    private fun showFileUpdateStatus(upgradeProgress: UpgradeProgress) {
        // Row 0 is always the file-transfer row. Only the first call adds it; later calls
        // replace its item and change its bound view.
        if (adapter.data.isEmpty()) {
            adapter.addData(upgradeProgress)
        } else {
            adapter.data[0] = upgradeProgress
            (adapter.getViewByPosition(0, R.id.progress_view) as? HorProgressView)?.let { progressView ->
                progressView.setProgress(upgradeProgress.progress)
                progressView.setShowInfo(upgradeProgress.content)
            }
        }
    }

    /**
     * Only agent replies and command timeouts go to the view model, and Modbus replies are
     * ignored. Calls made before start() find a null view model and do nothing.
     */
    private val mReceiveDataListener: TcpReceiveInterface =
            object : TcpReceiveInterface {
                override fun receiveAgent(lastSendCommand: ByteArray?, retData: ByteArray?) {
                    viewModel?.receiveAgent(lastSendCommand, retData)
                }

                override fun receiveModbus(lastSendCommand: ByteArray?, retData: ByteArray?) {}
                override fun commandTimeOut(lastSendCommand: ByteArray?, errStr: String?) {
                    viewModel?.commandTimeOut(lastSendCommand, errStr)
                }
            }

    /**
     * Null when the host activity does not implement Connecter. In that case every disconnect,
     * queue and listener call in this class is skipped.
     */
    private fun getMainActivity(): Connecter? {
        return activity as? Connecter
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Removes the listener added in onSupportVisible, so replies stop reaching the view model
        // while the screen is hidden.
        this.getMainActivity()?.removeReceiveListener(mReceiveDataListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Each time the screen becomes visible, the Connecter's command queue is cleared and then
        // this listener is registered. Registering is paired with the removal in
        // onSupportInvisible.
        getMainActivity()?.clearCommndQueue()

        getMainActivity()?.addReceiveListener(mReceiveDataListener)
    }

    /**
     * Binds each UpgradeProgress into the row's HorProgressView. getViewOrNull skips the row's
     * view update if the layout has no progress_view.
     */
    class ProgressListAdapter : BaseQuickAdapter<UpgradeProgress, BaseViewHolder>(R.layout.item_progress) {
        override fun convert(helper: BaseViewHolder, item: UpgradeProgress) {
            helper.getViewOrNull<HorProgressView>(R.id.progress_view)?.let {
                it.setProgress(item.progress)
                it.setShowInfo(item.content)
            }
        }
    }

    companion object {
        /**
         * Argument keys, written by newInstance and read back in onCreateView, onActivityCreated
         * and start.
         */
        private const val FIRMWARE_ID = "FIRMWARE_ID"
        private const val DEVICE_MODEL = "DEVICE_MODEL"
        private const val ID_LIST = "ID_LIST"

        /**
         * Leaving out deviceModel gives CPS-FG4E-US, so the version check runs. A null firmwareId
         * leads to the download prompt in onActivityCreated.
         */
        @JvmStatic
        fun newInstance(firmwareId: String?, from: String?, deviceModel: String? = "CPS-FG4E-US",
                        idListStr: String? = null) = B4EAndB4EBroadcastUpgradeFragment()
            .also {
                val args = Bundle()
                args.putString(FIRMWARE_ID, firmwareId)
                args.putString(DEVICE_MODEL, deviceModel)
                args.putString(ID_LIST, idListStr)
                args.putString("FROM", from)
                it.arguments = args
            }
    }
}
