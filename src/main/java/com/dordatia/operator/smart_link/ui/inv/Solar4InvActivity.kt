/*
 * Shows a settings list for one inverter and writes changes back through a single
 * DgNoModbusInvRepository. getData reads one block of registers into hex as a hex string, where
 * each register is four hex digits stored low byte first; readValue and switchHL swap the byte
 * pairs back before parsing, and the decoded values are put into the adapter's SolarOptionItem
 * rows in place. The work-mode value decides, through refreshListMode, which extra rows follow the
 * fixed rows of visibilityArray, and those rows are filled from the same hex, so hex must be read
 * before the list is rebuilt. Tapping an operable row opens a choice dialog or time picker whose
 * result goes to a coroutine on the activity's MainScope. write sends an unlock frame built from
 * unlockPassword before its payload frame, and onDestroy cancels the scope.
 */
package com.dordatia.operator.smart_link.ui.inv

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.repository.inv_repository.DgNoModbusInvRepository
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.widget.PasswordDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class Solar4InvActivity : BaseActivity(), CoroutineScope by MainScope(), Tips by TipsDelegate() {

    /**
     * Last register block read by getData, or null when that read threw; readValue then yields an
     * empty string, which parses to null and shows as dashes.
     */
    private var hex: String? = null
    /**
     * Kept so that opening the unlock menu again first closes the dialog still on screen.
     */
    var passwordDialog: PasswordDialog? = null
    /**
     * Gates the unlock call made when the password view finishes input; while it is false,
     * finished input does nothing.
     */
    var passWdPass = true
    /**
     * The inverter's password that write unlocks with: its factory password until the unlock menu
     * or "reset password" gives the one the inverter now takes.
     */
    var unlockPassword = "2018"
    /**
     * One repository instance serves both the read in getData and the two frames sent by write.
     */
    val dgNoModbusInvRepository = DgNoModbusInvRepository()
    /**
     * getData and refreshListMode either change this adapter's items in place or replace its whole
     * list.
     */
    val adapter = ListAdapter()
    /**
     * Passed as operable to every writable row, so both the click handler and the row styling
     * follow it; header rows are built with false instead.
     */
    var enableWrite = true


    /**
     * Thrown by write when the unlock frame fails, so the payload frame is not sent after a failed
     * unlock.
     */
    class UnlockFailException(msg:String):Throwable(msg)

    /**
     * 先用 unlockPassword 解锁，再写入给定的帧
     */
    suspend fun write(json: String): Boolean {

        /**
         * unlockPassword becomes four hex digits, then switchHL swaps its two bytes, and "00" goes
         * in front of it in c_red.
         */
        val s1 = switchHL(unlockPassword.toInt().toString(16).padStart(4, '0'))

        /**
         * runCatching turns a thrown error and a false or null result alike into a failed unlock;
         * only an exact true lets the payload through. For a password of 4660 the hex digits are
         * 1234, switchHL gives 3412 and c_red carries 003412. A non-numeric unlockPassword makes
         * toInt throw before any frame is sent.
         */
        if (runCatching {
                dgNoModbusInvRepository.writeNoModubsRegisters("{\"reqShd\":{\"dev_type\":530,\"c_hdr\":\"1005\",\"c_type\":0,\"c_rsl\":7, \"c_rel\":3,\"c_red\":\"00${s1}\"}}")
            }.getOrNull() != true) {

            // The message says the password is wrong, but any failure of the unlock frame,
            // including one of the link itself, lands here.
            throw UnlockFailException("密码不正确")

        }
        /**
         * The payload write is not wrapped, so its exceptions reach the caller, and a false result
         * comes back as false instead of being turned into an exception.
         */
        return dgNoModbusInvRepository.writeNoModubsRegisters(json)

    }

    /**
     * Adds the unlock entry in code; onOptionsItemSelected matches it by the R.id.unlock id.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.unlock, Menu.NONE, R.string.sl_lbl_unlock)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Opens a fresh password dialog for the unlock entry; what happens with the entered password
     * is left to unlockInverter.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.unlock) { // 密码


            // Closes a dialog left from an earlier tap so only one password dialog is shown at a
            // time.
            passwordDialog?.closeDialog()

            passwordDialog = PasswordDialog(this)
            passwordDialog!!.setCancelByBack(true)

            passwordDialog!!.setTitle(getString(R.string.common_password))
            val passwordView = passwordDialog!!.passwordView
            // Reads the entered digits once input completes and runs unlockInverter in a
            // coroutine, so the dialog callback returns at once.
            passwordView.setOnFinishInput {
                val strPassword = passwordView.strPassword
                launch {
                    if (passWdPass) {
                        unlockInverter(strPassword)
                    }
                }
            }
            passwordDialog!!.showMyDialog()
        }
        // The base class still sees every item, the unlock entry included.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Builds the four fixed rows, wires refresh, navigation, reset and row clicks, then starts the
     * first read with the spinner shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.common_inverter_esi_set)
        setContentView(R.layout.activity_s4a)
        setSupportActionBar(findViewById(R.id.titleBar))

        // Pull to refresh rereads the block and, with refresh left true, decodes it into the rows
        // again.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            getData()
        }
        findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener {
            finish()
        }

        // Overrides the title set at the top of onCreate, so common_setting is the title that
        // stays.
        title = getString(R.string.common_setting)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The reset button only launches resetPassword in a coroutine; the click returns at once.
        findViewById<MaterialButton>(R.id.resetPasswordBtn).setOnClickListener {
            launch { resetPassword() }
        }

        // Starts with only the rows of visibilityArray and empty values; getData fills them and
        // refreshListMode appends the rows of the current mode.
        adapter.setList(
            listOf(
                SolarOptionItem(
                    RTC_TIME,
                    getString(R.string.solar_date_time),
                    "",
                    null,
                    enableWrite
                ),
                SolarOptionItem(SAFTEY, getString(R.string.solar_saftey), "", null, enableWrite),
                SolarOptionItem(
                    SYSTEM_SWITCH,
                    getString(R.string.solar_system_switch),
                    "",
                    null,
                    enableWrite
                ),
                SolarOptionItem(
                    SOLAR_CHARGER_USE_MODE,
                    getString(R.string.solar_work_mode),
                    "",
                    null,
                    enableWrite
                ),
            )
        )

        // Each branch maps a row key to the register number or numbers its dialog or picker passes
        // on.
        adapter.setOnItemClickListener { _, view, position ->

            val item = adapter.getItem(position)

            // Header rows and rows built with operable false ignore taps.
            if (!item.operable) {
                return@setOnItemClickListener
            }

            // The stored raw value preselects the dialog choice; when it is missing or not an Int,
            // -1 leaves nothing selected, and pressing OK without choosing passes -1 on to
            // writeEnum.
            var checkedItem: Int = item.value as? Int ?: -1

            when (item.key) {
                RTC_TIME -> {
                    writeRTCTime(position)
                }
                SAFTEY -> {  // 安全性
                    // checkedItem is captured by both listeners: the single-choice listener
                    // updates it and the OK button reads it.
                    AlertDialog.Builder(this)
                        .setTitle(item.name)

                        .setSingleChoiceItems(safteyArray, checkedItem) { _, which ->
                            checkedItem = which
                        }.setNegativeButton(R.string.common_cancel) { _, _ -> }
                        .setPositiveButton(R.string.common_ok) { _, _ ->
                            writeEnum(0x9, checkedItem, position, safteyArray)
                        }
                        .show()
                }
                SYSTEM_SWITCH -> {

                    val builder = AlertDialog.Builder(this)
                        .setTitle(item.name)

                    builder.setSingleChoiceItems(systemSwitch.map { getString(it) }.toTypedArray(), checkedItem) { _, which ->
                        checkedItem = which
                    }
                        .setNegativeButton(R.string.common_cancel) { _, _ -> }
                        .setPositiveButton(R.string.common_ok) { _, _ ->
                            writeEnum(0x85, checkedItem, position, systemSwitch)
                        }
                        .show()
                }
                GRID_CHARGE_CONTORL -> { // 电网充电控制

                    val builder = AlertDialog.Builder(this)
                        .setTitle(item.name)

                    builder.setSingleChoiceItems(gridChargeContorlArray.map { getString(it) }.toTypedArray(), checkedItem) { _, which ->
                        checkedItem = which
                    }
                        .setNegativeButton(R.string.common_cancel) { _, _ -> }
                        .setPositiveButton(R.string.common_ok) { _, _ ->
                            writeEnum(0x40, checkedItem, position, gridChargeContorlArray)
                        }
                        .show()
                }
                // Discharge and backup times hand two register numbers to writeTime2, while charge
                // times hand one to writeTime.
                DISCHARGE_START_TIME1 -> {
                    writeTime2(0xa9, 0xaa, position)
                }
                DISCHARGE_END_TIME1 -> {
                    writeTime2(0xab, 0xac, position)
                }
                DISCHARGE_START_TIME2 -> {
                    writeTime2(0xad, 0xae, position)
                }
                DISCHARGE_END_TIME2 -> {
                    writeTime2(0xaf, 0xb0, position)
                }
                CHARGER_START_TIME1 -> { // 充电开始时间1
                    writeTime(0x26, position)
                }
                CHARGER_END_TIME1 -> {  // 充电结束时间1
                    writeTime(0x27, position)
                }
                CHARGER_START_TIME2 -> { // 充电开始时间2
                    writeTime(0x2a, position)
                }
                CHARGER_END_TIME2 -> {
                    writeTime(0x2b, position)
                }
                SOLAR_CHARGER_USE_MODE -> {

                    AlertDialog.Builder(this)
                        .setTitle(item.name)

                        .setSingleChoiceItems(modeArray, checkedItem) { _, which ->
                            checkedItem = which


                        }.setNegativeButton(R.string.common_cancel) { _, _ -> }
                        .setPositiveButton(R.string.common_ok) { _, _ ->

                            writeEnum(0x1f, checkedItem, position, modeArray)

                            // Rebuilds the rows for the chosen mode right away from the current
                            // hex, while the write launched just above may still be running, so
                            // the new rows show the values of the last read.
                            refreshListMode(checkedItem)

                        }
                        .show()
                }

                BACKUP_GRID_CHARGE_FLAG -> {
                    val builder = AlertDialog.Builder(this)
                        .setTitle(item.name)

                    builder.setSingleChoiceItems(enableDisableArray.map { getString(it) }.toTypedArray(), checkedItem) { _, which ->
                        checkedItem = which
                    }
                        .setNegativeButton(R.string.common_cancel) { _, _ -> }
                        .setPositiveButton(R.string.common_ok) { _, _ ->
                            writeEnum(0x7d, checkedItem, position, enableDisableArray)                   //备份电网充电功能开关
                        }
                        .show()
                }

                BACKUP_CHR_START_TIME -> {   //备份充电开始时间1
                    writeTime2(0x7e, 0x7f, position)
                }
                BACKUP_CHR_END_TIME -> {   //备份充电结束时间1
                    writeTime2(0x80, 0x81, position)
                }

                else -> {}
            }
            // Runs as soon as the dialog or picker is shown, not after a write; with refresh false
            // it only rereads hex and stops the spinner, leaving the rows unchanged.
            getData(false)
        }


        // Shows the spinner for the first read; getData clears it once the read returns.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        getData()

    }

    /**
     * Picker with all six date and time fields; on confirm it shows loading and hands the picked
     * date and the row position to applyRtcTime in a coroutine.
     */
    private fun writeRTCTime(itemPosition: Int) {
        TimePickerBuilder(this) { date, _ ->

            showLoading()
            launch { applyRtcTime(date, itemPosition) }
        }.setType(booleanArrayOf(true, true, true, true, true, true))
            .setSubmitText(getString(R.string.common_ok))
            .setCancelText(getString(R.string.common_cancel))
            .setLabel(
                getString(R.string.common_year),
                getString(R.string.common_month),
                getString(R.string.unit_day),
                getString(R.string.unit_hour),
                getString(R.string.unit_minute),
                getString(R.string.unit_seconds)
            )
            .setTitleText(adapter.getItem(itemPosition).name)
            .setOutSideCancelable(true)
            .build().show()
    }

    /**
     * Row keys, the fixed row set and the choice lists; getData shows the entry whose index equals
     * the value read, and the dialogs pass the chosen index on to writeEnum.
     */
    companion object {
        const val RTC_TIME = "RTC_TIME"  //本地时钟设置
        const val SAFTEY = "SAFTEY"  //安全性
        const val SYSTEM_SWITCH = "SYSTEM_SWITCH"  //系统开关
        const val SOLAR_CHARGER_USE_MODE = "SolarChargerUseMode"  // 工作模式
        const val CHARGER_START_TIME1 = "CHARGER_START_TIME1"  // 充电开始时间1
        const val CHARGER_END_TIME1 = "CHARGER_END_TIME1"  // 充电结束时间1
        const val CHARGER_START_TIME2 = "CHARGER_START_TIME2"  //充电开始时间2
        const val CHARGER_END_TIME2 = "CHARGER_END_TIME2"  //充电结束时间2
        const val GRID_CHARGE_CONTORL = "GRID_CHARGE_CONTORL"  //电网充电控制
        const val DISCHARGE_START_TIME1 = "DISCHARGE_START_TIME1"  //放电开始时间1
        const val DISCHARGE_END_TIME1 = "DISCHARGE_END_TIME1"  //放电结束时间1
        const val DISCHARGE_START_TIME2 = "DISCHARGE_START_TIME2"  //放电开始时间2
        const val DISCHARGE_END_TIME2 = "DISCHARGE_END_TIME2"  //放电结束时间2
        const val BACKUP_GRID_CHARGE_FLAG = "BACKUP_GRID_CHARGE_FLAG"  //备份电网充电功能开关
        const val BACKUP_CHR_START_TIME = "BACKUP_CHR_START_TIME"  //备份充电开始时间1
        const val BACKUP_CHR_END_TIME = "BACKUP_CHR_END_TIME"  //备份充电结束时间1
        const val RESET_PASSWORD = "RESET_PASSWORD"  //重设密码


        /**
         * Keys of the rows that refreshListMode keeps on each rebuild, so rows from an earlier
         * mode are dropped rather than stacked.
         */
        val visibilityArray = arrayOf(RTC_TIME, SAFTEY, SYSTEM_SWITCH, SOLAR_CHARGER_USE_MODE)  //显示array
        /**
         * In refreshListMode, indexes 1, 2 and 4 pick the extra row sets, while 0 and 3 add none.
         */
        val modeArray = arrayOf("Self Use", "Force Time Use", "Back Up Mode", "Feedin Priority", "Demand Mode")  //工作模式

        /**
         * Index 0 is the disable text and 1 the enable text, used both for the backup flag read
         * and for its dialog.
         */
        val enableDisableArray = arrayOf(R.string.solar_disable, R.string.solar_enable)  //使能关闭array
        val safteyArray = arrayOf("IEEE1547", "RULE21", "RULE14H", "PUERTO RICO")   //安全性array
        val systemSwitch = arrayOf(R.string.solar_off, R.string.solar_on)     //系统开关array
        val gridChargeContorlArray = arrayOf(R.string.solar_none, R.string.solar_period_1, R.string.solar_period_2, R.string.solar_both)   //配置array
    }


    /**
     * Binds name and valueStr to each row; an inoperable row hides its arrow and gets the gray
     * background, matching how the click handler ignores it.
     */
    class ListAdapter() :
        BaseQuickAdapter<SolarOptionItem<String>, BaseViewHolder>(R.layout.item_option) {
        override fun convert(holder: BaseViewHolder, item: SolarOptionItem<String>) {
            holder.setText(R.id.tv_key, item.name).setText(R.id.tv_value, item.valueStr)
                .setGone(R.id.tv_right_arrow, !item.operable)
            if (item.operable) {
                holder.setBackgroundResource(R.id.itemLayout, R.drawable.item_ripple_gray)
            } else {
                holder.setBackgroundResource(R.id.itemLayout, R.color.inoperable_gray)
            }
        }
    }

    /**
     * key picks the click branch, valueStr is the text shown, and value keeps the raw number used
     * to preselect a dialog choice; name and the values are var so getData can update rows in
     * place.
     */
    data class SolarOptionItem<T>(
        val key: T,
        var name: String,
        var valueStr: String?,
        var value: Any?,
        val operable: Boolean = false,
    )


    /**
     * Returns at once while the write runs in a coroutine, which is why callers cannot act on its
     * result.
     */
    private fun writeEnum(register: Int, value: Int, position: Int, enumArray: Array<*>) {
        launch { applyEnum(value, position, register, enumArray) }
    }

    /**
     * Picker showing only hour and minute; on confirm it shows loading and hands the picked date,
     * the row and one register to applyTime.
     */
    private fun writeTime(register: Int, itemPosition: Int) {
        TimePickerBuilder(this) { date, _ ->

            showLoading()
            launch { applyTime(date, itemPosition, register) }
        }
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setSubmitText(getString(R.string.common_ok))
            .setCancelText(getString(R.string.common_cancel))
            .setLabel(
                getString(R.string.common_year),
                getString(R.string.common_month),
                getString(R.string.unit_day),
                getString(R.string.unit_hour),
                getString(R.string.unit_minute),
                getString(R.string.unit_seconds)
            )

            .setTitleText(adapter.getItem(itemPosition).name)
            .setOutSideCancelable(true)
            .build().show()
    }

    /**
     * Same picker as writeTime, but hands two register numbers to applyTime2.
     */
    private fun writeTime2(register: Int, register2: Int, itemPosition: Int) {
        TimePickerBuilder(this) { date, _ ->

            showLoading()
            launch { applyTime2(date, itemPosition, register, register2) }
        }
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setSubmitText(getString(R.string.common_ok))
            .setCancelText(getString(R.string.common_cancel))
            .setLabel(
                getString(R.string.common_year),
                getString(R.string.common_month),
                getString(R.string.unit_day),
                getString(R.string.unit_hour),
                getString(R.string.unit_minute),
                getString(R.string.unit_seconds)
            )

            .setTitleText(adapter.getItem(itemPosition).name)
            .setOutSideCancelable(true)
            .build().show()
    }

    /**
     * Reads the whole register block in one request. The spinner stops whether or not the read
     * worked. When refresh is true, the work mode is decoded first because refreshListMode
     * rebuilds the rows; the other rows are looked up only after that, and the grid charge row
     * exists only in mode 1, so its update is skipped in other modes.
     */
    private fun getData(refresh: Boolean = true) {

        launch {

            // A thrown read leaves hex null, and every value decoded below then becomes null.
            hex = runCatching { dgNoModbusInvRepository.readNoModubsRegisters("{\"reqShd\":{\"dev_type\":530,\"c_hdr\":\"1002\",\"c_type\":0,\"c_rsl\":407, \"c_rel\":0}}") }.getOrNull()

            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false


            if (refresh) {
                // Characters 0x78 to 0x7c are the same as readValue(0x1f), since 0x78 / 4 + 1 =
                // 31; a word read as 0100 swaps to 0001, which is mode 1.
                val value = hex?.substring(0x78, 0x7c)?.let { switchHL(it) }?.toIntOrNull(16)
                adapter.data.firstOrNull {
                    it.key == SOLAR_CHARGER_USE_MODE
                }?.apply {
                    this.value = value
                    // No array has an index of Int.MAX_VALUE, so a missing value makes getOrNull
                    // return null and the row shows dashes; refreshListMode(-1) then matches no
                    // branch and leaves the list alone.
                    this.valueStr = modeArray.getOrNull(value ?: Int.MAX_VALUE) ?: "- -"
                    this@Solar4InvActivity.refreshListMode(value ?: -1)
                }


                val switchSelections = adapter.data.firstOrNull { it.key == SYSTEM_SWITCH }
                val safteySelections = adapter.data.firstOrNull { it.key == SAFTEY }

                // The safety row has no fallback text, so a missing or unknown value leaves
                // valueStr null.
                val safteyValue = readValue(0x5).toIntOrNull(16)
                safteySelections?.apply {
                    this.value = safteyValue
                    this.valueStr = safteyArray.getOrNull(safteyValue ?: Int.MAX_VALUE)
                }


                val item = adapter.data.firstOrNull { it.key == RTC_TIME }
                if (item != null) {
                    // The year is stored as an offset from 2000, and missing date parts become 0,
                    // so a failed read shows 2000-00-00 --:--:--. Each part is parsed as hex and
                    // printed in decimal: a month word read as 0c00 swaps to 000c and shows as 12.
                    val y = 2000 + (readValue(0x1e).toIntOrNull(16) ?: 0)
                    val m = (readValue(0x1d).toIntOrNull(16) ?: 0).toString().padStart(2, '0')
                    val d = (readValue(0x1c).toIntOrNull(16) ?: 0).toString().padStart(2, '0')
                    val h = readValue(0x1b).toIntOrNull(16)?.toString()?.padStart(2, '0')
                    val mm = readValue(0x1a).toIntOrNull(16)?.toString()?.padStart(2, '0')
                    val s = readValue(0x19).toIntOrNull(16)?.toString()?.padStart(2, '0')
                    item.valueStr = ("$y-$m-$d ${h ?: "--"}:${mm ?: "--"}:${s ?: "--"}")
                }


                val gridChargeControlValue = readValue(0x3e).toIntOrNull(16)
                adapter.data.firstOrNull { it.key == GRID_CHARGE_CONTORL }?.apply {
                    this.value = gridChargeControlValue
                    this.valueStr = gridChargeContorlArray.getOrNull(gridChargeControlValue ?: Int.MAX_VALUE)?.let { getString(it) } ?: "--"
                }
                // Items were changed in place, so the whole list is redrawn.
                adapter.notifyDataSetChanged()
            }

        }
    }

    /**
     * Swaps the first two pairs of hex digits, so 1234 becomes 3412; it needs at least four
     * characters and drops any after the fourth.
     */
    fun switchHL(hex: String) = hex.substring(2..3) + hex.substring(0..1)

    /**
     * Returns register i, counted from 1, as four hex digits with the byte pair swapped: i = 5
     * takes characters 16 to 20, and 3412 there comes back as 1234. It gives an empty string when
     * hex is null and throws when hex is shorter than i * 4.
     */
    private fun readValue(i: Int) = kotlin.run {

        hex?.run {
            val substring = substring((i - 1) * 4, i * 4)
            substring.substring(2..3) + substring.substring(0..1)
        } ?: ""
    }

    /**
     * Rebuilds the rows for a work-mode index by keeping the fixed rows and appending that mode's
     * rows, each filled from the current hex. Times are shown in decimal without padding, so 7 and
     * 5 read as 7:5, and an unreadable part reads as --.
     */
    private fun refreshListMode(value: Int) {

        when (value) {
            1 -> { // 分时优先模式

                val newlist = adapter.data.filter { it.key in visibilityArray }.toMutableList()

                // Offset 0x94 is 148, the same as readValue(38), i.e. register 0x26; each
                // following group of four characters is the next register.
                val chargerP1StartH = hex?.substring(0x94, 0x98)?.let { switchHL(it) }?.toIntOrNull(16)
                val chargerP1StartM = hex?.substring(0x98, 0x9c)?.let { switchHL(it) }?.toIntOrNull(16)
                val chargerP1EndH = hex?.substring(0x9c, 0xa0)?.let { switchHL(it) }?.toIntOrNull(16)
                val chargerP1EndM = hex?.substring(0xa0, 0xa4)?.let { switchHL(it) }?.toIntOrNull(16)

                val chargerP2StartH = hex?.substring(0xb4, 0xb8)?.let { switchHL(it) }?.toIntOrNull(16)
                val chargerP2StartM = hex?.substring(0xb8, 0xbc)?.let { switchHL(it) }?.toIntOrNull(16)
                val chargerP2EndH = hex?.substring(0xbc, 0xc0)?.let { switchHL(it) }?.toIntOrNull(16)
                val chargerP2EndM = hex?.substring(0xc0, 0xc4)?.let { switchHL(it) }?.toIntOrNull(16)


                // The period headers use plain strings as keys that no click branch matches and
                // are built inoperable; the grid charge row starts empty and getData fills it
                // after this returns.
                val modeItems = listOf(
                    SolarOptionItem(
                        "Charging period 1",
                        getString(R.string.solar_charging_period_1),
                        "",
                        null,
                        false,
                    ),
                    SolarOptionItem(CHARGER_START_TIME1, "  ${getString(R.string.solar_charging_start_time)}", "${chargerP1StartH ?: "--"}:${chargerP1StartM ?: "--"}", null, enableWrite),
                    SolarOptionItem(CHARGER_END_TIME1, "  ${getString(R.string.solar_charging_end_time)}", "${chargerP1EndH ?: "--"}:${chargerP1EndM ?: "--"}", null, enableWrite),

                    SolarOptionItem(
                        "Charging period 2",
                        getString(R.string.solar_charging_period_2),
                        "",
                        null,
                        false,
                    ),
                    SolarOptionItem(CHARGER_START_TIME2, "  ${getString(R.string.solar_charging_start_time)}", "${chargerP2StartH ?: "--"}:${chargerP2StartM ?: "--"}", null, enableWrite),
                    SolarOptionItem(CHARGER_END_TIME2, "  ${getString(R.string.solar_charging_end_time)}", "${chargerP2EndH ?: "--"}:${chargerP2EndM ?: "--"}", null, enableWrite),

                    SolarOptionItem(GRID_CHARGE_CONTORL, getString(R.string.solar_grid_charge_contorl), "", null, enableWrite),

                    )

                newlist.addAll(modeItems)

                // setList replaces the data; the kept fixed rows are the same objects, so getData
                // can still update them afterwards.
                adapter.setList(newlist)


            }
            2 -> { // 备份模式

                val newlist = adapter.data.filter { it.key in visibilityArray }.toMutableList()

                val backupGridChargeFlagArray = enableDisableArray.map { getString(it) }
                // An unreadable or out-of-range flag shows as empty text rather than dashes; its
                // raw value is also kept as the row value for preselection.
                val backupGridChargeFlag = backupGridChargeFlagArray.getOrNull(readValue(0x88).toIntOrNull(16) ?: Int.MAX_VALUE) ?: ""
                val backupChargerFlagIsOn = readValue(0x88).toIntOrNull(16)
                val backupChargerStartHP1 = readValue(0x89).toIntOrNull(16)
                val backupChargerStartMP1 = readValue(0x8a).toIntOrNull(16)
                val backupChargerEndHP1 = readValue(0x8b).toIntOrNull(16)
                val backupChargerEndMP1 = readValue(0x8c).toIntOrNull(16)

                val modeItems = listOf(
                    SolarOptionItem(BACKUP_GRID_CHARGE_FLAG, getString(R.string.solar_backup_grid_charge_flag), backupGridChargeFlag, backupChargerFlagIsOn, enableWrite),
                    SolarOptionItem(BACKUP_CHR_START_TIME, "  ${getString(R.string.solar_start_time)}", "${backupChargerStartHP1 ?: "--"}:${backupChargerStartMP1 ?: "--"}", null, enableWrite),
                    SolarOptionItem(BACKUP_CHR_END_TIME, "  ${getString(R.string.solar_end_time)}", "${backupChargerEndHP1 ?: "--"}:${backupChargerEndMP1 ?: "--"}", null, enableWrite),
                )

                newlist.addAll(modeItems)

                adapter.setList(newlist)
            }
            4 -> { //demand模式

                val newlist = adapter.data.filter { it.key in visibilityArray }.toMutableList()

                // These offsets need hex to be at least 0x2e8 (744) characters long, or substring
                // throws inside the coroutine.
                val dischargeP1StartH = hex?.substring(0x2c8, 0x2cc)?.let { switchHL(it) }?.toIntOrNull(16)
                val dischargeP1StartM = hex?.substring(0x2cc, 0x2d0)?.let { switchHL(it) }?.toIntOrNull(16)
                val dischargeP1EndH = hex?.substring(0x2d0, 0x2d4)?.let { switchHL(it) }?.toIntOrNull(16)
                val dischargeP1EndM = hex?.substring(0x2d4, 0x2d8)?.let { switchHL(it) }?.toIntOrNull(16)

                val dischargeP2StartH = hex?.substring(0x2d8, 0x2dc)?.let { switchHL(it) }?.toIntOrNull(16)
                val dischargeP2StartM = hex?.substring(0x2dc, 0x2e0)?.let { switchHL(it) }?.toIntOrNull(16)
                val dischargeP2EndH = hex?.substring(0x2e0, 0x2e4)?.let { switchHL(it) }?.toIntOrNull(16)
                val dischargeP2EndM = hex?.substring(0x2e4, 0x2e8)?.let { switchHL(it) }?.toIntOrNull(16)


                val modeItems = listOf(
                    SolarOptionItem(
                        "discharge period 1",
                        getString(R.string.solar_discharging_period_1),
                        "",
                        null,
                        false,
                    ),
                    SolarOptionItem(DISCHARGE_START_TIME1, "  ${getString(R.string.solar_discharging_start_time)}", "${dischargeP1StartH ?: "--"}:${dischargeP1StartM ?: "--"}", null, enableWrite),
                    SolarOptionItem(DISCHARGE_END_TIME1, "  ${getString(R.string.solar_discharging_end_time)}", "${dischargeP1EndH ?: "--"}:${dischargeP1EndM ?: "--"}", null, enableWrite),

                    SolarOptionItem(
                        "discharge period 2",
                        getString(R.string.solar_discharging_period_2),
                        "",
                        null,
                        false,
                    ),
                    SolarOptionItem(DISCHARGE_START_TIME2, "  ${getString(R.string.solar_discharging_start_time)}", "${dischargeP2StartH ?: "--"}:${dischargeP2StartM ?: "--"}", null, enableWrite),
                    SolarOptionItem(DISCHARGE_END_TIME2, "  ${getString(R.string.solar_discharging_end_time)}", "${dischargeP2EndH ?: "--"}:${dischargeP2EndM ?: "--"}", null, enableWrite),
                )

                newlist.addAll(modeItems)

                adapter.setList(newlist)
            }
            // These modes get no extra rows; any mode rows left from an earlier mode are removed.
            0, 3 -> {
                adapter.setList(adapter.data.filter { it.key in visibilityArray })

            }

        }

    }

    /**
     * Cancelling the scope stops pending reads and writes, so their code does not touch the views
     * of a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancel() // in activity: always cancel all coroutine and its child coroutine
    }

}
