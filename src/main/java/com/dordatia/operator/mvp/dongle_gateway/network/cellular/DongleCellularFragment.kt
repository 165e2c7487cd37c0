/*
 * Shows the gateway's cellular modem, SIM and registration details as a list, and lets the user
 * edit the APN settings and send them to the gateway over BLE. onActivityCreated reads the shared
 * BleAnalysis gatewayStatusInfo once and turns it into CellularItem rows. APN edits write straight
 * back into that same object and then refresh the matching row through CellularListAdapter. The
 * AUTO_APN switch row decides whether the four sApn child rows exist: customizeApn appends them
 * and autoApn removes them. Save sends a BleCommand through the hosting BleConnecter, and replies
 * reach DongleCellularViewModel only while the fragment is visible; its LiveData drives the result
 * dialogs.
 */
package com.dordatia.operator.mvp.dongle_gateway.network.cellular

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
import com.dordatia.operator.bean.ble.BleCommand
import com.dordatia.operator.mvp.data.BleConnecter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.EditDialog
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.ui.widget.ListChooseDialog
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.bleanalysis.BleAnalysis
import com.dordatia.operator.util.bleanalysis.BleProtocol
import com.dordatia.operator.util.bleutils.BleReceiveInterface
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Screen fragment whose state lives in the BleAnalysis singleton rather than in the fragment, so
 * every edit here changes what later code reads from gatewayStatusInfo.
 */
@Deprecated("于2021年3月26日18:32:04废弃", ReplaceWith("com.dordatia.operator.mvp.dongle_gateway.network.cellular.CellularInfoFragment"))
class DongleCellularFragment : BaseSupportFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = DongleCellularFragment()
        /**
         * Item view types registered in CellularListAdapter's init. customizeApn adds rows with
         * the literal type 1, which equals CHILD_ITEM.
         */
        const val CONTENT_ITEM = 0
        const val CHILD_ITEM = 1
        const val SWITCH_ITEM = 2
        
        /**
         * Row keys that the click handler switches on; most mirror the gatewayStatusInfo field
         * they are read from.
         */
        const val CUS = "cus";
        const val CGMR = "cgmr";
        const val IMEI = "imei";
        const val ICCID = "iccid";
        const val IMSI = "imsi";
        const val SIMT = "simt";
        const val ACT = "act";
        const val BAND = "band";
        const val OPER = "oper";
        const val IP = "ip";
        const val RSSI = "rssi";
        const val BER = "ber";
        const val CSS = "css";
        const val PSGS = "psgs";
        const val PSES = "pses";
        const val AUTO_APN = "autoApn"
        /**
         * The four child keys share the prefix "sApn", and autoApn relies on that prefix to find
         * and remove every APN child row; a new child key without it would survive the removal.
         */
        const val S_APN_N = "sApnn"
        const val S_APN_U = "sApnu"
        const val S_APN_P = "sApnp"
        const val S_APN_A = "sApna"
        /**
         * Authentication labels. Their order in the choose dialog (NONE, PAP, CHAP, PAP/CHAP) is
         * also the sApna number stored for them, 0 to 3, matching the when mappings used to
         * display sApna.
         */
        const val CHAP = "CHAP"
        const val NONE = "NONE"
        const val PAP = "PAP"
        const val PAP_CHAP = "PAP/CHAP"
    }

    /**
     * Public so the adapter's data list is the single source the click handlers index into by
     * position.
     */
    val cellularListAdapter = CellularListAdapter()
    /**
     * Created in onActivityCreated, so it is null while onCreateView's listeners are being
     * attached; the BLE callbacks use ?. for that reason.
     */
    private var viewModel: DongleCellularViewModel? = null
    /**
     * Kept so customizeApn can scroll to the newly appended child rows.
     */
    private var cellularRv: RecyclerView? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Builds the toolbar: the left icon pops the fragment, and the right icon opens the save
        // confirmation.
        val view = inflater.inflate(R.layout.dongle_cellular_fragment, container, false)
        view.findViewById<MyToolBar>(R.id.toolbar).setTvCenter(getString(R.string.dginfo_cellular_info))
        view.findViewById<MyToolBar>(R.id.toolbar).setLeftText(getString(R.string.common_back))
        view.findViewById<MyToolBar>(R.id.toolbar).getTvLeftIcon().setOnClickListener { pop() }
        view.findViewById<MyToolBar>(R.id.toolbar).setRightText(getString(R.string.common_save))
        // Save flow: confirm, validate APN fields when in custom mode, show loading, then send.
        // The loading tip is cleared by whichever view model LiveData fires next.
        view.findViewById<MyToolBar>(R.id.toolbar).getTvRightIcon().setOnClickListener {
            context?.let {
                LinkitDialog(it).apply {
                    setTitleIcon(getString(R.string.fa_warning))
                    setOnCancelListener()
                    setCancelAble(true)
                    setContent(getString(R.string.dginfo_cellular_save_edit_config))
                    setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
                        override fun onClick() {
                            // If gatewayStatusInfo is null, nothing is sent and no loading is
                            // shown.
                            BleAnalysis.getInstance().gatewayStatusInfo?.let {gatewayStatusInfo ->
                                if(gatewayStatusInfo.autoApn == 0){
                                    // In custom mode (autoApn 0) the APN name must be non-empty,
                                    // and user, password and auth must be non-null; empty user or
                                    // password strings are allowed. The return leaves only
                                    // onClick, so no command is sent.
                                    if(gatewayStatusInfo.sApnn.isNullOrEmpty() || gatewayStatusInfo.sApnu == null || gatewayStatusInfo.sApnp == null || gatewayStatusInfo.sApna == null){
                                        this@DongleCellularFragment.context?.let {
                                            showTipsWillUserClose(it,getString(R.string.apn_cannot_be_empty))
                                        }
                                        return
                                    }
                                }

                                // The command body comes from BleProtocol.getApnInfo(); this
                                // fragment only puts the edited values into gatewayStatusInfo
                                // beforehand. If the activity is not a BleConnecter, the send is
                                // skipped and the loading tip stays up.
                                showLoading(getString(R.string.common_save))
                                val bleCommand = BleCommand()
                                bleCommand.body = BleProtocol.getApnInfo()
                                mainActivity?.sendCommand(bleCommand)
                            }
                        }

                        override fun onCancel() {

                        }

                    })
                }.showMyDialog()
            }
        }
        cellularRv = view.findViewById(R.id.cellularList)
        cellularRv?.adapter = cellularListAdapter
        // Row taps are dispatched by key; rows of other keys, such as the read-only modem info, do
        // nothing.
        cellularListAdapter.setOnItemClickListener { _, _, position ->
            val item = cellularListAdapter.data.get(position)
            when(item.key){
                // Tapping the switch row toggles the mode: value "1" (auto) goes to custom, "0"
                // goes to auto, and "2" means the mode cannot be changed, so only a tip is shown.
                AUTO_APN ->{
                    if(item.value == "2"){
                        context?.let {
                            showTipsWillUserClose(it,getString(R.string.dginfo_cellular_autoApn_notAllow))
                        }
                    }else if(item.value == "1"){
                        customizeApn(position, item)
                    }else if(item.value == "0"){
                        autoApn(position,item)
                    }else{
                        Unit
                    }

                }
                // Auth type picker. The current row text is matched against the list to preselect;
                // indexOf gives -1 when the value is empty or unknown.
                S_APN_A ->{
                    context?.let {
                        ListChooseDialog(it).apply {
                            setTitle(cellularListAdapter.data[position].name)
                            val listAPN = arrayListOf<String>()
                            listAPN.add(NONE)
                            listAPN.add(PAP)
                            listAPN.add(CHAP)
                            listAPN.add(PAP_CHAP)
                            setItems(listAPN, listAPN.indexOf(cellularListAdapter.data[position].value))
                            setMyOnSelectedListener {
                                val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
                                // Only an index inside 0..3 updates the row. For example, picking
                                // 2 shows "CHAP" and stores sApna = 2, while an out-of-range index
                                // stores 0 (NONE) without changing the row text.
                                val index = if(it in 0..listAPN.size-1){
                                    val cellularItem = cellularListAdapter.data[position]
                                    cellularItem.value = listAPN[it]
                                    cellularListAdapter.setData(position,cellularItem)
                                    it
                                }else{
                                    0
                                }

                                gatewayStatusInfo.sApna = index
                            }
                            show()
                        }
                    }

                }
                // APN name editor. The stored value is shown as a hint, so the field starts empty
                // and OK with no input is rejected as empty.
                S_APN_N ->{
                    context?.let {
                        EditDialog(it).apply {
                            setTitle(cellularListAdapter.data[position].name)
                            val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
                            val defaultHint = gatewayStatusInfo?.sApnn ?: ""
                            nameEdit.hint = defaultHint
                            setOnOkClickListener(object : EditDialog.OkOnClickListener {
                                override fun onOkClick() {
                                    val trim = nameEdit.text.toString()
                                    // The limit counts UTF-8 bytes, not characters: ten 3-byte
                                    // characters make 30 bytes and pass, but 22 of them make 66
                                    // bytes and are rejected. The 64-byte check runs before the
                                    // empty check.
                                    if (trim.toByteArray().size > 64) {
                                        context?.let {
                                            showTipsWillUserClose(it, getString(R.string.dginfo_cellular_max_64length))
                                        }
                                        return
                                    }
                                    if(trim.isEmpty()){
                                        context?.let {
                                            showTipsWillUserClose(it,getString(R.string.apn_name_cannot_be_empty))
                                        }
                                        return
                                    }
                                    // Writes to the shared object first, then replaces the adapter
                                    // item so the list redraws that row.
                                    gatewayStatusInfo.sApnn = trim

                                    cellularListAdapter.data[position].let {  cellularItem->
                                            cellularItem.value = trim
                                            cellularListAdapter.setData(position,cellularItem)

                                    }

                                }

                                override fun onCancelClick() {

                                }

                            })
                        }.showMyDialog()

                    } ?: Unit
                }
                // Password editor: only the 32-byte limit is checked, so an empty password is
                // accepted and stored as "".
                S_APN_P ->{
                    context?.let {
                        EditDialog(it).apply {
                            setTitle(cellularListAdapter.data[position].name)
                            val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
                            val defaultHint = gatewayStatusInfo?.sApnp ?: ""
                            nameEdit.hint = defaultHint
                            // The visible-password variation keeps the typed text readable instead
                            // of masked.
                            nameEdit.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)

                            setOnOkClickListener(object : EditDialog.OkOnClickListener {
                                override fun onOkClick() {
                                    val trim = nameEdit.text.toString()
                                    if (trim.toByteArray().size > 32) {
                                        context?.let {
                                            showTipsWillUserClose(it, getString(R.string.dginfo_cellular_max_32length))
                                        }
                                        return
                                    }
                                    gatewayStatusInfo.sApnp = trim
                                    cellularListAdapter.data[position].let {  cellularItem->
                                        cellularItem.value = trim
                                        cellularListAdapter.setData(position,cellularItem)
                                    }
                                }

                                override fun onCancelClick() {

                                }

                            })
                        }.showMyDialog()
                    }
                }
                // Username editor, with the same 32-byte rule as the password and no emptiness
                // check.
                S_APN_U ->{
                    context?.let {
                        EditDialog(it).apply {
                            setTitle(cellularListAdapter.data[position].name)
                            val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
                            val defaultHint = gatewayStatusInfo?.sApnu ?: ""
                            nameEdit.hint = defaultHint
                            setOnOkClickListener(object : EditDialog.OkOnClickListener {
                                override fun onOkClick() {
                                    val trim = nameEdit.text.toString()
                                    if (trim.toByteArray().size > 32) {
                                        context?.let {
                                            showTipsWillUserClose(it, getString(R.string.dginfo_cellular_max_32length))
                                        }
                                        return
                                    }
                                    gatewayStatusInfo.sApnu = trim
                                    cellularListAdapter.data[position].let {  cellularItem->
                                        cellularItem.value = trim
                                        cellularListAdapter.setData(position,cellularItem)
                                    }
                                }

                                override fun onCancelClick() {

                                }

                            })
                        }.showMyDialog()
                    }
                }
                else -> Unit
            }
        }
        // Switch changes route to the same mode handlers as taps. A checked switch means custom
        // APN, matching the adapter, where value "0" is drawn as checked.
        cellularListAdapter.setOnCheckedChangeListener { buttonView, isChecked, position ->
            val item = cellularListAdapter.data.get(position)
            // Value "2" only shows a tip here. The adapter has disabled the switch for that value,
            // and the listener is attached with the new state already applied.
            if(item.key == AUTO_APN){
                if(item.value == "2"){
                    context?.let {
                        showTipsWillUserClose(it,getString(R.string.dginfo_cellular_autoApn_notAllow))
                    }
                }else if(isChecked){
                    customizeApn(position, item)
                }else{
                    autoApn(position,item)
                }
            }
        }

        return view
    }

    /**
     * Switches to automatic APN: sets autoApn to 1, replaces the switch row with a copy whose
     * value is "1", and drops every sApn child row. The typed APN values stay in
     * gatewayStatusInfo.
     */
    private fun autoApn(position: Int, autoApnItem: CellularItem){
        BleAnalysis.getInstance().gatewayStatusInfo.autoApn = 1
        cellularListAdapter.setData(position, CellularItem(autoApnItem.key, autoApnItem.name, "1",
            autoApnItem.itemType, autoApnItem.operable))

        // Walks backwards so removeAt does not shift indexes still to be visited. With the 16 info
        // and switch rows followed by 4 children, indexes 19 down to 16 are removed.
        for (index in cellularListAdapter.data.size-1 downTo 0){
            if(cellularListAdapter.data.get(index).key.startsWith("sApn")){
                cellularListAdapter.removeAt(index)
            }
        }
    }

    /**
     * Switches to custom APN: sets autoApn to 0, marks the switch row "0", and appends the four
     * child rows filled from gatewayStatusInfo. They are appended at the end, so this relies on
     * the switch row being the last row.
     */
    private fun customizeApn(position: Int, autoApnItem: CellularItem){
        BleAnalysis.getInstance().gatewayStatusInfo.autoApn = 0

        cellularListAdapter.setData(position, CellularItem(autoApnItem.key, autoApnItem.name, "0",
            autoApnItem.itemType, autoApnItem.operable))
        val addList = arrayListOf<CellularItem>()
        val gatewayStatusInfo = BleAnalysis.getInstance().gatewayStatusInfo
        addList.add(CellularItem(S_APN_N, getString(R.string.dginfo_cellular_autoApn_name), gatewayStatusInfo?.sApnn
            ?: "", 1, true))
        addList.add(CellularItem(S_APN_U, getString(R.string.common_username), gatewayStatusInfo?.sApnu ?: "", 1, true))
        addList.add(CellularItem(S_APN_P, getString(R.string.common_password), gatewayStatusInfo?.sApnp ?: "", 1, true))
        // Maps the stored sApna number to its label; any value outside 0..3 shows an empty value.
        addList.add(
            CellularItem(
                S_APN_A, getString(R.string.dginfo_cellular_autoApn_sApna), when (gatewayStatusInfo?.sApna) {
                    0 -> NONE
                    1 -> PAP
                    2 -> CHAP
                    3 -> PAP_CHAP
                    else -> ""
                },
                1,
                true
            )
        )
        cellularListAdapter.addData(addList)
        // Scrolls to the last appended row so the new fields are visible.
        cellularRv?.scrollToPosition(cellularListAdapter.itemCount-1)
    }

    /**
     * Gets the view model, hooks its result LiveData to dialogs, and builds the initial list from
     * the current gatewayStatusInfo snapshot.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DongleCellularViewModel::class.java)
        // Error results carry a string resource id. The loading tip is cancelled even when the
        // value is null, but a dialog is shown only for a non-null id.
        viewModel?.errorStringRes_2?.observe(viewLifecycleOwner) {
            cancelTips()
            it?.let {
                context?.let { ctx ->
                    LinkitDialog(ctx).apply {
                        setTitleIcon(getString(R.string.fa_warning))
                        setContent(getString(it))
                        showMyDialog()
                    }
                }
            }
        }

        // Any non-null value means the save succeeded; the value itself is not read.
        viewModel?.saveSuccessLiveData?.observe(viewLifecycleOwner){
            cancelTips()
            it?.let {
                context?.let {
                    LinkitDialog(it).apply {
                        setTitleIcon(getString(R.string.fa_save))
                        setContent(getString(R.string.config_route_hint_save))
                        showMyDialog()
                    }
                }
            }
        }
        // When gatewayStatusInfo is null, the list stays empty.
        BleAnalysis.getInstance().gatewayStatusInfo?.let {
            var result = arrayListOf<CellularItem>()
            result.add(CellularItem(CUS,getString(R.string.dginfo_cellular_model_status), when(it.cus) {
                0 -> getString(R.string.dgset_string_init)
                1 -> getString(R.string.lcd_turn_on)
                2 -> getString(R.string.cellular_registering_status)
                3 -> getString(R.string.cellular_opening_data_status)
                4 -> getString(R.string.cellular_ready_status)
                else -> ""
            },CONTENT_ITEM))

            result.add(CellularItem(CGMR,getString(R.string.dginfo_cellular_model_version),it.cgmr,CONTENT_ITEM))
            result.add(CellularItem(IMEI,getString(R.string.dginfo_cellular_model_IMEI),it.imei,CONTENT_ITEM))
            result.add(CellularItem(ICCID,getString(R.string.dginfo_cellular_sim_iccid),it.iccid,CONTENT_ITEM))
            result.add(CellularItem(IMSI,getString(R.string.dginfo_cellular_sim_imsi),it.imsi,CONTENT_ITEM))

            result.add(CellularItem(SIMT,getString(R.string.dginfo_cellular_sim_type), when(it.simt) {
                0 -> getString(R.string.sim_not_detected)
                1 -> getString(R.string.soft_sim)
                2 -> getString(R.string.external_sim)
                else -> ""
            },CONTENT_ITEM))

            result.add(CellularItem(ACT,getString(R.string.dginfo_cellular_network_type),it.act,CONTENT_ITEM))
            result.add(CellularItem(BAND,getString(R.string.dginfo_cellular_band),it.band,CONTENT_ITEM))
            result.add(CellularItem(OPER,getString(R.string.dginfo_cellular_oper),it.oper,CONTENT_ITEM))
            result.add(CellularItem(IP,getString(R.string.dginfo_cellular_ip),it.ip,CONTENT_ITEM))
            // The unit text is appended to whatever rssi holds, so an empty rssi still shows "
            // dBm".
            result.add(CellularItem(RSSI,getString(R.string.dginfo_cellular_rssi),it.rssi+" dBm",CONTENT_ITEM))
            // Only values 0 through 7 are shown; anything else shows as blank.
            result.add(CellularItem(BER,getString(R.string.dginfo_cellular_ber),if(it.ber in 0..7){it.ber.toString()}else{""},CONTENT_ITEM))
            result.add(CellularItem(CSS,getString(R.string.dginfo_cellular_css), when(it.css){
                0 -> getString(R.string.not_registered)
                1 -> getString(R.string.registered)
                2 -> getString(R.string.registering)
                3 -> getString(R.string.registration_denied)
                4 -> getString(R.string.unknown)
                5 -> getString(R.string.registered_roaming)
                else -> ""
            },CONTENT_ITEM))
            result.add(CellularItem(PSGS,getString(R.string.dginfo_cellular_psgs), when(it.psgs){
                0 -> getString(R.string.not_registered)
                1 -> getString(R.string.registered)
                2 -> getString(R.string.registering)
                3 -> getString(R.string.registration_denied)
                4 -> getString(R.string.unknown)
                5 -> getString(R.string.registered_roaming)
                else -> ""
            },CONTENT_ITEM))
            result.add(CellularItem(PSES,getString(R.string.dginfo_cellular_pses), when(it.pses){
                0 -> getString(R.string.not_registered)
                1 -> getString(R.string.registered)
                2 -> getString(R.string.registering)
                3 -> getString(R.string.registration_denied)
                4 -> getString(R.string.unknown)
                5 -> getString(R.string.registered_roaming)
                else -> ""
            },CONTENT_ITEM))

            // The switch row stores autoApn as text ("0", "1" or "2"), and the adapter and click
            // handlers compare it as a string.
            result.add(CellularItem(AUTO_APN,getString(R.string.dginfo_cellular_apn_mode),"${it.autoApn}",SWITCH_ITEM))

            // Child APN rows are added only in custom mode (0); in modes 1 and 2 they are left out
            // until customizeApn adds them.
            if(it.autoApn == 0){
               result.add(CellularItem(S_APN_N,getString(R.string.dginfo_cellular_autoApn_name),it.sApnn?:"",CHILD_ITEM,true))
                result.add(CellularItem(S_APN_U,getString(R.string.common_username),it.sApnu?:"",CHILD_ITEM,true))
                result.add(CellularItem(S_APN_P,getString(R.string.common_password),it.sApnp?:"",CHILD_ITEM,true))
                result.add(CellularItem(S_APN_A, getString(R.string.dginfo_cellular_autoApn_sApna),when(it.sApna){
                    0 -> NONE
                    1 -> PAP
                    2 -> CHAP
                    3 -> PAP_CHAP
                    else -> ""
                },CHILD_ITEM,true))
            }
            // setList replaces any earlier contents, so rebuilding the list on recreation does not
            // duplicate rows.
            cellularListAdapter.setList(result)
        }
    }

    /**
     * Forwards raw BLE replies and timeouts to the view model, which turns them into the LiveData
     * observed above. It is attached only while visible (see onSupportVisible).
     */
    private val bleReceiveInterface = object : BleReceiveInterface {
        override fun receiveFromBle(lastSendCommand: ByteArray, retData: ByteArray) {
            viewModel?.receiveFromBle(lastSendCommand, retData)
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            viewModel?.commandTimeOut(lastSendCommand, errStr)
        }
    }

    /**
     * Multi-type adapter: info and child rows share one binding, while the switch row has its own
     * binding that reports toggles through onCheckedChangeListener.
     */
    class CellularListAdapter :
            BaseMultiItemQuickAdapter<CellularItem, BaseViewHolder>() {

        /**
         * Maps each view type to its row layout; an item whose type is not registered here cannot
         * be bound.
         */
        init {
            addItemType(CONTENT_ITEM, R.layout.item_option)
            addItemType(CHILD_ITEM, R.layout.item_option_child)
            addItemType(SWITCH_ITEM, R.layout.item_option_switch)
        }

        /**
         * Set by the fragment; it receives the adapter position of the toggled switch row.
         */
        private var onCheckedChangeListener: ((buttonView: View, isChecked: Boolean, position: Int) -> Unit)? = null

        fun setOnCheckedChangeListener(listener: ((buttonView: View, isChecked: Boolean, position: Int) -> Unit)?) {
            onCheckedChangeListener = listener
        }

        /**
         * Binds one row by its itemType.
         */
        override fun convert(holder: BaseViewHolder, item: CellularItem) {
            when (item.itemType) {
                CONTENT_ITEM, CHILD_ITEM -> {

                    // Only operable rows (the APN children) show the right arrow that hints they
                    // can be tapped.
                    if (item.operable) {
                        holder.setGone(R.id.tv_right_arrow,false)
                    } else {
                        holder.setGone(R.id.tv_right_arrow,true)
                    }
                    holder.setText(R.id.tv_key,item.name)
                    holder.setText(R.id.tv_value,item.value)
                }
                // Only the AUTO_APN row is bound here; any other switch-type row is left as
                // inflated.
                SWITCH_ITEM -> {
                    if(item.key == AUTO_APN){
                        holder.setText(R.id.tv_key,item.name)
                        val switchView =
                            holder.getView<SwitchMaterial>(R.id.switchView)
                        // Detaching the listener before setChecked keeps the binding itself from
                        // firing the callback, which would otherwise call customizeApn or autoApn
                        // and change the list while it is being bound.
                        switchView.setOnCheckedChangeListener(null)
                        when(item.value){
                            "0" -> {
                                // "0" is custom APN, drawn as switched on.
                                switchView.setChecked(true)
                                holder.setText(R.id.tv_value,R.string.dginfo_cellular_custom_apn)
                            }
                            "1" -> {
                                switchView.setChecked(false)
                                holder.setText(R.id.tv_value,R.string.dginfo_cellular_auto_apn)
                            }
                            "2" -> {
                                // "2" keeps the auto label and disables the switch, so the user
                                // cannot toggle it.
                                holder.setText(R.id.tv_value,R.string.dginfo_cellular_auto_apn)
                                holder.setEnabled(R.id.switchView,false)

                            }
                            else -> Unit
                        }
                        // The position is read at toggle time through adapterPosition, so it stays
                        // right after rows are added or removed.
                        switchView.setOnCheckedChangeListener({buttonView, isChecked ->
                            onCheckedChangeListener?.invoke(buttonView,isChecked,holder.adapterPosition)
                        })
                    }
                }
            }
        }


    }

    /**
     * Null when the host activity is not a BleConnecter, in which case sends and listener
     * registration are skipped.
     */
    val mainActivity: BleConnecter?
        get() = activity as? BleConnecter

    /**
     * Stops receiving BLE replies once hidden, so replies meant for other screens are not handled
     * here.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        mainActivity?.removeReceiveListener(bleReceiveInterface)
    }

    /**
     * Re-registers the receive listener each time the fragment becomes visible again, pairing with
     * the removal above.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        mainActivity?.addReceiveListener(bleReceiveInterface)
    }

}
