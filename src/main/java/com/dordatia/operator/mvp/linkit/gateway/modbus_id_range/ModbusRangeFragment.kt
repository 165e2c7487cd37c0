/*
 * Lists Modbus ID ranges grouped by protocol and lets the user add, edit, delete and save them.
 * The FROM argument picks the view model: launched from ModbusIdRangeActivity it uses
 * PowerStationModbusIdRangeViewMode, fed from the arguments bundle; otherwise it uses
 * ModbusIdRangeViewModel, which gets TCP replies forwarded through mReceiver. Adding and editing
 * run through a chain of three bottom dialogs (ID range, then product type, then protocol) that
 * initDialog builds only after onViewCreated has set the view model. The isExit flag is shared by
 * the exit prompt and the save result observers, so leaving the page happens only after a
 * successful save.
 */
package com.dordatia.operator.mvp.linkit.gateway.modbus_id_range

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.ui.widget.LinkitDialog
import com.dordatia.operator.R
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.common.Constant
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.power_station.gateway.ModbusIdRangeActivity
import com.dordatia.operator.mvp.power_station.gateway.PowerStationModbusIdRangeViewMode
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

import java.util.ArrayList

class ModbusRangeFragment : BaseSupportFragment(), Tips by TipsDelegate() {
    /**
     * Null until onViewCreated assigns one of the two concrete view models; the TCP and setup code
     * checks the concrete type with is before calling subtype members.
     */
    var viewModel: AbstractModbusIdRangeViewModel? = null
    private var selectModbusProductTypeBottomDialog: WheelBottomDialog? = null
    private var selectModbusIdRangeBottomDialog: SelectModbusIdRangeBottomDialog? = null
    var adapter = ModbusRangeAdapter()

    /**
     * Picked IDs are kept as strings between the range dialog and the protocol step; equal values
     * mean a single ID, while different values are only accepted for energy storage protocols.
     */
    var selectedFirstId = "1"
    var selectedLastId = "1"

    var selectedProtocolNumber = ""
    /**
     * Empty when adding; on edit it holds the tapped row's protocol number, which setModbusRange
     * receives in place of the product type.
     */
    var oldProtocolNumber = ""

    /**
     * True only after the footer is tapped; an item tap and every accepted protocol choice set it
     * false, so another pass through the dialogs without the footer is treated as an edit.
     */
    var isAdd = true

    //退出时选择了保存，保存成功后关闭页面
    private var isExit = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View =
            inflater.inflate(R.layout.fragment_new_moudbus_reange, container, false)
        val toolbar = view.findViewById<MyToolBar>(R.id.toolbar)
        // The TITLE argument is used only when launched from ModbusIdRangeActivity, falling back
        // to the generic Modbus range string when TITLE is absent.
        toolbar.setCenterIcon(
            if (arguments?.getString(
                    "FROM"
                ) == ModbusIdRangeActivity::class.java.simpleName
            ) arguments?.getString("TITLE")
                ?: context?.getString(R.string.common_modbus_range)
            else context?.getString(R.string.common_modbus_range)
        )
        toolbar.setRightText(onContext().getString(R.string.common_save))
        toolbar.tvRightIcon.setOnClickListener {
            // Taps with no pending change are ignored and show no loading; the save outcome comes
            // back through successLiveData, errorStringRes_2 or error_2.
            if (viewModel?.isChange == true) {
                context?.showLoading(getString(R.string.saving))
                viewModel?.saveConfig()
            }
        }

        toolbar.setLeftText(onContext().getString(R.string.common_back))
        toolbar.tvLeftIcon.setOnClickListener {
            exit()
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerLine())

        // The footer that starts an add is created only when a context exists.
        context?.let {
            val textView = TextView(it)
            textView.setText(R.string.fgmodbus_nes_device_id)
            textView.setTextColor(ContextCompat.getColor(it, R.color.green))
            textView.textSize = 16f
            // Padding is 12dp on every side, for example 24 px at density 2.
            dip2px(12f).run {
                textView.setPadding(this, this, this, this)
            }
            textView.setOnClickListener {
                isAdd = true
                oldProtocolNumber = ""
                // Each add starts the range wheel at 1 to 1; this dialog is null until initDialog
                // has run, and then the tap does nothing.
                selectModbusIdRangeBottomDialog?.run {
                    selectedStartId = "1"
                    selectedEndId = "1"
                    show()
                }
            }
            adapter.addFooterView(textView)
        }
        // Editing records the old protocol and the row's range in editedIdRange, then reopens the
        // range dialog at 1 to 1 rather than at the row's own IDs.
        adapter.setOnItemClickListener { adapter, view, position ->
            isAdd = false
            oldProtocolNumber = this.adapter.getItem(position).protocolNumber
            viewModel?.editedIdRange = this.adapter.getItem(position).idRange
            selectModbusIdRangeBottomDialog?.run {
                selectedStartId = "1"
                selectedEndId = "1"
                show()
            }
        }
        // Registering deleteIv is what makes the child click listener below fire for that icon.
        adapter.addChildClickViewIds(R.id.deleteIv)
        adapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.deleteIv) {
                context?.let {
                    CupertinoDialog(it).apply {
                        setIconResource(R.drawable.ic_login_error_hint)
                        setMessage(it.getString(R.string.fg_delete_configtable))
                        setLeftButton(it.getString(R.string.common_cancel))
                        setRightButton(it.getString(R.string.common_delete)) {
                            viewModel?.run {
                                val item = this@ModbusRangeFragment.adapter.getItem(position)
                                // Drops every config in that protocol's group whose modbusid
                                // equals the row's range; removed is null when idRangesByProtocol
                                // has no entry for the protocol.
                                val removed = idRangesByProtocol[item.protocolNumber]?.configs?.removeIf {
                                    it.modbusid == item.idRange
                                }
                                // Only a real removal marks the data changed and removes the row,
                                // using the position captured when the icon was tapped.
                                if (removed != null && removed) {
                                    isChange = true
                                    this@ModbusRangeFragment.adapter.run {
                                        remove(getItem(position))
                                    }
                                }
                            }
                        }
                    }.show()
                }
            }
        }

        return view
    }


    /**
     * Back presses go through the same unsaved-change check, and returning true consumes the
     * default back handling.
     */
    override fun onBackPressedSupport(): Boolean {
        exit()
        return true
    }

    /**
     * With unsaved changes the user is asked first: cancel discards them and leaves, OK sets
     * isExit and saves, and leaving then waits for successLiveData; the error observers clear
     * isExit so a failed save keeps the page open.
     */
    fun exit() {

        if (viewModel?.isChange == true) {
            context?.let {
                val cupertinoDialog = CupertinoDialog(it).apply {
                    setIconResource(R.drawable.ic_login_error_hint)
                    setMessage(it.getString(R.string.my_hint_handle_msg))
                    setLeftButton(it.getString(R.string.common_cancel)) {
                        if (arguments?.getString(
                                "FROM"
                            ) == ModbusIdRangeActivity::class.java.simpleName
                        )
                            // Finishes the host activity when launched from ModbusIdRangeActivity,
                            // otherwise pops only this fragment.
                            activity?.finish() else pop()
                    }
                    setRightButton(it.getString(R.string.common_ok)) { _ ->
                        isExit = true
                        this@ModbusRangeFragment.context?.showLoading(it.getString(R.string.saving))
                        viewModel?.saveConfig()
                    }
                }
                cupertinoDialog.show()
            }
        } else {
            if (arguments?.getString(
                    "FROM"
                ) == ModbusIdRangeActivity::class.java.simpleName
            ) activity?.finish() else pop()
        }
    }

    /**
     * Returns null when the host activity does not implement Connecter; then no TCP listener is
     * registered and ModbusIdRangeViewModel gets a null mainActivity.
     */
    private fun getMainActivity(): Connecter? {
        return activity as? Connecter
    }


    /**
     * Forwards agent replies and timeouts only to ModbusIdRangeViewModel; Modbus replies are
     * ignored here.
     */
    private val mReceiver = object : TcpReceiveInterface {
        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {
        }

        override fun receiveAgent(lastSendCommand: ByteArray?, retData: ByteArray) {
            viewModel?.run {
                if (this is ModbusIdRangeViewModel)
                    this.receiveAgent(lastSendCommand, retData)
            }
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String?) {
            // The host's popCommand is called on every timeout, before the view model type is
            // checked, so it also runs for the power station variant.
            getMainActivity()?.popCommand()
            viewModel?.run {
                if (this is ModbusIdRangeViewModel)
                    this.commandTimeOut(lastSendCommand, errStr)
            }
        }

    }

    /**
     * The listener is registered while the fragment is visible and removed in onSupportInvisible,
     * so replies reach it only while it is shown.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        val mainActivity = getMainActivity()
        mainActivity?.addReceiveListener(mReceiver)
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        val mainActivity = getMainActivity()
        mainActivity?.removeReceiveListener(mReceiver)
    }


    /**
     * Each row shows the range followed by a colon and then the name, for example a range of 5 is
     * shown as 5: followed by the name.
     */
    class ModbusRangeAdapter :
        BaseQuickAdapter<ModbusRange, BaseViewHolder>(R.layout.item_modbus_range_layout) {
        override fun convert(holder: BaseViewHolder, item: ModbusRange) {
            holder.apply {
                setText(R.id.idRangeTv, item.idRange + ":")
                setText(R.id.nameTv, item.name)
            }
        }

    }


    /**
     * Rounds by adding 0.5 before truncating, and uses density 1 without a context; 12dp at
     * density 2.75 gives 33 + 0.5 = 33.5, which becomes 33.
     */
    private fun dip2px(dpValue: Float): Int {
        val scale = context?.resources?.displayMetrics?.density ?: 1f;
        return (dpValue * scale + 0.5f).toInt();
    }

    /**
     * All arguments are optional; the config table list is stored under Constants.APP_PROJECT and,
     * like GATEWAY_LOCATION_ID and MODEL, is read only by the power station view model.
     */
    companion object {
        @JvmStatic
        fun newInstance(
            from: String? = null,
            list: ArrayList<ConfigTableBean>? = null,
            gatewayLocationId: String? = null,
            title: String? = null,
            model: String? = null
        ) = ModbusRangeFragment().apply {
            arguments = Bundle().apply {
                putString("FROM", from)
                putSerializable(Constants.APP_PROJECT, list)
                putString("GATEWAY_LOCATION_ID", gatewayLocationId)
                putString("TITLE", title)
                putString("MODEL", model)
            }
        }
    }

    /**
     * Builds the dialog chain once per view: range dialog OK leads to the product type dialog, its
     * OK builds a fresh protocol dialog, and each cancel goes back one step with the earlier
     * choice restored.
     */
    private fun initDialog(viewModel: AbstractModbusIdRangeViewModel) {
        context?.let {
            // IDs can be picked from 1 to 246; OK stores both ends and moves on to the product
            // type step.
            SelectModbusIdRangeBottomDialog(
                it,
                1..246
            ).apply {
                selectedStartId = selectedFirstId
                selectedEndId = selectedLastId
                setOkText(it.getString(R.string.common_next))
                setOnOkListener { startId, lastId ->
                    selectedFirstId = startId
                    selectedLastId = lastId
                    selectModbusProductTypeBottomDialog?.show()
                }
                selectModbusIdRangeBottomDialog = this
            }

            // The product type wheel reads productTypeStringList once, when the dialog is built
            // here.
            WheelBottomDialog(
                it,
                viewModel.productTypeStringList
            ).apply {
                setCancelText(it.getString(R.string.common_back))
                setOkText(it.getString(R.string.common_next))
                setMessage(it.getString(R.string.fg_invsetting_select_product_type))
                setCanceledOnTouchOutside(false)
                setOnOkListener { _, selected ->
                    if (selected != null) {
                        // Each protocol label is its name, a line break, then the description
                        // label with the Chinese or English description chosen by the app
                        // language; null entries are dropped.
                        val protocolStringList =
                            viewModel.getSameProductProtocol(selected)?.mapNotNull { model ->
                                model?.run {
                                    "$protocolName\n${it.getString(R.string.fg_modbusidrange_description)}${if (CommonUtil.languageIsChinese()) protocolDesc else protocolDescEn}"
                                }
                            }
                        // Stops quietly if the fragment has lost its context while the dialog was
                        // open.
                        val fragmentContext =
                            this@ModbusRangeFragment.context ?: return@setOnOkListener
                        val productTypeDialog = this

                        WheelBottomDialog(
                            fragmentContext,
                            protocolStringList,
                            0,
                            false
                        ).apply {
                            setCancelText(it.getString(R.string.common_back))
                            setCanceledOnTouchOutside(false)
                            setMessage(it.getString(R.string.fg_invsetting_select_protocol_type))
                            setOnOkListener { i, _ ->
                                val list = viewModel.getSameProductProtocol(selected)
                                list?.let {
                                    val chosenProtocol = list[i]
                                    viewModel.run {


                                        // A span of IDs, for example 1 to 4, is rejected with an
                                        // error unless the chosen protocol number counts as an
                                        // energy storage device; a single ID skips this check.
                                        if (this@ModbusRangeFragment.selectedFirstId != this@ModbusRangeFragment.selectedLastId) {


                                            if (!isAssociationEnergyStorageDevice(chosenProtocol.protocolNumber.toInt())) {
                                                viewModel.showError(
                                                    this@ModbusRangeFragment.context?.getString(
                                                        R.string.fg_modbous_range_not_support
                                                    ), "isAssociationEnergyStorageDevice"
                                                )
                                                return@setOnOkListener
                                            }
                                        }

                                        // An add is keyed by the chosen product type string, an
                                        // edit by the protocol number of the row being edited.
                                        if (this@ModbusRangeFragment.isAdd)
                                            viewModel.setModbusRange(
                                                selected,
                                                this@ModbusRangeFragment.selectedFirstId,
                                                this@ModbusRangeFragment.selectedLastId,
                                                chosenProtocol
                                            )
                                        else
                                            viewModel.setModbusRange(
                                                this@ModbusRangeFragment.oldProtocolNumber,
                                                this@ModbusRangeFragment.selectedFirstId,
                                                this@ModbusRangeFragment.selectedLastId,
                                                chosenProtocol
                                            )
                                        this@ModbusRangeFragment.isAdd = false
                                        // The list is rebuilt from modbusRangeListLiveData: always
                                        // for the power station variant, otherwise only for energy
                                        // storage protocols; in other cases the adapter is not
                                        // touched here.
                                        viewModel.modbusRangeListLiveData.value?.run {

                                            var modbusRangeList: List<ModbusRange>? = null
                                            if (this@ModbusRangeFragment.arguments?.getString(
                                                    "FROM"
                                                ) == ModbusIdRangeActivity::class.java.simpleName
                                            ) {
                                                modbusRangeList = getPowerStationModbusRangeList(this)
                                            } else {
                                                if (isAssociationEnergyStorageDevice(chosenProtocol.protocolNumber.toInt()))
                                                    modbusRangeList = getEnergyStorageModelModbusRangeList(this)
                                            }
                                            modbusRangeList?.let { list ->

                                                this@ModbusRangeFragment.adapter.run {
                                                    setList(list)
                                                    notifyDataSetChanged()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Cancelling goes back to the product type selection
                            setOnCancelListener {
                                // Going back reopens the product type wheel at the type chosen
                                // before, or at index 0 when there is no type list.
                                productTypeDialog.selectedIndex = (viewModel.productTypeStringList?.indexOf(selected)
                                    ?: 0)
                                productTypeDialog.show()
                            }

                            show()
                        }
                    }
                }
                // Backing out of product type reopens the range wheel with the IDs already picked,
                // not 1 to 1.
                setOnCancelListener {
                    selectModbusIdRangeBottomDialog?.run {
                        selectedStartId = selectedFirstId
                        selectedEndId = selectedLastId
                        show()
                    }
                }
                selectModbusProductTypeBottomDialog = this
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Launched from ModbusIdRangeActivity it uses the power station view model; any other FROM
        // value, or none, gives ModbusIdRangeViewModel.
        viewModel = if (arguments?.getString(
                "FROM"
            ) == ModbusIdRangeActivity::class.java.simpleName
        ) {
            ViewModelProviders.of(this).get(PowerStationModbusIdRangeViewMode::class.java)
        } else {
            ViewModelProviders.of(this).get(ModbusIdRangeViewModel::class.java)
        }

        viewModel?.run {

            if (this is ModbusIdRangeViewModel)
                // Only the TCP-based view model needs the host, to send commands through it.
                mainActivity = getMainActivity()
            else if (this is PowerStationModbusIdRangeViewMode) {
                // Only the power station variant is seeded from the arguments bundle; a bundle
                // value of another type becomes null through the safe cast.
                @Suppress("UNCHECKED_CAST")
                setConfigTable(arguments?.getSerializable(Constants.APP_PROJECT) as? ArrayList<ConfigTableBean>)
                setGatewayLocationId(arguments?.getString("GATEWAY_LOCATION_ID"))
                setModel(arguments?.getString("MODEL"))
            }

            // The config is loaded before the dialogs are built, because the product type dialog
            // copies the view model's type list when it is created.
            loadConfig()
            initDialog(this)
            modbusRangeLiveData.observe(viewLifecycleOwner, {
                adapter.setList(it)
            })

            // A success clears the loading tip and shows a success message; the page closes only
            // if the save came from the exit prompt.
            successLiveData.observe(viewLifecycleOwner,{
                context?.cancelTips()
                context?.showTipsWillUserClose(
                    getString(R.string.save_config_success),
                    iconRes = R.drawable.ic_success
                )
                if (isExit) {
                    if (arguments?.getString(
                            "FROM"
                        ) == ModbusIdRangeActivity::class.java.simpleName
                    )
                        activity?.finish() else pop()
                }
            })

            // A failure resets isExit so a later plain save from the toolbar does not close the
            // page.
            errorStringRes_2.observe(viewLifecycleOwner, {
                isExit = false
                it?.let { resID ->
                    context?.showTipsWillUserClose(
                        getString(resID),
                        iconRes = R.drawable.ic_fail
                    )
                }
            })

            error_2.observe(viewLifecycleOwner,{
                isExit = false
                it?.let {
                    context?.showTipsWillUserClose(
                        it,
                        iconRes = R.drawable.ic_fail
                    )
                }
            })

            // On a not-logged-in signal a non-cancelable dialog is shown; confirming writes empty
            // strings over the stored token and password, then restarts MainActivity with the
            // logout extra.
            notLoggedIn.observe(viewLifecycleOwner, {
                val fragmentActivity = activity
                if (fragmentActivity != null) {
                    val dialog = LinkitDialog(fragmentActivity)
                    dialog.setContent(getString(R.string.common_re_register))
                    dialog.setCancelAble(false)
                    dialog.setTitleIcon(getString(R.string.fa_dislink))
                    dialog.setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
                        override fun onClick() {
                            com.dordatia.operator.common.SPUtils.put(
                                fragmentActivity,
                                Constant.USER_TOKEN,
                                ""
                            )
                            com.dordatia.g3.common.SPUtils.put(
                                fragmentActivity,
                                com.dordatia.g3.common.Constant.PASSWORD,
                                ""
                            )
                            val intent = Intent(fragmentActivity, MainActivity::class.java)
                            intent.putExtra("logout", true)
                            // A new task with the old one cleared leaves no screen to go back to
                            // after logout.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
                            fragmentActivity.startActivity(intent)
                            fragmentActivity.finish()
                        }

                        override fun onCancel() {}
                    })
                    dialog.showMyDialog()
                }
            })
        }


    }

    /**
     * Cancels any tip still showing, such as the saving indicator, so it does not outlive the
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        context?.cancelTips()
    }
}
