/*
 * Lets the user pick which inverters should receive a broadcast firmware upgrade, then hands the
 * selection to B4EAndB4EBroadcastUpgradeFragment. The firmware id arrives as a fragment argument,
 * and onResume uses it to build a fragment-scoped ViewModel. That ViewModel queries inverter
 * versions and publishes the title, the inverter list and errors through LiveData observed here.
 * Taps on rows add or remove modbus ids in the ViewModel's idSet, which the start button later
 * reads. TCP replies from the Connecter activity reach the ViewModel only while the fragment is
 * visible, because the receive listener is added and removed on visibility changes.
 */
package com.dordatia.operator.mvp.firmware_broadcast_upgrade

import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareActivity
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.ui.widget.MyTextView
import com.dordatia.operator.ui.widget.recyclerview.DividerLine

/**
 * Bundle key for the firmware id that newInstance stores. onResume treats a missing or blank value
 * as having no firmware to install.
 */
const val FIRMWARE_ID = "FIRMWARE_ID"

class BroadcastUpgradeSelectModelFragment : BaseSupportFragment() {

    companion object {
        /**
         * [BroadcastUpgradeSelectModelFragment]
         * @param fragmentId Firmware Id.
         */
        @JvmStatic
        fun newInstance(fragmentId: String?, from: String?) =
            BroadcastUpgradeSelectModelFragment().apply {
                // Either argument may be null. "FROM" is only read back when the start button is
                // confirmed and is passed on unchanged to the upgrade fragment.
                arguments = Bundle().apply {
                    putString(FIRMWARE_ID, fragmentId)
                    putString("FROM", from)
                }
            }
    }

    private var titleTV: TextView? = null
    private var inverterListRv: RecyclerView? = null
    private var inverterListRvRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Stays null until onResume finds a firmware id, so every use below goes through safe calls.
     */
    internal var viewModel: BroadcastUpgradeSelectModelViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.broadcast_upgrade_select_model_fragment, container, false)

        // 返回按钮
        val backTV = view.findViewById<ImageView>(R.id.backTV)
        backTV?.setOnClickListener {
            exit()
        }

        view.findViewById<MyTextView>(R.id.startUpgrade).setOnClickListener {

            // This is a reference to the ViewModel's own mutable set as it stands when the button
            // is pressed, not a copy.
            val idList = viewModel?.idSet
            var models = StringBuilder()
            if (!idList.isNullOrEmpty()) {
                with(LinkitDialog(activity as Context?)) {
                    setContent(getString(R.string.do_not_operate))
                    setTitleIcon(getString(R.string.fa_warning))
                    setOkText(getString(R.string.common_ok))
                    setOnCancelListener()
                    setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
                        override fun onClick() {
                            // The selected ids are joined with a trailing comma, then the last
                            // character is cut off. For example, {"1","3"} becomes "1,3," and then
                            // "1,3".
                            idList.onEach {
                                models.append("$it,")
                            }
                            models.deleteRange(models.lastIndex, models.lastIndex + 1)
                            // If the ViewModel or its id is null, onClick returns without
                            // navigating. Firmware whose module is "LCD" targets "InvLCD"; any
                            // other module, including null, targets "InvDSP".
                            start(
                                B4EAndB4EBroadcastUpgradeFragment.newInstance(
                                    viewModel?.id ?: return,
                                    arguments?.getString("FROM"),
                                    if (viewModel?.selectedFirmware?.module == "LCD") "InvLCD" else "InvDSP",
                                    models.toString())
                            )
                        }

                        override fun onCancel() {
                        }
                    })
                    showMyDialog()
                }
            } else {
                // With no inverter selected, a toast is shown and no dialog is opened.
                context?.let {
                    showTipsByToast(
                        it,
                        getString(R.string.common_mb_no_select_Inverter)
                    )
                }
            }
        }
        // 标题
        titleTV = view.findViewById(R.id.titleTV)

        // Inverter List
        inverterListRv = view.findViewById(R.id.inverterListRv)
        inverterListRvRefreshLayout = view.findViewById(R.id.inverterListRvRefreshLayout)
        // Pull-to-refresh is switched off, and the spinner only serves as a loading indicator. The
        // inverter-list observer stops it once the first list arrives.
        inverterListRvRefreshLayout?.isEnabled = false
        inverterListRvRefreshLayout?.isRefreshing = true
        inverterListRv?.addItemDecoration(DividerLine())
        inverterListRv?.adapter = adapter
        // Only rows marked selectable react to taps. The tap updates idSet first and then flips
        // the row's check flag, so the checkmark matches the set.
        adapter.setOnItemClickListener { _, _, position ->

            val inverter = adapter.data[position]
            if (inverter.selectable) {
                if (inverter.check) {
                    // At least one inverter must stay selected. If idSet holds only {"2"}, tapping
                    // the checked row "2" returns without any change.
                    if ((viewModel?.idSet?.size ?: 0) <= 1) {
                        return@setOnItemClickListener
                    } else {
                        viewModel?.idSet?.remove(inverter.modbusId)
                    }
                } else {
                    viewModel?.idSet?.add(inverter.modbusId)
                }
                adapter.data[position].check = !adapter.data[position].check
                adapter.notifyItemChanged(position)
            }
        }
        return view
    }

    /**
     * exit() either pops this fragment or disconnects and finishes the activity, before the
     * default back handling runs.
     */
    override fun onBackPressedSupport(): Boolean {
        exit()

        return super.onBackPressedSupport()
    }

    private fun exit() {
        // With no fragment below this one, leaving also ends the hardware connection and the
        // hosting activity.
        if (preFragment == null) {
            HardwareDataSource.disconnect()
            activity?.finish()
        } else {
            pop()
        }
    }

    override fun onResume() {
        super.onResume()
        // Without a firmware id, nothing is loaded. Either dialog button disconnects, marks the
        // disconnect as user-initiated and finishes; "download" also opens FirmwareActivity. The
        // method then returns before any ViewModel is created.
        if (arguments?.getString(FIRMWARE_ID).isNullOrBlank()) {
            context?.let {
                AlertDialog.Builder(it)
                    .setMessage(R.string.invupgrade_no_firmware_aletr)
                    .setPositiveButton(R.string.goto_download) { _, _ ->
                        getMainActivity()?.apply {
                            disconnect()
                            disconnectByUser = true
                            activity?.finish()
                            startActivity(
                                Intent(
                                    context,
                                    FirmwareActivity::class.java
                                )
                            )
                        }
                    }
                    .setNegativeButton(R.string.common_cancel) { _, _ ->
                        getMainActivity()?.apply {
                            disconnect()
                            disconnectByUser = true
                            activity?.finish()
                        }
                    }
                    .show()
            }

            return
        }

        // The ViewModel is scoped to this fragment, so the factory only builds it the first time.
        // Later resumes get the same instance back.
        viewModel = arguments?.getString(FIRMWARE_ID)?.let {
            ViewModelProviders.of(this, BroadcastUpgradeSelectModelViewModelFactory(it))
                .get(BroadcastUpgradeSelectModelViewModel::class.java)
        }

        viewModel?.also { viewModel ->
            // 注册数据收发接口
            if (activity is Connecter) {
                // Hands the hosting activity's Connecter to the ViewModel.
                viewModel.mainActivity = activity as Connecter
            }
            val firmwareTitleLiveDataObserver = Observer<String> { title ->
                titleTV?.text = if (title.isNullOrBlank()) {
                    getString(R.string.common_mb_no_select_Inverter)
                } else {
                    title
                }
            }
            // Because the ViewModel outlives each resume, the hasObservers checks stop a second
            // observer from being added every time. The version query, however, is sent again on
            // each resume, which reloads the list.
            if (!viewModel.getTitleLiveData().hasObservers())
                viewModel.getTitleLiveData().observe(viewLifecycleOwner, firmwareTitleLiveDataObserver)

            // 初次加载数据
            viewModel.sendQryInvModVers()

            // 监听逆变器列表
            val inverterListLiveDataObserver = Observer<List<Inverter>> {
                // Replaces the adapter's whole list with each emission and ends the loading
                // spinner.
                adapter.setList(it)
                inverterListRvRefreshLayout?.isRefreshing = false
            }
            if (!viewModel.inverterListLiveData.hasObservers()) viewModel.inverterListLiveData
                .observe(viewLifecycleOwner, inverterListLiveDataObserver)

            // 监听错误
            val errorObserver = Observer<String> {

                // A blank error message falls back to the generic upgrade-failure text. Confirming
                // disconnects and marks the disconnect as user-initiated.
                context?.let { context ->
                    AlertDialog.Builder(context)
                        .setMessage(if (it.isNullOrBlank()) getString(R.string.common_firmware_upgrade_fail) else it)
                        .setPositiveButton(R.string.common_ok) { _, _ ->
                            getMainActivity()?.apply {
                                exit()
                                disconnectByUser = true
                                disconnect()
                            }
                        }
                        .show()
                }
            }
            if (!viewModel.error.hasObservers()) viewModel.error.observe(viewLifecycleOwner, errorObserver)
        }
    }

    /**
     * Binds each Inverter to a row and shows the checkmark when check is set. Non-selectable rows
     * show their serial, model and version texts in grey; the modbus id text is never recolored.
     */
    class InverterListAdapter :
        BaseQuickAdapter<Inverter, BaseViewHolder>(R.layout.item_inverter_list) {
        override fun convert(helper: BaseViewHolder, item: Inverter) {
            helper.setText(R.id.modbusIdTv, item.modbusId)
            helper.setText(R.id.snTv, item.sn)
            helper.setText(R.id.modelTv, item.model)
            helper.setText(R.id.lcdVersionTv, item.lcdVersion)
            helper.setText(R.id.dspVersionTv, item.dspVersion)
            helper.setVisible(R.id.tv_check, item.check)
            if (item.selectable) {
                helper.setTextColor(R.id.snTv, Color.BLACK)
                helper.setTextColor(R.id.modelTv, Color.BLACK)
                helper.setTextColor(R.id.lcdVersionTv, Color.BLACK)
                helper.setTextColor(R.id.dspVersionTv, Color.BLACK)
            } else {
                helper.setTextColorRes(R.id.snTv, R.color.grey)
                helper.setTextColorRes(R.id.modelTv, R.color.grey)
                helper.setTextColorRes(R.id.lcdVersionTv, R.color.grey)
                helper.setTextColorRes(R.id.dspVersionTv, R.color.grey)
            }
        }
    }

    private var adapter = InverterListAdapter()
    /**
     * Forwards agent replies and command timeouts to the ViewModel and ignores modbus replies.
     * Calls that arrive while viewModel is null are dropped.
     */
    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveAgent(lastSendCommand: ByteArray?, retData: ByteArray?) {
            viewModel?.receiveAgent(lastSendCommand, retData)
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String?) {
            viewModel?.commandTimeOut(lastSendCommand, errStr)
        }

        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {
        }
    }

    /**
     * Returns null when the host activity is not a Connecter, so callers skip connection work in
     * that case.
     */
    private fun getMainActivity() = if (activity is Connecter) {
        activity as Connecter
    } else null

    /**
     * Removes the listener when the fragment is hidden, so replies meant for another screen don't
     * reach this ViewModel.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        val mainActivity = getMainActivity()
        mainActivity?.removeReceiveListener(mReceiveDataListener)
    }

    /**
     * Registered again on every return to visibility, matching the removal in onSupportInvisible.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        val mainActivity = getMainActivity()
        mainActivity?.addReceiveListener(mReceiveDataListener)
    }
}
