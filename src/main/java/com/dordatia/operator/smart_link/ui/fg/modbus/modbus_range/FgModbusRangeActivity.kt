/*
 * Shows a list of Modbus ID ranges, each tied to a protocol, and lets the user add, edit, delete
 * and save them. Adding or editing runs through three dialogs in a row: an ID range picker, a
 * product type wheel, then a protocol wheel whose OK writes the row into the adapter. The activity
 * fields carry state between those dialogs: modifiedItem says whether a row is replaced or
 * appended, and selectedFirstId and selectedLastId hold the picked range until a protocol is
 * chosen. isSave tracks unsaved edits so leaving can ask for confirmation, and both adding and
 * saving are capped at 32 IDs in total.
 */
package com.dordatia.operator.smart_link.ui.fg.modbus.modbus_range

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.linkit.gateway.modbus_id_range.SelectModbusIdRangeBottomDialog
import com.dordatia.operator.mvp.linkit.gateway.modbus_id_range.WheelBottomDialog
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

/**
 * Edits the Modbus ID ranges and the protocol assigned to each range.
 */
class FgModbusRangeActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    /**
     * Built only once the product type list arrives from the view model, so it stays null until
     * then and the range dialog's OK then shows nothing further.
     */
    private var selectModbusProductTypeBottomDialog: WheelBottomDialog? = null
    /**
     * Range picked in the first dialog, kept here until the protocol dialog builds the row; both
     * are cleared when the product type dialog is cancelled.
     */
    private var selectedFirstId: Int? = null
    private var selectedLastId: Int? = null

    private lateinit var viewModel: FgModbusRangeViewModel
    private var selectModbusIdRangeBottomDialog: SelectModbusIdRangeBottomDialog? = null

    private val adapter = ModbusRangeAdapter()
    /**
     * Index of the row being edited, or -1 when a new row is being added; the overlap check skips
     * this index and the protocol OK replaces this row.
     */
    private var modifiedItem: Int = -1
    /**
     * False after any delete, add or edit until a save succeeds; exit() reads it to decide whether
     * to ask before closing.
     */
    private var isSave = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_modbus_id_range)
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        viewModel = ViewModelProvider(this)[FgModbusRangeViewModel::class.java]
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerLine())
        initDialog()
        adapter.addChildClickViewIds(R.id.deleteIv)
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.deleteIv -> {
                    CupertinoDialog(this)
                        .setIconResource(R.drawable.ic_login_error_hint)
                        .setMessage(getString(R.string.fg_delete_configtable))
                        .setLeftButton(getString(R.string.common_cancel))
                        .setRightButton(getString(R.string.common_delete)) {
                            // Deleting only changes the list on screen; nothing is sent until the
                            // user saves.
                            adapter.removeAt(position)
                            isSave = false
                        }
                        .show()
                }
            }
        }
        val footerTv = TextView(this).apply {
            setText(R.string.fgmodbus_nes_device_id)
            setTextColor(ContextCompat.getColor(this@FgModbusRangeActivity, R.color.green))
            textSize = 16f
            val paddingPx = SizeUtils.dp2px(12f)
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            setOnClickListener {
                // Refuses to open the picker once 32 IDs are already in use.
                if (checkNumberOfIds())
                    showTipsWillUserClose(getString(R.string.fg_gw_supports_up_to_32_id))
                else {
                    // -1 marks the coming protocol choice as an append rather than a replacement.
                    modifiedItem = -1
                    selectModbusIdRangeBottomDialog?.run {
                        selectedStartId = "1"
                        selectedEndId = "1"
                        show()
                    }
                }
            }
        }

        adapter.addFooterView(footerTv)
        // Loading text stays up until the view model's config first arrives and fills the list.
        lifecycleScope.launchWhenCreated {
            showLoading(getString(R.string.loading))
            viewModel.loadConfig().observe(this@FgModbusRangeActivity) {
                adapter.setList(it)
                cancelTips()
            }
        }
        // Editing an existing row: the picker opens pre-filled with its range, and later steps
        // replace the row at this position.
        adapter.setOnItemClickListener { _, _, position ->
            modifiedItem = position
            val info = adapter.getItem(position)
            selectModbusIdRangeBottomDialog?.run {
                selectedStartId = info.idRange.first.toString()
                selectedEndId = info.idRange.last.toString()
                show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        menu?.findItem(R.id.menu1)?.title = getString(R.string.common_save)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar back arrow goes through the same unsaved-changes check as the system
            // back button.
            android.R.id.home -> {
                exit()
            }

            R.id.menu1 -> {
                lifecycleScope.launchWhenCreated {
                    showLoading(getString(R.string.saving))
                    // Same inclusive count as checkNumberOfIds, but saving is refused only above
                    // 32, so exactly 32 IDs can be saved.
                    if (adapter.data.sumOf { it.idRange.last - it.idRange.first + 1 } > 32) {
                        showTipsWillUserClose(getString(R.string.fg_gw_supports_up_to_32_id))
                        return@launchWhenCreated
                    }
                    viewModel.save(adapter.data).observe(this@FgModbusRangeActivity) { error ->
                        if (error == null) {
                            isSave = true
                            showTipsWillUserClose(
                                getString(R.string.save_config_success),
                                iconRes = R.drawable.ic_success_1
                            )
                        } else {
                            showTipsWillUserClose(getString(R.string.common_save_faild) + "\n$error")
                        }
                    }
                }

            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Counts IDs inclusively, so 3..5 uses 3. Returns true once 32 or more are taken, which blocks
     * adding; saving is blocked only above 32.
     */
    private fun checkNumberOfIds(): Boolean {
        var sum = 0
        adapter.data.forEach {
            sum += it.idRange.last - it.idRange.first + 1
        }
        return sum >= 32
    }

    private fun initDialog() {
        // The picker offers IDs 1 to 246.
        val dialog = SelectModbusIdRangeBottomDialog(this, 1..246)
        dialog.setOkText(getString(R.string.common_next))
        dialog.setOnOkListener { startText, endText ->
            val startId = startText.toIntOrNull() ?: return@setOnOkListener
            val endId = endText.toIntOrNull() ?: return@setOnOkListener
            var occupied = false
            var usedIdCount = 0
            // Every row except the one being edited counts toward the used total and is checked
            // for overlap with the new range.
            adapter.data.forEachIndexed { index, configItem ->
                if (index == modifiedItem) return@forEachIndexed
                val curRange = configItem.idRange
                usedIdCount += curRange.last - curRange.first + 1
                // The three tests together catch any overlap, including one that encloses a row:
                // with a row at 5..8, picking 3..10 fails the first two tests, but 5 lies in
                // 3..10, so it is occupied.
                if (startId in curRange || endId in curRange || curRange.first in startId..endId) {
                    occupied = true
                    return@forEachIndexed
                }
            }
            if (occupied) {
                showTipsWillUserClose(getString(R.string.fgmodbus_id_occupied))
                return@setOnOkListener
            }
            // With no other rows, 1..32 (32 IDs) passes and 1..33 is refused.
            if (usedIdCount + (endId - startId + 1) > 32) {
                showTipsWillUserClose(getString(R.string.fg_gw_supports_up_to_32_id))
                return@setOnOkListener
            }
            // The range passes both checks, so it is stored for the protocol step and the flow
            // moves on to product type selection.
            selectModbusIdRangeBottomDialog?.dismiss()
            selectedFirstId = startId
            selectedLastId = endId
            selectModbusProductTypeBottomDialog?.show()
        }
        selectModbusIdRangeBottomDialog = dialog

        // Each time the product type list is emitted, a new product dialog is built and replaces
        // the old one.
        lifecycleScope.launchWhenCreated {
            viewModel.getProductTypeList().observe(this@FgModbusRangeActivity) {
                val productTypeNames = it?.mapNotNull { item -> item?.displayName }
                val selectProductDialog = WheelBottomDialog(this@FgModbusRangeActivity, productTypeNames)
                    .apply productDialog@{
                        setCancelText(getString(R.string.common_back))
                        setOkText(getString(R.string.common_next))
                        setMessage(getString(R.string.fg_invsetting_select_product_type))
                        setCanceledOnTouchOutside(false)
                        setOnOkListener { position, currentText ->
                            if (currentText != null) {
                                // Keeps only protocols that have a name and a description in the
                                // current language, Chinese or English, so each one yields a wheel
                                // entry.
                                val protocols = it?.find { item -> item?.displayName == currentText }?.sameProductProtocols?.filterNotNull()
                                    ?.filter { protocol -> protocol.protocolName != null && (if (CommonUtil.languageIsChinese()) protocol.protocolDesc else protocol.protocolDescEn) != null }
                                // Each kept protocol gives exactly one entry, so a wheel position
                                // is also an index into protocols.
                                val protocolNames = protocols?.mapNotNull { protocol ->
                                    protocol.protocolName?.let { name ->
                                        (if (CommonUtil.languageIsChinese()) protocol.protocolDesc else protocol.protocolDescEn)?.let { desc ->
                                            "${name}\n${getString(R.string.fg_modbusidrange_description)}$desc"
                                        }
                                    }
                                }
                                WheelBottomDialog(this@FgModbusRangeActivity, protocolNames, 0, false)
                                    .apply {
                                        setCancelText(getString(R.string.common_back))
                                        setCanceledOnTouchOutside(false)
                                        setMessage(getString(R.string.fg_invsetting_select_protocol_type))
                                        setOnOkListener { protocolPosition, _ ->
                                            val sameProtocol = protocols?.getOrNull(protocolPosition) ?: return@setOnOkListener
                                            val startId = selectedFirstId ?: return@setOnOkListener
                                            val endId = selectedLastId ?: return@setOnOkListener

                                            // A single ID shows as "7"; a range such as 3..5 shows
                                            // as "3 ~ 5".
                                            val idRangeStr = if (startId == endId)
                                                startId.toString()
                                            else
                                                "$startId ~ $endId"
                                            // A valid index replaces the edited row; -1, or any
                                            // other index outside the list, appends a new row
                                            // instead.
                                            if (modifiedItem in 0..adapter.data.size - 1) {
                                                adapter.setData(
                                                    modifiedItem,
                                                    ModbusRangeItem(
                                                        idRangeStr,
                                                        sameProtocol.protocolName,
                                                        sameProtocol.protocolNumber,
                                                        IntRange(startId, endId)
                                                    )
                                                )
                                            } else {
                                                adapter.addData(
                                                    ModbusRangeItem(
                                                        idRangeStr,
                                                        sameProtocol.protocolName,
                                                        sameProtocol.protocolNumber,
                                                        IntRange(startId, endId)
                                                    )
                                                )
                                            }
                                            isSave = false
                                        }
                                        // Going back returns to the product type selection
                                        setOnCancelListener {
                                            this@productDialog.show()
                                        }
                                        show()
                                    }
                            }
                        }
                        // Backing out of product type selection drops the range picked earlier.
                        setOnCancelListener {
                            this@FgModbusRangeActivity.selectedFirstId = null
                            this@FgModbusRangeActivity.selectedLastId = null
                        }
                    }
                selectModbusProductTypeBottomDialog = selectProductDialog
            }
        }
    }

    override fun onBackPressed() {
        exit()
    }

    private fun exit() {
        // With nothing unsaved the screen closes at once; otherwise the user must confirm losing
        // the changes.
        if (isSave) finish()
        else {
            CupertinoDialog(this)
                .setIconResource(R.drawable.ic_login_error_hint)
                .setMessage(getString(R.string.cm_changes_no_saved))
                .setLeftButton(getString(R.string.common_cancel))
                .setRightButton(getString(R.string.common_quit)) {
                    finish()
                }
                .show()
        }
    }

    /**
     * One row: the text shown for the range, the protocol name and number chosen for it, and the
     * inclusive ID range used for counting and overlap checks.
     */
    data class ModbusRangeItem(
        val idRangeStr: String,
        val name: String,
        val protocolNumber: String,
        val idRange: IntRange
    )

    class ModbusRangeAdapter : BaseQuickAdapter<ModbusRangeItem, BaseViewHolder>(R.layout.item_modbus_range_layout) {
        override fun convert(holder: BaseViewHolder, item: ModbusRangeItem) {
            // Each row shows the range text followed by a colon, then the protocol name.
            holder.setText(R.id.idRangeTv, item.idRangeStr + ":")
            holder.setText(R.id.nameTv, item.name)
        }
    }

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, FgModbusRangeActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
