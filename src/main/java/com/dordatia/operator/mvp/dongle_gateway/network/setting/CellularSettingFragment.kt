/*
 * Presents a gateway's cellular APN settings as an editable list and saves them through the view
 * model after confirmation. Rows are built from the shared BleAnalysis gatewayStatusInfo object,
 * and every edit writes straight back into that object as well as into the matching list row. The
 * AUTO_APN switch row toggles between automatic mode, which shows that row alone, and custom mode,
 * which appends four child rows for name, username, password and authentication type. Save hands
 * off to DongleCellularViewModel, whose LiveData results come back as dialogs, while BLE replies
 * reach the view model only while the fragment is visible.
 */
package com.dordatia.operator.mvp.dongle_gateway.network.setting

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.BleConnecter
import com.dordatia.operator.mvp.dongle_gateway.network.cellular.CellularItem
import com.dordatia.operator.mvp.dongle_gateway.network.cellular.DongleCellularViewModel
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.EditDialog
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.ui.widget.ListChooseDialog
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.bleanalysis.BleAnalysis
import com.dordatia.operator.util.bleutils.BleReceiveInterface
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * The view model is created in onActivityCreated, so handlers set up in onCreateView reach it
 * through a nullable field and do nothing with it until then.
 */
class CellularSettingFragment : BaseSupportFragment() {
    private var cellularRv: RecyclerView? = null
    /**
     * Created with the fragment, so listeners can be attached in onCreateView before any data is
     * loaded.
     */
    val cellularListAdapter: CellularListAdapter = CellularListAdapter()
    private var viewModel : DongleCellularViewModel? = null

    companion object {
        /**
         * The keys identify rows in the adapter. Every S_APN_* key begins with "sApn" and AUTO_APN
         * does not, which is the prefix autoApn() relies on to remove only the child rows.
         */
        const val AUTO_APN = "autoApn"
        const val S_APN_N = "sApnn"
        const val S_APN_U = "sApnu"
        const val S_APN_P = "sApnp"
        const val S_APN_A = "sApna"

        @JvmStatic
        fun newInstance(): CellularSettingFragment {
            return CellularSettingFragment()
        }
        /**
         * View types passed to addItemType in CellularListAdapter and stored in
         * CellularItem.itemType.
         */
        const val CONTENT_ITEM = 0
        const val CHILD_ITEM = 1
        const val SWITCH_ITEM = 2
        /**
         * Authentication labels whose positions 0 to 3 match the numeric sApna values used when
         * building rows and when storing a choice.
         */
        const val NONE = "NONE"
        const val PAP = "PAP"
        const val CHAP = "CHAP"
        const val PAP_CHAP = "PAP/CHAP"

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dongle_cellular_fragment, container, false)

        view.findViewById<MyToolBar>(R.id.toolbar).setTvCenter(getString(R.string.dginfo_cellular_info))
        view.findViewById<MyToolBar>(R.id.toolbar).setLeftText(getString(R.string.common_back))
        view.findViewById<MyToolBar>(R.id.toolbar).tvLeftIcon.setOnClickListener {
            pop()
        }
        view.findViewById<MyToolBar>(R.id.toolbar).setRightText(getString(R.string.common_save))
        // Save runs only when status info exists; in custom mode (autoApn == 0) the APN name must
        // be non-empty and username, password and auth type must be non-null before the
        // confirmation dialog appears.
        view.findViewById<MyToolBar>(R.id.toolbar).tvRightIcon.setOnClickListener {
            val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
            if (gatewayStatusInfo != null) {
                if (gatewayStatusInfo.autoApn != null && gatewayStatusInfo.autoApn == 0
                ) {
                    if (gatewayStatusInfo.sApnn.isNullOrEmpty() || gatewayStatusInfo.sApnu == null || gatewayStatusInfo.sApnp == null || gatewayStatusInfo.sApna == null){
                        context?.showTipsWillUserClose(getString(R.string.apn_cannot_be_empty))
                        return@setOnClickListener
                    }
                }
                // Nothing is sent until the user presses the dialog's save button; the outcome
                // arrives later through the LiveData observers in onActivityCreated.
                activity?.let { hostActivity ->
                    CupertinoDialog(hostActivity).apply {
                        setIconResource(R.drawable.ic_login_error_hint)
                        setMessage(getString(R.string.dginfo_cellular_save_edit_config))
                        setLeftButton(getString(R.string.common_cancel))
                        setRightButton(getString(R.string.common_save)) {
                            viewModel?.saveCellularTransportCmd()
                        }
                        show()
                    }
                }

            }
        }

        cellularRv = view.findViewById(R.id.cellularList)
        cellularRv?.adapter = cellularListAdapter
        // Tapping the AUTO_APN row toggles the mode like the switch does: value "1" (automatic)
        // switches to custom, value "0" switches to automatic, and "2" only shows a tip because
        // that mode cannot be edited.
        cellularListAdapter.setOnItemClickListener { _, _, position ->
            val item = cellularListAdapter.data[position]
            when (item.key) {
                AUTO_APN -> {
                    if (item.value == "2") {
                        context?.showTipsWillUserClose(getString(R.string.dginfo_cellular_autoApn_notAllow))

                    }else if (item.value == "1") {
                        customizeApn(position, item)
                    }else if (item.value == "0") {
                        autoApn(position, item)
                    }
                }
                S_APN_N -> {
                    // Each child row edit only updates gatewayStatusInfo and the visible row; no
                    // command is issued here.
                    val context = context?:return@setOnItemClickListener
                    val editDialog = EditDialog(context)
                    editDialog.setTitle(cellularListAdapter.data[position].name)
                    val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
                    // The hint shows the stored value, so the field starts empty and an OK with no
                    // typing submits an empty string.
                    editDialog.nameEdit.hint = gatewayStatusInfo?.sApnn?:""
                    editDialog.setOnOkClickListener(object : EditDialog.OkOnClickListener {
                        override fun onCancelClick() {

                        }
                        override fun onOkClick() {
                            val text = editDialog.nameEdit.text.toString()
                            // The limit counts bytes of the UTF-8 encoding, not characters, so a
                            // name of 30 three-byte characters (90 bytes) is rejected.
                            if (text.toByteArray().size > 64){
                                this@CellularSettingFragment.context?.showTipsWillUserClose(getString(R.string.apn_name_too_long))
                                return
                            }

                            // Only the name must be non-empty; username and password below accept
                            // an empty string and check only the 32-byte limit.
                            if (text.isEmpty()){
                                this@CellularSettingFragment.context?.showTipsWillUserClose(getString(R.string.apn_name_cannot_be_empty))
                                return
                            }
                            gatewayStatusInfo!!.sApnn = text
                            val data = cellularListAdapter.data[position]
                            data.value = text
                            // Replacing the row through setData redraws it with the new value
                            // shown.
                            cellularListAdapter.setData(position, data)
                        }
                    })
                    editDialog.showMyDialog()
                }
                S_APN_U -> {
                    val context = context?:return@setOnItemClickListener
                    val editDialog = EditDialog(context)
                    editDialog.setTitle(cellularListAdapter.data[position].name)
                    val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
                    editDialog.nameEdit.hint = gatewayStatusInfo?.sApnu?:""
                    editDialog.setOnOkClickListener(object : EditDialog.OkOnClickListener {
                        override fun onCancelClick() {

                        }
                        override fun onOkClick() {
                            val text = editDialog.nameEdit.text.toString()
                            if (text.toByteArray().size > 32){
                                this@CellularSettingFragment.context?.showTipsWillUserClose(getString(R.string.apn_username_too_long))
                                return
                            }
                            gatewayStatusInfo!!.sApnu = text
                            val data = cellularListAdapter.data[position]
                            data.value = text
                            cellularListAdapter.setData(position, data)
                        }
                    })
                    editDialog.showMyDialog()
                }
                S_APN_P -> {
                    val context = context?:return@setOnItemClickListener
                    val editDialog = EditDialog(context)
                    editDialog.setTitle(cellularListAdapter.data[position].name)
                    val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
                    editDialog.nameEdit.hint = gatewayStatusInfo?.sApnp?:""
                    // The visible-password variation keeps the typed characters readable while
                    // disabling text suggestions.
                    editDialog.nameEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    editDialog.setOnOkClickListener(object : EditDialog.OkOnClickListener {
                        override fun onCancelClick() {

                        }
                        override fun onOkClick() {
                            val text = editDialog.nameEdit.text.toString()
                            if (text.toByteArray().size > 32){
                                this@CellularSettingFragment.context?.showTipsWillUserClose(getString(R.string.apn_password_too_long))
                                return
                            }
                            gatewayStatusInfo!!.sApnp = text
                            val data = cellularListAdapter.data[position]
                            data.value = text
                            cellularListAdapter.setData(position, data)
                        }
                    })
                    editDialog.showMyDialog()
                }
                S_APN_A -> {
                    val context = context?:return@setOnItemClickListener
                    val listChooseDialog = ListChooseDialog(context)
                    listChooseDialog.setTitle(cellularListAdapter.data[position].name)

                    val list = ArrayList<String>().apply {
                        add(NONE)
                        add(PAP)
                        add(CHAP)
                        add(PAP_CHAP)
                    }
                    // indexOf gives -1 when the row value is not one of the four labels, such as
                    // the empty string shown for an unknown sApna, so no entry is preselected.
                    listChooseDialog.setItems(list, list.indexOf(cellularListAdapter.data[position].value))
                    listChooseDialog.setMyOnSelectedListener {
                        val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
                        var apna = 0
                        // The chosen index is stored directly as sApna, e.g. picking CHAP gives
                        // index 2, which the row builders map back to CHAP; an index outside the
                        // list stores 0 and leaves the row text unchanged.
                        if (it in 0..<list.size){
                            apna = it
                            val data = cellularListAdapter.data[position]
                            data.value = list[it]
                            cellularListAdapter.setData(position, data)
                        }else{
                            apna = 0
                        }
                        gatewayStatusInfo!!.sApna = apna
                    }
                    listChooseDialog.show()

                }
            }
        }

        // Same mode switch as the row click, driven by the switch: checked means custom APN (value
        // "0"), unchecked means automatic.
        cellularListAdapter.setOnCheckedChangeListener { _, isChecked, position ->
            val item = cellularListAdapter.data[position]
            when (item.key) {
                AUTO_APN -> {
                    if (item.value == "2") {
                        context?.showTipsWillUserClose(getString(R.string.dginfo_cellular_autoApn_notAllow))
                        return@setOnCheckedChangeListener
                    }
                    if (isChecked) {
                        customizeApn(position, item)
                    } else {
                        autoApn(position, item)
                    }
                }
                else -> {
                }
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The connecter is handed to the view model before any save can be issued, since the save
        // button only works after this runs.
        viewModel = ViewModelProviders.of(this).get(DongleCellularViewModel::class.java)
        viewModel?.connecter = getConnecter()
        // Each observer first dismisses the pending tip, then ignores a null emission; an error
        // carries a string resource id shown in a warning dialog.
        viewModel?.errorStringRes_2?.observe(viewLifecycleOwner) {
            cancelTips()
            it?:return@observe
            val context = context?:return@observe
            val linkitDialog = LinkitDialog(context)
            linkitDialog.setTitleIcon(getString(R.string.fa_warning))
            linkitDialog.setContent(getString(it))
            linkitDialog.showMyDialog()
        }
        viewModel?.saveSuccessLiveData?.observe(viewLifecycleOwner){
            cancelTips()
            it?:return@observe
            val context = context?:return@observe
            val linkitDialog = LinkitDialog(context)
            linkitDialog.setTitleIcon(getString(R.string.fa_save))
            linkitDialog.setContent(getString(R.string.config_route_hint_save))
            linkitDialog.showMyDialog()


        }
        // With no status info the list stays empty. Child rows are added only in custom mode, with
        // null strings shown as empty and sApna mapped to its label.
        val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
        if (gatewayStatusInfo != null) {
            val list = ArrayList<CellularItem>()

            list.add(CellularItem(AUTO_APN,getString(R.string.dginfo_cellular_apn_mode) , gatewayStatusInfo.autoApn.toString(), SWITCH_ITEM))

            if (gatewayStatusInfo.autoApn == 0){
                list.add(CellularItem(S_APN_N, getString(R.string.dginfo_cellular_autoApn_name), gatewayStatusInfo.sApnn?:"", CHILD_ITEM, true))
                list.add(CellularItem(S_APN_U, getString(R.string.common_username), gatewayStatusInfo.sApnu?:"", CHILD_ITEM, true))
                list.add(CellularItem(S_APN_P, getString(R.string.common_password), gatewayStatusInfo.sApnp?:"", CHILD_ITEM, true))
                list.add(CellularItem(S_APN_A, getString(R.string.dginfo_cellular_autoApn_sApna), when(gatewayStatusInfo.sApna){
                    0-> NONE
                    1-> PAP
                    2-> CHAP
                    3-> PAP_CHAP
                    else -> ""
                }, CHILD_ITEM, true))
            }
            cellularListAdapter.setList(list)
        }

    }
    /**
     * Switches to automatic APN: sets autoApn to 1, redraws the switch row with value "1", then
     * removes the child rows.
     */
    private fun autoApn(position: Int, item: CellularItem) {
        BleAnalysis.getInstance().gatewayStatusInfo!!.autoApn = 1
        cellularListAdapter.setData(
            position, CellularItem(item.key, item.name, "1", item.itemType, item.operable)
        )
        // Removal walks from the last index down, so removing one row never shifts the indices
        // still to be visited.
        for (i in cellularListAdapter.data.size-1 downTo 0){
            if (cellularListAdapter.data[i].key.startsWith("sApn")) {
                cellularListAdapter.removeAt(i)
            }
        }
    }

    /**
     * Switches to custom APN: sets autoApn to 0, redraws the switch row with value "0", then
     * appends the four child rows from the current status values. If they are already in the list,
     * they are appended again.
     */
    private fun customizeApn(position: Int, item: CellularItem) {
        BleAnalysis.getInstance().gatewayStatusInfo!!.autoApn = 0
        cellularListAdapter.setData(
            position, CellularItem(item.key, item.name, "0", item.itemType, item.operable)
        )
        val list = ArrayList<CellularItem>()
        val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
        list.add(CellularItem(S_APN_N, getString(R.string.dginfo_cellular_autoApn_name), gatewayStatusInfo?.sApnn?:"", CHILD_ITEM, true))
        list.add(CellularItem(S_APN_U, getString(R.string.common_username), gatewayStatusInfo?.sApnu?:"", CHILD_ITEM, true))
        list.add(CellularItem(S_APN_P, getString(R.string.common_password), gatewayStatusInfo?.sApnp?:"", CHILD_ITEM, true))
        list.add(CellularItem(S_APN_A, getString(R.string.dginfo_cellular_autoApn_sApna), when(gatewayStatusInfo?.sApna){
            0-> NONE
            1-> PAP
            2-> CHAP
            3-> PAP_CHAP
            else -> ""
        }, CHILD_ITEM, true))


        cellularListAdapter.addData(list)
        // Scrolls so the newly appended rows at the end of the list are in view.
        cellularRv?.scrollToPosition(cellularListAdapter.itemCount - 1)
    }

    /**
     * Returns the host activity when it implements BleConnecter; otherwise every use below becomes
     * a no-op.
     */
    fun getConnecter(): BleConnecter? {
        return if (activity is BleConnecter) {
            activity as BleConnecter
        } else null
    }

    /**
     * The BLE listener is added on becoming visible and removed on becoming hidden, so replies
     * only reach this view model while the screen is shown.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        getConnecter()?.removeReceiveListener(bleReceiveInterface)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        getConnecter()?.addReceiveListener(bleReceiveInterface)
    }
    /**
     * Forwards BLE replies and timeouts to the view model; both calls are dropped while the view
     * model is still null.
     */
    private val bleReceiveInterface: BleReceiveInterface = object : BleReceiveInterface {
        override fun receiveFromBle(lastSendCommand: ByteArray, retData: ByteArray) {
            viewModel?.receiveFromBle(lastSendCommand, retData)
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            viewModel?.commandTimeOut(lastSendCommand, errStr)

        }
    }
    /**
     * Binds the three row types: plain and child rows show name, value and an arrow when operable,
     * and the switch row reflects the APN mode.
     */
    class CellularListAdapter :
        BaseMultiItemQuickAdapter<CellularItem, BaseViewHolder>() {

        /**
         * Receives the switch view, its new checked state and the row's adapter position.
         */
        private var onCheckedChangeListener: ((View, Boolean, Int) -> Unit)? = null

        init {
            addItemType(CONTENT_ITEM, R.layout.item_option)
            addItemType(CHILD_ITEM, R.layout.item_option_child)
            addItemType(SWITCH_ITEM, R.layout.item_option_switch)
        }

        fun setOnCheckedChangeListener(onCheckedChangeListener: ((View, Boolean, Int) -> Unit)?) {
            this.onCheckedChangeListener = onCheckedChangeListener
        }

        override fun convert(holder: BaseViewHolder, item: CellularItem) {
            when (item.itemType) {
                CONTENT_ITEM, CHILD_ITEM -> {
                    // The arrow is hidden for rows that are not operable; every child row built
                    // here is operable.
                    if (item.operable) {
                        holder.setGone(R.id.tv_right_arrow, false)
                    } else {
                        holder.setGone(R.id.tv_right_arrow, true)
                    }
                    holder.setText(R.id.tv_key, item.name)
                    holder.setText(R.id.tv_value, item.value)
                }
                SWITCH_ITEM -> {
                    if (item.key == AUTO_APN) {
                        holder.setText(R.id.tv_key, item.name)
                        val switchMaterial: SwitchMaterial = holder.getView(R.id.switchView)
                        // The old listener is cleared before isChecked is set, so restoring state
                        // during binding does not fire the callback and switch modes again.
                        switchMaterial.setOnCheckedChangeListener(null)
                        //value是0，自定义apn格式，
//                        value是1， 自动apn
//                        value是2，自动apn模型 不可编辑
                        when (item.value) {
                            "0" -> {
                                switchMaterial.isChecked = true
                                holder.setText(R.id.tv_value, R.string.dginfo_cellular_custom_apn)
                            }
                            "1" -> {
                                switchMaterial.isChecked = false
                                holder.setText(R.id.tv_value, R.string.dginfo_cellular_auto_apn)
                            }
                            "2" -> {
                                // Value "2" disables the switch and leaves its checked state as it
                                // was, showing the automatic label.
                                holder.setText(R.id.tv_value, R.string.dginfo_cellular_auto_apn)
                                holder.setEnabled(R.id.switchView, false)
                            }
                        }
                        // The position is read from the holder when the switch changes, not
                        // captured at bind time, so it stays correct after rows are added or
                        // removed.
                        switchMaterial.setOnCheckedChangeListener { buttonView, isChecked ->
                            onCheckedChangeListener?.invoke(
                                buttonView, isChecked, holder.adapterPosition
                            )
                        }
                    }

                }
                else -> {
                }
            }
        }
    }
}
