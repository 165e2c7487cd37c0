/*
 * Shows a list of Modbus id ranges, each paired with a product type, and lets the user add, edit,
 * delete and save them. Adding starts from the list footer and editing from a tapped row. Both
 * open an id range dialog whose OK checks for overlap and a 32-id total, then open a product type
 * wheel whose OK either replaces or appends a row. modifiedItem, selectedFirstId and
 * selectedLastId carry state between the two dialogs, and isSave decides whether leaving asks for
 * confirmation. Loading and result messages are forwarded to a TipsDelegate.
 */
package com.dordatia.operator.smart_link.ui.fg.modbus.modbus_range_g2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.linkit.gateway.modbus_id_range.SelectModbusIdRangeBottomDialog
import com.dordatia.operator.mvp.linkit.gateway.modbus_id_range.WheelBottomDialog
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

import kotlin.ranges.IntRange

/**
 * Tips is implemented by forwarding each extension method to the single tipsDelegate instance.
 */
class FgG2ModbusRangeActivity : KeepScreenOnActivity(), Tips {
    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, FgG2ModbusRangeActivity::class.java))
        }
    }

    /**
     * Assigned in onCreate before initDialog or any load, and scoped to this activity by
     * ViewModelProvider.
     */
    private lateinit var viewModel: FgG2ModbusRangeViewModel
    private val tipsDelegate = TipsDelegate()
    val adapter = ModbusRangeAdapter()
    /**
     * Index of the row being edited, or -1 when adding. Both dialog OK handlers read it: the
     * edited row is left out of the overlap and count checks, and it is replaced rather than
     * appended.
     */
    var modifiedItem: Int = -1
    /**
     * Set to false by every delete, add or edit, and set back to true only by a successful save.
     * exit() checks it.
     */
    var isSave = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_modbus_id_range)
        // Registered as a lifecycle observer so the connection status view follows this activity's
        // lifecycle.
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        viewModel = ViewModelProvider(this)[FgG2ModbusRangeViewModel::class.java]
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerLine())

        // Must run before the footer or rows can be clicked, because their handlers use the dialog
        // fields it fills. Until then, their ?. calls do nothing.
        initDialog()
        // The delete icon's id has to be registered here for the child click listener below to
        // receive its taps.
        adapter.addChildClickViewIds(R.id.deleteIv)
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.deleteIv) {
                CupertinoDialog(this).apply {
                    setIconResource(R.drawable.ic_login_error_hint)
                    setMessage(getString(R.string.fg_delete_configtable))
                    setLeftButton(getString(R.string.common_cancel))
                    setRightButton(getString(R.string.common_delete)) {
                        // Removes the row at the position captured when the icon was tapped,
                        // without asking the view model; the change is only persisted by Save.
                        adapter.removeAt(position)
                        isSave = false
                    }
                }.show()
            }
        }
        val footerView = TextView(this@FgG2ModbusRangeActivity).apply {
            setText(R.string.fgmodbus_nes_device_id)
            setTextColor(ContextCompat.getColor(this@FgG2ModbusRangeActivity, R.color.green))
            setTextSize(16f)
            val padding = SizeUtils.dp2px(12f)
            setPadding(padding, padding, padding, padding)
            setOnClickListener {
                // Adding is refused once the listed ranges already total 32 ids.
                if (checkNumberOfIds()) {
                    showTipsWillUserClose(this@FgG2ModbusRangeActivity, getString(R.string.fg_gw_supports_up_to_32_id))
                } else {
                    // Resetting to -1 makes the later product type OK append a row, and keeps
                    // every existing row in the overlap check.
                    modifiedItem = -1
                    selectModbusIdRangeBottomDialog?.apply {
                        // The id dialog opens preset to the single id 1.
                        selectedStartId = "1"
                        selectedEndId = "1"
                        show()
                    }
                }
            }
        }

        adapter.addFooterView(footerView)

        // The loading tip stays up until loadConfig's LiveData emits. Each emission replaces the
        // whole list.
        lifecycleScope.launchWhenCreated {
            showLoading(this@FgG2ModbusRangeActivity, getString(R.string.loading))
            viewModel.loadConfig().observe(this@FgG2ModbusRangeActivity, {
                adapter.setList(it)
                cancelTips(this@FgG2ModbusRangeActivity)
            })
        }

        // Tapping a row enters edit mode: its index is remembered and the dialog opens preset to
        // that row's first and last id.
        adapter.setOnItemClickListener { _, _, position ->
            modifiedItem = position
            val item = adapter.getItem(position)
            selectModbusIdRangeBottomDialog?.apply {
                selectedStartId = item.idRange.first.toString()
                selectedEndId = item.idRange.last.toString()
                show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        // The menu's first item is relabelled as Save; its tap is handled under R.id.menu1 below.
        menu?.findItem(R.id.menu1)?.apply {
            title = getString(R.string.common_save)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's home button goes through the same unsaved-changes check as the back
            // key.
            android.R.id.home -> {
                exit()
            }
            R.id.menu1 -> {
                lifecycleScope.launchWhenCreated {
                    showLoading(this@FgG2ModbusRangeActivity, getString(R.string.saving))
                    // Recounts ids across all rows before saving. For example, 1..20 and 30..45
                    // give 20 + 16 = 36, which is over 32, so nothing is sent.
                    if (adapter.data.sumOf { it.idRange.last - it.idRange.first + 1 } > 32) {
                        showTipsWillUserClose(this@FgG2ModbusRangeActivity, getString(R.string.fg_gw_supports_up_to_32_id))
                        return@launchWhenCreated
                    }
                    // On a true result the screen counts as saved; anything else shows the failure
                    // message and leaves isSave unchanged.
                    viewModel.save(adapter.data).observe(this@FgG2ModbusRangeActivity, {
                        if (it == true) {
                            isSave = true
                            showTipsWillUserClose(
                                this@FgG2ModbusRangeActivity,
                                getString(R.string.save_config_success),
                                iconRes = R.drawable.ic_success_1
                            )
                        } else {
                            showTipsWillUserClose(this@FgG2ModbusRangeActivity, getString(R.string.common_save_faild))
                        }
                    })
                }
            }
        }
        // Both handled and unhandled items still fall through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true once the listed ranges cover 32 or more ids in total. For example, 1..10 and
     * 20..41 give 10 + 22 = 32. Adding is blocked at that point; saving is blocked only above 32.
     */
    private fun checkNumberOfIds(): Boolean {
        var num = 0
        adapter.data.forEach {
            num += (it.idRange.last - it.idRange.first + 1)
        }
        if (num >= 32) {
            return true;
        }
        return false;
    }

    var selectModbusIdRangeBottomDialog: SelectModbusIdRangeBottomDialog? = null
    private var selectModbusProductTypeBottomDialog: WheelBottomDialog? = null
    var selectedFirstId: Int? = null
    var selectedLastId: Int? = null
    private fun initDialog() {
        selectModbusIdRangeBottomDialog =
            SelectModbusIdRangeBottomDialog(this@FgG2ModbusRangeActivity, 1..246).apply {
                setOkText(getString(R.string.common_next))
                setOnOkListener { firstId, lastId ->
                    val start = firstId.toIntOrNull() ?: return@setOnOkListener
                    val end = lastId.toIntOrNull() ?: return@setOnOkListener
                    var isOccupied = false
                    var usedIdCount = 0
                    // Sums the sizes of all rows except the one being edited, so an edit is
                    // measured against the other rows only.
                    adapter.data.forEachIndexed { index, modbusRangeItem ->
                        //若修改属性,跳过当前item
                        if (index != modifiedItem) {
                            val first = modbusRangeItem.idRange.first
                            val last = modbusRangeItem.idRange.last
                            usedIdCount += last - first + 1
                            // Two ranges collide if the new start or end falls inside an existing
                            // range, or the existing first id falls inside the new one. For
                            // example, existing 5..10 and new 3..12: neither 3 nor 12 is inside
                            // 5..10, but 5 is inside 3..12, so it counts as occupied.
                            if ((start in first..last) or (end in first..last) or (first in start..end)) {
                                usedIdCount = last - first + 1
                                isOccupied = true
                                // This returns from the lambda only, so later items are still
                                // checked. isOccupied stays true once set.
                                return@forEachIndexed
                            }
                        }
                    }
                    if (isOccupied) {
                        showTipsWillUserClose(this@FgG2ModbusRangeActivity, getString(R.string.fgmodbus_id_occupied));
                        return@setOnOkListener
                    } else if (usedIdCount + end - start + 1 > 32) {
                        showTipsWillUserClose(this@FgG2ModbusRangeActivity, getString(R.string.fg_gw_supports_up_to_32_id));
                        return@setOnOkListener
                    }
                    // The range is stored in fields because the wheel dialog's OK needs it after
                    // this dialog is dismissed.
                    selectModbusIdRangeBottomDialog?.dismiss()
                    selectedFirstId = start
                    selectedLastId = end
                    selectModbusProductTypeBottomDialog?.show()
                }
            }
        // The wheel dialog exists only after getProductTypeList emits; before that, the show()
        // call in the id dialog does nothing. A later emission builds a new dialog and replaces
        // the field.
        lifecycleScope.launchWhenCreated {
            viewModel.getProductTypeList().observe(this@FgG2ModbusRangeActivity, {
                selectModbusProductTypeBottomDialog = WheelBottomDialog(this@FgG2ModbusRangeActivity, it).apply {
                    setCancelText(getString(R.string.common_back))
                    setOkText(getString(R.string.common_next))
                    setMessage(getString(R.string.fg_invsetting_select_product_type))
                    setCanceledOnTouchOutside(false)
                    setOnOkListener { _, newValue ->
                        val startId = selectedFirstId ?: return@setOnOkListener
                        val endId = selectedLastId ?: return@setOnOkListener
                        // A single id is shown as just the number, for example "7"; a range is
                        // shown as "7 ~ 12".
                        val idRangeStr = if (startId == endId) {
                            startId.toString()
                        } else {
                            "$startId ~ $endId"
                        }
                        val size = adapter.data.size - 1
                        // An index within the current rows is replaced; -1 or a stale index falls
                        // through to append. Rows created here get protocol number "-1", and a
                        // null product name becomes an empty string.
                        if (modifiedItem in 0..size) {
                            adapter.setData(
                                modifiedItem,
                                ModbusRangeItem(
                                    idRangeStr,
                                    newValue ?: "",
                                    "-1",
                                    idRange = startId..endId
                                )
                            )
                        } else {
                            adapter.addData(
                                ModbusRangeItem(
                                    idRangeStr,
                                    newValue ?: "",
                                    "-1",
                                    idRange = startId..endId
                                )
                            )
                        }
                        // Either path leaves unsaved changes, so leaving will now ask for
                        // confirmation.
                        isSave = false
                    }
                    // Going back returns to the id range selection
                    setOnCancelListener {
                        selectModbusIdRangeBottomDialog?.show()
                    }
                }
            })
        }
    }

    /**
     * Routed through exit() instead of the default, so unsaved edits are not lost silently.
     */
    override fun onBackPressed() {
        exit()
    }

    private fun exit() {
        // With no pending changes the screen closes at once; otherwise the dialog's quit button
        // discards the edits and finishes.
        if (isSave) {
            finish()
        } else {
            CupertinoDialog(this)
                .setIconResource(R.drawable.ic_login_error_hint)
                .setMessage(getString(R.string.cm_changes_no_saved))
                .setLeftButton(getString(R.string.common_cancel))
                .setRightButton(getString(R.string.common_quit)) {
                    finish()
                }.show()
        }
    }

    class ModbusRangeAdapter : BaseQuickAdapter<ModbusRangeItem, BaseViewHolder>(R.layout.item_modbus_range_layout) {
        override fun convert(holder: BaseViewHolder, item: ModbusRangeItem) {
            // Each row shows the range text followed by a colon, then the product type name.
            holder.setText(R.id.idRangeTv, item.idRangeStr + ":")
            holder.setText(R.id.nameTv, item.name)
        }
    }


    /**
     * Every Tips override here passes the receiving Context and its arguments unchanged to
     * tipsDelegate.
     */
    override fun Context.cancelTips() {
        tipsDelegate.cancelTips(this)

    }

    override fun Context.showLoading(msg: String) {
        tipsDelegate.showLoading(this, msg)

    }

    override fun Context.showTipsByDialog(
        msg: String,
        iconRes: Int?
    ) {
        tipsDelegate.showTipsByDialog(this, msg, iconRes)

    }

    override fun Context.showTipsByToast(
        msg: String,
        duration: Int,
        iconRes: Int?
    ) {
        tipsDelegate.showTipsByToast(this, msg, duration, iconRes)

    }

    override fun Context.showTipsWillUserClose(
        msg: String,
        @StringRes closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: (CupertinoDialog.() -> Unit)?,
    ) {
        tipsDelegate.showTipsWillUserClose(
            this,
            msg,
            closeButtonNameStrRes,
            iconRes,
            cancelListener
        )
    }

    /**
     * idRangeStr is only the displayed text; all counting and overlap checks use idRange.
     */
    data class ModbusRangeItem(val idRangeStr: String, val name: String, val protocolNumber: String, val idRange: IntRange)

}
