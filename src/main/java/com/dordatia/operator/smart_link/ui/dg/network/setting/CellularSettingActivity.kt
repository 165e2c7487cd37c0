/*
 * Shows a gateway's cellular APN settings as a list and lets the user edit them before sending
 * them back through the view model. refreshList reads the gateway info on an IO coroutine and
 * rebuilds the rows. There is always one AUTO_APN switch row, plus four sApn rows only when the
 * mode is 0 (custom). Taps, dialogs and switch toggles change only the adapter's rows, so its data
 * list is the editing buffer. The Save menu reads those rows, asks for confirmation and calls
 * save. A success value from the view model then triggers a reload, but only after a save from
 * this screen. In the shown code, AUTO_APN value "0" means custom APN, "1" means automatic, and
 * "2" means automatic with changes blocked.
 */
package com.dordatia.operator.smart_link.ui.dg.network.setting

import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.dg.DgInfo
import com.dordatia.operator.smart_link.ui.dg.model.SetApn
import com.dordatia.operator.smart_link.ui.dg.model.SetCellular
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.ui.widget.EditDialog
import com.dordatia.operator.ui.widget.ListChooseDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CellularSettingActivity : KeepScreenOnActivity(), Tips by TipsDelegate(),
    CoroutineScope by MainScope() {
    /**
     * Row keys and display strings shared by the click handlers, the save handler and refreshList.
     * Every APN field key begins with "sApn" and AUTO_APN does not, which is what autoApn relies
     * on to remove only the field rows.
     */
    companion object {
        const val AUTO_APN = "autoApn"
        const val S_APN_N = "sApnn"
        const val S_APN_A = "sApna"

        const val S_APN_U = "sApnu"
        const val S_APN_P = "sApnp"

        /**
         * Authentication choices, stored in rows as these strings. refreshList and customizeApn
         * map device codes 0..3 to them in this order, and the save handler maps them back.
         */
        const val NONE = "NONE"
        const val PAP = "PAP"
        const val CHAP = "CHAP"
        const val PAP_CHAP = "PAP/CHAP"

        /**
         * View types registered in CellularListAdapter's init and chosen per row through
         * OptionItem.itemType.
         */
        const val CONTENT_ITEM = 0
        const val CHILD_ITEM = 1
        const val SWITCH_ITEM = 2
    }

    /**
     * Its data list is the only place edits live until Save, because onOptionsItemSelected
     * rebuilds the request from these rows.
     */
    val cellularListAdapter = CellularListAdapter()
    private var viewModel: CellularSettingViewModel? = null
    private var cellularRv: RecyclerView? = null
    /**
     * Set to true just before save is called. The observer clears it, so a value delivered to this
     * observer without a save from this screen does not reload the list or show the success tip.
     */
    private var savePending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_smartlink_with_title_list)

        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))

        val titleBar = findViewById<TitleBar>(R.id.titleBar)
        setSupportActionBar(titleBar)
        // Obtained through ViewModelProviders, so the instance is kept for this activity across
        // configuration changes while the activity is re-created.
        viewModel = ViewModelProviders.of(this).get(CellularSettingViewModel::class.java)
        // On each value from saveSuccessLiveData after a save from this screen, reload the list
        // from the device and show the success tip.
        viewModel?.saveSuccessLiveData?.observe(this@CellularSettingActivity,
            Observer<Boolean> {
                // LiveData hands its last value to a new observer. Without this guard, re-created
                // screens would reload and show a success tip with no save.
                if (!savePending) return@Observer
                savePending = false
                refreshList()
                showTipsByDialog(
                    this@CellularSettingActivity,
                    getString(R.string.common_save_success),
                    R.drawable.ic_success_1
                )
            })

        title = getString(R.string.dginfo_cellular_info)

        cellularRv = findViewById(R.id.recyclerView)
        cellularRv?.adapter = cellularListAdapter

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            refreshList()
        }
        // Initial load. Pull-to-refresh calls the same method.
        refreshList()
        // Row clicks are dispatched on the row key. The position is taken at click time and
        // captured by the dialogs opened below.
        cellularListAdapter.setOnItemClickListener { adapter, view, position ->
            val optionItem = cellularListAdapter.data[position]
            when (optionItem.key) {
                AUTO_APN -> {
                    // Tapping the mode row toggles it. Value "1" (automatic) switches to custom
                    // and adds the field rows, "0" switches back to automatic and drops them, and
                    // "2" only shows a tip.
                    if (optionItem.value == "2") {
                        showTipsWillUserClose(
                            this,
                            getString(R.string.dginfo_cellular_autoApn_notAllow)
                        )
                    } else if (optionItem.value == "1") {
                        customizeApn(position, optionItem)
                    } else if (optionItem.value == "0") {
                        autoApn(position, optionItem)
                    }
                }
                S_APN_N -> {
                    val editDialog = EditDialog(this)
                    editDialog.setTitle(cellularListAdapter.data[position].name)
                    editDialog.setOnOkClickListener(object : EditDialog.OkOnClickListener {
                        override fun onOkClick() {
                            // Length is counted in bytes of Kotlin's default UTF-8 encoding, not
                            // in characters. For example, 22 three-byte characters make 66 bytes
                            // and are rejected, while 64 ASCII characters pass.
                            if (editDialog.nameEdit.text.toString().toByteArray().size > 64) {
                                showTipsWillUserClose(
                                    this@CellularSettingActivity,
                                    getString(R.string.apn_name_too_long)
                                )
                                return
                            }
                            // Only the APN name must be non-empty. The username and password
                            // handlers below accept an empty value.
                            if (editDialog.nameEdit.text.isNullOrEmpty()) {
                                showTipsWillUserClose(
                                    this@CellularSettingActivity,
                                    getString(R.string.apn_name_cannot_be_empty)
                                )
                                return
                            }
                            // The row is looked up again when OK is pressed, at the position
                            // captured when the dialog opened, and its value is replaced in place.
                            // setData rebinds the row, and nothing is sent to the device here.
                            val item = cellularListAdapter.data[position]
                            item.value = editDialog.nameEdit.text.toString()
                            cellularListAdapter.setData(position, item)
                        }

                        override fun onCancelClick() {
                        }
                    })
                    val dgGwInfo = DgInfo.dgGwInfo
                    // The current value from DgInfo.dgGwInfo is shown only as a hint, so the field
                    // starts empty and OK with no input is rejected for the name.
                    editDialog.nameEdit.hint = dgGwInfo?.sApnn ?: ""
                    editDialog.showMyDialog()
                }
                S_APN_P -> {
                    val editDialog = EditDialog(this)
                    editDialog.setTitle(cellularListAdapter.data[position].name)
                    editDialog.setOnOkClickListener(object : EditDialog.OkOnClickListener {
                        override fun onOkClick() {
                            // Same 32-byte UTF-8 limit as the username. An empty password is
                            // accepted and saved as an empty string.
                            if (editDialog.nameEdit.text.toString().toByteArray().size > 32) {
                                showTipsWillUserClose(
                                    this@CellularSettingActivity,
                                    getString(R.string.apn_password_too_long)
                                )
                                return
                            }
                            val item = cellularListAdapter.data[position]
                            item.value = editDialog.nameEdit.text.toString()
                            cellularListAdapter.setData(position, item)
                        }

                        override fun onCancelClick() {
                        }
                    })
                    val dgGwInfo = DgInfo.dgGwInfo
                    editDialog.nameEdit.hint = dgGwInfo?.sApnp ?: ""
                    // The visible-password variation shows the password in plain text rather than
                    // masking it.
                    editDialog.nameEdit.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    editDialog.showMyDialog()
                }
                S_APN_U -> {
                    val editDialog = EditDialog(this)
                    editDialog.setTitle(cellularListAdapter.data[position].name)
                    editDialog.setOnOkClickListener(object : EditDialog.OkOnClickListener {
                        override fun onOkClick() {
                            // 32-byte limit counted in UTF-8 bytes. An empty username passes.
                            if (editDialog.nameEdit.text.toString().toByteArray().size > 32) {
                                showTipsWillUserClose(
                                    this@CellularSettingActivity,
                                    getString(R.string.apn_username_too_long)
                                )
                                return
                            }
                            val item = cellularListAdapter.data[position]
                            item.value = editDialog.nameEdit.text.toString()
                            cellularListAdapter.setData(position, item)
                        }

                        override fun onCancelClick() {
                        }
                    })
                    val dgGwInfo = DgInfo.dgGwInfo
                    editDialog.nameEdit.hint = dgGwInfo?.sApnu ?: ""
                    editDialog.showMyDialog()
                }
                S_APN_A -> {
                    val listChooseDialog = ListChooseDialog(this)
                    listChooseDialog.setTitle(cellularListAdapter.data[position].name)
                    val sApnaList = ArrayList<String>()
                    sApnaList.add(NONE)
                    sApnaList.add(PAP)
                    sApnaList.add(CHAP)
                    sApnaList.add(PAP_CHAP)
                    // indexOf gives the preselected index. It is -1 when the row value is "" (an
                    // unknown device code) or is otherwise not one of the four choices.
                    listChooseDialog.setItems(
                        sApnaList,
                        sApnaList.indexOf(cellularListAdapter.data[position].value)
                    )
                    listChooseDialog.setMyOnSelectedListener {
                        // Only an index inside 0..3 updates the row, so any other value reported
                        // by the dialog leaves it unchanged.
                        if (it >= 0 && it <= sApnaList.size - 1) {
                            val item = cellularListAdapter.data[position]
                            item.value = sApnaList[it]
                            cellularListAdapter.setData(position, item)
                        }
                    }
                    listChooseDialog.show()
                }
            }
        }
        // Fired from the switch in convert with the holder's position at toggle time. Checked
        // means custom (value "0" plus field rows), and unchecked means automatic (value "1",
        // field rows removed).
        cellularListAdapter.setOnCheckedChangeListener { buttonView, isChecked, position ->
            val optionItem = cellularListAdapter.data[position]
            if (optionItem.key == AUTO_APN) {
                // A row with value "2" has its switch disabled in convert, so this branch only
                // shows a tip and leaves the row as it is.
                if (optionItem.value == "2") {
                    showTipsWillUserClose(
                        this,
                        getString(R.string.dginfo_cellular_autoApn_notAllow)
                    )
                    return@setOnCheckedChangeListener
                }
                if (isChecked) {
                    customizeApn(position, optionItem)
                } else {
                    autoApn(position, optionItem)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        // The single right-hand menu entry, menu1, is relabelled as Save and handled in
        // onOptionsItemSelected.
        menu?.findItem(R.id.menu1)?.title = getString(R.string.common_save)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            // Builds the request from the rows currently in the adapter. Rows that are absent
            // leave their variable null; in automatic mode only the AUTO_APN row exists.
            R.id.menu1 -> {
                var sApnn: String? = null
                var autoApn: Int? = null
                var sApna: Int? = null
                var sApnp: String? = null
                var sApnu: String? = null
                cellularListAdapter.data.forEach {
                    when (it.key) {
                        AUTO_APN -> {
                            // toIntOrNull gives null for a missing or non-numeric value. That
                            // falls into the else branch below, which returns without saving.
                            autoApn = it.value?.toIntOrNull()
                        }
                        S_APN_A -> {
                            // Inverse of the code-to-string mapping used when rows are built. For
                            // example, "CHAP" becomes 2, while "" or any other text becomes null
                            // and fails the custom-mode check.
                            sApna = when (it.value) {
                                NONE -> {
                                    0
                                }
                                PAP -> {
                                    1
                                }
                                CHAP -> {
                                    2
                                }
                                PAP_CHAP -> {
                                    3
                                }
                                else -> {
                                    null
                                }
                            }
                        }
                        S_APN_N -> {
                            sApnn = it.value
                        }
                        S_APN_U -> {
                            sApnu = it.value
                        }
                        S_APN_P -> {
                            sApnp = it.value
                        }
                    }
                }
                // Mode 0 needs a non-empty name and a chosen authentication; for example, name ""
                // or authentication "" shows the empty-APN tip. Mode 1 sends only the mode. Any
                // other mode, such as 2 or null, returns with no dialog and no save.
                when (autoApn) {
                    0 -> {
                        if (sApnn.isNullOrEmpty() || sApna == null) {
                            showTipsWillUserClose(this, getString(R.string.apn_cannot_be_empty))
                            return super.onOptionsItemSelected(item)
                        }
                    }
                    1 -> {
                        // 置空APN的其余参数
                        sApnn = null
                        sApnu = null
                        sApnp = null
                        sApna = null
                    }
                    else -> {
                        return super.onOptionsItemSelected(item)
                    }
                }
                // Nothing is sent unless the user presses the right-hand Save button in this
                // confirmation dialog. Cancel leaves the rows edited but unsaved.
                val cupertinoDialog = CupertinoDialog(this)
                cupertinoDialog.setIconResource(R.drawable.ic_login_error_hint)
                cupertinoDialog.setMessage(getString(R.string.dginfo_cellular_save_edit_config))
                cupertinoDialog.setLeftButton(getString(R.string.common_cancel))
                cupertinoDialog.setRightButton(getString(R.string.common_save)) {
                    showLoading(this, getString(R.string.common_save))
                    // Set before save so that the success value is accepted by the observer in
                    // onCreate, which then clears it, reloads and shows the tip.
                    savePending = true
                    viewModel?.save(SetCellular(SetApn(autoApn, sApna, sApnn, sApnp, sApnu)))
                }
                cupertinoDialog.show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the refresh spinner, then loads on Dispatchers.IO in this activity's MainScope. Work
     * is skipped if the scope was already cancelled by onDestroy.
     */
    private fun refreshList() {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isRefreshing = true
        launch(Dispatchers.IO) {
            if (!this.isActive) {
                return@launch
            }
            // When this returns null, the list is left untouched and the spinner is cleared.
            DgInfo.getGwInfo(true)?.let {
                val list = ArrayList<OptionItem<String?>>()
                // The switch row's value is the mode number as text; for example, autoApn 1
                // becomes "1", which convert shows as automatic with the switch off.
                list.add(
                    OptionItem(
                        AUTO_APN,
                        getString(R.string.dginfo_cellular_apn_mode),
                        it.autoApn.toString(),
                        SWITCH_ITEM
                    )
                )

                // AUTO_APN == 0 (Custom APN) 手动设置apn参数
                if (it.autoApn == 0) {
                    list.add(
                        OptionItem(
                            S_APN_N,
                            getString(R.string.dginfo_cellular_autoApn_name),
                            it.sApnn ?: "",
                            CHILD_ITEM,
                            true
                        )
                    )
                    list.add(
                        OptionItem(
                            S_APN_U,
                            getString(R.string.common_username),
                            it.sApnu ?: "",
                            CHILD_ITEM,
                            true
                        )
                    )
                    list.add(
                        OptionItem(
                            S_APN_P,
                            getString(R.string.common_password),
                            it.sApnp ?: "",
                            CHILD_ITEM,
                            true
                        )
                    )
                    list.add(
                        OptionItem(
                            S_APN_A,
                            getString(R.string.dginfo_cellular_autoApn_sApna),
                            when (it.sApna) {
                                0 -> NONE
                                1 -> PAP
                                2 -> CHAP
                                3 -> PAP_CHAP
                                else -> ""
                            },
                            CHILD_ITEM,
                            true
                        )
                    )
                }
                // Adapter and view updates must run on the main thread, so the finished list is
                // handed over with withContext. The spinner is cleared in both the success and
                // null paths.
                withContext(Dispatchers.Main) {
                    cellularListAdapter.setList(list)
                    swipeRefreshLayout.isRefreshing = false
                }
            } ?: withContext(Dispatchers.Main) {
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * Switches the list to automatic mode locally. It replaces the mode row with a copy whose
     * value is "1", then deletes every row whose key starts with "sApn".
     */
    private fun autoApn(position: Int, autoApnItem: OptionItem<String?>) {
        cellularListAdapter.setData(
            position,
            OptionItem(
                autoApnItem.key,
                autoApnItem.name,
                "1",
                autoApnItem.itemType,
                autoApnItem.operable
            )
        )
        // Iterates from the last index down so that each removal only shifts rows already visited.
        // For example, rows [autoApn, sApnn, sApnu, sApnp, sApna] are removed at indices 4, 3, 2,
        // 1, leaving only the mode row. Edits in the removed rows are lost.
        for (i in cellularListAdapter.data.size - 1 downTo 0) {
            if (cellularListAdapter.data[i].key?.startsWith("sApn") == true) {
                cellularListAdapter.removeAt(i)
            }
        }
    }

    /**
     * Switches the list to custom mode locally. It sets the mode row to "0" and appends the four
     * field rows, taking their values from DgInfo.dgGwInfo rather than from earlier unsaved edits.
     */
    private fun customizeApn(position: Int, autoApnItem: OptionItem<String?>) {
        // A new OptionItem is passed instead of mutating the old one. setData then rebinds the
        // row, and convert re-syncs the switch and label for value "0".
        cellularListAdapter.setData(
            position,
            OptionItem(
                autoApnItem.key,
                autoApnItem.name,
                "0",
                autoApnItem.itemType,
                autoApnItem.operable
            )
        )
        val list = ArrayList<OptionItem<String?>>()
        val dgGwInfo = DgInfo.dgGwInfo
        list.add(
            OptionItem(
                S_APN_N,
                getString(R.string.dginfo_cellular_autoApn_name),
                dgGwInfo?.sApnn ?: "",
                CHILD_ITEM,
                true
            )
        )
        list.add(
            OptionItem(
                S_APN_U,
                getString(R.string.common_username),
                dgGwInfo?.sApnu ?: "",
                CHILD_ITEM,
                true
            )
        )
        list.add(
            OptionItem(
                S_APN_P,
                getString(R.string.common_password),
                dgGwInfo?.sApnp ?: "",
                CHILD_ITEM,
                true
            )
        )
        list.add(
            OptionItem(
                S_APN_A,
                getString(R.string.dginfo_cellular_autoApn_sApna),
                when (dgGwInfo?.sApna) {
                    0 -> NONE
                    1 -> PAP
                    2 -> CHAP
                    3 -> PAP_CHAP
                    else -> ""
                },
                CHILD_ITEM,
                true
            )
        )
        cellularListAdapter.addData(list)
        // Scrolls to the last row so the newly added fields come into view.
        cellularRv?.scrollToPosition(cellularListAdapter.itemCount - 1)
    }

    /**
     * Cancelling the MainScope stops any running refreshList coroutine. Its isActive check also
     * keeps a coroutine that had not started yet from doing any work.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTips(this)
        this.cancel()
    }

    /**
     * Multi-type adapter whose rows are OptionItem<String?>. The view type comes from itemType,
     * and the switch row reports toggles through onCheckedChangeListener.
     */
    class CellularListAdapter :
        BaseMultiItemQuickAdapter<OptionItem<String?>, BaseViewHolder>() {
        private var onCheckedChangeListener: ((buttonView: View, isChecked: Boolean, position: Int) -> Unit)? =
            null

        init {
            addItemType(CONTENT_ITEM, R.layout.item_option)
            addItemType(CHILD_ITEM, R.layout.item_option_child)
            addItemType(SWITCH_ITEM, R.layout.item_option_switch)
        }

        /**
         * The callback receives the toggled view, the new checked state and the row's adapter
         * position at the moment of the toggle.
         */
        fun setOnCheckedChangeListener(onCheckedChangeListener: ((buttonView: View, isChecked: Boolean, position: Int) -> Unit)?) {
            this.onCheckedChangeListener = onCheckedChangeListener
        }

        /**
         * CONTENT_ITEM and CHILD_ITEM rows show a name, a value and an arrow only when operable.
         * SWITCH_ITEM rows are bound only for the AUTO_APN key.
         */
        override fun convert(holder: BaseViewHolder, item: OptionItem<String?>) {
            when (item.itemType) {
                CONTENT_ITEM, CHILD_ITEM -> {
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
                        val switchMaterial = holder.getView<SwitchMaterial>(R.id.switchView)
                        // The listener is cleared before isChecked is set, so setting the state
                        // from the row value does not call back into the activity. The listener is
                        // attached again afterwards.
                        switchMaterial.setOnCheckedChangeListener(null)
                        // "0" checks the switch with the custom label, and "1" unchecks it with
                        // the automatic label. "2" keeps the automatic label and disables the
                        // switch without changing its checked state. Any other value leaves the
                        // switch and value text as the recycled view had them.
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
                                holder.setText(R.id.tv_value, R.string.dginfo_cellular_auto_apn)
                                holder.setEnabled(R.id.switchView, false)
                            }
                        }
                        // holder.adapterPosition is read when the toggle happens, not when the row
                        // is bound, so rows added or removed later do not make the reported
                        // position stale.
                        switchMaterial.setOnCheckedChangeListener { buttonView, isChecked ->
                            onCheckedChangeListener?.invoke(
                                buttonView,
                                isChecked,
                                holder.adapterPosition
                            )
                        }
                    }
                }
            }
        }
    }
}
