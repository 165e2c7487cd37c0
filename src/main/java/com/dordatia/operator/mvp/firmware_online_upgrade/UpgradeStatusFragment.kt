/*
 * Shows the progress of an online firmware upgrade for one device. onCreateView fills a header
 * from the FirmwareInfo argument and attaches the progress list. onActivityCreated then gets a
 * fragment-scoped UpgradeStatusViewModel, starts the broadcast upgrade task, and observes
 * progress, success and two error streams. Progress lists replace the adapter's rows. Success or
 * any error shows a dialog whose OK button finishes the activity. Both the header and the task
 * depend on FIRMWARE_INFO holding a FirmwareInfo.
 */
package com.dordatia.operator.mvp.firmware_online_upgrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.utils.StringUtil
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.firmware_online_upgrade.bean.UpgradeLog
import com.dordatia.operator.ui.widget.HorProgressView
import com.dordatia.operator.ui.widget.MyTextView
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

/**
 * The Tips interface's members are forwarded to a TipsDelegate created with each fragment.
 */
class UpgradeStatusFragment : Fragment(), Tips by TipsDelegate() {
    private val progressAdapter = ProgressAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.upgrade_online, container, false)
        val tb = view.findViewById<MyToolBar>(R.id.toolbar)
        tb.tvCenter = getString(R.string.common_upgrade_firware)
        tb.setLeftText(getString(R.string.string_quit))
        tb.tvLeftIcon.setOnClickListener {
            activity?.finish()
        }

        // When the argument is absent or not a FirmwareInfo, the header keeps the layout's
        // defaults.
        arguments?.let {args->
            if (args.getSerializable("FIRMWARE_INFO") is FirmwareInfo){
                val fInfo = args.getSerializable("FIRMWARE_INFO") as FirmwareInfo
                view.findViewById<MyTextView>(R.id.firmware_name_tv).text = fInfo.fileName

                // Any exception while parsing uploadAt with the given pattern becomes an empty
                // string, so the release line then shows only the label.
                val timeStr = runCatching {
                    CommonUtil.getYearMonthDayTime(
                        StringUtil.formatData(fInfo.uploadAt,"yyyy-MM-dd'T'HH:mm:ss")
                    )
                }.getOrNull() ?: ""
                view.findViewById<MyTextView>(R.id.release_time_tv).text = String.format(
                    "%s %s",
                    timeStr,
                    getString(R.string.fgmain_upload_back)
                )
                // Joined as "model:module".
                view.findViewById<MyTextView>(R.id.modelTv).text =String.format("%s:%s",fInfo.hardwareModel, fInfo.module)

                val to = view.findViewById<MyTextView>(R.id.to_tv)
                to.text = String.format("To:%s",fInfo.firmwareVersion)

                val from = view.findViewById<MyTextView>(R.id.from_tv)
                // The "from" field shows a fixed label, not a version.
                from.text = getString(R.string.firmware_online_upgrade)

            }
        }
        view.findViewById<RecyclerView>(R.id.progressRv).adapter = progressAdapter
        return view
    }

    /**
     * Stays null until onActivityCreated assigns it.
     */
    private var viewModel: UpgradeStatusViewModel? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(UpgradeStatusViewModel::class.java)
        viewModel?.let { vm ->
            arguments?.let {args->
                if (args.getSerializable("FIRMWARE_INFO") is FirmwareInfo){
                    val fInfo = args.getSerializable("FIRMWARE_INFO") as FirmwareInfo
                    val deviceId = args.getString(DEVICE_ID)
                    // The device id may be null if the caller gave none; it is passed through
                    // unchanged.
                    vm.addBroadcastUpgradeTask(deviceId,
                        fInfo.deviceType,
                        fInfo.module, fInfo.templateId, false,fInfo.hardwareModel,fInfo.firmwareVersion)

                }
            }
            // onActivityCreated runs after onCreateView, so viewLifecycleOwner is available here.
            // Each emission replaces all rows.
            vm.progressLiveData.observe(viewLifecycleOwner) {
                progressAdapter.setList(it)
            }
            // The emitted value is ignored; any emission shows the success dialog.
            vm.getUpgradeSuccess().observe(viewLifecycleOwner) {
                // Skips the dialog when the fragment is detached and has no context.
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage(R.string.common_firmware_upgrade_success)
                        .setNegativeButton(R.string.common_ok) { _, _ ->
                            activity?.finish()
                        }.show()
                }
            }
            // The message string is shown as given.
            vm.error_2.observe(viewLifecycleOwner) { msg ->
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage(msg)
                        .setNegativeButton(R.string.common_ok) { _, _ ->
                            activity?.finish()
                        }.show()
                }
            }
            // Same dialog as error, but the message is a string resource id.
            vm.errorStringRes_2.observe(viewLifecycleOwner) { resId ->
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage(resId)
                        .setNegativeButton(R.string.common_ok) { _, _ ->
                            activity?.finish()
                        }.show()
                }
            }
        }
    }

    /**
     * Builds one row per UpgradeLog from item_progress.
     */
    class ProgressAdapter : BaseQuickAdapter<UpgradeLog, BaseViewHolder>(
        R.layout.item_progress
    ) {
        override fun convert(holder: BaseViewHolder, item: UpgradeLog) {
            holder.getView<HorProgressView>(R.id.progress_view).apply {
                // A null step leaves an empty label and a null process counts as 0. For example,
                // step null and process 45 give " 45%" with progress 45f.
                setShowInfo("${item.step ?: ""} ${item.process ?: 0}%")
                progress = item.process?.toFloat() ?: 0f
            }
        }
    }

    companion object {
        /**
         * Shared key for the device id, used both for this fragment's arguments and for
         * UpgradeStatusActivity's intent extra.
         */
        const val DEVICE_ID: String = "DEVICE_ID"
        @JvmStatic
        fun newInstance(fb: FirmwareInfo?, siteid: String?) = UpgradeStatusFragment().apply {
            arguments = Bundle().apply {
                putString(DEVICE_ID, siteid)
                putSerializable("FIRMWARE_INFO", fb)
            }
        }
    }
}
