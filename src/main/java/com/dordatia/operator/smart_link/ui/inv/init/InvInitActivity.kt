/*
 * Presents inverter initialization registers as a list (grid code, PV link type, N line, an
 * optional RS485 row and the clock) and requires each row to have a value before Next closes the
 * screen. The view model loads the values and publishes a new list through refreshLiveData. A row
 * click picks an editor by key type and register type, runs the write on Dispatchers.IO, then
 * updates that row on the main thread. The activity is its own MainScope, so onDestroy cancels
 * every launched write, and the isActive checks then skip the UI updates.
 */
package com.dordatia.operator.smart_link.ui.inv.init

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.dialog.NewEditRegisterDialog
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.inv.AuthorityManagement
import com.dordatia.operator.smart_link.ui.inv.ModelManager
import com.dordatia.operator.smart_link.ui.inv.setting.IWriteErrorHandle
import com.dordatia.operator.smart_link.ui.inv.setting.InvParamSettingViewModel
import com.dordatia.operator.smart_link.ui.inv.setting.InvSettingRs485
import com.dordatia.operator.smart_link.ui.inv.setting.WriteErrorHandleDelegate
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

import kotlinx.android.synthetic.main.activity_inv_initial.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InvInitActivity : KeepScreenOnActivity(), Tips by TipsDelegate(), CoroutineScope by MainScope(),
    IWriteErrorHandle by WriteErrorHandleDelegate() {
    /**
     * Public so that the apply*RegisterResult functions in this package can write row values and
     * redraw rows.
     */
    val listAdapter = ListAdapter()
    /**
     * Starting rows with null values. They go to the adapter first and are also handed to the view
     * model to fill in.
     */
    private val itemList = ArrayList<OptionItem<Any>>()
    private var viewModel: InvParamSettingViewModel? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inv_initial)
        setSupportActionBar(titleBar)
        title = getString(R.string.dgset_string_init)
        tv_cancel.setOnClickListener {
            finish()
        }
        // This stays up until refreshLiveData first emits and the observer calls cancelTips.
        showLoading(getString(R.string.loading))
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.itemAnimator = DefaultItemAnimator()
        recycler_view.addItemDecoration(DividerLine(1))
        recycler_view.adapter = listAdapter
        // If the protocol map has no entry for the address, the label falls back to the string
        // resource.
        itemList.add(OptionItem(10508, getRegisterName(10508, getString(R.string.common_gridcode)),
            null, 0, true))
        itemList.add(OptionItem(10510, getRegisterName(10510, getString(R.string.lcd_pv_link_type)),
            null, 0, true))
        itemList.add(OptionItem(10509, getRegisterName(10509, getString(R.string.lcd_nline)),
            null, 0, true))
        // The 25 kW CN inverter gets no RS485 row. Its String key "RS485" sends clicks to the
        // String branch and lets onActivityResult find the row.
        if (ModelManager.currentlyConnectedModel != ModelManager.CPS_TYPE_25KW_CN_INVERTER) {
            itemList.add(OptionItem("RS485", "Rs485", null, 0, true))
        }
        itemList.add(OptionItem(11010, getRegisterName(11010, getString(R.string.lcd_inverter_clock)),
            null, 0, true))
        listAdapter.setList(itemList)
        tv_next.setOnClickListener {
            // True only when no row has a null value. For example, if the clock row was never
            // loaded, the user gets the tip and the screen stays open.
            val willUserFinish = listAdapter.data.firstOrNull { it.value == null } == null
            if (!willUserFinish) {
                showTipsWillUserClose(getString(R.string.apn_cannot_be_empty))
            } else {
                finish()
            }
        }
        // Each emission replaces the whole adapter list and removes the loading tip.
        viewModel = ViewModelProviders.of(this).get(InvParamSettingViewModel::class.java).also {
            it.getItemValue(itemList)
            it.refreshLiveData.observe(this, androidx.lifecycle.Observer {
                listAdapter.setList(it)
                cancelTips()
            })
        }
        // The clicked position is captured and used later in the asynchronous callbacks to update
        // the same row. The item key's runtime type selects the branch.
        listAdapter.setOnItemClickListener { _, _, position ->
            val item = listAdapter.getItem(position)
            val key = item.key
            when (key) {
                is Int -> {
                    // The grid code has its own flow. The grid list is read, then the current
                    // originalValue is parsed as hex and matched against gridValue. For example,
                    // "0A" gives 10. With no match, indexOfFirst returns -1 and no option is
                    // preselected.
                    if (key == 10508) {
                        showLoading(getString(R.string.loading))
                        viewModel?.run { launch(Dispatchers.IO) {
                            val registerBean = ProtocolManager.currentProtocolRegisterMap?.get(key)
                            val gridList = readGridList(false)
                            var checkedItem: Int = gridList.indexOfFirst {
                                it.gridValue == ProtocolManager.currentProtocolRegisterMap?.get(key)?.originalValue?.toIntOrNull(
                                    16)
                            }
                            // The dialog is built on the main thread, and only while the
                            // coroutine's scope is still active.
                            withContext(Dispatchers.Main) {
                                if (isActive) {
                                    cancelTips()
                                    AlertDialog.Builder(this@InvInitActivity).setTitle(item.name)
                                        .setSingleChoiceItems(gridList.mapNotNull { it.gridName }
                                            .toTypedArray(),
                                            checkedItem) { _, which ->
                                            checkedItem = which
                                        }
                                        .setNegativeButton(R.string.common_cancel, null).setPositiveButton(
                                            R.string.common_ok) { _, _ ->
                                            showLoading()
                                            // The write is launched in the activity's own scope,
                                            // so onDestroy cancels it.
                                            this@InvInitActivity.launch(Dispatchers.IO) {
                                                // Every throw from the chain becomes a failure. If
                                                // registerBean is null, let yields null and the
                                                // result counts as a success with a null value,
                                                // which leads to the failure tip below.
                                                val writeResult = runCatching {
                                                    registerBean?.let {
                                                        val value =
                                                            gridList.getOrNull(checkedItem)?.gridValue
                                                                ?: throw IllegalArgumentException(
                                                                    "非法参数")
                                                        // Four lowercase hex digits, for example 10 gives
                                                        // "000a". A value above 0xFFFF, or a negative one
                                                        // such as -1 ("ffffffff"), gives more than four
                                                        // characters and is rejected before any write.
                                                        val writeDataStr = String.format("%04x", value)
                                                        if (writeDataStr.length != 4) throw IllegalArgumentException(
                                                            "非法参数")
                                                        InvRepository.repository?.writeRegister(it,
                                                            writeDataStr,
                                                            false)
                                                        // After 500 ms the grid value is read back and
                                                        // compared with the written value. A missing read
                                                        // maps to Int.MIN_VALUE. That can never equal a
                                                        // value that passed the four-digit check (0 to
                                                        // 0xFFFF), so it always counts as a failed save.
                                                        delay(500)
                                                        val gridBean =
                                                            getGridValueByRegister(
                                                                AuthorityManagement.isSuperAdministrator() == true)
                                                        val gridValue = gridBean?.gridValue
                                                            ?: Int.MIN_VALUE
                                                        if (gridValue != value) throw CommandFailedThrowable(
                                                            "保存失败")
                                                        gridBean
                                                    }
                                                }
                                                // Null both on failure and when there was no
                                                // register bean to write.
                                                val gridBean = writeResult.getOrNull()
                                                if (writeResult.isSuccess) {
                                                    if (isActive) {
                                                        withContext(Dispatchers.Main) {
                                                            if (gridBean != null) {
                                                                // The row shows the grid name that was read back,
                                                                // not the raw numeric value.
                                                                listAdapter.data[position].value =
                                                                    gridBean.gridName
                                                                listAdapter.notifyItemChanged(
                                                                    position)
                                                                showTipsByDialog(getString(
                                                                    R.string.set_successfully),
                                                                    R.drawable.ic_success_1)
                                                            } else {
                                                                showTipsWillUserClose(getString(
                                                                    R.string.http_fail_text))
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Failures, including the read-back mismatch, go to
                                                    // showSaveFailure on the main thread, unless the
                                                    // scope has already been cancelled.
                                                    writeResult.onFailure {
                                                        if (isActive) {
                                                            it.printStackTrace()
                                                            withContext(Dispatchers.Main) {
                                                                showSaveFailure(this@InvInitActivity,
                                                                    it)
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }.show()
                                }
                            }
                        } }
                    } else {
                        // Other integer keys choose an editor by register type: "1" or "2" opens
                        // an edit dialog, "4" or "9" a time picker, and "5" a choice list. Any
                        // other type, or a register not in the map, does nothing.
                        ProtocolManager.currentProtocolRegisterMap?.get(key)?.let { registerBean ->
                            when (registerBean.type) {
                                "2", "1" -> {
                                    showEditRegisterDialog(this, registerBean, position)
                                }
                                "4", "9" -> {
                                    showTimePickerView(this, registerBean, position)
                                }
                                "5" -> {
                                    showListChooseDialog(this, registerBean, position)
                                }
                            }
                        }
                    }
                }
                is String -> {
                    // Opens the RS485 settings screen. When it returns, onActivityResult refreshes
                    // this row.
                    if (key == "RS485") {
                        // 21430: request code of the RS485 settings screen
                        startActivityForResult(Intent(this, InvSettingRs485::class.java),
                            21430)
                    }
                }
            }
        }
    }

    /**
     * Prefers the register name from the current protocol map and otherwise uses defaultValue.
     */
    private fun getRegisterName(registerAddr: Int, defaultValue: String = ""): String {
        return ProtocolManager.currentProtocolRegisterMap?.get(registerAddr)?.name ?: defaultValue
    }


    /**
     * Any returning request shows the loading tip. Only 21430 is handled, and it re-reads the
     * registers whatever the resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        showLoading(getString(R.string.loading))
        when (requestCode) {
            21430 -> {
                launch(Dispatchers.IO) {
                    // Registers 11014 and 11015 are each read independently. A missing register or
                    // a thrown read gives null for that part alone.
                    val modbusAddress = ProtocolManager.currentProtocolRegisterMap?.get(11014)?.let {
                        kotlin.runCatching {
                            InvRepository.repository?.readRegister(it)?.value
                        }.getOrNull()
                    }
                    val rs485FrameFormat = ProtocolManager.currentProtocolRegisterMap?.get(11015)?.let {
                        kotlin.runCatching {
                            InvRepository.repository?.readRegister(it)?.value
                        }.getOrNull()
                    }
                    withContext(Dispatchers.Main) {
                        if (isActive) {
                            cancelTips()
                            // indexOfFirst returns -1 when the RS485 row was never added, and the
                            // range check then skips the update.
                            val needUpdatePosition = listAdapter.data.indexOfFirst { it.key == "RS485" }
                            if (needUpdatePosition in 0..listAdapter.data.lastIndex) {
                                // Nulls become empty text. For example, an address of "1" with a
                                // failed format read shows "1 / ".
                                listAdapter.data[needUpdatePosition].value =
                                    (modbusAddress ?: "") + " / " + (rs485FrameFormat ?: "")
                                listAdapter.notifyItemChanged(needUpdatePosition)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The picker shows all six fields, year through seconds. Confirming shows the loading tip and
     * runs updateTimeRegister for the chosen date on Dispatchers.IO.
     */
    private fun showTimePickerView(context: Context, registerBean: RegisterBean, position: Int) {
        TimePickerBuilder(
            context,
            OnTimeSelectListener { date, v ->
                context.showLoading()
                launch(Dispatchers.IO) {
                    updateTimeRegister(registerBean, date, this@InvInitActivity, position, context)
                }
            })
            .setType(booleanArrayOf(true, true, true, true, true, true))
            .setSubmitText(context.getString(R.string.common_ok))
            .setCancelText(context.getString(R.string.common_cancel))
            .setLabel(context.getString(R.string.common_year),
                context.getString(R.string.common_month),
                context.getString(R.string.unit_day),
                context.getString(R.string.unit_hour),
                context.getString(R.string.unit_minute),
                context.getString(R.string.unit_seconds))
            .setTitleText(registerBean.name)
            .setOutSideCancelable(true)
            .build()
            .show()
    }

    /**
     * The dialog's callback receives the entered value, shows the loading tip and starts
     * updateEditedRegister on Dispatchers.IO for the clicked row.
     */
    private fun showEditRegisterDialog(context: Context, registerBean: RegisterBean, position: Int) {
        NewEditRegisterDialog(NewEditRegisterDialog.NewEditRegisterDialogBuilder(context,
            registerBean) {
            context.showLoading()
            launch(Dispatchers.IO) {
                updateEditedRegister(registerBean, it, this@InvInitActivity, position, context)
            }
        })
    }

    private fun showListChooseDialog(context: Context, registerBean: RegisterBean, position: Int) {
        // writeValues names are preferred. If that list is null or empty, enumValues names are
        // used instead. If neither has entries, the function returns and no dialog appears.
        var items =
            registerBean.writeValues?.takeIf { it.isNotEmpty() }?.map { it.name }?.toTypedArray()
        items = items ?: (registerBean.enumValues?.takeIf { it.isNotEmpty() }?.map { it.name }
            ?.toTypedArray())
        items ?: return
        // -1 means nothing is preselected, either because valueOfEnumIndex is null or because it
        // is not numeric. Pressing OK without choosing then passes -1 on.
        var checkedItem = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
        AlertDialog.Builder(context).setTitle(registerBean.name ?: "")
            .setSingleChoiceItems(items, checkedItem) { _, which ->
                checkedItem = which
            }
            .setNegativeButton(R.string.common_cancel, null).setPositiveButton(
                R.string.common_ok) { _, _ ->
                context.showLoading()
                launch(Dispatchers.IO) {
                    updateChosenRegister(registerBean, checkedItem, this@InvInitActivity, position, context)
                }
            }.show()
    }

    /**
     * Cancelling the MainScope turns isActive false in the running coroutines, so their later UI
     * updates are skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTips()
        cancel()
    }

    /**
     * The home arrow closes the screen, and the event is still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each row shows the item's name and value. The arrow is visible only when the item is
     * operable.
     */
    class ListAdapter :
        BaseQuickAdapter<OptionItem<Any>, BaseViewHolder>(R.layout.item_option) {
        override fun convert(holder: BaseViewHolder, item: OptionItem<Any>) {
            holder.setText(R.id.tv_key, item.name)
                .setText(R.id.tv_value, item.value)
                .setVisible(R.id.tv_right_arrow, item.operable)
        }
    }
}
