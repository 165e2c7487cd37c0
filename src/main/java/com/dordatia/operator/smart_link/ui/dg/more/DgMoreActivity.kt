/*
 * Shows a settings list for the connected gateway and carries out the action behind each row.
 * initList builds the rows from the cached DgInfo.dgGwInfo, and the click handler dispatches on
 * each row's key. Renaming and resetting the name go through DgMoreViewModel, whose LiveData
 * results come back to the observers set up in onCreate and are shown as tips. Factory reset and
 * connection mode changes are handed to SaveAndRebootActivity as intent extras, and firmware
 * upgrade opens its own list screen.
 */
package com.dordatia.operator.smart_link.ui.dg.more

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.dg.DgCommand
import com.dordatia.operator.smart_link.ui.dg.DgInfo
import com.dordatia.operator.smart_link.ui.dg.more.firmware_upgrade.DgFirmwareListActivity
import com.dordatia.operator.smart_link.ui.dg.SaveAndRebootActivity
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

/**
 * Implements Tips by delegating to a TipsDelegate, which is where showTipsByDialog,
 * showTipsWillUserClose and showLoading come from.
 */
class DgMoreActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {
    /**
     * Filled once by initList and then given to the adapter, so the order of this list is the
     * order of the rows on screen.
     */
    private val optionItemList = arrayListOf<OptionItem<String>>()
    private val listAdapter = ListAdapter()
    /**
     * Assigned in onCreate. The click handlers reach it through safe calls, so a null value
     * silently skips the request.
     */
    var viewModel: DgMoreViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //保持屏幕不会熄灭
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_smartlink_with_title_list)
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        title = getString(R.string.common_setting)

        // ViewModelProviders keeps the same DgMoreViewModel across configuration changes such as
        // rotation, so a request started before a rotation still reports to the new activity's
        // observers.
        viewModel = ViewModelProviders.of(this).get(DgMoreViewModel::class.java)
        viewModel?.apply {
            // Observed once here, so each rename or reset shows its own result once. The observers
            // are tied to this activity's lifecycle, so results stop being delivered once it is
            // destroyed.
            setBleNameLiveData.observe(this@DgMoreActivity) {
                // Only an explicit true counts as success; false or null shows a failure tip that
                // the user has to dismiss.
                if (it == true) {
                    showTipsByDialog(
                        getString(R.string.set_successfully),
                        R.drawable.ic_success_1
                    )
                } else {
                    showTipsWillUserClose(getString(R.string.http_fail_text))
                }
            }
            resetGwNameLiveData.observe(this@DgMoreActivity) {
                if (it == true) {
                    showTipsByDialog(
                        getString(R.string.common_reset_success),
                        R.drawable.ic_success_1
                    )
                } else {
                    showTipsWillUserClose(getString(R.string.dg_r_returnStatus_n1))
                }
            }
        }

        // Pull-to-refresh is turned off because the list is built once and is never reloaded.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter

        // The rows are read from DgInfo.dgGwInfo only at this point, so later changes to the
        // gateway info don't update the connection mode row's label.
        initList()

        listAdapter.setOnItemClickListener { _, _, position ->
            val item: OptionItem<String> = listAdapter.getItem(position)
            // Dispatch goes by key rather than position, because the connection mode row may be
            // missing, and then every row after it moves up one place.
            when (item.key) {
                MODIFY_BLE_NAME -> {
                    val editText = EditText(this)
                    AlertDialog.Builder(this).setTitle(R.string.dgset_rename_gateway_name)
                        .setView(editText)
                        .setNegativeButton(R.string.common_cancel, null)
                        .setPositiveButton(R.string.common_ok) { _, _ ->
                            val name = editText.text.toString()
                            // Accepts 1 to 16 ASCII letters or digits. For example, "Gw01" passes,
                            // while an empty name, "Gw_01" or a 17-character name shows a tip and
                            // closes the dialog without sending a request.
                            if (name.length !in 1..16 || name.any {
                                    !(it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z')
                                }) {
                                showTipsByDialog(getString(R.string.illegal_character))
                                return@setPositiveButton
                            }
                            // The outcome arrives later through setBleNameLiveData.
                            viewModel?.setBleName(name)
                        }
                        .show()
                }

                RESET_GATEWAY_NAME -> {
                    CupertinoDialog(this)
                        .setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.dgset_reset_gateway_name))
                        .setLeftButton(getString(R.string.common_cancel), null)
                        .setRightButton(getString(R.string.common_ok)) {
                            // Loading is shown before the request is made, and the result arrives
                            // through resetGwNameLiveData, observed in onCreate.
                            showLoading(getString(R.string.loading))
                            viewModel?.resetGwName()
                        }.show()

                }

                RESET_GW -> {
                    CupertinoDialog(this)
                        .setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.dgset_recovery_gateway_alert))
                        .setLeftButton(getString(R.string.common_cancel), null)
                        .setRightButton(getString(R.string.common_ok)) {
                            // The reset is not sent from here. The extras carry the command code,
                            // the NEED_SEND_REBOOT flag and the screen title to
                            // SaveAndRebootActivity, which acts on them.
                            val intent = Intent(this, SaveAndRebootActivity::class.java)
                            intent.putExtra("CMD_FCODE", DgCommand.FACTORY_RESET)
                            intent.putExtra("NEED_SEND_REBOOT", true)
                            intent.putExtra("TITLE", getString(R.string.dgmain_recoveryGateway))
                            startActivity(intent)
                        }.show()

                }

                FIRMWARE_UPGRADE -> {
                    startActivity(Intent(this, DgFirmwareListActivity::class.java))
                }

                DATA_CONNECTION_MODE -> {
                    // The gateway info, dms and dmu must all be present, otherwise the tap does
                    // nothing.
                    if (DgInfo.dgGwInfo == null) {
                        return@setOnItemClickListener
                    }
                    val dms: Int? = DgInfo.dgGwInfo?.dms
                    val dmu: Int? = DgInfo.dgGwInfo?.dmu

                    dms ?: return@setOnItemClickListener

                    dmu ?: return@setOnItemClickListener

                    val items = mutableListOf<String>()
                    // The dmu each row of items stands for, in the same order.
                    val itemDmus = mutableListOf<Int>()

                    // Row 0 is always offered. dms works as a bit mask: bit 0x01 adds the dmu 1
                    // row and bit 0x02 adds the dmu 2 row. For example, dms = 2 gives rows for dmu
                    // 0 and 2, so a current dmu of 2 preselects index 1.
                    items.add(getString(R.string.dg_gw_fom))
                    itemDmus.add(0)
                    if (dms and 0x01 == 1) {
                        items.add(getString(R.string.dg_bridge_3rd))
                        itemDmus.add(1)
                    }
                    if (dms and 0x02 == 2) {
                        items.add(getString(R.string.dg_silent))
                        itemDmus.add(2)
                    }

                    // The preselected index is the row of the current dmu; a dmu no row stands
                    // for leaves nothing checked (-1).
                    var itemChecked = itemDmus.indexOf(dmu)

                    // Each tap only stores its index in itemChecked, which the OK handler reads
                    // later. The mode is applied only after OK and a second confirmation.
                    AlertDialog.Builder(this)
                        .setSingleChoiceItems(
                            items.toTypedArray(), itemChecked
                        ) { _, which -> itemChecked = which }
                        .setNegativeButton(R.string.common_cancel, null)
                        .setPositiveButton(R.string.common_ok) { _, _ ->
                            if (dmu == itemDmus.getOrNull(itemChecked)) {
                                // Picking the mode that is already active closes the dialog
                                // without asking for confirmation or restarting.
                                return@setPositiveButton
                            }
                            CupertinoDialog(this@DgMoreActivity)
                                .setIconResource(R.drawable.ic_login_error_hint)
                                .setMessage(getString(R.string.dg_switch_connection_mode_need_restart_prompt))
                                .setLeftButton(getString(R.string.common_cancel), null)
                                .setRightButton(getString(R.string.common_save)) {
                                    // -1 means no row was ever chosen (no row stands for dmu and
                                    // the user tapped nothing), so no command is sent and no
                                    // restart starts.
                                    val checkedItemValue = itemDmus.getOrNull(itemChecked) ?: return@setRightButton
                                    val intent = Intent(this@DgMoreActivity, SaveAndRebootActivity::class.java)
                                    // Unlike the factory reset branch, no NEED_SEND_REBOOT extra
                                    // is set here.
                                    intent.putExtra("CMD_FCODE", DgCommand.SET_DMU)
                                    // Example: choosing the silent row gives {"setDmu":{"dmu":2}}.
                                    intent.putExtra("CMD_CONTENT", "{\"setDmu\":{\"dmu\":${checkedItemValue}}}")
                                    // Shown as "old -> new" using the row labels; a dmu no row
                                    // stands for gives an empty label instead of throwing.
                                    intent.putExtra(
                                        "SHOW_CONTENT",
                                        "${items.getOrNull(itemDmus.indexOf(dmu)) ?: ""} -> ${
                                            items.getOrNull(
                                                itemChecked
                                            ) ?: ""
                                        }"
                                    )
                                    startActivity(intent)
                                }.show()
                        }.show()

                }

                else -> {

                }
            }
        }
    }

    /**
     * Rows are added in a fixed order: rename, then connection mode when it is available, then
     * name reset, factory reset and firmware upgrade.
     */
    private fun initList() {
        optionItemList.add(
            OptionItem(
                key = MODIFY_BLE_NAME,
                name = getString(R.string.dgset_rename_gateway_name),
                value = null,
                0,
                operable = true
            )
        )
        run {
            val dms: Int? = DgInfo.dgGwInfo?.dms
            val dmu: Int? = DgInfo.dgGwInfo?.dmu
            // The connection mode row appears only when both values are known and dms is positive,
            // so a dms of 0 hides it.
            if (dms == null || dmu == null || dms <= 0) {
                return@run
            }

            // The row shows the label of the current mode, using the same labels as the selection
            // dialog; a dmu outside 0..2 shows an empty value.
            val value = when (dmu) {
                0 -> getString(R.string.dg_gw_fom)
                1 -> getString(R.string.dg_bridge_3rd)
                2 -> getString(R.string.dg_silent)
                else -> ""
            }

            optionItemList.add(
                OptionItem(
                    key = DATA_CONNECTION_MODE,
                    name = getString(R.string.dg_data_connection_mode),
                    value = value,
                    0,
                    operable = true
                )
            )
        }
        optionItemList.add(
            OptionItem(
                key = RESET_GATEWAY_NAME,
                name = getString(R.string.dgset_reset_gateway_name),
                value = null,
                0,
                operable = true
            )
        )
        optionItemList.add(
            OptionItem(
                key = RESET_GW,
                name = getString(R.string.dgmain_recoveryGateway),
                value = null,
                0,
                operable = true
            )
        )
        optionItemList.add(
            OptionItem(
                key = FIRMWARE_UPGRADE,
                name = getString(R.string.common_upgrade_firware),
                value = null,
                0,
                operable = true
            )
        )
        // setList replaces the adapter's data with the rows built above.
        listAdapter.setList(optionItemList)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up button closes the screen, and the event is still passed on to super
        // afterwards.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Binds each OptionItem to item_option, with the name on the left label, the value on the
     * right and the arrow's visibility taken from operable. Every row built in initList is
     * operable, so each row shows the arrow.
     */
    class ListAdapter :
        BaseQuickAdapter<OptionItem<String>, BaseViewHolder>(R.layout.item_option) {
        override fun convert(holder: BaseViewHolder, item: OptionItem<String>) {
            holder.setText(R.id.tv_key, item.name)
            holder.setText(R.id.tv_value, item.value)
            holder.setVisible(R.id.tv_right_arrow, item.operable)
        }
    }

    companion object {
        /**
         * These strings serve both as the OptionItem keys in initList and as the branches of the
         * click handler, so a new row needs a key here and a matching branch there.
         */
        const val MODIFY_BLE_NAME = "MODIFY_BLE_NAME"
        const val RESET_GATEWAY_NAME = "RESET_GATEWAY_NAME"
        const val RESET_GW = "RESET_GW"
        const val DATA_CONNECTION_MODE = "DATA_CONNECTION_MODE"
        const val FIRMWARE_UPGRADE = "FIRMWARE_UPGRADE"
    }
}
