/*
 * Shows a list of inverter parameters and sends each tap to the input dialog or screen that fits
 * that row. initList builds fixed placeholder rows, keyed either by a register address (Int) or by
 * a constant name (String), and shows them right away. The view model then fills in the values and
 * publishes the list through refreshLiveData, which also stops the refresh spinner. After the user
 * confirms an input, the activity shows a loading tip and runs the matching write helper on
 * Dispatchers.IO, passing the row position. onDestroy dismisses open dialogs and cancels the
 * activity's coroutine scope.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.dialog.NewEditRegisterDialog
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.inv.AuthorityManagement
import com.dordatia.operator.smart_link.ui.inv.ModelManager
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plain launch calls here run in the activity's own MainScope, so the cancel() in onDestroy also
 * cancels any write still pending from this screen.
 */
class InvParamSettingActivity : KeepScreenOnActivity(),CoroutineScope by MainScope(),
    Tips by TipsDelegate(),
    IWriteErrorHandle by WriteErrorHandleDelegate() {
    /**
     * Keys for rows that have no register address; a String key is how the click handler tells
     * these rows apart from register rows.
     */
    companion object {
        const val SN = "SN"
        const val RS485 = "RS485"
    }

    val listAdapter = ListAdapter()
    /**
     * Dismissed in onDestroy if it has been set.
     */
    var gridDialog: AlertDialog? = null
    /**
     * Holds whichever SN or password dialog was opened most recently, so onDestroy can dismiss it;
     * an earlier dialog is no longer tracked once this field is reassigned.
     */
    private var passwordDialog: AlertDialog? = null
    private var viewModel: InvParamSettingViewModel? = null
    /**
     * Filled once by initList; the same list is passed to the view model on the first load and on
     * every pull-to-refresh.
     */
    private val optionItemList = ArrayList<OptionItem<Any>>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartlink_with_title_list)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        // Lets the connection status view follow this activity's lifecycle events.
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        title = getString(R.string.lcd_inverter_params)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            // isSuperAdministrator() is compared with true, so a null result is treated the same
            // as not being an administrator.
            viewModel?.getItemValue(
                optionItemList,
                AuthorityManagement.isSuperAdministrator() == true
            )
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
        // The spinner is turned on before the first load; only the refreshLiveData observer turns
        // it off again.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        // initList must run before getItemValue below; otherwise the view model would receive an
        // empty list and return no rows.
        initList()
        viewModel = ViewModelProviders.of(this).get(InvParamSettingViewModel::class.java)
        viewModel?.let { viewModel ->
            viewModel.getItemValue(
                optionItemList,
                AuthorityManagement.isSuperAdministrator() == true
            )
            // The lambda parameter shadows the field; the adapter shows the list that the view
            // model emits, not the local field.
            viewModel.refreshLiveData.observe(this) { optionItemList ->
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                listAdapter.setList(optionItemList)
            }
            listAdapter.setOnItemClickListener { _, _, position ->
                val item = listAdapter.getItem(position)
                // Taps on rows built with operable false are ignored, so no dialog opens for them.
                if (!item.operable) {
                    return@setOnItemClickListener
                }
                // Dispatch first on the key's type: String keys are the RS485 and SN rows, and Int
                // keys are register addresses found in the protocol map.
                when (item.key) {
                    is String -> {
                        when (item.key) {
                            // Request code 21430 is what onActivityResult checks in order to
                            // re-read the Modbus address and baud rate registers when this screen
                            // returns.
                            RS485 -> {
                                //rs485
                                startActivityForResult(
                                    Intent(
                                        this,
                                        InvSettingRs485::class.java
                                    ), 21430
                                )
                            }
                            SN -> {
                                //SN
                                val editText = EditText(this).apply {
                                    isSingleLine = true
                                    hint = getString(R.string.sn_edit_hint)
                                    filters =
                                        arrayOf<InputFilter>(InputFilter.LengthFilter(13))
                                    inputType = InputType.TYPE_CLASS_NUMBER
                                    imeOptions = EditorInfo.IME_ACTION_DONE
                                }
                                passwordDialog = AlertDialog.Builder(this)
                                    .setTitle(getRegisterName(6, SN))
                                    .setView(editText)
                                    .setPositiveButton(R.string.common_ok) { _, _ ->
                                        val snValue = editText.text.toString()
                                        when {
                                            // The filter cannot make input longer than 13, so this
                                            // branch catches shorter input, including an empty
                                            // field.
                                            snValue.length != 13 -> {
                                                showTipsWillUserClose(
                                                    this,
                                                    getString(R.string.illegal_character)
                                                )
                                            }
                                            // The 11th character (index 10) must be '1'. For
                                            // example, "1234567890123" has '1' at index 10 and is
                                            // accepted. Length is already 13 here, so getOrNull
                                            // never returns null.
                                            snValue.getOrNull(10) != '1' -> {
                                                showTipsWillUserClose(
                                                    this,
                                                    getString(R.string.sn_edit_hint)
                                                )
                                            }
                                            else -> {
                                                showLoading(this)
                                                // The write runs off the main thread, and the row
                                                // position is passed along with the new value.
                                                launch(Dispatchers.IO) {
                                                    runSnChange(snValue, position)
                                                }
                                            }
                                        }
                                    }
                                    .setNegativeButton(R.string.common_cancel, null)
                                    .show()
                            }
                        }
                    }
                    is Int -> {
                        //寄存器或者一键操作
                        when (item.key) {
                            // The grid code row opens no dialog here; its work starts on the view
                            // model's scope, not the activity's MainScope, so the cancel() in
                            // onDestroy does not cancel it.
                            0x290C -> {
                                showLoading(this, getString(R.string.loading))
                                viewModel.launch(Dispatchers.IO) {
                                    runGridCodeUpdate(
                                        item,
                                        position,
                                    )
                                }
                                return@setOnItemClickListener
                            }
                            else -> {
                                // If the current protocol map is missing, or has no entry for this
                                // address, the tap does nothing.
                                val register =
                                    ProtocolManager.currentProtocolRegisterMap?.get(item.key)
                                        ?: return@setOnItemClickListener
                                // The password register is checked before the type dispatch below,
                                // so it always gets this four-digit dialog and never a generic
                                // editor.
                                if (register.startAddr == 0x2B08) {
                                    //更换密码
                                    val editText = EditText(this).apply {
                                        isSingleLine = true
                                        filters =
                                            arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                                        inputType = InputType.TYPE_CLASS_NUMBER
                                        imeOptions = EditorInfo.IME_ACTION_DONE
                                    }
                                    passwordDialog = AlertDialog.Builder(this)
                                        .setTitle(register.name)
                                        .setView(editText)
                                        .setPositiveButton(R.string.common_ok) { _, _ ->
                                            val password = editText.text.toString()
                                            // The filter caps input at 4 digits, so this rejects
                                            // anything shorter, including an empty field, before
                                            // any write starts.
                                            if (password.length != 4) {
                                                showTipsWillUserClose(
                                                    this,
                                                    getString(R.string.illegal_character)
                                                )
                                            } else {
                                                //密码更改
                                                showLoading(this)
                                                launch(Dispatchers.IO) {
                                                    runPasswordChange(
                                                        register,
                                                        password,
                                                        position,
                                                    )
                                                }
                                            }
                                        }
                                        .setNegativeButton(R.string.common_cancel, null)
                                        .show()
                                    return@setOnItemClickListener
                                }
                                // The register type code picks the editor: "1" and "2" get a value
                                // editor, "4" and "9" get a date-time picker, "5" gets a
                                // single-choice list, and every other type is ignored.
                                when (register.type) {
                                    "1", "2" -> {
                                        showEditRegisterDialog(
                                            this,
                                            register,
                                            position
                                        )
                                        return@setOnItemClickListener
                                    }
                                    "4", "9" -> {
                                        showTimePickerView(
                                            this,
                                            register,
                                            position
                                        )
                                        return@setOnItemClickListener
                                    }
                                    "5" -> {
                                        showListChooseDialog(
                                            this,
                                            register,
                                            position
                                        )
                                        return@setOnItemClickListener
                                    }
                                    else -> return@setOnItemClickListener
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the rows in display order. The value starts out null and is filled in later by the
     * view model. Names come from the protocol map when the register is present there, or from the
     * string resource otherwise.
     */
    private fun initList() {
        optionItemList.add(
            OptionItem(
                0x290C,
                getRegisterName(0x290C, getString(R.string.common_gridcode)),
                null,
                0,
                true
            )
        )
        optionItemList.add(
            OptionItem(
                0x290E,
                getRegisterName(0x290E, getString(R.string.lcd_pv_link_type)),
                null,
                0,
                true
            )
        )
        optionItemList.add(
            OptionItem(
                0x290D,
                getRegisterName(0x290D, getString(R.string.lcd_nline)),
                null,
                0,
                true
            )
        )
        // The RS485 row is left out when the connected model is the 25 kW CN inverter; its name is
        // a fixed string, not a register name.
        if (ModelManager.currentlyConnectedModel != ModelManager.CPS_TYPE_25KW_CN_INVERTER) {
            optionItemList.add(
                OptionItem(
                    RS485,
                    "Rs485",
                    null,
                    0,
                    true
                )
            )
        }
        optionItemList.add(
            OptionItem(
                0x2B02,
                getRegisterName(0x2B02, getString(R.string.lcd_inverter_clock)),
                null,
                0,
                true
            )
        )
        // The SN row looks up its name under address 6. Where the other rows pass true as the last
        // argument, this row passes the super-administrator check.
        optionItemList.add(
            OptionItem(
                SN,
                getRegisterName(
                    0x6,
                    getString(R.string.lcd_inverter_sn)
                ),
                null,
                0,
                AuthorityManagement.isSuperAdministrator() == true
            )
        )
        // Clearing the running log, clearing the energy data and restoring factory settings are
        // listed only for a super administrator.
        if (AuthorityManagement.isSuperAdministrator() == true) {
            optionItemList.add(
                OptionItem(
                    0x2B0E,
                    getRegisterName(0x2B0E, getString(R.string.lcd_clear_running_log)),
                    null,
                    0,
                    true
                )
            )
            optionItemList.add(
                OptionItem(
                    0x2B0F,
                    getRegisterName(0x2B0F, getString(R.string.lcd_clear_elect_data)),
                    null,
                    0,
                    true
                )
            )
            optionItemList.add(
                OptionItem(
                    0x2B10,
                    getRegisterName(0x2B10, getString(R.string.lcd_restore_factory)),
                    null,
                    0,
                    true
                )
            )
        }
        // The password change row is added last; ListAdapter never writes a value text for it.
        optionItemList.add(
            OptionItem(
                0x2B08,
                getRegisterName(0x2B08, getString(R.string.leftmenu_my_changePassword)),
                null,
                0,
                true
            )
        )
        // Shows the placeholder rows at once, before the view model returns any values.
        listAdapter.setList(optionItemList)
    }

    class ListAdapter :
        BaseQuickAdapter<OptionItem<Any>, BaseViewHolder>(R.layout.item_option) {
        /**
         * Binds the name, the value and the right-arrow visibility; the arrow is shown only on
         * operable rows.
         */
        override fun convert(holder: BaseViewHolder, item: OptionItem<Any>) {
            holder.setText(R.id.tv_key, item.name)
            // key is typed Any, so this is an equals check: only the Int 0x2B08 matches it, and
            // String keys never do.
            if (item.key != 0x2B08) holder.setText(R.id.tv_value, item.value)
            holder.setVisible(R.id.tv_right_arrow, item.operable)
        }
    }

    /**
     * Returns the register's name from the current protocol map. If the map is null, has no entry
     * for the address, or the entry's name is null, defaultValue is returned, which is an empty
     * string when the caller passes none.
     */
    private fun getRegisterName(startAddr: Int, defaultValue: String = ""): String {
        return ProtocolManager.currentProtocolRegisterMap?.get(startAddr)?.name ?: defaultValue
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        showLoading(this, getString(R.string.loading))
        // Only the result of the RS485 screen started in the click handler leads to a register
        // read.
        if (requestCode == 21430) {
            launch(Dispatchers.IO) {
                // The Modbus address (0x2B06) and the baud rate (0x2B07) are looked up separately;
                // a register missing from the map leaves its value null.
                val modbusAddressRegister = ProtocolManager.currentProtocolRegisterMap?.get(0x2B06)
                val baudRateRegister = ProtocolManager.currentProtocolRegisterMap?.get(0x2B07)
                var modbusAddress: String? = null
                var baudRate: String? = null
                // runCatching turns a failed read into null, so one failing register does not stop
                // the other from being read.
                modbusAddressRegister?.let {
                    modbusAddress =
                        runCatching { InvRepository.repository?.readRegister(it)?.value }.getOrNull()
                }
                baudRateRegister?.let {
                    baudRate =
                        runCatching { InvRepository.repository?.readRegister(it)?.value }.getOrNull()
                }
                // The callback runs on the main thread, and either value may be null.
                withContext(Dispatchers.Main) {
                    onRegisterValuesLoaded(this@InvParamSettingActivity, modbusAddress, baudRate)
                }
            }
        }
    }

    /**
     * Opens a picker with year, month, day, hour, minute and second columns (all six flags are
     * true), titled with the register's name; tapping outside the picker closes it.
     */
    private fun showTimePickerView(
        context: Context,
        registerBean: RegisterBean,
        position: Int
    ) {
        // Runs when the user confirms: shows loading, then writes the chosen date on the IO
        // dispatcher.
        TimePickerBuilder(context){ date, _ ->
            showLoading(context)
            launch(Dispatchers.IO) {
                updateTimeValue(registerBean, date, position, context)
            }
        }.setType(booleanArrayOf(true, true, true, true, true, true))
            .setSubmitText(context.getString(R.string.common_ok))
            .setCancelText(context.getString(R.string.common_cancel))
            .setLabel(
                context.getString(R.string.common_year),
                context.getString(R.string.common_month),
                context.getString(R.string.unit_day),
                context.getString(R.string.unit_hour),
                context.getString(R.string.unit_minute),
                context.getString(R.string.unit_seconds)
            )
            .setTitleText(registerBean.name)
            .setOutSideCancelable(true)
            .build().show()
    }

    /**
     * Opens the value editor for types "1" and "2"; its callback receives the value the user
     * entered and writes it on the IO dispatcher.
     */
    private fun showEditRegisterDialog(
        context: Context,
        registerBean: RegisterBean,
        position: Int
    ) {
        NewEditRegisterDialog(
            NewEditRegisterDialog.NewEditRegisterDialogBuilder(context, registerBean) {
                showLoading(context)
                launch(Dispatchers.IO) {
                    updateEditValue(registerBean, it, position, context)
                }
            }
        )
    }

    /**
     * Builds a single-choice list for type "5" from the register's allowed values.
     */
    private fun showListChooseDialog(
        context: Context,
        registerBean: RegisterBean,
        position: Int,
    ) {
        val items: Array<String?>
        // writeValues take priority over enumValues; the names may be null, which is why the array
        // type is nullable.
        if (!registerBean.writeValues.isNullOrEmpty()) {
            items = registerBean.writeValues!!.map { it.name }.toTypedArray()
        } else {
            // If the register has neither list, no dialog is shown.
            if (registerBean.enumValues.isNullOrEmpty()) {
                return
            }
            items = registerBean.enumValues!!.map { it.name }.toTypedArray()
        }
        // Pre-selects the index parsed from valueOfEnumIndex; a missing or non-numeric value gives
        // -1, which leaves no option checked.
        var select = registerBean.valueOfEnumIndex?.toIntOrNull() ?: -1
        AlertDialog.Builder(context)
            .setTitle(registerBean.name ?: "")
            .setSingleChoiceItems(items, select) { _, which ->
                select = which
            }
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                showLoading(context)
                // select holds the last option tapped, or the starting index if the user confirmed
                // without tapping, so -1 can be passed on.
                launch(Dispatchers.IO) {
                    updateListValue(registerBean, select, position, context)
                }
            }
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the dialogs here keeps them from outliving the activity's window.
        gridDialog?.dismiss()
        passwordDialog?.dismiss()
        cancelTips(this)
        // Cancels the MainScope so write coroutines started from this activity stop.
        cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The title bar's home button closes this screen; the item is still passed on to the
            // superclass afterwards.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
